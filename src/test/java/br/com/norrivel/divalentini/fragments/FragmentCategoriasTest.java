/*
 * Opens the main tab activity as a store user and moves the pager to the order tab at index 2. It
 * waits for the category grid to fill, then checks that tapping the second category starts
 * ActivityCompraRapidaProdutos with that category's id and name.
 */
package br.com.norrivel.divalentini.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import br.com.norrivel.divalentini.activities.ActivityCompraRapidaProdutos;
import br.com.norrivel.divalentini.activities.ActivityTabMain;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FragmentCategoriasTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void orderTabCategoryOpensItsProducts() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityTabMain a = Robolectric.buildActivity(ActivityTabMain.class).setup().get();
        ((ViewPager) a.findViewById(R.id.viewPagerContainerHome)).setCurrentItem(2);
        RecyclerView grade = a.findViewById(R.id.recyclerViewCategorias);
        // The grid fills asynchronously, so the wait lasts until position 1 has a bound holder as
        // well as a non-empty adapter.
        Sessao.espera(() -> grade.getAdapter().getItemCount() > 0 && grade.findViewHolderForAdapterPosition(1) != null);
        // Discards any activity started during setup, so the next read returns the one started by
        // the tap.
        shadowOf(a).getNextStartedActivity();

        RecyclerView.ViewHolder sandalias = grade.findViewHolderForAdapterPosition(1);
        assertEquals("Sandálias", ((TextView) sandalias.itemView.findViewById(R.id.textViewBtn)).getText().toString());
        sandalias.itemView.performClick();
        // Idling the main looper runs the click's posted work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tela = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityCompraRapidaProdutos.class.getName(), tela.getComponent().getClassName());
        // The -1 default makes a missing extra fail; Sandálias carries category id 2.
        assertEquals(2L, tela.getLongExtra("id_categoria", -1));
        assertEquals("Sandálias", tela.getStringExtra("nome_categoria"));
    }
}
