/*
 * Checks that the quick-purchase filter screen returns the chosen campaign, price band, categories
 * and search text in its result intent with the action FILTRAR. It also checks that the sort
 * screen returns the chosen criterion. The filter test logs in so the campaign radio group and
 * category checkboxes can be filled from the server, while the sort test builds its screen without
 * a login.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** The quick-purchase filter and sort screens hand their choice back to the home grid. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFiltrosCompraRapidaTest {

    /**
     * Runs after every test, passed or failed, so Servidor.para is called once per test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void filtroDevolveCampanhaPrecoCategoriaETexto() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityFiltrosCompraRapida a = Robolectric.buildActivity(ActivityFiltrosCompraRapida.class,
                new Intent(Sessao.contexto(), ActivityFiltrosCompraRapida.class)).setup().get();
        RadioGroup campanhas = a.findViewById(R.id.radioGroupCampanhas);
        LinearLayout categorias = a.findViewById(R.id.linearLayoutCkCategorias);
        // Waits until 2 campaign radio buttons and 3 category checkboxes have been added.
        Sessao.espera(() -> campanhas.getChildCount() == 2 && categorias.getChildCount() == 3);

        // Picks the second campaign, whose id comes back as the long 2.
        RadioButton liquida = (RadioButton) campanhas.getChildAt(1);
        assertEquals("Liquida Inverno", liquida.getText().toString());
        liquida.performClick();
        // The 50 to 99 band is returned as the floats 50 and 99.99, compared with zero tolerance.
        a.findViewById(R.id.radioButton50para99).performClick();
        ((CheckBox) categorias.getChildAt(0)).performClick();
        ((EditText) a.findViewById(R.id.editTextPesquisaTitulo)).setText("noite");
        a.findViewById(R.id.btnProntoFiltrar).performClick();

        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("FILTRAR", r.getStringExtra("acao"));
        assertEquals(2L, r.getLongExtra("id_campanha", 0));
        assertEquals(50f, r.getFloatExtra("menor_preco", 0f), 0f);
        assertEquals(99.99f, r.getFloatExtra("maior_preco", 0f), 0f);
        // Only the first checkbox was ticked, so the list must hold just its id 1.
        assertEquals(new ArrayList<>(Collections.singletonList(1)), r.getIntegerArrayListExtra("categorias"));
        assertEquals("noite", r.getStringExtra("texto_pesquisa"));
    }

    @Test
    public void ordenacaoDevolveOCriterioEscolhido() {
        // Starts with PADRAO chosen, so the result shows that the user's choice replaced it.
        ActivityOrdenacaoCompraRapida a = Robolectric.buildActivity(ActivityOrdenacaoCompraRapida.class,
                new Intent(Sessao.contexto(), ActivityOrdenacaoCompraRapida.class).putExtra("ordenacao", "PADRAO")).setup().get();

        a.findViewById(R.id.radioButtonRecentes).performClick();
        a.findViewById(R.id.btnProntoOrdenar).performClick();

        assertEquals("MAIS_RECENTES", shadowOf(a).getResultIntent().getStringExtra("ordenacao"));
    }
}
