/*
 * Robolectric tests of the store picker in its two modes, chosen by the boolean multiplo extra. In
 * single mode a row click returns one id_empresa. In multiple mode the checked ids come back as
 * id_empresas when the select button is pressed, and exclui_empresas lists ids to leave out of the
 * list. Rows are found by title through ActivitySelecaoUsuarioAdmTest.linha.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelecionaEmpresaTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Opens the screen with the caller's intent and waits until the adapter holds at least one
     * item, so callers can count rows right away.
     */
    private static ActivitySelecionaEmpresa abre(Intent it) {
        ActivitySelecionaEmpresa a = Robolectric.buildActivity(ActivitySelecionaEmpresa.class, it).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewSelcEmpresa);
        Sessao.espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        return a;
    }

    @Test
    public void representativePicksOneStore() throws Exception {
        Sessao.loga("representante", "rep123");
        // multiplo false selects single mode, where a row click answers at once.
        ActivitySelecionaEmpresa a = abre(new Intent(Sessao.contexto(), ActivitySelecionaEmpresa.class).putExtra("multiplo", false));
        RecyclerView rv = a.findViewById(R.id.recyclerViewSelcEmpresa);
        assertEquals(16, rv.getAdapter().getItemCount()); // his clients

        // Because linha searches only the laid-out rows, the wanted title has to fit within the
        // 5000-pixel layout.
        ActivitySelecaoUsuarioAdmTest.linha(rv, R.id.textViewTituloCliente, "Sapataria Boulevard Eireli").performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(102, shadowOf(a).getResultIntent().getIntExtra("id_empresa", -1));
    }

    @Test
    public void severalStoresWithoutTheExcludedOne() throws Exception {
        Sessao.loga("representante", "rep123");
        // Excluding id 101 takes one client off the representative's 16, which is why the count
        // below is 15.
        ActivitySelecionaEmpresa a = abre(new Intent(Sessao.contexto(), ActivitySelecionaEmpresa.class)
                .putExtra("multiplo", true).putExtra("exclui_empresas", new ArrayList<>(Arrays.asList(101))));
        RecyclerView rv = a.findViewById(R.id.recyclerViewSelcEmpresa);
        assertEquals(15, rv.getAdapter().getItemCount());

        ((CheckBox) ActivitySelecaoUsuarioAdmTest.linha(rv, R.id.textViewTituloCliente, "Sapataria Boulevard Eireli").findViewById(R.id.ckItem)).setChecked(true);
        ((CheckBox) ActivitySelecaoUsuarioAdmTest.linha(rv, R.id.textViewTituloCliente, "Passo Certo Comércio de Calçados Ltda").findViewById(R.id.ckItem)).setChecked(true);
        // Two boxes were ticked beforehand, and pressing the button turns them into the result.
        a.findViewById(R.id.btnSelecionar).performClick();

        // The list must match in order as well as content: 102, then 103.
        assertEquals(Arrays.asList(102, 103), shadowOf(a).getResultIntent().getIntegerArrayListExtra("id_empresas"));
    }
}
