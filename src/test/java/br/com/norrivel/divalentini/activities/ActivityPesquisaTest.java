package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** J1 from the tab bar's search: a typed EAN opens the product screen, which shows the product. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPesquisaTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void eanDigitadoAbreOProduto() throws Exception {
        Sessao.loga("vendedor", "vend123");
        ActivityPesquisa a = Robolectric.buildActivity(ActivityPesquisa.class, new Intent(Sessao.contexto(), ActivityPesquisa.class)).setup().get();
        ((EditText) a.findViewById(R.id.searchEditText)).setText("7891234560018");
        a.findViewById(R.id.btnPesquisar).performClick();

        Intent aberta = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityProduto.class.getName(), aberta.getComponent().getClassName());
        assertEquals("7891234560018", aberta.getStringExtra("eanProduto"));

        ActivityProduto p = Robolectric.buildActivity(ActivityProduto.class, aberta).setup().get();
        TextView titulo = p.findViewById(R.id.textViewTituloProduto);
        Sessao.espera(() -> p.findViewById(R.id.scrollViewProntaEntregaDetalhes).getVisibility() == View.VISIBLE);
        assertEquals("Scarpin Aurora", titulo.getText().toString());
    }
}
