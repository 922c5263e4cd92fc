/*
 * One Robolectric test opens ready-stock item 1, a favourite, through Sessao.abre and waits for
 * its details. It unfavourites the item through the heart menu callback and waits for the screen
 * to close. It then checks that the result reports it is no longer a favourite, that the DAO
 * agrees for item 1, and that item 3 is still stored as a favourite.
 */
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.GrupoFavoritoDAO;
import stubws.Servidor;

/** A ready-stock item opened from the favourites list; the heart toggles its favourite. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProntaEntregaDetalhesTest {

    /**
     * Runs after the test, whether it passed or failed.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void desfavoritarGravaODesmarque() throws Exception {
        Sessao.loga("representante", "rep123");
        Intent intent = new Intent(Sessao.contexto(), ActivityProntaEntregaDetalhes.class)
                .putExtra("referencia", "DV-1001 Preto").putExtra("idProduto", 1).putExtra("preco", "289.9").putExtra("position", 0);
        ActivityProntaEntregaDetalhes a = Sessao.abre(ActivityProntaEntregaDetalhes.class, intent);
        TextView titulo = a.findViewById(R.id.textViewTituloProduto);
        Sessao.espera(() -> a.findViewById(R.id.scrollViewProntaEntregaDetalhes).getVisibility() == View.VISIBLE);
        // The title shows "DV-1001" from the reference "DV-1001 Preto".
        assertEquals("DV-1001", titulo.getText().toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.btn_favoritar));
        Sessao.espera(() -> a.isFinishing());

        // The default of true makes the assert fail if the extra is missing.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("favorito", true));
        assertFalse((Boolean) GrupoFavoritoDAO.Companion.prontaEntregaDetalhesFavoritado(Sessao.contexto(), 1).getObj());
        // Item 3 staying a favourite shows that only the tapped item was changed.
        assertTrue((Boolean) GrupoFavoritoDAO.Companion.prontaEntregaDetalhesFavoritado(Sessao.contexto(), 3).getObj());
    }
}
