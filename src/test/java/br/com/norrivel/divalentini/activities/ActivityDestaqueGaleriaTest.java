/*
 * Opens ActivityDestaqueGaleria for highlight 15 as the store user and waits for its four images.
 * It lays the grid out and taps the first image, then checks that ActivityFullscreenImageGallery
 * is started with a one-image list in the imagens extra.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** A gallery highlight (tipo G), as the home screen opens it: the grid of its images; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDestaqueGaleriaTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void gradeDaGaleriaETocarAbreAImagem() throws Exception {
        Sessao.loga("lojista", "loja123");
        // The highlight id goes in as an int extra.
        Intent intent = new Intent(Sessao.contexto(), ActivityDestaqueGaleria.class).putExtra("id_destaque", 15);
        ActivityDestaqueGaleria a = Robolectric.buildActivity(ActivityDestaqueGaleria.class, intent).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewDestaqueGaleria);
        Sessao.espera(() -> rv.getAdapter().getItemCount() == 4);

        // The exact 1080 by 4000 layout binds the grid's cells, so the holder at position 0 exists
        // to be clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric does not launch the gallery; this reads the Intent the tap passed to
        // startActivity.
        Intent aberta = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityFullscreenImageGallery.class.getName(), aberta.getComponent().getClassName());
        // The tapped cell passes a list holding only its own image, read back as a Serializable
        // and cast to List.
        assertEquals(1, ((List<?>) aberta.getSerializableExtra("imagens")).size());
    }
}
