/*
 * Saves an event for today at 23:00 through EventoDao, then opens the agenda. It checks that the
 * list's last row shows the event's company and description, and that clicking that row starts
 * ActivityEventoAgenda. After the third tab is picked, it checks that the first tab's label is
 * today's day of month, formatted with dia_d.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.EventoDao;
import br.com.norrivel.divalentini.model.Empresa;
import br.com.norrivel.divalentini.model.Evento;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityAgendaTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void showsTheDaysEventsAndOpensOne() throws Exception {
        Sessao.loga("representante", "rep123");
        // an event for today, saved through the app's DAO as the event form saves it
        Evento novo = new Evento();
        novo.setIdEvento(-1);
        novo.setEmpresa(new Empresa());
        novo.getEmpresa().setId(102);
        Calendar hoje = Calendar.getInstance();
        // The late hour pairs with reading the last row below: the test expects this event to come
        // after any other event of today.
        hoje.set(Calendar.HOUR_OF_DAY, 23);
        hoje.set(Calendar.MINUTE, 0);
        novo.setDataEvento(hoje);
        novo.setDescricao("Fechar o pedido de verão");
        // Code 0 means the save succeeded, the same check Sessao.loga makes on the login reply.
        assertEquals(0, EventoDao.Companion.enviaEvento(Sessao.contexto(), novo).getCodigo());

        ActivityAgenda a = Robolectric.buildActivity(ActivityAgenda.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewAgenda);
        // The list turns visible only once the day's events arrive on the main looper, so wait for
        // that before laying it out.
        Sessao.espera(() -> rv.getVisibility() == View.VISIBLE);
        // Measuring and laying the list out by hand at 1080 by 4000 px gives the RecyclerView room
        // to bind its rows as children, so getChildAt can reach them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);

        View ultimo = rv.getChildAt(rv.getChildCount() - 1);
        // The row's title holds the name of company 102, while the detail line holds the event's
        // description.
        assertEquals("Sapataria Boulevard Eireli", ((TextView) ultimo.findViewById(R.id.textViewTituloItemAgenda)).getText().toString());
        assertEquals("Fechar o pedido de verão", ((TextView) ultimo.findViewById(R.id.textViewDetalheItemAgenda)).getText().toString());

        ultimo.performClick();
        // getNextStartedActivity returns the intent fired by the click without running that
        // screen.
        Intent aberto = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityEventoAgenda.class.getName(), aberto.getComponent().getClassName());

        TabLayout abas = a.findViewById(R.id.tabLayoutAgenda);
        abas.getTabAt(2).select();
        // Selecting another tab makes the list load again, so wait until it is visible before
        // checking the labels.
        Sessao.espera(() -> rv.getVisibility() == View.VISIBLE);
        // The first tab must still show today, for example dia_d formatted with 7 on the 7th of
        // the month.
        assertEquals(String.format(a.getString(R.string.dia_d), hoje.get(Calendar.DAY_OF_MONTH)), abas.getTabAt(0).getText().toString());
    }
}
