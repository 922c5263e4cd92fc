/*
 * Drives ActivityCompraRapida as the store user through its tab bar. It checks the four tab labels
 * and the bag tab's list, deletes one wish and buys the rest from the wish list, and opens a
 * campaign into ActivityCampanha. The Servidor returned by Sessao.loga is kept wherever the test
 * must read the stub's stored rows through s.dados after the screen acts. lista lays a list out so
 * its rows exist as child views.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** The quick-purchase shop: its four tabs; the bag lists the open cart, the wish list is bought at once, a campaign opens. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCompraRapidaTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void abasAparecemEASacolaListaOCarrinho() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityCompraRapida a = Robolectric.buildActivity(ActivityCompraRapida.class, new Intent(Sessao.contexto(), ActivityCompraRapida.class)).setup().get();
        TabLayout abas = a.findViewById(R.id.tabContainerCompraRapida);

        // The later tests select tab 1 for wishes, 2 for the bag and 3 for campaigns, so these
        // label checks pin those indices.
        assertEquals(4, abas.getTabCount());
        assertEquals(a.getString(R.string.home), abas.getTabAt(0).getText().toString());
        assertEquals(a.getString(R.string.desejos), abas.getTabAt(1).getText().toString());
        assertEquals(a.getString(R.string.compra), abas.getTabAt(2).getText().toString());
        assertEquals(a.getString(R.string.campanhas), abas.getTabAt(3).getText().toString());

        abas.getTabAt(2).select();
        // Each check looks the bag's list up again and tests it and its adapter for null. This
        // keeps the condition false, not throwing, while either is absent.
        Sessao.espera(() -> a.findViewById(R.id.recyclerViewSacola) != null
                && ((RecyclerView) a.findViewById(R.id.recyclerViewSacola)).getAdapter() != null
                && ((RecyclerView) a.findViewById(R.id.recyclerViewSacola)).getAdapter().getItemCount() == 4); // header + 3 items
        // Selecting the bag tab also sets the action bar subtitle to that tab's label.
        assertEquals(a.getString(R.string.compra), a.getSupportActionBar().getSubtitle().toString());
    }

    /**
     * Measures at an exact 1080 by 4000 and lays the list out, so rows are bound as children.
     * getChildAt and findViewHolderForAdapterPosition find nothing for rows never laid out.
     */
    private static RecyclerView lista(ActivityCompraRapida a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    @Test
    public void desejosRemoveUmECompraOsOutrosNaLoja() throws Exception {
        Servidor s = Sessao.loga("lojista", "loja123");
        ActivityCompraRapida a = Robolectric.buildActivity(ActivityCompraRapida.class, new Intent(Sessao.contexto(), ActivityCompraRapida.class)).setup().get();
        ((TabLayout) a.findViewById(R.id.tabContainerCompraRapida)).getTabAt(1).select();
        // Two wishes must be listed before one is removed.
        Sessao.espera(() -> a.findViewById(R.id.recyclerViewDesejos).getVisibility() == View.VISIBLE
                && ((RecyclerView) a.findViewById(R.id.recyclerViewDesejos)).getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnComprarFavoritos).getVisibility());

        // the wish of colour 501 is removed
        RecyclerView rv = lista(a, R.id.recyclerViewDesejos);
        // The row is picked by its title text, not by position. If no row contains the text,
        // linha501 stays null and the click below throws a NullPointerException.
        View linha501 = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (((TextView) rv.getChildAt(i).findViewById(R.id.textViewTituloDesejo)).getText().toString().contains("BOTA SERRA")) {
                linha501 = rv.getChildAt(i);
            }
        }
        linha501.findViewById(R.id.btnExcluirDesejo).performClick();
        Sessao.espera(() -> rv.getAdapter().getItemCount() == 1);
        // Reads the stub's stored favourites directly: every remaining row of user 1 must be
        // colour 301. allMatch is also true when no row is left, so the item count of 1 above is
        // what shows the other wish survived.
        assertTrue(s.dados.filtra("compra_rapida_favoritos", f -> f.optInt("id_usuario") == 1).stream().allMatch(f -> f.optInt("id_cor") == 301));

        // the rest is bought at once, with a note, in the user's one store
        a.findViewById(R.id.btnComprarFavoritos).performClick();
        // The buy button opens an AlertDialog, reached through Robolectric's record of the latest
        // dialog to fill its note field and press its positive button.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.editText)).setText("Para a vitrine");
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty wish list shows the bought wishes were taken off it.
        Sessao.espera(() -> rv.getAdapter().getItemCount() == 0);
        // The new cart is found by its note. get(0) throws if no cart carries that note.
        JSONObject pedido = s.dados.filtra("carrinhos", c -> "Para a vitrine".equals(c.optString("observacao_cliente"))).get(0);
        // The cart goes to person 101, the user's single store, with status A and one item, the
        // remaining colour 301.
        assertEquals(101, pedido.optInt("id_pessoa"));
        assertEquals("A", pedido.optString("status"));
        assertEquals("[301]", pedido.optJSONArray("itens").toString());
        // The toast is the compra_d_efetivada format string filled with the new cart's id_c.
        assertEquals(String.format(a.getString(R.string.compra_d_efetivada), pedido.optInt("id_c")), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void campanhaAbreComSeusProdutos() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityCompraRapida a = Robolectric.buildActivity(ActivityCompraRapida.class, new Intent(Sessao.contexto(), ActivityCompraRapida.class)).setup().get();
        ((TabLayout) a.findViewById(R.id.tabContainerCompraRapida)).getTabAt(3).select();
        Sessao.espera(() -> a.findViewById(R.id.recyclerViewCampanhas).getVisibility() == View.VISIBLE);
        RecyclerView rv = lista(a, R.id.recyclerViewCampanhas);
        // Two campaigns are listed; the one at position 1 is tapped.
        assertEquals(2, rv.getAdapter().getItemCount());

        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Robolectric does not launch the activity. getNextStartedActivity returns the Intent the
        // tap passed to startActivity.
        Intent aberta = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityCampanha.class.getName(), aberta.getComponent().getClassName());

        // Built from the captured Intent, so ActivityCampanha gets the same extras the tap put in.
        ActivityCampanha c = Robolectric.buildActivity(ActivityCampanha.class, aberta).setup().get();
        RecyclerView produtos = c.findViewById(R.id.recyclerViewCampanha);
        Sessao.espera(() -> produtos.getVisibility() == View.VISIBLE);
        produtos.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        produtos.layout(0, 0, 1080, 6000);
        // the header and the campaign's three products
        assertEquals(4, produtos.getAdapter().getItemCount());
        // Position 0 is the header, which shows the campaign's name.
        assertEquals("Liquida Inverno", ((TextView) produtos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewCampanha)).getText().toString());
    }
}
