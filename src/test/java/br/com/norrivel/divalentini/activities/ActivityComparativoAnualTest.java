/*
 * Loads the annual comparison for a representative and checks its footer totals against sums
 * computed from the stub server's seeded orders. The list holds a header, twelve months and a
 * footer. The footer's meta column must equal this year's pairs, and its qtd column must equal
 * last year's. The static helpers are package-visible.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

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
public class ActivityComparativoAnualTest {

    /**
     * Stops the stub server after each test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void footerComparesThisYearsPairsWithLastYears() throws Exception {
        // Keeps the Servidor that loga returns, because its data holds the orders that pares sums.
        Servidor s = Sessao.loga("representante", "rep123");
        ActivityComparativoAnual a = Robolectric.buildActivity(ActivityComparativoAnual.class).setup().get();
        // Waits for the progress bar to hide, which marks the comparison as loaded.
        Sessao.espera(() -> a.findViewById(R.id.progressBarComparativoAnual).getVisibility() == View.GONE);
        RecyclerView lista = a.findViewById(R.id.recyclerViewComparativoAnual);
        // header, twelve months, footer
        assertEquals(14, lista.getAdapter().getItemCount());

        int ano = LocalDate.now().getYear();
        // The footer is row 13, after the header at row 0 and the twelve months at rows 1 to 12.
        View rodape = celula(lista, 13);
        assertEquals("Total", texto(rodape, R.id.textViewPeriodo));
        // The shown value uses dots as thousands separators and a comma for decimals. Removing the
        // dots turns, for example, "1.234,00" into "1234,00", which equals 1234 pairs plus ",00".
        assertEquals(pares(s, ano) + ",00", texto(rodape, R.id.textViewMeta).replace(".", ""));
        assertEquals(pares(s, ano - 1) + ",00", texto(rodape, R.id.textViewQtd).replace(".", ""));
    }

    /** Pairs of representative 5's orders emitted in a year, from the seed. */
    static int pares(Servidor s, int ano) throws Exception {
        int n = 0;
        JSONArray pedidos = s.dados.tabela("vendas_pedidos");
        for (int i = 0; i < pedidos.length(); i++) {
            JSONObject p = pedidos.getJSONObject(i);
            // Counts only orders of representative 5 whose emission date starts with the year and
            // a dash. Every item's qtd is added, and a year with no matching orders gives 0.
            if (p.getInt("id_representante") == 5 && p.getString("data_emissao").startsWith(ano + "-")) {
                JSONArray itens = p.getJSONArray("itens");
                for (int j = 0; j < itens.length(); j++) {
                    n += itens.getJSONObject(j).getInt("qtd");
                }
            }
        }
        return n;
    }

    /** The row at a position, scrolled into view. */
    static View celula(RecyclerView lista, int posicao) {
        // Scrolls first, because a far-down row has no view holder until it is laid out, then
        // waits until one exists.
        lista.scrollToPosition(posicao);
        Sessao.espera(() -> lista.findViewHolderForAdapterPosition(posicao) != null);
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
