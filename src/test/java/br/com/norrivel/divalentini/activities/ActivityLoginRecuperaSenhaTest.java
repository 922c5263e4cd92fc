/*
 * Drives password recovery from the login screen. The test opens the recovery dialog, types a user
 * name, confirms it, and then waits for an AlertDialog whose message is exactly the stub server's
 * reply.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginRecuperaSenhaTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Returns the newest dialog's message text, or an empty string when that dialog is not an
     * AlertDialog or has no message view, so the wait condition evaluates to false instead of
     * throwing while the reply is pending.
     */
    private static String mensagem() {
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
            return "";
        }
        TextView t = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void passwordRecoveryShowsTheServersMessage() throws Exception {
        Sessao.servidor();
        Activity a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        a.findViewById(R.id.btnRecuperarSenha).performClick();
        // Right after the click, the latest dialog is the recovery request with its text field.
        AlertDialog pedido = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pedido.findViewById(R.id.editTextRecuperaSenha)).setText("lojista");
        pedido.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Exact equality ties the test to the server's wording, so any change to that text fails
        // here.
        Sessao.espera(() -> mensagem().equals("Enviamos as instruções para carla@calcadosaurora.example."));
    }
}
