/*
 * Exercises the home screen's side drawer for a signed-in user and for a guest, the charter-code
 * dialog, and the toolbar button that slides the drawer. tap fires a menu item, runs the main
 * looper so the item's handler finishes, and starts the screen it opened. guestHome reaches home
 * from the login screen through the guest button. Each test starts from App.reset, with nobody
 * signed in.
 */
package app.lansator;

import static app.lansator.App.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;

import app.lansator.activity.AjudaActivity;
import app.lansator.activity.AjudaNewActivity;
import app.lansator.activity.AvaliacaoOnibusActivity;
import app.lansator.activity.BaseActivity;
import app.lansator.activity.CidadesNewActivity;
import app.lansator.activity.DestinoActivity;
import app.lansator.activity.DestinoNewActivity;
import app.lansator.activity.FaleConoscoActivity;
import app.lansator.activity.FaleConoscoNewActivity;
import app.lansator.activity.HomeLoginCadastroActivity;
import app.lansator.activity.InformacoesUteisNewActivity;
import app.lansator.activity.MensagemActivity;
import app.lansator.activity.NotificacoesActivity;
import app.lansator.activity.PerfilActivity;
import app.lansator.activity.PermissaoActivity;
import app.lansator.activity.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    /**
     * next throws when the item opened no screen, so each tap also checks that something opened.
     * It consumes the started intent, so each tap sees only its own screen.
     */
    private static Activity tap(BaseActivity home, int item) throws Exception {
        home.navigationView.getMenu().performIdentifierAction(item, 0);
        App.idle();
        return next(home);
    }

    /**
     * An empty e-mail makes App.home stop at the login screen, where the guest button leads on to
     * home.
     */
    private static BaseActivity guestHome() throws Exception {
        Activity login = App.home("");
        login.findViewById(R.id.btnVisitante).performClick();
        return (BaseActivity) next(login);
    }

    @Test
    public void aSignedInUserReachesEveryScreen() throws Exception {
        BaseActivity home = (BaseActivity) App.home("maria@exemplo.com");
        Menu menu = home.navigationView.getMenu();
        // The version item only shows text and is disabled, so tapping it does nothing.
        assertEquals("Versão 1.0.0", menu.findItem(R.id.nav_version).getTitle().toString());
        assertFalse(menu.findItem(R.id.nav_version).isEnabled());
        assertEquals("Meu Perfil", menu.findItem(R.id.nav_login_perfil).getTitle().toString());
        // For a signed-in user the line rating item is visible; for a guest it is hidden.
        assertTrue(menu.findItem(R.id.nav_avaliacao_linha).isVisible());

        Activity perfil = tap(home, R.id.nav_login_perfil);
        assertTrue(perfil instanceof PerfilActivity);
        assertTrue(((AppCompatActivity) perfil).getSupportActionBar().isShowing());
        assertEquals("Meu Perfil", ((AppCompatActivity) perfil).getSupportActionBar().getTitle().toString());
        assertTrue(tap(home, R.id.nav_notificacao) instanceof NotificacoesActivity);
        assertTrue(tap(home, R.id.nav_destino) instanceof DestinoNewActivity);
        assertTrue(tap(home, R.id.nav_cidades) instanceof CidadesNewActivity);
        assertTrue(tap(home, R.id.nav_ajuda) instanceof AjudaNewActivity);
        assertTrue(tap(home, R.id.nav_avaliacao_linha) instanceof AvaliacaoOnibusActivity);
        assertTrue(tap(home, R.id.nav_informacoes_uteis) instanceof InformacoesUteisNewActivity);
        assertTrue(tap(home, R.id.nav_permissao) instanceof PermissaoActivity);
        assertTrue(tap(home, R.id.nav_avisos) instanceof MensagemActivity);
        assertTrue(tap(home, R.id.nav_fale_conosco) instanceof FaleConoscoNewActivity);
        assertTrue(tap(home, R.id.nav_buscar_linhas) instanceof DestinoActivity);
        // These screens are started directly with an empty intent, only to check that they set up
        // without throwing.
        App.start(AjudaActivity.class, new Intent());
        App.start(FaleConoscoActivity.class, new Intent());

        // Opened from the drawer, the tutorial's continue button finishes it and opens no further
        // screen.
        Activity tutorial = tap(home, R.id.nav_tutorial);
        assertTrue(tutorial instanceof WelcomeActivity);
        tutorial.findViewById(R.id.btnContinuar).performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(shadowOf(tutorial).getNextStartedActivity() == null);

        // Privacy and share start intents with no component class, so tap cannot start them; the
        // raw intents are read instead.
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_privacidade_uso, 0);
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().contains("termo-de-uso"));
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_shared, 0);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and its text carries the download
        // message.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("download"));
    }

    @Test
    public void aGuestIsAskedToSignInForContactAndLineSearch() throws Exception {
        BaseActivity home = guestHome();
        Menu menu = home.navigationView.getMenu();
        assertEquals("Login", menu.findItem(R.id.nav_login_perfil).getTitle().toString());
        assertFalse(menu.findItem(R.id.nav_avaliacao_linha).isVisible());
        assertTrue(tap(home, R.id.nav_login_perfil) instanceof HomeLoginCadastroActivity);

        // For a guest, both items show an "Atenção" alert instead of a screen, and its negative
        // button leads to the login screen.
        for (int item : new int[]{R.id.nav_fale_conosco, R.id.nav_buscar_linhas}) {
            menu.performIdentifierAction(item, 0);
            App.idle();
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Atenção", shadowOf(alert).getTitle().toString());
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            App.idle();
            assertTrue(next(home) instanceof HomeLoginCadastroActivity);
        }
    }

    @Test
    public void aCharterCodeListsItsCitiesAndAnUnknownOneIsTold() throws Exception {
        BaseActivity home = guestHome();
        // The order matters. An empty code shows a toast and leaves the dialog open. "NADA" ends
        // in a not-found toast from a background lookup. Only "FAB2026" opens a screen, which
        // waitNext picks up after the loop.
        for (String codigo : new String[]{"", "NADA", "FAB2026"}) {
            home.navigationView.getMenu().performIdentifierAction(R.id.nav_fretado, 0);
            // The newest dialog is the one the menu item has just opened.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.etApelido_Dialog)).setText(codigo);
            dialog.findViewById(R.id.bSalvar_Dialog).performClick();
            App.idle();
            if (codigo.equals("")) {
                assertEquals("Informe o código!", ShadowToast.getTextOfLatestToast());
                // The dialog stays open on an empty code, so the test dismisses it before the next
                // round.
                assertTrue(dialog.isShowing());
                dialog.dismiss();
            } else if (codigo.equals("NADA")) {
                // The lookup runs off the main thread, so waitFor runs the looper until the toast
                // appears.
                App.waitFor(() -> "Código não encontrado!".equals(ShadowToast.getTextOfLatestToast()));
            }
        }
        Activity cidades = App.waitNext(home);
        assertTrue(cidades instanceof CidadesNewActivity);
        ListView list = cidades.findViewById(R.id.listCidades);
        // The code's list holds one city, read back as a City from the adapter.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Fretado Fábrica Norte", ((app.lansator.sqlite.City) list.getAdapter().getItem(0)).name);
    }

    /** Lets the drawer's slide run: the looper's clock moves on and the layout scrolls as a frame would. */
    private static void settle(BaseActivity home) {
        // 60 steps of 16 ms move the looper clock about 960 ms. computeScroll advances the
        // drawer's scroller as a frame would.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            home.mDrawerLayout.computeScroll();
        }
    }

    @Test
    public void theToolbarIconOpensAndClosesTheDrawer() throws Exception {
        BaseActivity home = guestHome();
        // Each click toggles the drawer, and settle is needed before isDrawerOpen reflects the
        // slide.
        home.imageMenu.performClick();
        settle(home);
        assertTrue(home.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        home.imageMenu.performClick();
        settle(home);
        assertFalse(home.mDrawerLayout.isDrawerOpen(GravityCompat.START));
    }
}
