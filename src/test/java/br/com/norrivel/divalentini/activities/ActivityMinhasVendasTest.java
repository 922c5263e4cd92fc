/*
 * Checks the first cell of "my sales" as representante. The test expects twelve cells, recomputes
 * this month's pairs over all of representative 5's orders from the stub server's vendas_pedidos,
 * and reads the month's goal from vendas_metas. It then compares both with the cell's text after
 * stripping thousands separators.
 */
package br.com.norrivel.divalentini.activities;

import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.celula;
import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.texto;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityMinhasVendasTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void firstCellIsThisMonthsGoalAndPairs() throws Exception {
        Servidor s = Sessao.loga("representante", "rep123");
        ActivityMinhasVendas a = Robolectric.buildActivity(ActivityMinhasVendas.class).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.progressBarMinhasVendas).getVisibility() == View.GONE);
        RecyclerView lista = a.findViewById(R.id.recyclerViewMinhasVendas);
        // Twelve cells are expected, and the one read below is the first.
        assertEquals(12, lista.getAdapter().getItemCount());

        LocalDate hoje = LocalDate.now();
        // The first seven characters of an ISO date form the yyyy-MM prefix used to match
        // data_emissao.
        String mes = hoje.toString().substring(0, 7);
        int pares = 0;
        JSONArray pedidos = s.dados.tabela("vendas_pedidos");
        for (int i = 0; i < pedidos.length(); i++) {
            JSONObject p = pedidos.getJSONObject(i);
            // Unlike the goals-screen test, orders are not filtered by representada, so every
            // representada's pairs count.
            if (p.getInt("id_representante") == 5 && p.getString("data_emissao").startsWith(mes)) {
                JSONArray itens = p.getJSONArray("itens");
                for (int j = 0; j < itens.length(); j++) {
                    pares += itens.getJSONObject(j).getInt("qtd");
                }
            }
        }
        int meta = s.dados.porId("vendas_metas", "id_representante", 5).getJSONArray("metas").getInt(hoje.getMonthValue() - 1);

        View atual = celula(lista, 0);
        assertEquals(true, texto(atual, R.id.textViewPeriodo).endsWith("/" + hoje.getYear()));
        // Dropping the dots turns a value such as "1.250,00" into "1250,00", which equals the
        // integer goal followed by ",00".
        assertEquals(meta + ",00", texto(atual, R.id.textViewMeta).replace(".", ""));
        assertEquals(pares + ",00", texto(atual, R.id.textViewQtd).replace(".", ""));
    }
}
