package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.GrupoFavoritoDAO;
import stubws.Servidor;

/** J16: a ready-stock item opened from the favourites list; the heart toggles its favourite. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProntaEntregaDetalhesTest {

    @After
    public void para() {
        ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        Servidor.para();
    }

    @Test
    public void desfavoritarGravaODesmarque() throws Exception {
        Sessao.loga("representante", "rep123");
        Intent intent = new Intent(Sessao.contexto(), ActivityProntaEntregaDetalhes.class)
                .putExtra("referencia", "DV-1001 Preto").putExtra("idProduto", 1).putExtra("preco", "289.9").putExtra("position", 0);
        // The details load must end after the menu exists, as on a device, where the network is slower than the
        // first frame: the background work waits a little.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            r.run();
        }).start());
        ActivityProntaEntregaDetalhes a = Robolectric.buildActivity(ActivityProntaEntregaDetalhes.class, intent).setup().get();
        TextView titulo = a.findViewById(R.id.textViewTituloProduto);
        Sessao.espera(() -> a.findViewById(R.id.scrollViewProntaEntregaDetalhes).getVisibility() == View.VISIBLE);
        assertEquals("DV-1001", titulo.getText().toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.btn_favoritar));
        Sessao.espera(() -> a.isFinishing());

        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("favorito", true));
        assertFalse((Boolean) GrupoFavoritoDAO.Companion.prontaEntregaDetalhesFavoritado(Sessao.contexto(), 1).getObj());
        assertTrue((Boolean) GrupoFavoritoDAO.Companion.prontaEntregaDetalhesFavoritado(Sessao.contexto(), 3).getObj());
    }
}
