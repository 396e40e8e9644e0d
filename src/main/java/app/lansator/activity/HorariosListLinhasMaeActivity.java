/*
 * Builds a list of scheduled departures from the timetable JSON stored with each line in the local
 * database. The ids extra names either lines, or, with linha_mae true, mother lines whose lines in
 * the favourite city are loaded. Entries of the requested schedule type become Onibus rows through
 * partida. The rows are sorted by time and handed to DialogOnibusAdapterNewHorarios, and back
 * rebuilds HorariosActivity with the same ids.
 */
package app.lansator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lansator.R;
import app.lansator.adapter.DialogOnibusAdapterNewHorarios;
import app.lansator.helper.Functions;
import app.lansator.model.LinhasOffline;
import app.lansator.model.Onibus;
import app.lansator.model.PrevisaoOffline;
import app.lansator.model.RequestParadas;
import app.lansator.sqlite.DatabaseHelper;
import app.lansator.sqlite.Line;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The departures of the lines in "ids" (or of the lines of those mother lines, with "linha_mae")
 * for one schedule type, as scheduled buses that can each get an alarm.
 */
public class HorariosListLinhasMaeActivity extends BaseActivity {
    /**
     * Kept as a field because onBackPressed hands the same ids back to HorariosActivity.
     */
    private ArrayList<String> ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.addContentView(R.layout.activity_horarios_list);
        super.addInclude(R.layout.app_bar_activity_maps_blue_horarios);

        Intent intent = getIntent();
        ids = intent.getStringArrayListExtra("ids");
        ((TextView) findViewById(R.id.tvTitulo)).setText(intent.getStringExtra("nome_linha_mae"));

        // tipo_horario is the int 3 when the lines have no timetable: the list stays empty.
        Object tipo = intent.getExtras().get("tipo_horario");
        List<Onibus> onibus = new ArrayList<>();
        // A null ids list also leaves the list empty.
        if (tipo instanceof String && ids != null) {
            DatabaseHelper db = new DatabaseHelper(this);
            List<Line> lines = new ArrayList<>();
            for (String id : ids) {
                if (intent.getBooleanExtra("linha_mae", false)) {
                    // Requires a favourite city: getCidadeId returns "" when none is set, and
                    // parseInt would throw on it.
                    lines.addAll(db.getAllLines(Integer.parseInt(Functions.getCidadeId(this)), Integer.parseInt(id)));
                } else {
                    // Ids with no stored line are skipped.
                    Line l = db.getLine(Integer.parseInt(id));
                    if (l != null)
                        lines.add(l);
                }
            }
            for (Line l : lines) {
                // Lines with no stored timetable add no rows.
                if (l.timetable == null || l.timetable.equals(""))
                    continue;
                // The stored timetable is a bare JSON array, so it is wrapped under previsoes to
                // parse as LinhasOffline. For example, [{"tipo_horarios":"X","hora":["06:10"]}]
                // gives one PrevisaoOffline with one departure.
                LinhasOffline offline = new Gson().fromJson("{\"previsoes\":" + l.timetable + "}", LinhasOffline.class);
                for (PrevisaoOffline p : offline.previsoes)
                    if (tipo.equals(p.tipo_horarios))
                        for (String hora : p.hora)
                            onibus.add(partida(l, (String) tipo, hora));
            }
            // prefixo holds the "HH:mm" text, so the compare is by string. Zero-padded times sort
            // in clock order, with "06:10" before "18:45", but an unpadded "6:10" would sort after
            // "18:45".
            Collections.sort(onibus, new Comparator<Onibus>() {
                @Override
                public int compare(Onibus a, Onibus b) {
                    return a.prefixo.compareTo(b.prefixo);
                }
            });
        }

        RecyclerView recycler = findViewById(R.id.recyclerOnibus);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The RequestParadas passed here is new and has no stop set, because these rows come from
        // the timetable rather than from a stop.
        recycler.setAdapter(new DialogOnibusAdapterNewHorarios(this, onibus, new RequestParadas()));

        findViewById(R.id.tvVoltar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /** A departure at "HH:mm" today, as a scheduled bus of that line. */
    private Onibus partida(Line line, String tipo, String hora) {
        // The text must contain a colon. Without one, hm[1] throws.
        String[] hm = hora.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Onibus o = new Onibus();
        o.id_rastreador = -1;
        o.prefixo = hora;
        o.tp = hora;
        o.id_linha = line.id;
        o.nome_linha = line.name;
        o.alarme = line.id + "-" + tipo + "-" + hora;
        // Seconds from now until that time today. A departure already past is negative: 07:30 seen
        // at 08:00 gives -1800.
        o.tempo = (int) ((calendar.getTimeInMillis() - System.currentTimeMillis()) / 1000);
        return o;
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, HorariosActivity.class);
        // CLEAR_TOP reuses an existing HorariosActivity in the stack and closes the screens above
        // it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putStringArrayListExtra("ids", ids);
        // favorito_open is true only when the caller passed voltar as "HorariosFragment".
        i.putExtra("favorito_open", "HorariosFragment".equals(getIntent().getStringExtra("voltar")));
        startActivity(i);
        finish();
    }
}
