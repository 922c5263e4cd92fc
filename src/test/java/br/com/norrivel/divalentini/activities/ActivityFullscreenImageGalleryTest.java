/*
 * Checks the fullscreen image viewer. With two image URLs and a start position, it builds a
 * two-page pager on the given page and shows the page dots. With an empty list, it shows an error
 * toast and finishes.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;

@RunWith(RobolectricTestRunner.class)
public class ActivityFullscreenImageGalleryTest {

    @Test
    public void pagesThroughTheImages() {
        // Two entries make two pages, and posicao 1 is the second page because pager positions
        // start at 0.
        ArrayList<String> imagens = new ArrayList<>(Arrays.asList(
                "http://postemais.example:8080/PosteMais/pm_arquivos/galeria_1.jpg",
                "http://postemais.example:8080/PosteMais/pm_arquivos/galeria_2.jpg"));
        Activity a = Robolectric.buildActivity(ActivityFullscreenImageGallery.class,
                new Intent(Sessao.contexto(), ActivityFullscreenImageGallery.class)
                        .putExtra("imagens", imagens).putExtra("compartilhar", true).putExtra("posicao", 1)).setup().get();
        ViewPager pager = a.findViewById(R.id.viewPagerImages);

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // With more than one image the dot indicator is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabDotsImagens).getVisibility());
    }

    @Test
    public void withoutImagesTheViewerCloses() {
        // Passes an empty list rather than leaving the extra out, so the closing path is reached
        // with a list of size 0.
        Activity a = Robolectric.buildActivity(ActivityFullscreenImageGallery.class,
                new Intent(Sessao.contexto(), ActivityFullscreenImageGallery.class).putExtra("imagens", new ArrayList<String>())).setup().get();

        assertEquals(a.getString(R.string.erro_abrir_galeria_nenhuma_imagem), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
