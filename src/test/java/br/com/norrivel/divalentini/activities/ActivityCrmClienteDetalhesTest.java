/*
 * Opens ActivityCrmClienteDetalhes for a user id through abre, which returns only after the
 * progress bar is GONE; texto reads a form field. The representative sees a client's full data,
 * edits the observation, saves from the menu, and finds it stored on reopening. Store staff
 * opening an inactive client see the data without the observation field.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityCrmClienteDetalhesTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * The id goes in the id_user extra as an int.
     */
    private static ActivityCrmClienteDetalhes abre(int idUser) {
        Intent i = new Intent(Sessao.contexto(), ActivityCrmClienteDetalhes.class).putExtra("id_user", idUser);
        ActivityCrmClienteDetalhes a = Robolectric.buildActivity(ActivityCrmClienteDetalhes.class, i).setup().get();
        // Fields are read only after progressBarEditarUsuario turns GONE.
        Sessao.espera(() -> a.findViewById(R.id.progressBarEditarUsuario).getVisibility() == View.GONE);
        return a;
    }

    private static String texto(ActivityCrmClienteDetalhes a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void representativeSeesTheDetailsAndSavesAnObservation() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityCrmClienteDetalhes a = abre(1);

        assertEquals("Carla Mendes", texto(a, R.id.editTextNome));
        assertEquals("lojista", texto(a, R.id.editTextUsuario));
        assertEquals("(11) 98765-0001", texto(a, R.id.editTextTelefone));
        assertEquals("12/04/1985", texto(a, R.id.editTextDataNascimento));
        assertEquals("36", texto(a, R.id.editTextNumeroCalca));
        // This client is active, so the Ativo radio button is checked.
        assertTrue(((RadioButton) a.findViewById(R.id.radioButtonAtivo)).isChecked());

        ((EditText) a.findViewById(R.id.editTextObservacao)).setText("Prefere visitas pela manhã.");
        // clickMenuItem fires the save item as if tapped in the action bar.
        shadowOf(a).clickMenuItem(R.id.btn_salvar);
        // The condition is the usuario_atualizado toast. The reopen below depends on the save
        // having reached the stub.
        Sessao.espera(() -> a.getString(R.string.usuario_atualizado).equals(ShadowToast.getTextOfLatestToast()));

        // A new activity is built, so the observation must come back from the stub, not from the
        // edited field.
        assertEquals("Prefere visitas pela manhã.", texto(abre(1), R.id.editTextObservacao));
    }

    @Test
    public void storeStaffDoNotSeeTheCharacteristics() throws Exception {
        Sessao.loga("lojista", "loja123");
        // Client 802 is inactive, so the Inativo radio button is the checked one.
        ActivityCrmClienteDetalhes a = abre(802);

        assertEquals("Tiago Farias", texto(a, R.id.editTextNome));
        assertTrue(((RadioButton) a.findViewById(R.id.radioButtonInativo)).isChecked());
        // For this login the observation's input layout is GONE, not merely empty.
        assertEquals(View.GONE, a.findViewById(R.id.textInputObservacao).getVisibility());
    }
}
