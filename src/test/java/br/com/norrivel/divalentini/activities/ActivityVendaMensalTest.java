/*
 * Checks the monthly sales list for a past year. The header is row 0 and holds the year and its
 * arrows, and row 13 holds the year's totals. The test steps back one year, waits for the reload,
 * and compares the totals row with the sum of the seeded monthly goals and with the pairs of that
 * year. The helpers celula, texto and pares are shared with ActivityComparativoAnualTest.
 */
package br.com.norrivel.divalentini.activities;

import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.celula;
import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.pares;
import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.texto;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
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
public class ActivityVendaMensalTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void yearTotalsAreTheGoalsAndThePairsOfTheYearAsked() throws Exception {
        Servidor s = Sessao.loga("representante", "rep123");
        ActivityVendaMensal a = Robolectric.buildActivity(ActivityVendaMensal.class).setup().get();
        View progresso = a.findViewById(R.id.progressBarVendaMensal);
        Sessao.espera(() -> progresso.getVisibility() == View.GONE);
        RecyclerView lista = a.findViewById(R.id.recyclerViewVendaMensal);

        // the year before, through the header's ◀
        int ano = LocalDate.now().getYear() - 1;
        celula(lista, 0).findViewById(R.id.btnLeft).performClick();
        // The year label changes at once on the click, before the reload that the next line waits
        // for.
        assertEquals(Integer.toString(ano), texto(celula(lista, 0), R.id.textViewAno));
        Sessao.espera(() -> progresso.getVisibility() == View.GONE);

        int meta = 0;
        // The goal row of representative 5 is looked up by id, and its "metas" array is read at
        // indexes 0 to 11.
        JSONArray metas = s.dados.porId("vendas_metas", "id_representante", 5).getJSONArray("metas");
        for (int m = 0; m < 12; m++) {
            meta += metas.getInt(m);
        }
        View rodape = celula(lista, 13);
        // The dots used as thousand separators are removed, so "1.250,00" becomes "1250,00" and
        // can be compared with the plain sum.
        assertEquals(meta + ",00", texto(rodape, R.id.textViewMeta).replace(".", ""));
        assertEquals(pares(s, ano) + ",00", texto(rodape, R.id.textViewQtd).replace(".", ""));
    }
}
