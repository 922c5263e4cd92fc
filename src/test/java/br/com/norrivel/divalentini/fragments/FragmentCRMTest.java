/*
 * Hosts FragmentCRM for client 101 in a bare FragmentActivity and waits for its list to appear. It
 * then lays the list out at a fixed size so that every row exists as a child, and checks the
 * sectioned staff list. Section headers (store owners, responsibles, buyers) are followed by their
 * people, 14 rows in all. Tapping a row either starts nothing or starts ActivityCrmClienteDetalhes
 * with that person's id.
 */
package br.com.norrivel.divalentini.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.activities.ActivityCrmClienteDetalhes;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FragmentCRMTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Reads the name text of a child row. This matches the adapter position only because the list
     * is laid out from the top and tall enough to hold every row.
     */
    private static String texto(RecyclerView rv, int linha) {
        return ((TextView) rv.getChildAt(linha).findViewById(R.id.textViewNome)).getText().toString();
    }

    @Test
    public void listsTheStaffBySectionAndOpensABuyer() throws Exception {
        Sessao.loga("representante", "rep123");
        // hosted as ActivityCliente's "crm" tab hosts it: FragmentCRM.newInstance(idPessoa)
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment transaction needs a container with an id. commitNow attaches the fragment
        // at once, so its views exist when findViewById runs.
        FrameLayout raiz = new FrameLayout(host);
        raiz.setId(View.generateViewId());
        host.setContentView(raiz);
        host.getSupportFragmentManager().beginTransaction().add(raiz.getId(), FragmentCRM.Companion.newInstance(101)).commitNow();

        RecyclerView rv = host.findViewById(R.id.recyclerViewCRM);
        // The list turns visible once its data has loaded. A RecyclerView creates views only for
        // rows that fit, so measuring it at 1080 by 6000 and laying it out makes all 14 rows
        // children.
        Sessao.espera(() -> rv.getVisibility() == View.VISIBLE);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);

        assertEquals(14, rv.getAdapter().getItemCount());
        // Headers come from string resources and people from server data, so the same person
        // appears at positions 1 and 3 under two sections.
        assertEquals(host.getString(R.string.lojistas), texto(rv, 0));
        assertEquals("Carla Mendes", texto(rv, 1));
        assertEquals(host.getString(R.string.responsaveis), texto(rv, 2));
        assertEquals("Carla Mendes", texto(rv, 3));
        assertEquals(host.getString(R.string.compradores), texto(rv, 4));
        assertEquals("Mariana Lopes", texto(rv, 5));
        assertEquals("Denise Prado", texto(rv, 13));

        // the responsible row opens nothing; a buyer below it opens her details
        rv.getChildAt(3).findViewById(R.id.containerCrm).performClick();
        // A null next activity proves the tap on the responsible row started nothing. The buyer at
        // position 5 then opens her details with id_user 801.
        assertNull(shadowOf(host).getNextStartedActivity());
        rv.getChildAt(5).findViewById(R.id.containerCrm).performClick();
        Intent detalhes = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityCrmClienteDetalhes.class.getName(), detalhes.getComponent().getClassName());
        assertEquals(801, detalhes.getIntExtra("id_user", 0));
    }
}
