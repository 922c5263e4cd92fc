/*
 * Opens quick-purchase item 1 as a store user, waits for the favourite menu item to show, switches
 * colour, marks that colour as a favourite and buys it. Each step is checked through the shown
 * text or through the DAOs: the favourites list must gain product 102, and the cart total must
 * grow by one. Buying finishes the screen with RESULT_OK and the added-to-bag message.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.CarrinhoDao;
import br.com.norrivel.divalentini.dao.CompraRapidaDao;
import br.com.norrivel.divalentini.model.Produto;
import stubws.Servidor;

/** A quick-purchase item as the home grid opens it: its colours, the favourite heart, buying into the open cart. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCompraRapidaItemTest {

    /**
     * Stops the stub server after each test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void trocaACorFavoritaECompra() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityCompraRapidaItem a = Sessao.abre(ActivityCompraRapidaItem.class,
                new Intent(Sessao.contexto(), ActivityCompraRapidaItem.class).putExtra("id_produto_compra_rapida", 1L));
        MenuItem favorito = shadowOf(a).getOptionsMenu().findItem(R.id.btn_favorito);
        // The favourite item becoming visible marks the product as loaded.
        Sessao.espera(favorito::isVisible);
        TextView titulo = a.findViewById(R.id.textViewTituloItemCompraRapida);
        assertEquals("SCARPIN AURORA PRETO", titulo.getText().toString());
        // The colour swatches are the children of the scroll view's only child, one per colour;
        // there are three here.
        ViewGroup cores = (ViewGroup) ((HorizontalScrollView) a.findViewById(R.id.scrollViewContainerCores)).getChildAt(0);
        assertEquals(3, cores.getChildCount());

        // The second swatch switches the shown product to its nude variant, which changes the
        // title.
        cores.getChildAt(1).performClick();
        assertEquals("SCARPIN AURORA NUDE", titulo.getText().toString());

        // Selects the favourite by calling onOptionsItemSelected directly with the menu item.
        a.onOptionsItemSelected(favorito);
        // The saved favourite is product 102, the colour that was picked, not the id 1 used to
        // open the screen.
        Sessao.espera(() -> favoritos().stream().anyMatch(p -> p.getId() == 102));

        // Takes the total before buying, so the check holds whatever the cart already held.
        int antes = (Integer) CarrinhoDao.Companion.getTotalCarrinho(Sessao.contexto(), null).getObj();
        a.findViewById(R.id.btnComprar).performClick();
        Sessao.espera(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.produto_adicionado_sacola), shadowOf(a).getResultIntent().getStringExtra("mensagem"));
        assertEquals(antes + 1, (int) (Integer) CarrinhoDao.Companion.getTotalCarrinho(Sessao.contexto(), null).getObj());
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Produto> favoritos() {
        return (ArrayList<Produto>) CompraRapidaDao.Companion.getFavoritos(Sessao.contexto()).getObj();
    }
}
