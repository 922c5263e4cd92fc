/*
 * Lists the request categories for a representative and checks where each row leads. A category
 * with types opens the type list with the category id, category D opens the request form directly,
 * and the last row opens the user's own requests. The form intent must also carry no file
 * descriptors. Started activities are read from the application's shadow, one per click, in the
 * order they were started.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
public class ActivityCategoriasSolicitacoesTest {

    /**
     * Stops the stub server after each test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void categoryLeadsToItsTypesOrStraightToTheForm() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityCategoriasSolicitacoes a = Robolectric.buildActivity(ActivityCategoriasSolicitacoes.class,
                new Intent(Sessao.contexto(), ActivityCategoriasSolicitacoes.class)).setup().get();
        RecyclerView lista = a.findViewById(R.id.recyclerViewCategoriasSolicitacoes);
        Sessao.espera(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 4);   // 3 + "Minhas solicitações"
        // Lays out the list through the shared helper, so its rows exist as child views before
        // getChildAt is used.
        ActivitySelosTest.layout(lista);

        // Row 0 is category 1, which has types, so the next started activity is the type list
        // carrying id 1.
        lista.getChildAt(0).performClick();
        Intent tipos = shadowOf((Application) Sessao.contexto()).getNextStartedActivity();
        assertEquals(ActivityTiposSolicitacoes.class.getName(), tipos.getComponent().getClassName());
        // The 0 default makes a missing extra fail the check instead of passing silently.
        assertEquals(1L, tipos.getLongExtra("id_categoria_tipo_solicitacao", 0));

        lista.getChildAt(2).performClick();      // "D": attachments, no type
        Intent formulario = shadowOf((Application) Sessao.contexto()).getNextStartedActivity();
        assertEquals(ActivitySolicitacao.class.getName(), formulario.getComponent().getClassName());
        // category 3 travels as a Parcelable; the platform refuses an Intent that claims file descriptors
        assertFalse(formulario.hasFileDescriptors());
        // Row 3 is the extra entry that follows the three categories, and it opens the request
        // list.
        lista.getChildAt(3).performClick();
        assertEquals(ActivitySolicitacoes.class.getName(), shadowOf((Application) Sessao.contexto()).getNextStartedActivity().getComponent().getClassName());
    }
}
