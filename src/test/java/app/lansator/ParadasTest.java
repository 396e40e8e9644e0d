/*
 * Robolectric tests of arrivals at a stop. A favourite stop on home opens a dialog that mixes
 * tracked buses with scheduled departures. The delay and no-signal icons each open an explanation,
 * and a row opens that line's screen. On the line screen, built from a given arrivals list, a bus
 * alarm is set from the bus's "tempo" in seconds, and a second tap removes both the alarm and its
 * stored timer.
 */
package app.lansator;

import static app.lansator.App.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.lansator.activity.Maps2Activity;
import app.lansator.sqlite.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ParadasTest {
    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    /**
     * Text of a TextView inside a row; the cast fails if the id names some other view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aFavouriteStopShowsItsBusesAndARowOpensItsLine() throws Exception {
        Activity home = App.home("maria@exemplo.com");
        ListView favoritos = home.findViewById(R.id.listFavoritos);
        assertEquals(2, favoritos.getAdapter().getCount());
        App.layout(favoritos);
        // performItemClick needs the row's view, so the list is laid out first.
        favoritos.performItemClick(favoritos.getChildAt(0), 0, 0);
        // The test does not assume the arrivals dialog is up when the click returns; it waits
        // until one has been shown.
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog chegadas = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Casa - Praça Central", shadowOf(chegadas).getTitle().toString());
        // The arrivals RecyclerView is the first child of the dialog's custom-view area.
        RecyclerView recycler = (RecyclerView) ((android.view.ViewGroup) chegadas.findViewById(android.R.id.custom)).getChildAt(0);
        App.layout(recycler);
        // Four tracked buses, and up to two scheduled departures left today for each of the two lines.
        int total = recycler.getAdapter().getItemCount();
        assertTrue(total >= 4 && total <= 8);
        int saidas = 0;
        View atrasado = null;
        View offline = null;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // A row counts as a scheduled departure only when its terminal-departure label is
            // visible; every other row must show "< 1 min" or a number of minutes.
            if (text(row, R.id.tvSaidaTerminal).startsWith("Saída terminal: ") && row.findViewById(R.id.tvSaidaTerminal).getVisibility() == View.VISIBLE)
                saidas++;
            else
                assertTrue(text(row, R.id.tvTempo).matches("< 1 min|\\d+ min"));
            if (row.findViewById(R.id.imageViewIconWarning).getVisibility() == View.VISIBLE)
                atrasado = row;
            if (row.findViewById(R.id.imageViewIconOffline).getVisibility() == View.VISIBLE)
                offline = row;
        }
        // Only laid-out children are counted, so this holds when every row fits on screen.
        assertEquals(total - 4, saidas);
        // The stop's data needs at least one delayed and one no-signal bus; each icon opens a
        // dialog titled for its case.
        atrasado.findViewById(R.id.imageViewIconWarning).performClick();
        assertEquals("Ônibus em atraso", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        offline.findViewById(R.id.imageViewIconOffline).performClick();
        assertEquals("Ônibus sem sinal", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        atrasado.performClick();
        Activity linha = next(home);
        assertEquals("avulsa", linha.getIntent().getStringExtra("tipo"));
        assertEquals(501, linha.getIntent().getIntExtra("id_parada", 0));
        assertEquals("101 - Centro / Jardim América", App.text(linha, R.id.tvTitulo));
        RecyclerView onibus = linha.findViewById(R.id.recyclerOnibus);
        App.layout(onibus);
        assertTrue(onibus.getAdapter().getItemCount() >= 3);
        for (int i = 0; i < onibus.getChildCount(); i++)
            assertEquals("10", text(onibus.getChildAt(i), R.id.textViewIdLinha));
    }

    private static Intent avulsa(String list) {
        return new Intent(RuntimeEnvironment.getApplication(), Maps2Activity.class)
                .putExtra("tipo", "avulsa").putExtra("id", 10).putExtra("id_parada", 501).putExtra("list", list);
    }

    @Test
    public void aBusGetsAnAlarmBeforeItArrivesAndASecondTapCancelsIt() throws Exception {
        String list = "{\"list\":[{\"alarme\":\"a1\",\"nome_linha\":\"101\",\"tempo\":1200,\"id_rastreador\":71,\"prefixo\":\"2041\",\"id_linha\":10},"
                + "{\"alarme\":\"a2\",\"nome_linha\":\"101\",\"tempo\":30,\"id_rastreador\":72,\"prefixo\":\"2042\",\"id_linha\":10},"
                + "{\"alarme\":\"a4\",\"nome_linha\":\"101\",\"tempo\":3900,\"id_rastreador\":73,\"prefixo\":\"2043\",\"id_linha\":10},"
                + "{\"alarme\":\"a3\",\"nome_linha\":\"102\",\"tempo\":600,\"id_rastreador\":81,\"prefixo\":\"3051\",\"id_linha\":11}]}";
        Activity linha = App.start(Maps2Activity.class, avulsa(list));
        RecyclerView recycler = linha.findViewById(R.id.recyclerOnibus);
        App.layout(recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        // Rows keep the order given, not the order by time: row 0 is 1200 s, row 1 is 30 s, shown
        // as "< 1 min", and row 2 is 3900 s, which is 65 min, or 64 if a second has passed.
        assertEquals("< 1 min", text(recycler.getChildAt(1), R.id.tvTempo));
        assertTrue(text(recycler.getChildAt(2), R.id.tvTempo).matches("6[45] min"));
        // A bus under a minute away offers no alarm.
        assertEquals(View.GONE, recycler.getChildAt(1).findViewById(R.id.ivAlarme).getVisibility());

        View row = recycler.getChildAt(0);
        // 1200 s is 20 min; 19 is accepted because time passes before the row is drawn.
        assertTrue(text(row, R.id.tvTempo).matches("(19|20) min"));
        Calendar chegada = Calendar.getInstance();
        chegada.add(Calendar.SECOND, 1200);
        row.findViewById(R.id.ivAlarme).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        App.idle();

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarme = shadowOf(am).getNextScheduledAlarm();
        chegada.set(Calendar.SECOND, 0);
        chegada.add(Calendar.MINUTE, -5);
        // Choice 0 sets the alarm 5 minutes before arrival, with seconds dropped: a start at
        // 14:00:30 gives 14:20:30, then 14:20:00, then a trigger at 14:15:00.
        assertEquals(chegada.getTimeInMillis() / 1000, alarme.getTriggerAtMs() / 1000);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The alarm is also stored in the database under the bus's "alarme" key "a1".
        assertTrue(db.getTimer("a1"));

        // Tapping the same icon again cancels the scheduled alarm and clears the stored timer.
        row.findViewById(R.id.ivAlarme).performClick();
        assertNull(shadowOf(am).getNextScheduledAlarm());
        assertFalse(db.getTimer("a1"));
    }
}
