/*
 * Lists the active cities from the local database and filters them as the user types. Tapping a
 * city stores its id as cityfavorite, removes data_hora_loading and restarts SplashActivity as the
 * root of a fresh task, so the next load uses the chosen city.
 */
package app.lansator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.lansator.R;
import app.lansator.adapter.DrawerItemCustomAdapterCities;
import app.lansator.sqlite.DatabaseHelper;

/**
 * The active cities, filtered as the user types; a tap makes that city the favourite and
 * restarts SplashActivity, which loads its lines.
 */
public class CidadesNewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cidades);

        final DrawerItemCustomAdapterCities adapter = new DrawerItemCustomAdapterCities(this,
                R.layout.listview_item_row, new DatabaseHelper(this).getActiveCities());
        ListView list = findViewById(R.id.listCidades);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The city is read through the same adapter that the search box filters, so the
                // position points at the row that is shown. Removing data_hora_loading drops the
                // load time stored for the previous city.
                getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE).edit()
                        .putString("cityfavorite", String.valueOf(adapter.getItem(position).id))
                        .remove("data_hora_loading")
                        .apply();
                Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity below, so back cannot return to
                // a screen built for the old city.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        });

        ((EditText) findViewById(R.id.etBusca)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change refilters with the whole current text, not just the characters that
                // changed.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
