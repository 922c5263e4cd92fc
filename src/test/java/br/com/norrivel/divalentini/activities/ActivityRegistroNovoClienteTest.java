/*
 * Tests the form a new shop uses to ask to be contacted. preenchido opens the form and types a
 * CNPJ, name, phone, email and Instagram handle. The first test submits and reads the stored
 * request from the stub's "solicitacoes_contato" table. The second removes the leading "@" from
 * the handle and expects a field error.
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
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityRegistroNovoClienteTest {

    @After
    public void para() {
        Servidor.para();
    }

    private static void digita(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    private static ActivityRegistroNovoCliente preenchido() {
        ActivityRegistroNovoCliente a = Robolectric.buildActivity(ActivityRegistroNovoCliente.class,
                new Intent(Sessao.contexto(), ActivityRegistroNovoCliente.class)).setup().get();
        digita(a, R.id.editTextCNPJ, "33445566000186");
        digita(a, R.id.editTextNome, "Paula Ribeiro");
        digita(a, R.id.editTextTelefone, "31988885555");
        digita(a, R.id.editTextEmail, "paula@pisaleve.com.br");
        digita(a, R.id.editTextInstagram, "@pisaleve");
        return a;
    }

    @Test
    public void newShopAsksToBeContacted() throws Exception {
        Servidor s = Sessao.servidor();
        ActivityRegistroNovoCliente a = preenchido();

        a.findViewById(R.id.btnRegistrar).performClick();
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The always-true filter returns every row and get(0) takes the first. The cnpj and
        // instagram checks confirm that this row is the request from this form.
        JSONObject pedido = s.dados.filtra("solicitacoes_contato", o -> true).get(0);
        assertEquals("33445566000186", pedido.getString("cnpj"));
        assertEquals("@pisaleve", pedido.getString("instagram"));
    }

    @Test
    public void instagramWithoutAtIsRefused() throws Exception {
        Sessao.servidor();
        ActivityRegistroNovoCliente a = preenchido();
        // This is the same handle without its leading "@".
        digita(a, R.id.editTextInstagram, "pisaleve");

        a.findViewById(R.id.btnRegistrar).performClick();
        Sessao.espera(() -> true);

        // The error sits on the Instagram field's layout, and the activity stays open.
        assertEquals(a.getString(R.string.usuario_comecar_a), ((TextInputLayout) a.findViewById(R.id.textInputLayoutInstagram)).getError());
        assertFalse(a.isFinishing());
    }
}
