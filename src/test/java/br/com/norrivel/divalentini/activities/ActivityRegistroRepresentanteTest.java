/*
 * Tests the representative registration and completion form. A new representative registers with a
 * CNPJ and gets the pending message on login. After the test sets the stored status to "A", the
 * login screen must lead to ActivityTabMain. Two edit-mode tests blank one field of user 5 in the
 * stub and open the form with extras built by edicao. With a CPF present, the document field is
 * prefilled and locked, and only the birth date is completed. Without one, an invalid document is
 * refused and a valid CNPJ is saved. These tests read results straight from the live stub row u.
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

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityRegistroRepresentanteTest {

    @After
    public void para() {
        Servidor.para();
    }

    private static void digita(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /**
     * Returns the current text of the EditText with that id. It throws ClassCastException if the
     * view is not an EditText.
     */
    private static String texto(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** The extras ActivityLogin puts for the seeded representative whose data is incomplete. */
    private static Intent edicao(JSONObject u) {
        // Name, email, phone and CPF come from the stub row. Birth date, CNPJ and company name are
        // always sent empty, and the ids are fixed at user 5 and person 201.
        return new Intent(Sessao.contexto(), ActivityRegistroRepresentante.class)
                .putExtra("nome", u.optString("nome")).putExtra("email", u.optString("email"))
                .putExtra("telefone", u.optString("telefone")).putExtra("cpf", u.optString("cpf"))
                .putExtra("data_nascimento", "").putExtra("cnpj", "").putExtra("razao_social", "")
                .putExtra("id_usuario", 5).putExtra("id_pessoa", 201).putExtra("edicao", true);
    }

    @Test
    public void representativeRegistersWithHisCnpjAndOnceApprovedLogsIn() throws Exception {
        Servidor s = Sessao.servidor();
        ActivityRegistroRepresentante a = Robolectric.buildActivity(ActivityRegistroRepresentante.class,
                new Intent(Sessao.contexto(), ActivityRegistroRepresentante.class)).setup().get();
        digita(a, R.id.editTextNome, "Renata Quaresma");
        digita(a, R.id.editTextDataNascimento, "02021980");
        digita(a, R.id.editTextCNPJ, "52813470000178");
        digita(a, R.id.editTextTelefone, "41999990000");
        digita(a, R.id.editTextEmail, "renata@quaresma.com.br");
        digita(a, R.id.editTextSenha, "quaresma80");
        digita(a, R.id.editTextRepitaSenha, "quaresma80");

        a.findViewById(R.id.btnRegistrar).performClick();
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Before approval, a login with the new credentials returns the pending-approval message.
        assertEquals("Seu cadastro aguarda aprovação.", UsuarioDAO.wsLogin(Sessao.contexto(), "renata@quaresma.com.br", "quaresma80").getMensagem());

        // approved, she logs in and reaches the tabs: her data is complete
        s.dados.filtra("usuarios", u -> u.optString("email").equals("renata@quaresma.com.br")).get(0).put("status", "A");
        // The login activity is built only after the status changes, so it logs in against the
        // approved record.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextNome)).setText("renata@quaresma.com.br");
        ((EditText) login.findViewById(R.id.editTextSenha)).setText("quaresma80");
        login.findViewById(R.id.btnEntrar).performClick();
        // The next intent from the login screen is checked right after the click, with no wait,
        // and must target the tabs activity.
        assertEquals(ActivityTabMain.class.getName(), Sessao.proxima(login).getComponent().getClassName());
    }

    @Test
    public void representativeWithACpfCompletesHisBirthDate() throws Exception {
        Servidor s = Sessao.loga("representante", "rep123");
        // u is the stub's own row, so the assertions at the end see what the server saved.
        JSONObject u = s.dados.porId("usuarios", "id_usuario", 5);
        // Blanking the birth date leaves it as the only missing data the form must complete.
        u.put("data_nascimento", "");
        ActivityRegistroRepresentante a = Robolectric.buildActivity(ActivityRegistroRepresentante.class, edicao(u)).setup().get();

        // the CPF login sends fills the CPF/CNPJ field, locked
        assertEquals("16899535009", texto(a, R.id.editTextCNPJ).replaceAll("[^0-9]", ""));
        // The document field is disabled because its value came from login.
        assertFalse(a.findViewById(R.id.editTextCNPJ).isEnabled());

        // The digits 15031978 are read as day 15, month 03, year 1978. They are saved as
        // "1978-03-15 00:00:00".
        digita(a, R.id.editTextDataNascimento, "15031978");
        a.findViewById(R.id.btnRegistrar).performClick();
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("1978-03-15 00:00:00", u.getString("data_nascimento"));
    }

    @Test
    public void representativeWithoutDocumentTypesAValidOne() throws Exception {
        Servidor s = Sessao.loga("representante", "rep123");
        JSONObject u = s.dados.porId("usuarios", "id_usuario", 5);
        // Blanking the CPF makes the document field empty, so a value must be typed into it.
        u.put("cpf", "");
        ActivityRegistroRepresentante a = Robolectric.buildActivity(ActivityRegistroRepresentante.class, edicao(u)).setup().get();
        digita(a, R.id.editTextDataNascimento, "15031978");

        // These 11 digits have the length of a CPF, but the form must reject them on
        // textInputLayoutCPFCNPJ.
        digita(a, R.id.editTextCNPJ, "12345678901");
        a.findViewById(R.id.btnRegistrar).performClick();
        Sessao.espera(() -> true);
        assertEquals(a.getString(R.string.cpf_cnpj_invalido), ((TextInputLayout) a.findViewById(R.id.textInputLayoutCPFCNPJ)).getError());

        // A 14-digit CNPJ replaces the rejected value and is accepted, so the activity finishes.
        digita(a, R.id.editTextCNPJ, "33445566000186");
        a.findViewById(R.id.btnRegistrar).performClick();
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // sent as the representative's document (is_rep=1)
        assertEquals("33445566000186", u.getString("cnpj"));
    }
}
