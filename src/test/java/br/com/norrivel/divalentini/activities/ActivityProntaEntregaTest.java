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
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** J15: the ready-stock catalogue: product grid, favourites badge, a tap opens the item. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProntaEntregaTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void listaOsProdutosEAbreUm() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityProntaEntrega a = Sessao.abre(ActivityProntaEntrega.class, new Intent(Sessao.contexto(), ActivityProntaEntrega.class));
        RecyclerView rv = a.findViewById(R.id.recyclerViewProntaEntrega);
        Sessao.espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        TextView badge = shadowOf(a).getOptionsMenu().findItem(R.id.btn_favoritos).getActionView().findViewById(R.id.cart_badge);
        Sessao.espera(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

        assertEquals(5, rv.getAdapter().getItemCount());
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        View primeiro = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("DV-1001 Preto", ((TextView) primeiro.findViewById(R.id.textViewTituloProntaEntrega)).getText().toString());

        primeiro.performClick();
        Intent aberta = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityProntaEntregaDetalhes.class.getName(), aberta.getComponent().getClassName());
        assertEquals(1, aberta.getIntExtra("idProduto", -1));
    }
}
