/*
 * Tests the registration form for a store's finance user (perfil "F"). preenchido opens the form
 * with that extra and fills every field. One test submits and inspects the user row the stub
 * server stored, found by email in the "usuarios" table. The other changes only the repeated
 * password and expects a field error, with the activity left open.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityRegistroClienteVendedorTest {

    @After
    public void para() {
        Servidor.para();
    }

    private static void digita(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /** The form as the login dialog opens it for a finance user (perfil "F"), filled in. */
    private static ActivityRegistroClienteVendedor preenchido() {
        ActivityRegistroClienteVendedor a = Robolectric.buildActivity(ActivityRegistroClienteVendedor.class,
                new Intent(Sessao.contexto(), ActivityRegistroClienteVendedor.class).putExtra("perfil", "F")).setup().get();
        digita(a, R.id.editTextNome, "Rafael Souza");
        digita(a, R.id.editTextRazaoSocial, "Calçados Aurora Ltda");
        digita(a, R.id.editTextCNPJ, "11222333000181");
        digita(a, R.id.editTextTelefone, "11977776666");
        digita(a, R.id.editTextEmail, "rafael@aurora.com.br");
        digita(a, R.id.editTextCPF, "98765432100");
        digita(a, R.id.editTextNascimento, "21081994");
        digita(a, R.id.editTextResponsavel, "Carla Mendes");
        digita(a, R.id.editTextSenha, "aurora22");
        digita(a, R.id.editTextRepitaSenha, "aurora22");
        return a;
    }

    @Test
    public void financeUserRegistersForTheStoreOfTheCnpj() throws Exception {
        // The Servidor is kept so the stored row can be read after the form submits.
        Servidor s = Sessao.servidor();
        ActivityRegistroClienteVendedor a = preenchido();

        a.findViewById(R.id.btnRegistrar).performClick();
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // get(0) below throws IndexOutOfBoundsException if no stored user has this email.
        List<JSONObject> l = s.dados.filtra("usuarios", u -> "rafael@aurora.com.br".equals(u.optString("email")));
        // The "F" extra must produce the finance profile tag on the stored user.
        assertEquals("ID_PERFIL_PADRAO_FINANCEIRO", l.get(0).getString("tag_perfil"));
        // The user must be tied to person 101, the store that the test name links to the typed
        // CNPJ.
        assertEquals(101, l.get(0).getInt("id_pessoa"));
        // A new finance user is stored with status "P" rather than active.
        assertEquals("P", l.get(0).getString("status"));
    }

    @Test
    public void differentPasswordsAreRefusedOnTheForm() throws Exception {
        Sessao.servidor();
        ActivityRegistroClienteVendedor a = preenchido();
        // The repeat differs from the password by one character, and every other field stays
        // valid.
        digita(a, R.id.editTextRepitaSenha, "aurora23");

        a.findViewById(R.id.btnRegistrar).performClick();
        Sessao.espera(() -> true);

        // The mismatch is reported on the repeat field's layout.
        assertEquals(a.getString(R.string.houveram_erros_senhas_nao_iguais),
                ((TextInputLayout) a.findViewById(R.id.textInputLayoutRepitaSenha)).getError());
        assertFalse(a.isFinishing());
    }
}
