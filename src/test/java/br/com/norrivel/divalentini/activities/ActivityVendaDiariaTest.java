/*
 * Checks the daily sales screen for the logged-in representative. In pairs mode, the total label
 * is compared with a sum of the seeded orders emitted this month by representative 5. The legend
 * chips are checked to cover every day of the month. Client mode is then checked to drop the
 * legend and switch the total to clients.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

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
public class ActivityVendaDiariaTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void monthTotalIsThePairsTheRepresentativeSoldThisMonth() throws Exception {
        Servidor s = Sessao.loga("representante", "rep123");
        ActivityVendaDiaria a = Robolectric.buildActivity(ActivityVendaDiaria.class).setup().get();
        // The progress bar turning GONE is used as the sign that loading has finished.
        Sessao.espera(() -> a.findViewById(R.id.progressBarDiaria).getVisibility() == View.GONE);

        // the pairs of representative 5's orders emitted this month, from the seed
        String mes = LocalDate.now().toString().substring(0, 7);
        int pares = 0;
        JSONArray pedidos = s.dados.tabela("vendas_pedidos");
        for (int i = 0; i < pedidos.length(); i++) {
            JSONObject p = pedidos.getJSONObject(i);
            // LocalDate.toString gives yyyy-MM-dd, so its first seven characters are yyyy-MM. For
            // example, the month 2026-03 matches every data_emissao that starts with "2026-03", as
            // a plain string prefix.
            if (p.getInt("id_representante") == 5 && p.getString("data_emissao").startsWith(mes)) {
                JSONArray itens = p.getJSONArray("itens");
                for (int j = 0; j < itens.length(); j++) {
                    pares += itens.getJSONObject(j).getInt("qtd");
                }
            }
        }
        // The total is shown with two decimals and a comma, so 37 pairs reads "Total de pares:
        // 37,00".
        assertEquals("Total de pares: " + pares + ",00", ((TextView) a.findViewById(R.id.textViewTotal)).getText().toString());
        // one legend chip per class (superou / não superou / sem venda) summing to the days of the month
        android.view.ViewGroup legenda = a.findViewById(R.id.flexBoxLayout);
        assertEquals(3, legenda.getChildCount());
        int dias = 0;
        for (int i = 0; i < 3; i++) {
            String t = ((TextView) legenda.getChildAt(i).findViewById(R.id.textViewLegenda)).getText().toString();
            // Each chip's text ends in "(n)", and the digits between the last '(' and the final
            // character are parsed. For example, "... (12)" gives 12, while a text of any other
            // shape throws.
            dias += Integer.parseInt(t.substring(t.lastIndexOf('(') + 1, t.length() - 1));
        }
        // The three counts add up to the length of the current month, so each day falls in exactly
        // one class.
        assertEquals(LocalDate.now().lengthOfMonth(), dias);
    }

    @Test
    public void clientModeShowsNoGoalLegend() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityVendaDiaria a = Robolectric.buildActivity(ActivityVendaDiaria.class).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.progressBarDiaria).getVisibility() == View.GONE);

        // The click is not followed by a wait; the legend and the label are expected to change at
        // once.
        a.findViewById(R.id.btnCliente).performClick();

        assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.flexBoxLayout)).getChildCount());
        // Only the prefix is checked, since the client count itself is not worked out here.
        assertEquals(true, ((TextView) a.findViewById(R.id.textViewTotal)).getText().toString().startsWith("Total de clientes: "));
    }
}
