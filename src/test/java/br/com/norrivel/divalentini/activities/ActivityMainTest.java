/*
 * Opens the legacy home with the extras a notification tap would carry. The first test reads the
 * message dialog shown at start, waits for the ten-button grid, and checks what three buttons
 * start: a screen, a category with its id, and a web address. The second test seeds the poll
 * counter in SharedPreferences at 4 and sees it rise to 5 on start. A pause and resume then brings
 * up the poll, whose rating and comment steps run in one dialog. The answer is looked up in the
 * server's enquete_respostas table, and the counter is expected back at 0.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** The legacy home, opened from a notification tap (ServiceFirebaseMessaging's Intent). Push token registration
 * (FirebaseInstanceId) needs Google's servers and is not tested. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Both tests build the activity from this Intent, so the push message dialog always appears at
     * start.
     */
    private static Intent daNotificacao() {
        Intent i = new Intent(Sessao.contexto(), ActivityMain.class);
        i.putExtra("mensagem_recebida_push", "Reunião amanhã");
        i.putExtra("titulo_mensagem_recebida_push", "Aviso");
        return i;
    }

    /**
     * Finds a grid child by the text of its labelButton view. A missing label ends in an
     * AssertionError that names it, while a child without that view would throw a
     * NullPointerException.
     */
    private static View botao(GridLayout grade, String rotulo) {
        for (int i = 0; i < grade.getChildCount(); i++) {
            TextView t = grade.getChildAt(i).findViewById(R.id.labelButton);
            if (rotulo.equals(t.getText().toString())) {
                return grade.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + rotulo);
    }

    @Test
    public void notificationMessageAndButtonGridOpenTheirScreens() throws Exception {
        Sessao.loga("vendedor", "vend123");
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class, daNotificacao()).setup().get();
        // Right after setup, the newest dialog is the one showing the push message.
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Reunião amanhã", msg.getText().toString());

        GridLayout grade = a.findViewById(R.id.gridLayoutMenu);
        // the vendedor's six services, then the four highlight categories
        Sessao.espera(() -> grade.getChildCount() == 10);
        botao(grade, "Meus pedidos").performClick();
        assertEquals(ActivityMeusPedidos.class.getName(), Sessao.proxima(a).getComponent().getClassName());
        botao(grade, "Lançamentos").performClick();
        Intent categoria = Sessao.proxima(a);
        assertEquals(ActivityCategoriaDestaques.class.getName(), categoria.getComponent().getClassName());
        // The category id travels as an int extra, and the -1 default keeps an absent extra from
        // passing.
        assertEquals(1, categoria.getIntExtra("idCategoriaDestaques", -1));
        botao(grade, "Nosso site").performClick();
        // The site button starts an Intent whose data string is the site address.
        assertEquals("http://empresa.example", Sessao.proxima(a).getDataString());
    }

    @Test
    public void sixthResumeAsksThePollAndSendsTheAnswer() throws Exception {
        Servidor servidor = Sessao.loga("lojista", "loja123");
        // commit() writes synchronously, so the activity reads 4 when it starts. The trace is 4,
        // then 5 after the first start, then the poll on the next resume, then 0 after the answer.
        Sessao.prefs().edit().putInt("enquetes_count", 4).commit();
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class, daNotificacao()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The first dialog is kept so the wait below can tell when a different one appears.
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, Sessao.prefs().getInt("enquetes_count", -1));

        c.pause().resume();
        // The resume is expected to show a new dialog, the poll, in place of the notification
        // alert.
        Sessao.espera(() -> ShadowDialog.getLatestDialog() != aviso);
        AlertDialog enquete = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Como você avalia a coleção de verão?",
                ((TextView) enquete.findViewById(R.id.textViewTituloEnquete)).getText().toString());
        ((RatingBar) enquete.findViewById(R.id.ratingBarEnquete)).setRating(4);
        // The first positive click only moves the poll to its comment step; the answer is sent by
        // the second click.
        enquete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the comment step, then the answer goes out
        ((EditText) enquete.findViewById(R.id.editTextComentario)).setText("Gostei das cores");
        enquete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sessao.espera gets the condition that enquete_respostas holds a row with id_usuario 1,
        // the row checked below.
        Sessao.espera(() -> !servidor.dados.filtra("enquete_respostas", r -> r.optInt("id_usuario") == 1).isEmpty());

        List<JSONObject> r = servidor.dados.filtra("enquete_respostas", x -> x.optInt("id_usuario") == 1);
        assertEquals(1, r.get(0).getInt("id_enquete"));
        assertEquals(4, r.get(0).getInt("nota"));
        assertEquals("Gostei das cores", r.get(0).getString("comentario"));
        assertEquals(0, Sessao.prefs().getInt("enquetes_count", -1));
        // The rating and comment steps reuse one dialog, and sending the answer opens no further
        // dialog.
        assertSame(enquete, ShadowDialog.getLatestDialog());
    }
}
