/*
 * Covers the favourites dialog of the timetables screen. It lists the server's favourites, opens
 * an offline one and comes back, saves checked lines as a new favourite and removes it with a long
 * press, and checks that guests get no button. abrir clicks the button and returns the newest
 * dialog, lista lays out its list so rows exist as child views, and alias reads a row's
 * SessaoFavorito. Screens come from HorariosTest.horarios, and the server's stored favourites are
 * read directly to check what was sent.
 */
package app.lansator;

import static app.lansator.App.next;
import static app.lansator.HorariosTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.lansator.activity.HomeLoginCadastroActivity;
import app.lansator.activity.HorariosActivity;
import app.lansator.activity.HorariosListLinhasMaeActivity;
import app.lansator.model.SessaoFavorito;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritosTest {
    private static final String MARIA = "maria@exemplo.com";

    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    private static Dialog abrir(HorariosActivity horarios) {
        horarios.findViewById(R.id.btnVerFavoritos).performClick();
        App.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Without layout, getChildAt returns null, because the list creates no row views.
     */
    private static ListView lista(Dialog dialog) {
        ListView list = dialog.findViewById(R.id.listView);
        App.layout(list);
        return list;
    }

    private static String alias(ListView list, int position) {
        return ((SessaoFavorito) list.getAdapter().getItem(position)).alias;
    }

    @Test
    public void theServersOfflineFavouritesOpenTheirDeparturesAndBackReopensThem() throws Exception {
        HorariosActivity horarios = HorariosTest.horarios(MARIA);
        ListView list = lista(abrir(horarios));
        // The two server favourites are listed in the server's order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Trabalho", alias(list, 0));
        assertEquals("Eixo Centro", alias(list, 1));

        // Tapping the second favourite, an offline one, opens the mother-lines departures screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity partidas = next(horarios);
        assertTrue(partidas instanceof HorariosListLinhasMaeActivity);
        RecyclerView recycler = partidas.findViewById(R.id.recyclerOnibus);
        assertEquals(96 + 96, recycler.getAdapter().getItemCount());

        // Going back starts a screen that shows the favourites dialog again with the same two
        // entries.
        partidas.onBackPressed();
        next(partidas);
        Dialog reaberto = ShadowDialog.getLatestDialog();
        assertTrue(reaberto.isShowing());
        assertEquals(2, lista(reaberto).getAdapter().getCount());
    }

    @Test
    public void savingCheckedLinesAddsAFavouriteAndALongPressRemovesIt() throws Exception {
        HorariosActivity horarios = HorariosTest.horarios(MARIA);
        ListView linhas = horarios.findViewById(R.id.menuList);
        // Checking the first two lines makes them the favourite's idLines when it is saved.
        row(linhas, 0).performClick();
        row(linhas, 1).performClick();

        Dialog dialog = abrir(horarios);
        dialog.findViewById(R.id.bSalvar_Dialog).performClick();
        // An empty alias is refused with a toast before anything is sent.
        assertEquals("Informe o apelido!", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etApelido_Dialog)).setText("Ida e volta");
        dialog.findViewById(R.id.bSalvar_Dialog).performClick();
        // The save is posted in the background, so the test waits for its toast.
        App.waitFor(() -> "Favorito salvo!".equals(ShadowToast.getTextOfLatestToast()));
        // The stored JSON shows an offlineTimeTable favourite with idLine and idStop 0 and the
        // checked lines' ids.
        assertTrue(App.server.favoritos.get(MARIA).contains("\"Ida e volta\",\"idLine\":0,\"idStop\":0,\"type\":\"offlineTimeTable\",\"idLines\":[10,11]"));

        Dialog favoritos = abrir(horarios);
        ListView list = lista(favoritos);
        // The new favourite is appended after the two server ones, as the third row.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Ida e volta", alias(list, 2));

        View linha = list.getChildAt(2);
        list.getOnItemLongClickListener().onItemLongClick(list, linha, 2, 2);
        AlertDialog confirma = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tem certeza que deseja excluir este favorito?", shadowOf(confirma).getMessage().toString());
        // The negative button cancels the removal, so the count stays 3.
        confirma.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertEquals(3, list.getAdapter().getCount());

        // overrideExecutor captures each background task in envios instead of running it. This
        // holds the removal request until the test runs it, while the list already drops the row.
        List<Runnable> envios = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(envios::add);
        list.getOnItemLongClickListener().onItemLongClick(list, linha, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(2, list.getAdapter().getCount());
        // The user closes the favourites before the removal goes out.
        favoritos.dismiss();
        App.idle();
        // Running the held task after the dialog is closed checks that the removal still reaches
        // the server and still shows its toast.
        envios.get(0).run();
        App.waitFor(() -> "Ida e volta removido com sucesso.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(App.server.favoritos.get(MARIA).contains("Ida e volta"));
        // The removal also clears the favourite from the locally stored favourites.
        assertFalse(App.prefs().getString("paradas_favoritas", "").contains("Ida e volta"));
    }

    @Test
    public void aGuestHasNoFavouritesButton() throws Exception {
        Activity login = App.home("");
        assertTrue(login instanceof HomeLoginCadastroActivity);
        login.findViewById(R.id.btnVisitante).performClick();
        Activity home = next(login);
        home.findViewById(R.id.btnHorarios).performClick();
        assertEquals(View.GONE, next(home).findViewById(R.id.btnVerFavoritos).getVisibility());
    }
}
