/*
 * Opens ActivityCompraRapidaProdutos, logged in as the store user, through an Intent that carries
 * a category id and name. It then checks the action bar title, the count in the cart badge, and
 * the set of product titles bound in the list. JUnit runs Servidor.para after each test.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** One category's products, as the "pedido" tab's category list opens it; the cart badge counts the open cart. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCompraRapidaProdutosTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void mostraOsProdutosDaCategoria() throws Exception {
        Sessao.loga("lojista", "loja123");
        // The id is put as 2L, so it goes in as a long extra, not an int. The name goes in as a
        // string.
        Intent intent = new Intent(Sessao.contexto(), ActivityCompraRapidaProdutos.class)
                .putExtra("id_categoria", 2L).putExtra("nome_categoria", "Sandálias");
        ActivityCompraRapidaProdutos a = Robolectric.buildActivity(ActivityCompraRapidaProdutos.class, intent).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewCompraRapidaProdutos);
        // The assertions below read the adapter, so the condition covers both the list's
        // visibility and a non-zero item count.
        Sessao.espera(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() > 0);
        // The badge sits in the action view of the btn_carrinho menu item, reached through
        // Robolectric's shadow of the options menu. It has its own condition, separate from the
        // list's.
        TextView badge = shadowOf(a).getOptionsMenu().findItem(R.id.btn_carrinho).getActionView().findViewById(R.id.cart_badge);
        Sessao.espera(() -> badge.getVisibility() == View.VISIBLE);

        assertEquals("Sandálias", a.getSupportActionBar().getTitle().toString());
        assertEquals("3", badge.getText().toString());
        // An exact 1080 by 6000 measure and layout gives the RecyclerView room to bind a holder
        // for each position. Without it, findViewHolderForAdapterPosition below could return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        // A TreeSet makes the comparison independent of the adapter's order. It would also fold
        // duplicate titles into one.
        Set<String> titulos = new TreeSet<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            titulos.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textViewTituloCompraRapida)).getText().toString());
        }
        assertEquals(new TreeSet<>(java.util.Arrays.asList("RASTEIRA MARÉ", "SANDÁLIA AREIA", "SANDÁLIA BRISA")), titulos);
    }
}
