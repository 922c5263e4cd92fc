/*
 * Builds ActivityDestaque through abre, as the store user, with a highlight id and a fixed title
 * in the Intent extras. A known highlight fills the pager with its pages and shows the title in
 * the action bar. An unknown id shows the error text view with a not-found message.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** A highlight's pages, as FragmentHome and the carousels open it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDestaqueTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * The extras are keyed idDestaque and tituloDestaque; the id goes in as an int.
     */
    private ActivityDestaque abre(int idDestaque) {
        Intent intent = new Intent(Sessao.contexto(), ActivityDestaque.class);
        intent.putExtra("idDestaque", idDestaque);
        intent.putExtra("tituloDestaque", "Coleção Verão 2027");
        return Robolectric.buildActivity(ActivityDestaque.class, intent).setup().get();
    }

    @Test
    public void mostraAsPaginasDoDestaque() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityDestaque a = abre(11);
        ViewPager pager = a.findViewById(R.id.pagerDestaques);
        // The pager's adapter is null until set, so the condition keeps getCount from being called
        // on null.
        Sessao.espera(() -> pager.getAdapter() != null);

        // Highlight 11 has three pages, and the layout holding the pager is visible.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeLayoutDestaques).getVisibility());
        // The title shown is the one abre put in the Intent.
        assertEquals("Coleção Verão 2027", a.getSupportActionBar().getTitle());
    }

    @Test
    public void destaqueInexistenteMostraAMensagem() throws Exception {
        Sessao.loga("lojista", "loja123");
        // 999 has no highlight in the stub, which leads to the error text.
        ActivityDestaque a = abre(999);
        TextView erro = a.findViewById(R.id.textViewErrorInfo);
        Sessao.espera(() -> erro.getVisibility() == View.VISIBLE);

        assertEquals("Destaque não encontrado.", erro.getText().toString());
    }
}
