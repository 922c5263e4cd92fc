/*
 * Exercises the user editor as a store owner, opened for the existing user with id 2. One test
 * edits name, email and status, then checks the saved row in the server's data. The other checks
 * that a phone number without an area code stops the save with an error on that field. Each test
 * logs in before calling abre, which opens the editor and waits until the name field has been
 * filled from the server.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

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
public class ActivityEditarUsuarioTest {

    /**
     * Runs after every test, passed or failed, so Servidor.para is called once per test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    private static EditText campo(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Opened as ActivityGerenciarUsuarios opens it from Bruno's card. */
    private static ActivityEditarUsuario abre() {
        // Passes id 2 under the idUsuarioEdicao extra, the same key and value the users list sends
        // when its card is tapped.
        ActivityEditarUsuario a = Robolectric.buildActivity(ActivityEditarUsuario.class,
                new Intent(Sessao.contexto(), ActivityEditarUsuario.class).putExtra("idUsuarioEdicao", 2)).setup().get();
        // A non-empty name field is the sign that the loaded user has reached the form, so edits
        // made after this point are not mixed with the load.
        Sessao.espera(() -> campo(a, R.id.editTextNomePerfil).getText().length() > 0);
        return a;
    }

    @Test
    public void storeOwnerEditsAndDeactivatesASeller() throws Exception {
        Servidor s = Sessao.loga("lojista", "loja123");
        ActivityEditarUsuario a = abre();
        assertEquals("Bruno Teixeira", campo(a, R.id.editTextNomePerfil).getText().toString());

        campo(a, R.id.editTextNomePerfil).setText("Bruno T. Teixeira");
        campo(a, R.id.editTextEmailPerfil).setText("bruno@aurora.com.br");
        ((RadioButton) a.findViewById(R.id.radioButtonInativoPerfil)).setChecked(true);
        shadowOf(a).clickMenuItem(R.id.btn_salvar);
        // Saving goes through the server, so the test waits until the activity is finishing before
        // it reads the result.
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The default is true, so this passes only if the activity explicitly put recarregarMain
        // as false.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("recarregarMain", true));
        // Reads the row back from the server's data by id_usuario to prove the save reached it;
        // choosing the inactive radio button is stored as status "I".
        JSONObject bruno = s.dados.porId("usuarios", "id_usuario", 2);
        assertEquals("Bruno T. Teixeira", bruno.getString("nome"));
        assertEquals("I", bruno.getString("status"));
    }

    @Test
    public void phoneWithoutAreaCodeIsRefused() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityEditarUsuario a = abre();

        // Eight digits with no area code in front, which the form must reject.
        campo(a, R.id.editTextTelefonePerfil).setText("98765000");
        shadowOf(a).clickMenuItem(R.id.btn_salvar);

        assertEquals(a.getString(R.string.telefone_invalido), ((TextInputLayout) a.findViewById(R.id.textInputTelefonePerfil)).getError());
        // A refused save leaves the activity open.
        assertTrue(!a.isFinishing());
    }
}
