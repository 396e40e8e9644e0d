/*
 * Robolectric tests of app start-up. A first start goes from the splash through the tutorial, the
 * terms and a searchable city list to login and then home, and the chosen city's data and holidays
 * are stored along the way. A known account goes straight home and keeps its earlier loading time.
 * A notification id opens that notification's details, and with no network nothing loads and no
 * user is signed in.
 */
package app.lansator;

import static app.lansator.App.next;
import static app.lansator.App.prefs;
import static app.lansator.App.waitNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import app.lansator.activity.CidadesNewActivity;
import app.lansator.activity.HomeLoginCadastroActivity;
import app.lansator.activity.Maps2Activity;
import app.lansator.activity.NotificacoesDetalhesActivity;
import app.lansator.activity.SplashActivity;
import app.lansator.activity.TermoUsoActivity;
import app.lansator.activity.WelcomeActivity;
import app.lansator.activity.WelcomeDestinoActivity;
import app.lansator.sqlite.DatabaseHelper;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    @Test
    public void firstStartGoesThroughTutorialTermsAndCityToLoginThenHome() throws Exception {
        // The first activity the splash starts on a fresh install is the tutorial.
        Activity welcome = next(App.splash());
        assertTrue(welcome instanceof WelcomeActivity);
        welcome.findViewById(R.id.btnContinuar).performClick();
        // The terms screen is two starts away from the tutorial's continue button.
        Activity termos = next(next(welcome));
        assertTrue(termos instanceof TermoUsoActivity);
        termos.findViewById(R.id.btnContinuar).performClick();

        Activity cidades = waitNext(next(termos));
        assertTrue(cidades instanceof CidadesNewActivity);
        ListView list = cidades.findViewById(R.id.listCidades);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) cidades.findViewById(R.id.etBusca)).setText("zzz");
        App.idle();
        assertEquals(0, list.getAdapter().getCount());
        ((EditText) cidades.findViewById(R.id.etBusca)).setText("vale");
        App.idle();
        // The city search filters as the text changes: "zzz" leaves no city, and "vale" leaves
        // one.
        assertEquals(1, list.getAdapter().getCount());
        App.layout(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Choosing a city stores its id, "2", as the favourite city.
        assertEquals("2", prefs().getString("cityfavorite", ""));

        Activity login = waitNext(next(cidades));
        assertTrue(login instanceof HomeLoginCadastroActivity);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // By the time login shows, city 2's lines, a line's timetable and its mother line are in
        // the database, and the holiday list is in the preferences.
        assertEquals("Circular Vale Verde", db.getAllLinhas(2, 0).get(0).nome);
        assertNotNull(db.getLine(20).timetable);
        assertEquals("Circular", db.getLineMother(200).getName());
        assertTrue(prefs().getString("feriados", "").contains("25/12/2026"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // An anonymous user is already signed in and its push token is saved under its uid, since
        // the stub's anonymous id token is that uid.
        assertNotNull(App.server.pushTokens.get(uid));

        ((EditText) login.findViewById(R.id.etEmail)).setText("maria@exemplo.com");
        ((EditText) login.findViewById(R.id.etSenha)).setText("segredo1");
        login.findViewById(R.id.btnEntrar).performClick();
        Activity home = waitNext(next(login));
        assertTrue(home instanceof Maps2Activity);
        // Signing in with e-mail and password leads home as a non-anonymous user, with the
        // account's favourite stops fetched into the preferences.
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertTrue(prefs().getString("paradas_favoritas", "").contains("Casa - Praça Central"));
    }

    @Test
    public void aKnownUserGoesStraightHomeAndSkipsTheLoadingWithinTheHour() throws Exception {
        assertTrue(App.home("maria@exemplo.com") instanceof Maps2Activity);
        long loaded = prefs().getLong("data_hora_loading", 0);
        // The stored loading time lies after now; the second start below must leave it unchanged.
        assertTrue(loaded > System.currentTimeMillis());

        // Empty favourites and an unseen destination help make the next start show the destination
        // help.
        prefs().edit().putString("paradas_favoritas", "").putBoolean("help_destino", false).commit();
        Activity destino = next(App.splash());
        assertTrue(destino instanceof WelcomeDestinoActivity);
        destino.findViewById(R.id.btnContinuar).performClick();
        assertTrue(prefs().getBoolean("help_destino", false));
        assertTrue(waitNext(next(destino)) instanceof Maps2Activity);
        assertEquals(loaded, prefs().getLong("data_hora_loading", 0));
        // Neither the loading time nor the emptied favourites change, so this start skipped the
        // loading.
        assertEquals("", prefs().getString("paradas_favoritas", ""));
    }

    @Test
    public void aNotificationIdOpensItsDetails() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("id", "7");
        Activity detalhes = next(App.start(SplashActivity.class, intent));
        assertTrue(detalhes instanceof NotificacoesDetalhesActivity);
        // The "id" extra arrives as the string "7" and is passed on to the details screen as the
        // int 7.
        assertEquals(7, detalhes.getIntent().getIntExtra("intent_id", 0));

        // An empty id, a string of its own as a notification's extras are, starts the app as usual.
        intent.putExtra("id", new String(""));
        // Without a usable id the start goes on to the tutorial, as on a fresh install.
        assertTrue(next(App.start(SplashActivity.class, intent)) instanceof WelcomeActivity);
    }

    @Test
    public void withoutNetworkTheUserIsToldAndNothingLoads() throws Exception {
        App.returningUser("");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        Activity splash = App.splash();
        App.idle();
        assertEquals("Sem conexão com a internet!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The splash only shows a toast: it starts no activity and leaves no user signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
