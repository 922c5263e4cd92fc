/*
 * Checks the yearly sales chart in invoicing mode. After the first load the test switches mode and
 * waits for the reload. It then compares each of the twelve bars with pair totals it works out
 * from the stub server's seeded orders. An order counts in the month of its forecast date, and
 * only orders of representative 5 with a forecast in the current year are counted.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BarDataSet;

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
public class ActivityVendaAnualTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void invoicingModeChartsThePairsForecastInEachMonth() throws Exception {
        Servidor s = Sessao.loga("representante", "rep123");
        ActivityVendaAnual a = Robolectric.buildActivity(ActivityVendaAnual.class).setup().get();
        CombinedChart grafico = a.findViewById(R.id.barChartVendas);
        // The first load must finish before the mode button is clicked; otherwise the wait after
        // the click could pass on the first load instead.
        Sessao.espera(() -> !a.getCarregando() && grafico.getData() != null);

        a.findViewById(R.id.btnFaturamento).performClick();
        Sessao.espera(() -> !a.getCarregando());

        // The year comes from the clock, so the expected totals follow the day the test runs.
        int ano = LocalDate.now().getYear();
        int[] porMes = new int[12];
        JSONArray pedidos = s.dados.tabela("vendas_pedidos");
        for (int i = 0; i < pedidos.length(); i++) {
            JSONObject p = pedidos.getJSONObject(i);
            LocalDate previsao = LocalDate.parse(p.getString("data_previsao"));
            if (p.getInt("id_representante") == 5 && previsao.getYear() == ano) {
                JSONArray itens = p.getJSONArray("itens");
                for (int j = 0; j < itens.length(); j++) {
                    // The month 1 to 12 becomes an index 0 to 11. For example, a forecast of 14
                    // March adds the qtd of each of its items to porMes[2].
                    porMes[previsao.getMonthValue() - 1] += itens.getJSONObject(j).getInt("qtd");
                }
            }
        }
        // The first bar data set of the combined chart is read, with entry m standing for month
        // m+1.
        BarDataSet barras = grafico.getData().getBarData().getDataSets().get(0);
        assertEquals(12, barras.getEntryCount());
        for (int m = 0; m < 12; m++) {
            BarEntry e = barras.getEntryForIndex(m);
            // The bar value is a float and is cast to int for the comparison; the message names
            // the month that failed.
            assertEquals("mês " + (m + 1), porMes[m], (int) e.getY());
        }
        assertEquals(Integer.toString(ano), ((android.widget.TextView) a.findViewById(R.id.textViewAno)).getText().toString());
    }
}
