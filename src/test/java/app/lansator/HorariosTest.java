/*
 * Robolectric tests of the timetable screen, which is opened from the home screen's timetable
 * button. They cover where the line list sits under the app bar, search filtering, checking lines,
 * the combined departures screen, a departure alarm and the notification it raises, and a line
 * that has no timetable. The helpers horarios, row, holder and tap give each test the screen and
 * its laid-out rows, and tap delivers touches the way a user's finger would. Each test begins
 * after App.reset in setUp.
 */
package app.lansator;

import static app.lansator.App.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.lansator.activity.HorariosActivity;
import app.lansator.activity.HorariosListLinhasMaeActivity;
import app.lansator.adapter.LinhasAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HorariosTest {
    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    /**
     * Opens home for the given account, clicks the timetable button and casts whatever activity
     * that click started, so the cast fails at once if the button leads anywhere else.
     */
    static HorariosActivity horarios(String email) throws Exception {
        Activity home = App.home(email);
        home.findViewById(R.id.btnHorarios).performClick();
        return (HorariosActivity) next(home);
    }

    /** The row of the list at that position, as the screen shows it. */
    static android.view.View row(ListView list, int position) {
        // A ListView has children only for rows that are laid out and visible. The layout comes
        // first, and the position is turned into a child index: position 5 with first visible 3 is
        // child 2. A row off screen gives null.
        App.layout(list);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The bound row of a departure list at that position. */
    static RecyclerView.ViewHolder holder(RecyclerView recycler, int position) {
        // Scrolling first makes the RecyclerView bind a holder for that position, since
        // findViewHolderForAdapterPosition returns null for positions that are not laid out.
        recycler.scrollToPosition(position);
        App.layout(recycler);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /** A tap where the user sees the view, through the whole window. */
    static void tap(Activity a, android.view.View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Aims at the view's centre in window coordinates: a view at (0, 300) sized 1080 by 150 is
        // tapped at (540, 375).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // Sending the events to the decor view makes them go through normal hit-testing, so a view
        // hidden under another one, such as the app bar, does not get the tap, as it would with
        // performClick. The down event is at 0 ms and the up event at 10 ms.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the work the touch posted, such as a ListView's item click, run before the caller
        // asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void theLinesShowUnderTheAppBarAndTakeTaps() throws Exception {
        HorariosActivity horarios = horarios("maria@exemplo.com");
        App.idle();
        // Takes the app bar to be the parent of the title view.
        android.view.View bar = (android.view.View) horarios.findViewById(R.id.tvTitulo).getParent();
        ListView list = horarios.findViewById(R.id.menuList);
        // The search field must start at or below the bar's bottom edge, so the bar overlaps none
        // of it.
        assertTrue(bar.getBottom() <= horarios.findViewById(R.id.inputSearch).getTop());
        assertTrue(list.getChildCount() > 0);
        assertTrue(horarios.findViewById(R.id.btnVerHorarios).getBottom() > bar.getBottom());
        // A real tap on the first row must check exactly that one line.
        tap(horarios, list.getChildAt(0));
        assertEquals(1, ((LinhasAdapter) list.getAdapter()).getListasSelecionadas().size());
    }

    @Test
    public void linesAreListedFilteredCheckedAndTheirDeparturesGetAlarms() throws Exception {
        HorariosActivity horarios = horarios("maria@exemplo.com");
        ListView list = horarios.findViewById(R.id.menuList);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(App.text(horarios, R.id.tvInfoAtualizacao).startsWith("Última atualização: "));
        String descricao = ((TextView) row(list, 0).findViewById(R.id.textViewDescription)).getText().toString();
        // Which text appears depends on the clock, so both are accepted.
        assertTrue(descricao, descricao.startsWith("Próximos horários:") || descricao.equals("Sem previsão nas próximas horas."));

        ((SearchView) horarios.findViewById(R.id.inputSearch)).setQuery("vila", false);
        App.idle();
        // "vila" matches one line, "vilas" matches none, and clearing the query brings all three
        // back, so the filter narrows and also restores the adapter.
        assertEquals(1, list.getAdapter().getCount());
        ((SearchView) horarios.findViewById(R.id.inputSearch)).setQuery("vilas", false);
        App.idle();
        assertEquals(0, list.getAdapter().getCount());
        ((SearchView) horarios.findViewById(R.id.inputSearch)).setQuery("", false);
        App.idle();
        assertEquals(3, list.getAdapter().getCount());

        horarios.findViewById(R.id.btnVerHorarios).performClick();
        // Clicking with no line checked only raises this toast.
        assertEquals("Selecione ao menos uma linha.", ShadowToast.getTextOfLatestToast());
        row(list, 0).performClick();
        row(list, 1).performClick();
        row(list, 2).performClick();
        // A second click on row 2 unchecks it, which leaves rows 0 and 1 and gives the title "2
        // linhas selecionadas.".
        row(list, 2).performClick();
        horarios.findViewById(R.id.btnVerHorarios).performClick();

        Activity partidas = next(horarios);
        assertTrue(partidas instanceof HorariosListLinhasMaeActivity);
        assertEquals("2 linhas selecionadas.", App.text(partidas, R.id.tvTitulo));
        RecyclerView recycler = partidas.findViewById(R.id.recyclerOnibus);
        // Both checked lines' departures share one list, 96 rows from each.
        assertEquals(96 + 96, recycler.getAdapter().getItemCount());

        // The first departure at least 20 minutes away gets an alarm 10 minutes before it.
        Calendar limite = Calendar.getInstance();
        limite.add(Calendar.MINUTE, 20);
        // Zero-padded HH:mm strings sort the same way as the times they show ("09:50" < "10:05"),
        // so the loop below can walk the list with compareTo.
        String depois = String.format("%02d:%02d", limite.get(Calendar.HOUR_OF_DAY), limite.get(Calendar.MINUTE));
        int posicao = 0;
        RecyclerView.ViewHolder vh;
        while (((TextView) (vh = holder(recycler, posicao)).itemView.findViewById(R.id.tvTempo)).getText().toString().compareTo(depois) < 0)
            posicao++;
        String hora = ((TextView) vh.itemView.findViewById(R.id.tvTempo)).getText().toString();
        assertEquals(android.view.View.GONE, vh.itemView.findViewById(R.id.imageViewIconOffline).getVisibility());
        ImageView alarme = vh.itemView.findViewById(R.id.ivAlarme);
        alarme.performClick();
        AlertDialog escolha = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alarm dialog offers three choices; clickOnItem(1) picks the second, which the
        // trigger check below ties to 10 minutes before the departure.
        assertEquals(3, escolha.getListView().getAdapter().getCount());
        shadowOf(escolha).clickOnItem(1);
        App.idle();

        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm agendado = shadowOf(alarmManager).getNextScheduledAlarm();
        Calendar esperado = Calendar.getInstance();
        esperado.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora.substring(0, 2)));
        // Calendar is lenient, so a negative minute rolls back into the previous hour: a 14:05
        // departure gives minute -5, which is 13:55.
        esperado.set(Calendar.MINUTE, Integer.parseInt(hora.substring(3)) - 10);
        esperado.set(Calendar.SECOND, 0);
        // Seconds are zeroed, but the milliseconds of getInstance remain, so both sides are
        // compared in whole seconds.
        assertEquals(esperado.getTimeInMillis() / 1000, agendado.getTriggerAtMs() / 1000);
        // Equal drawables do not prove they come from the same resource, so the test compares the
        // resource ids each was created from. This shows the icon switched to the active-alarm
        // image.
        assertEquals(shadowOf(RuntimeEnvironment.getApplication().getResources().getDrawable(R.mipmap.icon_alarme_ativo)).getCreatedFromResId(),
                shadowOf(alarme.getDrawable()).getCreatedFromResId());

        // Fires the alarm's PendingIntent as AlarmManager would at the trigger time; idling lets
        // its handler post the notification, whose text must hold the departure time.
        agendado.operation.send();
        App.idle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notificacao = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(shadowOf(notificacao).getContentText().toString().contains(hora));
        assertNotNull(shadowOf(notificacao).getContentTitle());

        partidas.onBackPressed();
        HorariosActivity volta = (HorariosActivity) next(partidas);
        ListView list2 = volta.findViewById(R.id.menuList);
        // Going back must reopen the line list with both lines still checked.
        assertEquals(2, ((LinhasAdapter) list2.getAdapter()).getListasSelecionadas().size());
    }

    @Test
    public void aLineWithoutTimetableShowsNoTimesAndOpensNoDepartures() throws Exception {
        App.returningUser("maria@exemplo.com");
        // City "2" is stored as the favourite before the splash starts, so home and the timetable
        // list load that city's lines.
        App.prefs().edit().putString("cityfavorite", "2").commit();
        Activity home = App.waitNext(App.splash());
        home.findViewById(R.id.btnHorarios).performClick();
        HorariosActivity horarios = (HorariosActivity) next(home);
        ListView list = horarios.findViewById(R.id.menuList);
        assertEquals(android.view.View.VISIBLE, row(list, 0).findViewById(R.id.textViewDescription).getVisibility());

        ((SearchView) horarios.findViewById(R.id.inputSearch)).setQuery("noturno", false);
        App.idle();
        // The line matching "noturno" hides its description row.
        assertEquals(android.view.View.GONE, row(list, 0).findViewById(R.id.textViewDescription).getVisibility());
        row(list, 0).performClick();
        horarios.findViewById(R.id.btnVerHorarios).performClick();
        Activity partidas = next(horarios);
        // With a single line checked, the title is the line's name rather than a count, and the
        // list is empty.
        assertEquals("Noturno Vale Verde", App.text(partidas, R.id.tvTitulo));
        assertEquals(0, ((RecyclerView) partidas.findViewById(R.id.recyclerOnibus)).getAdapter().getItemCount());
    }
}
