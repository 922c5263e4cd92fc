/*
 * Robolectric tests of the main tabbed screen. They cover the points badge and its popover leading
 * to ActivityRecompensas, logout from the home button after confirmation, and account
 * deactivation, which checks the password on the server. campo finds the text field inside a
 * dialog's view tree, and mensagem reads the latest dialog's message. The deactivation test keeps
 * the Servidor returned by Sessao.loga to read the user's status straight from its data.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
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
import br.com.norrivel.divalentini.helper.Keys;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityTabMainTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Depth-first search returning the first EditText in child order, the view itself included. It
     * returns null when there is none, which makes a caller's setText throw.
     */
    private static EditText campo(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = campo(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static String mensagem() {
        TextView t = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Returns an empty string when the latest dialog has no standard message view, so a wait
        // on it keeps polling.
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void pointsBadgeAndPopoverOpenTheRewards() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityTabMain a = Robolectric.buildActivity(ActivityTabMain.class).setup().get();
        // The points item is waited for until it exists and is visible before its action view is
        // read.
        Sessao.espera(() -> a.getBtnPontos() != null && a.getBtnPontos().isVisible());
        TextView badge = a.getBtnPontos().getActionView().findViewById(R.id.pontos_badge);
        // The badge text arrives later than the item, so a second wait is for the exact value 520.
        Sessao.espera(() -> "520".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());

        a.getBtnPontos().getActionView().performClick();
        // getLatestPopupWindow gives the last popup shown in the app, so it is read right after
        // the click.
        PopupWindow popover = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertEquals("Você possui 520 pontos",
                ((TextView) popover.getContentView().findViewById(R.id.textViewMensagemPontos)).getText().toString());
        popover.getContentView().findViewById(R.id.btnResgatar).performClick();
        assertEquals(ActivityRecompensas.class.getName(), Sessao.proxima(a).getComponent().getClassName());
        // Pressing redeem both starts the rewards screen and dismisses the popover.
        assertFalse(popover.isShowing());
    }

    @Test
    public void homeButtonLogsOut() throws Exception {
        Sessao.loga("vendedor", "vend123");
        ActivityTabMain a = Robolectric.buildActivity(ActivityTabMain.class).setup().get();
        // The home item asks for confirmation first, and nothing happens until its positive button
        // is pressed.
        shadowOf(a).clickMenuItem(android.R.id.home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted after confirmation before the started screen
        // and the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ActivityLogin.class.getName(), Sessao.proxima(a).getComponent().getClassName());
        // true is the default, so a missing key fails this check just as a stored true would.
        assertFalse(Sessao.prefs().getBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_LOGADO(), true));
    }

    @Test
    public void deactivatingTheAccountNeedsThePassword() throws Exception {
        Servidor servidor = Sessao.loga("vendedor", "vend123");
        ActivityTabMain a = Robolectric.buildActivity(ActivityTabMain.class).setup().get();

        shadowOf(a).clickMenuItem(R.id.btn_desativar_conta);
        AlertDialog pedido = (AlertDialog) ShadowDialog.getLatestDialog();
        // The password field is reached through campo, which searches the dialog's decor view
        // rather than using an id.
        campo(pedido.getWindow().getDecorView()).setText("errada");
        pedido.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passes only once a new dialog has replaced the request and shows the refusal text.
        Sessao.espera(() -> ShadowDialog.getLatestDialog() != pedido && "Senha incorreta.".equals(mensagem()));
        // After a wrong password, user 2, this login, keeps status A on the server.
        assertEquals("A", servidor.dados.porId("usuarios", "id_usuario", 2).optString("status"));

        shadowOf(a).clickMenuItem(R.id.btn_desativar_conta);
        // A fresh dialog is read, so campo searches the new one, not the closed request.
        AlertDialog outro = (AlertDialog) ShadowDialog.getLatestDialog();
        campo(outro.getWindow().getDecorView()).setText("vend123");
        outro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ActivityLogin.class.getName(), Sessao.proxima(a).getComponent().getClassName());
        // With the right password the server status turns to I, the app returns to login and the
        // logged-in flag is cleared.
        assertEquals("I", servidor.dados.porId("usuarios", "id_usuario", 2).optString("status"));
        assertFalse(Sessao.prefs().getBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_LOGADO(), true));
    }
}
