/*
 * Looks up cities by a code on the server in the background. set_activity and set_codigo must both
 * be called before execute, because doInBackground reads them. On a non-empty reply, the stored
 * cities are disabled, each returned city is saved with status 1, and the city chooser opens. An
 * empty array or a failure only shows a toast.
 */
package app.lansator.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.lansator.activity.CidadesNewActivity;
import app.lansator.sqlite.City;
import app.lansator.sqlite.DatabaseHelper;
import app.lansator.webservice.ApiAtu;

import com.google.gson.Gson;

/**
 * Asks the server for the charter cities of a code, keeps them as the active cities and lets the
 * user choose one of them.
 */
public class AsyncGetCidadesFretado extends AsyncTask<Void, Void, City[]> {
    private Activity _activity;
    private String _codigo;

    public void set_activity(Activity activity) {
        _activity = activity;
    }

    public void set_codigo(String codigo) {
        _codigo = codigo;
    }

    @Override
    protected City[] doInBackground(Void... params) {
        try {
            String response = new ApiAtu().GetCidadesFretado(_codigo,
                    _activity.getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE).getString("token", ""),
                    Functions.getVersion(_activity));
            // An empty reply or "Não logado!" is treated as an error. null means failure, while an
            // empty array means the code matched nothing.
            if (response == null || response.equals("") || response.equals("Não logado!"))
                return null;
            City[] cities = new Gson().fromJson(response, City[].class);
            // Returns before touching the database, so a code that matches nothing leaves the
            // stored cities as they were.
            if (cities == null || cities.length == 0)
                return cities;
            DatabaseHelper db = new DatabaseHelper(_activity);
            // The stored cities are disabled before the returned ones are saved with status 1.
            db.disableAllCities();
            for (City city : cities) {
                city.setStatus(1);
                db.insertOrUpdateCity(city);
            }
            return cities;
        } catch (Exception e) {
            Log.e("AsyncGetCidadesFretado", String.valueOf(e.getMessage()), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(City[] cities) {
        if (cities == null) {
            Toast.makeText(_activity, "Não foi possível buscar o código. Tente novamente.", Toast.LENGTH_LONG).show();
        } else if (cities.length == 0) {
            Toast.makeText(_activity, "Código não encontrado!", Toast.LENGTH_LONG).show();
        } else {
            _activity.startActivity(new Intent(_activity, CidadesNewActivity.class));
        }
    }
}
