/*
 * Robolectric tests that log in through Sessao, open a picker screen, wait for its RecyclerView
 * adapter to fill, click a bound row and read the result the activity set. The shared linha helper
 * measures and lays the list out at a fixed size because a RecyclerView binds no view holders
 * until layout. Without that step, findViewHolderForAdapterPosition returns null.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** Picking a client (ActivitySolicitacao, agenda) and a saved favourites list (ActivityFavoritos). */
@RunWith(RobolectricTestRunner.class)
public class ActivitySelecaoClienteTest {

    @After
    public void para() {
        Servidor.para();
    }

    /** Lays the list out so its rows are bound, as a screen would. */
    static RecyclerView.ViewHolder linha(RecyclerView rv, int posicao) {
        // Both specs are EXACTLY, so the list takes exactly 1080 by 4000 whatever its layout
        // params say. That height leaves room for the rows these tests read, positions 0 and 1.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        // Returns null when the position was not laid out, so the caller's itemView access throws
        // instead of failing an assertion.
        return rv.findViewHolderForAdapterPosition(posicao);
    }

    @Test
    public void representanteEscolheUmCliente() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivitySelecaoCliente a = Robolectric.buildActivity(ActivitySelecaoCliente.class,
                new Intent(Sessao.contexto(), ActivitySelecaoCliente.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewSelecaoCliente);
        // The adapter is filled asynchronously, so the test waits for at least one item before it
        // counts them.
        Sessao.espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        assertEquals(16, rv.getAdapter().getItemCount()); // his clients, as the clients list gives them

        // Position 1 is the second row. Its title text differs from the nomeFantasia extra checked
        // below, so the row shows one field and the result carries another.
        View segunda = linha(rv, 1).itemView;
        assertEquals("Sapataria Boulevard Eireli", ((TextView) segunda.findViewById(R.id.textViewTituloSelecaoCliente)).getText().toString());
        // The row click alone sets the result and the extras, with no confirm button involved.
        segunda.performClick();

        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // 0 is the default, so a missing idCliente extra fails against 102.
        assertEquals(102, r.getIntExtra("idCliente", 0));
        assertEquals("Sapataria Boulevard", r.getStringExtra("nomeFantasia"));
    }

    @Test
    public void listaDeFavoritosDevolveOGrupoEscolhido() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityListaFavoritos a = Robolectric.buildActivity(ActivityListaFavoritos.class,
                new Intent(Sessao.contexto(), ActivityListaFavoritos.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewListaFavoritos);
        // Exactly one saved group is expected, so the wait ends only when the list holds that
        // single group.
        Sessao.espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);

        View grupo = linha(rv, 0).itemView;
        assertEquals("Passo Certo - dezembro", ((TextView) grupo.findViewById(R.id.textViewNomeListaFavoritos)).getText().toString());
        // The click goes to the card view inside the row rather than to the row itself.
        grupo.findViewById(R.id.cardListaFavoritos).performClick();

        // 0 is the default, so a missing id_grupo_favorito extra fails against group 1.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("id_grupo_favorito", 0));
    }
}
