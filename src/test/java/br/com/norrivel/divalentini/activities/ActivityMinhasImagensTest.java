/*
 * Checks that ActivityMinhasImagens, as vendedor, shows a first page of 20 posts and that
 * scrolling the laid-out list adds the remaining 6 exactly once.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityMinhasImagensTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void secondPageIsAddedOnce() throws Exception {
        Sessao.loga("vendedor", "vend123");
        ActivityMinhasImagens a = Robolectric.buildActivity(ActivityMinhasImagens.class,
                new Intent(Sessao.contexto(), ActivityMinhasImagens.class)).setup().get();
        RecyclerView lista = a.findViewById(R.id.recyclerViewMinhasImagens);
        // getAdapter() can return null before an adapter is set, so the condition checks that
        // before counting.
        Sessao.espera(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 20);

        // scrolling near the end asks for page 2 (6 more of the 26 posts)
        lista.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY));
        // A 600 px tall layout gives the list a real viewport, so scrollBy moves it and binds
        // later rows.
        lista.layout(0, 0, 1080, 600);
        lista.scrollBy(0, 300);
        Sessao.espera(() -> lista.getAdapter().getItemCount() > 20);
        // Exactly 26 means page 2 was appended once; a duplicate append would give 32.
        assertEquals(26, lista.getAdapter().getItemCount());
    }
}
