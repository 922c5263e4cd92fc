/*
 * Tests the favourites screen for a representative who starts with two loose favourites. One test
 * saves them as a named group, opens the groups list, picks another group and has it handed back
 * and shown. The other taps the delete icon twice and expects only one favourite to go. Both wait
 * until the save-group menu item is visible before acting. lista measures and lays out a
 * RecyclerView before it is read, because view holders exist only after layout. subtitulo reads
 * the action bar subtitle, which names the group on screen.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** Ready-stock favourites: save the loose ones as a group, then pick a group from the groups list and open it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFavoritosTest {

    /**
     * Runs after every test, passed or failed, so Servidor.para is called once per test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Measures exactly 1080 by 4000 and lays out to the same bounds, which is tall enough for both
     * rows used here to get view holders.
     */
    private static RecyclerView lista(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /**
     * Returns an empty string when no subtitle is set, so the equals comparisons never meet null.
     */
    private static String subtitulo(ActivityFavoritos a) {
        CharSequence s = a.getSupportActionBar().getSubtitle();
        return s == null ? "" : s.toString();
    }

    @Test
    public void salvaGrupoEAbreOutroDaLista() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityFavoritos a = Robolectric.buildActivity(ActivityFavoritos.class, new Intent(Sessao.contexto(), ActivityFavoritos.class)).setup().get();
        Sessao.espera(() -> shadowOf(a).getOptionsMenu() != null && shadowOf(a).getOptionsMenu().findItem(R.id.btnSalvarListaFavoritos).isVisible());
        assertEquals(2, lista(a, R.id.recyclerViewFavoritos).getAdapter().getItemCount());

        // save the two loose favourites as a group: the screen then shows that group
        a.onOptionsItemSelected(new RoboMenuItem(R.id.btnSalvarListaFavoritos));
        AlertDialog salvar = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) salvar.findViewById(R.id.editTextNomeListaFavoritos)).setText("Vitrine verão");
        salvar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the subtitle must name the new group and the list must still
        // hold the same two items.
        Sessao.espera(() -> "Vitrine verão".equals(subtitulo(a)) && lista(a, R.id.recyclerViewFavoritos).getAdapter().getItemCount() == 2);

        // the groups list holds both groups; tapping the older one returns its id
        a.onOptionsItemSelected(new RoboMenuItem(R.id.btnListaFavoritos));
        // The groups list is built from the very intent that the favourites screen started, so
        // every extra it sent reaches it.
        Intent aberta = shadowOf(a).getNextStartedActivity();
        ActivityListaFavoritos l = Robolectric.buildActivity(ActivityListaFavoritos.class, aberta).setup().get();
        Sessao.espera(() -> lista(l, R.id.recyclerViewListaFavoritos).getAdapter() != null
                && lista(l, R.id.recyclerViewListaFavoritos).getAdapter().getItemCount() == 2);
        RecyclerView.ViewHolder grupo = lista(l, R.id.recyclerViewListaFavoritos).findViewHolderForAdapterPosition(0);
        assertEquals("Passo Certo - dezembro", ((TextView) grupo.itemView.findViewById(R.id.textViewNomeListaFavoritos)).getText().toString());
        // Tapping the card must finish the groups list and leave a result intent.
        grupo.itemView.findViewById(R.id.cardListaFavoritos).performClick();
        assertTrue(l.isFinishing());

        // That result is given back to the favourites screen against the original intent, the way
        // Android returns it when a started activity finishes.
        shadowOf(a).receiveResult(aberta, Activity.RESULT_OK, shadowOf(l).getResultIntent());
        // Waits until the picked group's name is the subtitle and the share action is visible.
        Sessao.espera(() -> "Passo Certo - dezembro".equals(subtitulo(a)) && shadowOf(a).getOptionsMenu().findItem(R.id.btnCompartilharFavoritos).isVisible());
        RecyclerView.ViewHolder primeiro = lista(a, R.id.recyclerViewFavoritos).findViewHolderForAdapterPosition(0);
        // The first row of the opened group must be that group's first item.
        assertEquals("DV-2040 Caramelo", ((TextView) primeiro.itemView.findViewById(R.id.textViewNomeFavoritos)).getText().toString());
    }

    @Test
    public void toqueDuploNoExcluirDaUltimaLinhaTiraSoUmFavorito() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityFavoritos a = Robolectric.buildActivity(ActivityFavoritos.class, new Intent(Sessao.contexto(), ActivityFavoritos.class)).setup().get();
        Sessao.espera(() -> shadowOf(a).getOptionsMenu() != null && shadowOf(a).getOptionsMenu().findItem(R.id.btnSalvarListaFavoritos).isVisible());
        RecyclerView rv = lista(a, R.id.recyclerViewFavoritos);
        assertEquals(2, rv.getAdapter().getItemCount());

        // the delete icon of the last row is tapped twice before the list is laid out again
        View excluir = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageViewExcluirFavoritos);
        excluir.performClick();
        excluir.performClick();
        // Only one favourite may be removed: the count goes from 2 to 1, not to 0.
        assertEquals(1, lista(a, R.id.recyclerViewFavoritos).getAdapter().getItemCount());
    }
}
