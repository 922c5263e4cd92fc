/*
 * Drives the clients list as a representative against the stub server. It covers paging on scroll,
 * reloading after a prospect is added, switching to groups and opening a group's clients, and the
 * intents each kind of row starts. The helpers measure and lay out the RecyclerView by hand,
 * because rows exist as children only after layout. rola scrolls 300 pixels and waits for any load
 * that follows. Adding a prospect while groups are shown must leave the groups in place.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityClientesTest {

    /**
     * Stops the stub server after each test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Uses a default height of 800 pixels; rows beyond that height are not laid out, so getChildAt
     * reaches only the rows that fit.
     */
    private static RecyclerView lista(ActivityClientes a) {
        return lista(a, 800);
    }

    /**
     * Measures exactly 1080 wide by altura high and lays out at the origin. Repeating this on each
     * call turns rows bound after a load into children.
     */
    private static RecyclerView lista(ActivityClientes a, int altura) {
        RecyclerView rv = a.findViewById(R.id.recyclerViewClientes);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(altura, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, altura);
        return rv;
    }

    /** Scrolls down as the user does, and waits for the page load it may start. */
    private static void rola(ActivityClientes a) {
        lista(a).scrollBy(0, 300);
        Sessao.espera(() -> a.findViewById(R.id.progressBarClientes).getVisibility() == View.GONE);
    }

    private static String titulo(View linha) {
        return ((TextView) linha.findViewById(R.id.textViewTituloCliente)).getText().toString();
    }

    @Test
    public void browsesClientsPageByPageAndByGroup() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityClientes a = Robolectric.buildActivity(ActivityClientes.class).setup().get();
        // Advances the main looper's clock by 100 ms, so tasks posted with a delay up to that long
        // run before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Sessao.espera(() -> a.findViewById(R.id.recyclerViewClientes).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.progressBarClientes).getVisibility() == View.GONE);

        RecyclerView rv = lista(a);
        // The first page holds 10 clients.
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("Belém Moda Calçados Eireli", titulo(rv.getChildAt(0)));
        assertEquals("Calçados Aurora Ltda", titulo(rv.getChildAt(1)));
        assertEquals("1 pendentes", ((TextView) rv.getChildAt(1).findViewById(R.id.textViewTagTitulos)).getText().toString());

        rola(a);
        // The first scroll loads a second page of 6, bringing the list to 16. The second scroll
        // adds nothing because the list has ended.
        assertEquals(16, rv.getAdapter().getItemCount());
        rola(a);
        assertEquals(16, rv.getAdapter().getItemCount());

        // after the end of one list, a reload (here: back from the prospect wizard) pages again
        a.findViewById(R.id.floatingActionButtonAddProspectos).performClick();
        // Returns RESULT_OK with no data from the prospect wizard, which reloads the list from its
        // first page.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Waits for the list to be back to 10 rows and for the load to finish.
        Sessao.espera(() -> rv.getAdapter().getItemCount() == 10 && a.findViewById(R.id.progressBarClientes).getVisibility() == View.GONE);
        rola(a);
        assertEquals(16, rv.getAdapter().getItemCount());

        // The group list replaces the clients in the same RecyclerView.
        a.findViewById(R.id.btnGrupos).performClick();
        View rede = lista(a).getChildAt(0);
        assertEquals("1 - Rede Aurora Calçados", ((TextView) rede.findViewById(R.id.textViewItemGrupo)).getText().toString());
        rede.performClick();
        Sessao.espera(() -> a.findViewById(R.id.progressBarClientes).getVisibility() == View.GONE);
        // The group's three clients are now the list's content.
        assertEquals(3, rv.getAdapter().getItemCount());
        // Reads position 0 through its view holder rather than by child index.
        assertEquals("Calçados Aurora Ltda", titulo(lista(a).findViewHolderForAdapterPosition(0).itemView));
    }

    @Test
    public void aProspectOpensTheWizardAndAClientItsDetails() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityClientes a = Robolectric.buildActivity(ActivityClientes.class).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.recyclerViewClientes).getVisibility() == View.VISIBLE);
        // A height of 8000 lays out all ten rows, so index 5 exists as a child.
        RecyclerView rv = lista(a, 8000);

        View prospecto = rv.getChildAt(5);
        assertEquals("Loja Passo Firme Ltda", titulo(prospecto));
        // The prospect row shows the preposto tag, and clicking it opens the wizard with id 501
        // instead of the client screen.
        assertEquals(View.VISIBLE, prospecto.findViewById(R.id.textViewTagPreposto).getVisibility());
        prospecto.performClick();
        Intent wizard = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityWizardProspectos.class.getName(), wizard.getComponent().getClassName());
        assertEquals(501, wizard.getIntExtra("idPessoa", -1));

        // Row 1 is client 101, which opens ActivityCliente.
        rv.getChildAt(1).performClick();
        Intent cliente = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityCliente.class.getName(), cliente.getComponent().getClassName());
        assertEquals(101, cliente.getIntExtra("idPessoa", -1));

        // The add button also opens the wizard, with no client chosen.
        a.findViewById(R.id.floatingActionButtonAddProspectos).performClick();
        assertEquals(ActivityWizardProspectos.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGroupsStayAfterAProspectIsAddedFromThem() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityClientes a = Robolectric.buildActivity(ActivityClientes.class).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.recyclerViewClientes).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.progressBarClientes).getVisibility() == View.GONE);

        // Switches to groups before adding a prospect, to check that the reload keeps showing the
        // groups.
        a.findViewById(R.id.btnGrupos).performClick();
        a.findViewById(R.id.floatingActionButtonAddProspectos).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        Sessao.espera(() -> a.findViewById(R.id.progressBarClientes).getVisibility() == View.GONE);

        assertEquals(View.VISIBLE, a.findViewById(R.id.recyclerViewClientes).getVisibility());
        assertEquals("1 - Rede Aurora Calçados", ((TextView) lista(a).getChildAt(0).findViewById(R.id.textViewItemGrupo)).getText().toString());
    }
}
