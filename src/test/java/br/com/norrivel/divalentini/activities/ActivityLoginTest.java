/*
 * Exercises ActivityLogin against the stub server. A helper fills in the user name and password
 * and taps enter. The tests check that a seeded account reaches the tabbed home with its id stored
 * in preferences. They also check that a refused login shows the server's message and leaves the
 * logged-in flag false, and that each entry of the registration list opens its screen with the
 * matching perfil extra.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.helper.Keys;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * The server is started before the activity is built, so the click below reaches it. The
     * activity is returned without waiting for any reply, and each test waits in its own way.
     */
    private static Activity entra(String usuario, String senha) throws Exception {
        Sessao.servidor();
        Activity a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) a.findViewById(R.id.editTextNome)).setText(usuario);
        ((EditText) a.findViewById(R.id.editTextSenha)).setText(senha);
        a.findViewById(R.id.btnEntrar).performClick();
        return a;
    }

    @Test
    public void seededUserLogsInAndReachesTheTabs() throws Exception {
        Activity a = entra("representante", "rep123");
        Intent proxima = Sessao.proxima(a);

        assertEquals(ActivityTabMain.class.getName(), proxima.getComponent().getClassName());
        assertTrue(Sessao.prefs().getBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_LOGADO(), false));
        // The -1 default makes a missing user id fail the assertion instead of reading as a
        // plausible number.
        assertEquals(5, Sessao.prefs().getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));
    }

    @Test
    public void refusalShowsTheServersMessage() throws Exception {
        entra("lojista", "errada");
        // contains is used, so extra text around the server's message still matches.
        Sessao.espera(() -> mensagemDoAlerta().contains("Usuário ou senha incorretos."));

        // The false default means an absent key also counts as not logged in.
        assertFalse(Sessao.prefs().getBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_LOGADO(), false));
    }

    /**
     * The same null-safe reader as in the recovery test: a non-AlertDialog, or a dialog without a
     * message view, yields an empty string.
     */
    private static String mensagemDoAlerta() {
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
            return "";
        }
        android.widget.TextView t = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void registrationChoiceOpensEachRegistrationScreen() throws Exception {
        Sessao.servidor();
        Activity a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // telas and perfis are parallel arrays indexed by list position. For example, position 2
        // must open ActivityRegistroClienteVendedor with perfil "F", while positions 0, 4 and 5
        // carry no perfil, so getStringExtra returns null for them.
        String[] telas = {ActivityRegistroCliente.class.getName(), ActivityRegistroClienteVendedor.class.getName(),
                ActivityRegistroClienteVendedor.class.getName(), ActivityRegistroClienteVendedor.class.getName(),
                ActivityRegistroNovoCliente.class.getName(), ActivityRegistroRepresentante.class.getName()};
        String[] perfis = {null, "V", "F", "S", null, null};
        // Ties the resource list to the six expected screens, so adding or removing an option
        // fails here before the loop misaligns.
        assertEquals(6, a.getResources().getStringArray(R.array.opcoes_registro).length);
        for (int i = 0; i < telas.length; i++) {
            a.findViewById(R.id.btnRegistrar).performClick();
            AlertDialog escolha = (AlertDialog) ShadowDialog.getLatestDialog();
            // Checks item i in the dialog's single-choice list before confirming, as a user tap
            // would.
            escolha.getListView().setItemChecked(i, true);
            escolha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the click before the started Intent
            // is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Each call takes one recorded Intent off the queue, so every iteration sees only its
            // own screen.
            Intent tela = shadowOf(a).getNextStartedActivity();
            assertEquals(telas[i], tela.getComponent().getClassName());
            assertEquals(perfis[i], tela.getStringExtra("perfil"));
        }
    }
}
