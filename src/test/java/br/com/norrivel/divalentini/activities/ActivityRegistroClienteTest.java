/*
 * Tests the store-client registration form against the stub server in three flows. preenchido
 * builds the activity and types a complete set of fields. The first test submits those fields and
 * checks that the new account waits for approval. The second swaps in a CPF the form must reject.
 * The third opens the form in edit mode for the logged-in store owner whose stored CPF is blank,
 * and checks that the typed CPF is saved. Success is detected by the activity finishing with
 * RESULT_OK and by reading the user back through UsuarioDAO.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Usuario;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityRegistroClienteTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Sets the text on the view with that id. It throws ClassCastException if the view is not an
     * EditText.
     */
    private static void digita(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /**
     * Every field the form checks gets a value, and the birth date is typed as digits only. A test
     * that needs one invalid field overwrites just that field with digita afterwards.
     */
    private static ActivityRegistroCliente preenchido() {
        ActivityRegistroCliente a = Robolectric.buildActivity(ActivityRegistroCliente.class,
                new Intent(Sessao.contexto(), ActivityRegistroCliente.class)).setup().get();
        digita(a, R.id.editTextNome, "Marina Alves");
        digita(a, R.id.editTextRazaoSocial, "Calçados Estrela Ltda");
        digita(a, R.id.editTextCNPJ, "04252011000110");
        digita(a, R.id.editTextTelefone, "11988887777");
        digita(a, R.id.editTextEmail, "marina@estrela.com.br");
        digita(a, R.id.editTextCPF, "12345678909");
        digita(a, R.id.editTextNascimento, "10031990");
        digita(a, R.id.editTextSenha, "estrela1");
        digita(a, R.id.editTextRepitaSenha, "estrela1");
        return a;
    }

    @Test
    public void storeClientRegistersAndWaitsForApproval() throws Exception {
        // No login happens here: registration runs with no session, so only the stub server is
        // needed.
        Sessao.servidor();
        ActivityRegistroCliente a = preenchido();

        a.findViewById(R.id.btnRegistrar).performClick();
        // A successful registration ends by finishing the activity, so waiting on isFinishing
        // covers the asynchronous request.
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Logging in right away with the new credentials must return the pending-approval message,
        // which shows the account was stored but not yet approved.
        TranslateMessage tm = UsuarioDAO.wsLogin(Sessao.contexto(), "marina@estrela.com.br", "estrela1");
        assertEquals("Seu cadastro aguarda aprovação.", tm.getMensagem());
    }

    @Test
    public void invalidCpfIsRefusedOnTheForm() throws Exception {
        Sessao.servidor();
        ActivityRegistroCliente a = preenchido();
        // Only the CPF changes, so the field error can come only from the CPF check.
        digita(a, R.id.editTextCPF, "11111111112");

        a.findViewById(R.id.btnRegistrar).performClick();
        Sessao.espera(() -> true);

        assertEquals(a.getString(R.string.cpf_invalido), ((TextInputLayout) a.findViewById(R.id.textInputLayoutCPF)).getError());
        // The activity stays open when the CPF is refused.
        assertFalse(a.isFinishing());
    }

    @Test
    public void loggedInStoreOwnerCompletesMissingCpf() throws Exception {
        Servidor s = Sessao.loga("lojista", "loja123");
        // The CPF in user 1's stub record is blanked to match the empty cpf extra, so the save
        // must really write the new value.
        s.dados.porId("usuarios", "id_usuario", 1).put("cpf", "");
        // the extras ActivityLogin puts for a store owner with incomplete data
        Intent it = new Intent(Sessao.contexto(), ActivityRegistroCliente.class)
                .putExtra("nome", "Carla Mendes").putExtra("email", "carla@calcadosaurora.example")
                .putExtra("telefone", "11987650001").putExtra("cpf", "").putExtra("data_nascimento", "12/04/1985")
                .putExtra("cnpj", "11222333000181").putExtra("razao_social", "Calçados Aurora Ltda")
                .putExtra("id_usuario", 1).putExtra("id_pessoa", 101).putExtra("edicao", true);
        // In edit mode the extras prefill the form. The name field must be disabled, so only the
        // missing data can be typed.
        ActivityRegistroCliente a = Robolectric.buildActivity(ActivityRegistroCliente.class, it).setup().get();
        assertFalse(a.findViewById(R.id.editTextNome).isEnabled());

        digita(a, R.id.editTextCPF, "52998224725");
        a.findViewById(R.id.btnRegistrar).performClick();
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The user read back through UsuarioDAO must carry the CPF typed into the form.
        Usuario u = (Usuario) UsuarioDAO.getUsuario(Sessao.contexto(), 1, 1).getObj();
        assertEquals("52998224725", u.getCpf());
    }
}
