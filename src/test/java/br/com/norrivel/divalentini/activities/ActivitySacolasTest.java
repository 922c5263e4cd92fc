/*
 * Tests the carts list in the representative's clients'-orders mode (tipo "R"). It checks the
 * action bar title, the row count and the first row's title, then filters the list through the
 * search action view. titulo lays out the list at 1080x4000 and returns the title TextView of the
 * row at a position.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** The carts list; the representative's "clients' orders" (tipo=R) searched by store. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySacolasTest {

    @After
    public void para() {
        Servidor.para();
    }

    private static TextView titulo(RecyclerView rv, int posicao) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(posicao).itemView.findViewById(R.id.textViewTitulo);
    }

    @Test
    public void representanteListaEPesquisaPedidosDosClientes() throws Exception {
        Sessao.loga("representante", "rep123");
        Intent intent = new Intent(Sessao.contexto(), ActivitySacolas.class).putExtra("tipo", "R");
        ActivitySacolas a = Robolectric.buildActivity(ActivitySacolas.class, intent).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewSacolas);
        // The carts load asynchronously, so the count is read only once the adapter has rows.
        Sessao.espera(() -> rv.getAdapter().getItemCount() > 0);

        assertEquals("Pedidos dos clientes", a.getSupportActionBar().getTitle().toString());
        // stores 101-103's finalized carts, newest first (cart 1 is still being typed by its store)
        assertEquals(4, rv.getAdapter().getItemCount());
        // A row title is the cart number after "#", then " - " and the store name.
        assertEquals("#5 - Passo Certo Comércio de Calçados Ltda", titulo(rv, 0).getText().toString());

        SearchView busca = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.btn_pesquisar).getActionView();
        // A lowercase query must still match the store name. submit is false, so the wait on a
        // count of one covers the filtering.
        busca.setQuery("boulevard", false);
        Sessao.espera(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("#4 - Sapataria Boulevard Eireli", titulo(rv, 0).getText().toString());
    }
}
