/*
 * Robolectric test of the stamp picker. A store login sees five stamps, picks the last one and
 * confirms with the select button, and the result carries the stamp's id and image URL. The layout
 * helper gives a view a fixed exact size so that a RecyclerView attaches its rows, and
 * ActivitySolicitacoesTest and ActivityTiposSolicitacoesTest reuse it.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelosTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void picksAStampForTheArt() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityController<ActivitySelos> c = Robolectric.buildActivity(ActivitySelos.class,
                new Intent(Sessao.contexto(), ActivitySelos.class)).setup();
        ActivitySelos a = c.get();
        RecyclerView lista = a.findViewById(R.id.recyclerViewSelos);
        // The stamps load asynchronously, so the count is read only after the adapter has items.
        Sessao.espera(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);

        // the four company stamps and the store's own one
        assertEquals(5, lista.getAdapter().getItemCount());
        layout(lista);
        // Child 4 is the fifth row, so all five rows must be attached by the layout. Choosing
        // takes two steps: the row click marks the stamp, and the button returns it.
        lista.getChildAt(4).performClick();
        a.findViewById(R.id.btnSelecionarSelo).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(20, r.getIntExtra("id_selo", 0));
        // The URL is compared in full, so the result carries a complete address, not just a file
        // name.
        assertEquals("http://postemais.example:8080/PosteMais/pm_arquivos/selo_aurora_10_anos.png", r.getStringExtra("url_selo"));
    }

    /**
     * getChildAt on the laid-out view indexes only attached rows, so rows past 4000 pixels cannot
     * be reached this way.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }
}
