/*
 * Checks the overdue-titles screen against the seeded stub data. The test logs in as
 * representante, waits for the bucket list, and recounts from the server's vendas_titulos table
 * the titles and distinct clients that fall 16 to 30 days overdue. It compares those counts with
 * the second bucket, then clicks that bucket and follows the captured Intent into
 * ActivityTitulosAtrasados. There it checks the title, the row count and the share action. Every
 * count is derived from LocalDate.now(), so the expectations follow the seed relative to today
 * rather than fixed numbers.
 */
package br.com.norrivel.divalentini.activities;

import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.celula;
import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.texto;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityInadinplenciaTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void aBucketOpensTheTitlesOverdueWithinItsRange() throws Exception {
        Servidor s = Sessao.loga("representante", "rep123");
        ActivityInadinplencia a = Robolectric.buildActivity(ActivityInadinplencia.class).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.progressBarInadinplencia).getVisibility() == View.GONE);
        RecyclerView lista = a.findViewById(R.id.recyclerViewInadinplencia);
        // Five buckets are expected, and the 16-day bucket read below sits at position 1.
        assertEquals(5, lista.getAdapter().getItemCount());

        // the seed's títulos 16 to 30 days overdue (all of them are representative 5's clients)
        Set<Integer> clientes = new HashSet<>();
        // The Set keeps one entry per client even when a client holds several titles, while
        // titulos counts every matching title.
        int titulos = 0;
        JSONArray t = s.dados.tabela("vendas_titulos");
        for (int i = 0; i < t.length(); i++) {
            JSONObject o = t.getJSONObject(i);
            // Days from the due date to today: a title due 20 days ago gives 20 and passes the
            // range check, and a future due date gives a negative number and is skipped.
            long dias = ChronoUnit.DAYS.between(LocalDate.parse(o.getString("vencimento")), LocalDate.now());
            // The range is half-open, 16 to 30. A title exactly 31 days overdue is left out,
            // matching the periodo_max of "31" asserted below.
            if (dias >= 16 && dias < 31) {
                clientes.add(o.getInt("id_pessoa"));
                titulos++;
            }
        }
        View faixa = celula(lista, 1);
        assertEquals("16 dias", texto(faixa, R.id.textViewPeriodo));
        // The bucket's quantity is the number of distinct clients, not the number of titles.
        assertEquals(Integer.toString(clientes.size()), texto(faixa, R.id.textViewQtd));

        faixa.performClick();
        // Robolectric records the Intent instead of launching the screen, so the test inspects it
        // and starts the next activity itself.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityTitulosAtrasados.class.getName(), i.getComponent().getClassName());
        assertEquals("31", i.getStringExtra("periodo_max"));

        // The captured Intent is passed to the builder so its extras, periodo_max included, reach
        // the detail screen.
        ActivityTitulosAtrasados b = Robolectric.buildActivity(ActivityTitulosAtrasados.class, i).setup().get();
        Sessao.espera(() -> b.findViewById(R.id.progressBarTitulosAtrasados).getVisibility() == View.GONE);
        assertEquals("Títulos atrasados - 16 dias", b.getSupportActionBar().getTitle().toString());
        RecyclerView atrasados = b.findViewById(R.id.recyclerViewTitulosAtrasados);
        // The detail list has one row per title, so it is compared with titulos and not with the
        // client count.
        assertEquals(titulos, atrasados.getAdapter().getItemCount());
        assertEquals(true, texto(celula(atrasados, 0), R.id.textViewCNPJ).endsWith("dia(s) de atraso"));

        // Both storage permissions are granted before the share click, so that click runs with
        // them already held.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(b).clickMenuItem(R.id.btn_compartilhar);
        // The share action is expected to hand out a PDF.
        assertEquals("application/pdf", Sessao.proxima(b).getType());
    }
}
