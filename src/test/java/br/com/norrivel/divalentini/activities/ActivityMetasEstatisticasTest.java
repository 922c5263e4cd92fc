/*
 * Checks that the goals screen shows, for representative 5 and the first representada, this
 * month's goal and pairs sold. The test recomputes both from the stub server's tables. Pairs are
 * the summed item quantities of that representative's orders for representada 1 issued this month,
 * and the goal is that month's entry in the representative's goals array.
 */
package br.com.norrivel.divalentini.activities;

import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.texto;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.YearMonth;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityMetasEstatisticasTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void showsTheMonthsGoalAndThePairsSoldForTheFirstRepresentada() throws Exception {
        Servidor s = Sessao.loga("representante", "rep123");
        ActivityMetasEstatisticas a = Robolectric.buildActivity(ActivityMetasEstatisticas.class).setup().get();
        // The scroll view and text views are read only once the progress bar is GONE, the
        // condition handed to Sessao.espera.
        Sessao.espera(() -> a.findViewById(R.id.progressBarMetasEstatisticas).getVisibility() == View.GONE);

        // representative 5, this month, orders of Di Valentini (representada 1)
        YearMonth mes = YearMonth.now();
        // pares sums qtd over every item of every matching order, so two orders of 10 and 15 pairs
        // give 25.
        int pares = 0;
        JSONArray pedidos = s.dados.tabela("vendas_pedidos");
        for (int i = 0; i < pedidos.length(); i++) {
            JSONObject p = pedidos.getJSONObject(i);
            if (p.getInt("id_representante") == 5 && p.getInt("id_representada") == 1
                    && p.getString("data_emissao").startsWith(mes.toString())) {
                JSONArray itens = p.getJSONArray("itens");
                for (int j = 0; j < itens.length(); j++) {
                    pares += itens.getJSONObject(j).getInt("qtd");
                }
            }
        }
        // metas is indexed by month minus one, so January reads index 0 and December index 11.
        int meta = s.dados.porId("vendas_metas", "id_representante", 5).getJSONArray("metas").getInt(mes.getMonthValue() - 1);

        // The subtitle names representada 1, the one the sums above are filtered on.
        assertEquals("Di Valentini Calçados", a.getSupportActionBar().getSubtitle().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.scrollViewContainerMetasEstatisticas).getVisibility());
        // The decor view is passed because texto searches from a root View.
        assertEquals(Integer.toString(meta), texto(a.getWindow().getDecorView(), R.id.textViewObjetivoMeta));
        assertEquals(Integer.toString(pares), texto(a.getWindow().getDecorView(), R.id.textViewRealizadoPares));
    }
}
