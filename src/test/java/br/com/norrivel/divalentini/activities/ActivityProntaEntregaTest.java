/*
 * Two Robolectric tests for the ready-stock catalogue. The first waits for five products and a
 * favourites badge of 2, lays out the list so its first row exists, and checks that tapping that
 * row opens the details screen for product 1. The second builds the screen without making it
 * visible, so both loads finish before the options menu exists, and then checks that the badge
 * still shows 2 once the menu is created.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** The ready-stock catalogue: product grid, favourites badge, a tap opens the item. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProntaEntregaTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void listaOsProdutosEAbreUm() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityProntaEntrega a = Sessao.abre(ActivityProntaEntrega.class, new Intent(Sessao.contexto(), ActivityProntaEntrega.class));
        RecyclerView rv = a.findViewById(R.id.recyclerViewProntaEntrega);
        Sessao.espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        TextView badge = shadowOf(a).getOptionsMenu().findItem(R.id.btn_favoritos).getActionView().findViewById(R.id.cart_badge);
        // The badge is filled by a separate load, so the test waits for both its visibility and
        // its text.
        Sessao.espera(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

        assertEquals(5, rv.getAdapter().getItemCount());
        // Laid out at 1080 by 8000 pixels so the view holder for position 0 exists;
        // findViewHolderForAdapterPosition returns null before layout.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        View primeiro = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("DV-1001 Preto", ((TextView) primeiro.findViewById(R.id.textViewTituloProntaEntrega)).getText().toString());

        primeiro.performClick();
        Intent aberta = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityProntaEntregaDetalhes.class.getName(), aberta.getComponent().getClassName());
        // The default of -1 makes a missing extra fail.
        assertEquals(1, aberta.getIntExtra("idProduto", -1));
    }

    @Test
    public void respostasAntesDoMenuMostramOsFavoritos() throws Exception {
        Sessao.loga("representante", "rep123");
        // the first frame comes late: the list and the favourites count arrive before the options menu exists
        ActivityController<ActivityProntaEntrega> tela = Robolectric.buildActivity(ActivityProntaEntrega.class,
                new Intent(Sessao.contexto(), ActivityProntaEntrega.class)).create().start().postCreate(null).resume();
        // visible() has not been called, so the window and its options menu do not exist yet.
        ActivityProntaEntrega a = tela.get();
        // the screen's two loads run one after the other; this runs after both have posted their result
        AtomicBoolean responderam = new AtomicBoolean();
        // SERIAL_EXECUTOR runs one task at a time in the order they are submitted, so this flag is
        // set only after the tasks queued before it have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> responderam.set(true));
        Sessao.espera(responderam::get);
        // The loads' results are posted to the main thread, so the main looper is run to deliver
        // them before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.recyclerViewProntaEntrega);
        assertEquals(5, rv.getAdapter().getItemCount());

        // Making the activity visible is what leads to the options menu being created.
        tela.visible();
        Sessao.espera(() -> shadowOf(a).getOptionsMenu() != null);
        MenuItem favoritos = shadowOf(a).getOptionsMenu().findItem(R.id.btn_favoritos);
        TextView badge = favoritos.getActionView().findViewById(R.id.cart_badge);
        Sessao.espera(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
        // The favourites item must be visible once a count has arrived, even though the count came
        // before the menu existed.
        assertTrue(favoritos.isVisible());
    }
}
