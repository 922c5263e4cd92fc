/*
 * Starts the main tab activity as a store user and walks the home list. The list has five rows: a
 * carousel at position 0, category rows, a fixed news item and a link row. Each tap is checked
 * through the intent it starts, read with Sessao.proxima. linha scrolls a row into view before
 * reading its holder. tocaSlide shows a carousel page and clicks the child aligned with the
 * pager's scroll.
 */
package br.com.norrivel.divalentini.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.activities.ActivityCategoriaDestaques;
import br.com.norrivel.divalentini.activities.ActivityDestaqueGaleria;
import br.com.norrivel.divalentini.activities.ActivityTabMain;
import br.com.norrivel.divalentini.activities.ActivityWebPresentation;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FragmentHomeTest {

    @After
    public void para() {
        Servidor.para();
    }

    /** The row at an adapter position, scrolled into view. */
    private static View linha(RecyclerView lista, int posicao) {
        // scrollToPosition only requests a layout. Idling the main looper runs that layout, so the
        // holder exists when it is looked up.
        lista.scrollToPosition(posicao);
        shadowOf(Looper.getMainLooper()).idle();
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }

    /** Taps the carousel page shown at a position. */
    private static void tocaSlide(ViewPager pager, int pagina) {
        // false turns off smooth scrolling, so the page is placed in one step. After idling, the
        // page shown is the child whose left edge equals scrollX; with no page margin, page 1 of a
        // 1080-wide pager has left 1080 when scrollX is 1080.
        pager.setCurrentItem(pagina, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).performClick();
                return;
            }
        }
        // Throwing when no child lines up keeps a wrong page from being clicked silently.
        throw new AssertionError("page " + pagina + " not shown");
    }

    @Test
    public void homeListsSlidesAndCategoriesAndEachTapOpensItsScreen() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityTabMain a = Robolectric.buildActivity(ActivityTabMain.class).setup().get();
        RecyclerView lista = a.findViewById(R.id.recyclerViewHome);
        // the carousel row, then categories 1, 2, 3 (a fixed news item) and the link 90
        Sessao.espera(() -> lista.getAdapter().getItemCount() == 5);
        // Discards any activity started during setup, so each Sessao.proxima read returns the one
        // from the latest tap.
        shadowOf(a).getNextStartedActivity();

        ViewPager pager = linha(lista, 0).findViewById(R.id.pagerSlidesHome);
        // Pages 0, 1 and 3 are tapped. They start a video view, a news page with sharing enabled,
        // and a gallery for highlight 15.
        assertEquals(4, pager.getAdapter().getCount());
        tocaSlide(pager, 0);
        assertEquals("vnd.youtube:dQw4w9WgXcQ", Sessao.proxima(a).getDataString());
        tocaSlide(pager, 1);
        Intent noticia = Sessao.proxima(a);
        assertEquals(ActivityWebPresentation.class.getName(), noticia.getComponent().getClassName());
        assertEquals("Nova linha de sandálias", noticia.getStringExtra("titulo"));
        assertTrue(noticia.getBooleanExtra("compartilhar", false));
        tocaSlide(pager, 3);
        Intent galeria = Sessao.proxima(a);
        assertEquals(ActivityDestaqueGaleria.class.getName(), galeria.getComponent().getClassName());
        assertEquals(15, galeria.getIntExtra("id_destaque", -1));

        // Position 3 is the news item, shown with the same title as the news slide.
        assertEquals("Nova linha de sandálias", ((TextView) linha(lista, 3).findViewById(R.id.textViewTituloNoticia)).getText().toString());
        // The category row at position 2 opens ActivityCategoriaDestaques with id 2 and its title.
        // The link row at position 4 starts a plain ACTION_VIEW for its address.
        linha(lista, 2).performClick();
        Intent categoria = Sessao.proxima(a);
        assertEquals(ActivityCategoriaDestaques.class.getName(), categoria.getComponent().getClassName());
        assertEquals(2, categoria.getIntExtra("idCategoriaDestaques", -1));
        assertEquals("Treinamento de vendas", categoria.getStringExtra("titulo"));
        linha(lista, 4).performClick();
        Intent link = Sessao.proxima(a);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://empresa.example", link.getDataString());
    }
}
