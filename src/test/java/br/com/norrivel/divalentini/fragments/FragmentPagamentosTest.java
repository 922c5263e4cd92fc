/*
 * Hosts the payments fragment for client 1105 in a bare activity and checks its list against the
 * stub server's own data. The server is started by Sessao.loga and stopped after the test. Once
 * the progress bar hides, the item count must equal the number of that client's rows in
 * vendas_titulos whose due date is before today. The empty-state text must be hidden, and the
 * first laid-out row must show the expected company name.
 */
package br.com.norrivel.divalentini.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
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
public class FragmentPagamentosTest {

    /**
     * Stops the server started by Sessao.loga, so the next test logs in against fresh data.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void listsTheClientsOverdueTitlesOnly() throws Exception {
        Servidor s = Sessao.loga("representante", "rep123");
        // hosted as ActivityCliente's "Pagamentos" tab hosts it: FragmentPagamentos.newInstance(empresa.id)
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment transaction needs a container id, so a bare frame with a generated id
        // becomes the activity's content.
        FrameLayout raiz = new FrameLayout(host);
        raiz.setId(View.generateViewId());
        host.setContentView(raiz);
        // commitNow attaches the fragment at once, so its views exist before the wait below starts
        // polling them.
        host.getSupportFragmentManager().beginTransaction().add(raiz.getId(), FragmentPagamentos.newInstance(1105)).commitNow();
        // The progress bar turning GONE is the signal that loading finished; the assertions below
        // read the list only after that.
        Sessao.espera(() -> host.findViewById(R.id.progressBarPagamentos).getVisibility() == View.GONE);

        // The expected count is worked out from the same table the server answers from, not fixed.
        // It is compared with today's date, so it changes as the clock passes due dates.
        int atrasados = 0;
        JSONArray t = s.dados.tabela("vendas_titulos");
        for (int i = 0; i < t.length(); i++) {
            JSONObject o = t.getJSONObject(i);
            // A row counts only if both hold. For example, a title of client 1105 due yesterday
            // counts; one due today or later does not, and neither does another client's title.
            if (o.getInt("id_pessoa") == 1105 && LocalDate.parse(o.getString("vencimento")).isBefore(LocalDate.now())) {
                atrasados++;
            }
        }
        RecyclerView rv = host.findViewById(R.id.recyclerViewPagamentos);
        assertEquals(atrasados, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, host.findViewById(R.id.textViewPagamentos).getVisibility());
        // A RecyclerView creates its row views only when measured and laid out. An exact 1080x6000
        // size gives room for rows, so getChildAt(0) is not null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        assertEquals("Bella Passo Comércio Ltda", ((TextView) rv.getChildAt(0).findViewById(R.id.textViewRazaoSocial)).getText().toString());
    }
}
