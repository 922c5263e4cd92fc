/*
 * Creates an event for client 103 dated tomorrow through EventoDao, then hosts FragmentEventos for
 * the same client in a bare FragmentActivity. It finds the row holding the new description, checks
 * that the row's title is the client's company name, and checks that tapping the row starts
 * ActivityEventoAgenda. The event is sent before the fragment is created, so the fragment's first
 * load already includes it.
 */
package br.com.norrivel.divalentini.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.activities.ActivityEventoAgenda;
import br.com.norrivel.divalentini.dao.EventoDao;
import br.com.norrivel.divalentini.model.Empresa;
import br.com.norrivel.divalentini.model.Evento;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FragmentEventosTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void listsTheClientsEventsAndOpensOne() throws Exception {
        Sessao.loga("representante", "rep123");
        Evento novo = new Evento();
        // The event has id -1, company 103 and a date one day ahead. Calendar.add rolls across
        // month ends, so the 31st of January becomes the 1st of February. Sending it returns code
        // 0.
        novo.setIdEvento(-1);
        novo.setEmpresa(new Empresa());
        novo.getEmpresa().setId(103);
        Calendar amanha = Calendar.getInstance();
        amanha.add(Calendar.DAY_OF_MONTH, 1);
        novo.setDataEvento(amanha);
        novo.setDescricao("Levar o mostruário");
        assertEquals(0, EventoDao.Companion.enviaEvento(Sessao.contexto(), novo).getCodigo());

        // hosted as ActivityCliente's "eventos" tab hosts it: FragmentEventos.newInstance(idPessoa)
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout raiz = new FrameLayout(host);
        raiz.setId(View.generateViewId());
        host.setContentView(raiz);
        host.getSupportFragmentManager().beginTransaction().add(raiz.getId(), FragmentEventos.Companion.newInstance(103)).commitNow();

        RecyclerView rv = host.findViewById(R.id.recyclerViewEventos);
        Sessao.espera(() -> rv.getVisibility() == View.VISIBLE);
        // A layout 4000 pixels tall gives each row a child view, so the loop below can scan all of
        // them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);

        // Keeps the last laid-out row whose detail text matches. If no row matches, linha stays
        // null and the next assertion throws.
        View linha = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView detalhe = rv.getChildAt(i).findViewById(R.id.textViewDetalheItemAgenda);
            if ("Levar o mostruário".equals(detalhe.getText().toString())) {
                linha = rv.getChildAt(i);
            }
        }
        assertEquals("Passo Certo Comércio de Calçados Ltda", ((TextView) linha.findViewById(R.id.textViewTituloItemAgenda)).getText().toString());
        linha.performClick();
        Intent aberto = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityEventoAgenda.class.getName(), aberto.getComponent().getClassName());
    }
}
