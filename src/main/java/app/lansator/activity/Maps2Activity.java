/*
 * Works in one of two modes, chosen by the intent. With tipo "avulsa" it parses the list extra as
 * an Atividade, keeps the buses of line id and titles the screen with the first bus's line name.
 * It then shows those buses for stop id_parada and returns. Otherwise it is the home screen: the
 * timetable button opens HorariosActivity, and the favourite stops stored as JSON in
 * paradas_favoritas fill a list. Tapping a stop runs AsyncPrevisoes, which fetches that stop's
 * arrivals off the main thread and shows them in a dialog.
 */
package app.lansator.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lansator.R;
import app.lansator.adapter.DialogOnibusAdapterNew;
import app.lansator.adapter.FavoritosAdapter;
import app.lansator.helper.Functions;
import app.lansator.model.Atividade;
import app.lansator.model.Onibus;
import app.lansator.model.RequestParadas;
import app.lansator.model.SessaoFavorito;
import app.lansator.webservice.ApiAtu;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen (no map is drawn here): opens the offline timetables and lists the favourite
 * stops, whose arrivals it asks the server for. Opened with "tipo"="avulsa" it shows the buses of
 * line "id" from "list".
 */
public class Maps2Activity extends BaseActivity {
    /**
     * Read for the favourites on the main thread and for the token from AsyncPrevisoes.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.addContentView(R.layout.activity_maps2);
        super.addInclude(R.layout.app_bar_activity_maps_blue_horarios);
        preferences = getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE);
        TextView tvVoltar = findViewById(R.id.tvVoltar);
        tvVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        if ("avulsa".equals(intent.getStringExtra("tipo"))) {
            findViewById(R.id.btnHorarios).setVisibility(View.GONE);
            int idLinha = intent.getIntExtra("id", 0);
            List<Onibus> onibus = new ArrayList<>();
            // Only buses of the requested line are kept. When the intent has no id, it defaults to
            // 0.
            for (Onibus o : new Gson().fromJson(intent.getStringExtra("list"), Atividade.class).list)
                if (o.id_linha == idLinha)
                    onibus.add(o);
            // With no matching bus, the title keeps whatever the layout sets.
            if (!onibus.isEmpty())
                ((TextView) findViewById(R.id.tvTitulo)).setText(onibus.get(0).nome_linha);
            RequestParadas parada = new RequestParadas();
            parada.uid_parada = intent.getIntExtra("id_parada", 0);
            RecyclerView recycler = findViewById(R.id.recyclerOnibus);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            recycler.setAdapter(new DialogOnibusAdapterNew(this, onibus, parada));
            return;
        }
        // Home mode hides the back link; only the avulsa branch above leaves it visible.
        tvVoltar.setVisibility(View.GONE);

        findViewById(R.id.btnHorarios).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HorariosActivity.class));
            }
        });

        List<SessaoFavorito> paradas = new ArrayList<>();
        // An empty string means no favourites are stored, so parsing is skipped.
        String favoritos = preferences.getString("paradas_favoritas", "");
        if (!favoritos.equals(""))
            for (SessaoFavorito f : Arrays.asList(new Gson().fromJson(favoritos, SessaoFavorito[].class)))
                if (f != null && "lineStop".equals(f.type))
                    paradas.add(f);
        final FavoritosAdapter adapter = new FavoritosAdapter(this, R.layout.listview_item_row, paradas);
        ListView list = findViewById(R.id.listFavoritos);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The thread pool executor lets several taps fetch in parallel instead of queueing
                // on AsyncTask's default serial executor.
                new AsyncPrevisoes(adapter.getItem(position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /** Asks the server for the arrivals at a favourite's stop and shows them in a dialog. */
    private class AsyncPrevisoes extends AsyncTask<Void, Void, List<Onibus>> {
        private final SessaoFavorito favorito;

        AsyncPrevisoes(SessaoFavorito favorito) {
            this.favorito = favorito;
        }

        @Override
        protected List<Onibus> doInBackground(Void... params) {
            try {
                // Sends the favourite city's server address and id, the stop, the stored token and
                // the version code.
                String response = new ApiAtu().GetPrevisoes(
                        Functions.getServerUrl(Maps2Activity.this),
                        Functions.getCidadeId(Maps2Activity.this),
                        favorito.idStop,
                        preferences.getString("token", ""),
                        Functions.getVersion(Maps2Activity.this));
                // An empty reply or the text "Não logado!" counts as a failure, just like an
                // exception, and becomes null.
                if (response == null || response.equals("") || response.equals("Não logado!"))
                    return null;
                // Expects a JSON array of Onibus. A JSON null reply would make Arrays.asList
                // throw, and the catch below turns that into null as well.
                return Arrays.asList(new Gson().fromJson(response, Onibus[].class));
            } catch (Exception e) {
                Log.e("AsyncPrevisoes", String.valueOf(e.getMessage()), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Onibus> onibus) {
            // null stands for every failure in doInBackground, so one toast covers them all.
            if (onibus == null) {
                Toast.makeText(Maps2Activity.this, "Não foi possível carregar as previsões.", Toast.LENGTH_LONG).show();
                return;
            }
            RequestParadas parada = new RequestParadas();
            parada.uid_parada = favorito.idStop;
            // The recycler is built in code and used as the dialog's view, and the dialog is
            // titled with the favourite's alias.
            RecyclerView recycler = new RecyclerView(Maps2Activity.this);
            recycler.setLayoutManager(new LinearLayoutManager(Maps2Activity.this));
            recycler.setAdapter(new DialogOnibusAdapterNew(Maps2Activity.this, onibus, parada));
            new AlertDialog.Builder(Maps2Activity.this).setTitle(favorito.alias).setView(recycler).show();
        }
    }
}
