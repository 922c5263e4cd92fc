/*
 * Opens a highlight category by id and title, then waits until its pager has built a page that
 * holds the read button. It checks the action bar title, the page count and the news title.
 * Clicking read must start the web presentation screen with the news screen title, the article
 * title and sharing turned on.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** One highlight category's pages, as the home screen opens it; the news page opens the reader. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCategoriaDestaquesTest {

    /**
     * Stops the stub server after each test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void paginasDaCategoriaENoticiaAbreOLeitor() throws Exception {
        Sessao.loga("lojista", "loja123");
        Intent intent = new Intent(Sessao.contexto(), ActivityCategoriaDestaques.class)
                .putExtra("idCategoriaDestaques", 1).putExtra("titulo", "Lançamentos");
        ActivityCategoriaDestaques a = Robolectric.buildActivity(ActivityCategoriaDestaques.class, intent).setup().get();
        ViewPager pager = a.findViewById(R.id.viewPagerCategorias);
        // Both conditions are needed: the adapter arrives only after loading, and bt_ler exists
        // only once the news page has been inflated inside the pager.
        Sessao.espera(() -> pager.getAdapter() != null && pager.findViewById(R.id.bt_ler) != null);

        assertEquals("Lançamentos", a.getSupportActionBar().getTitle().toString());
        assertEquals(3, pager.getAdapter().getCount()); // image, news, video
        assertEquals("Nova linha de sandálias", ((TextView) pager.findViewById(R.id.txtTitulo)).getText().toString());

        pager.findViewById(R.id.bt_ler).performClick();
        // Sessao.proxima returns the intent the activity started; the test reads it without
        // launching the target screen.
        Intent aberta = Sessao.proxima(a);
        assertEquals(ActivityWebPresentation.class.getName(), aberta.getComponent().getClassName());
        assertEquals("Notícia", aberta.getStringExtra("titulo_tela"));
        assertEquals("Nova linha de sandálias", aberta.getStringExtra("titulo"));
        // The false default makes the check fail if the sharing extra is missing.
        assertTrue(aberta.getBooleanExtra("compartilhar", false));
    }
}
