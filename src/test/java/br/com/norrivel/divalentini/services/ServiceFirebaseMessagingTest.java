/*
 * Feeds data messages straight to ServiceFirebaseMessaging and checks the notifications it posts.
 * Each test reads the Intent that tapping a notification would open. The tela value picks the
 * screen, and its extras carry the fields the message gave, such as the ranking type, the push
 * text or a parcelled request. Other checks cover malformed request fields, two messages at once,
 * and a new token being stored locally and sent to the server.
 */
package br.com.norrivel.divalentini.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.activities.ActivityMain;
import br.com.norrivel.divalentini.activities.ActivityRankingVendas;
import br.com.norrivel.divalentini.activities.ActivitySolicitacao;
import br.com.norrivel.divalentini.model.Solicitacao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ServiceFirebaseMessagingTest {

    @After
    public void para() {
        Servidor.para();
    }

    /** Delivers a data message to the service as the platform does, and gives the Intent its notification opens. */
    private static Intent toque(String... dados) {
        // The builder takes the destination address; only the data pairs added below matter to the
        // service.
        RemoteMessage.Builder b = new RemoteMessage.Builder("dv@fcm.example");
        // The arguments are read as key/value pairs; an odd last key has no value and is skipped.
        for (int i = 0; i + 1 < dados.length; i += 2) {
            b.addData(dados[i], dados[i + 1]);
        }
        NotificationManager nm = (NotificationManager) Sessao.contexto().getSystemService(Context.NOTIFICATION_SERVICE);
        // only this message's notification is left
        nm.cancelAll();
        // setupService creates the service through its lifecycle. onMessageReceived is then called
        // directly, as the platform would call it on delivery.
        Robolectric.setupService(ServiceFirebaseMessaging.class).onMessageReceived(b.build());
        List<Notification> todas = shadowOf(nm).getAllNotifications();
        // The last notification is the one this call posted. Its content PendingIntent keeps the
        // Intent it was made from, which is what a tap opens.
        return shadowOf(todas.get(todas.size() - 1).contentIntent).getSavedIntent();
    }

    @Test
    public void notificationTapOpensTheScreenItsTelaNames() throws Exception {
        Sessao.loga("representante", "rep123");

        Intent ranking = toque("tela", "rank_emissao", "title", "Ranking", "body", "Novo ranking");
        assertEquals(ActivityRankingVendas.class.getName(), ranking.getComponent().getClassName());
        // rank_emissao opens the ranking screen with TIPO set to EMISSAO.
        assertEquals("EMISSAO", ranking.getStringExtra("TIPO"));

        Intent outra = toque("tela", "aviso", "title", "Aviso", "body", "Reunião amanhã");
        // A tela the service has no screen for opens the main screen, carrying the push body under
        // mensagem_recebida_push.
        assertEquals(ActivityMain.class.getName(), outra.getComponent().getClassName());
        assertEquals("Reunião amanhã", outra.getStringExtra("mensagem_recebida_push"));
    }

    @Test
    public void requestMessageKeepsTheTypesClientFlagApartFromTheCategoryId() throws Exception {
        Sessao.loga("lojista", "loja123");

        // icts "1" must become the type's informaCliente flag and ic "2" the category id; reading
        // one field into the other would fail one of the checks below.
        Intent tela = toque("tela", "solicitacao", "id", "7", "its", "3", "tts", "Troca", "icts", "1", "ic", "2", "tc", "Pós-venda");
        assertEquals(ActivitySolicitacao.class.getName(), tela.getComponent().getClassName());
        // The Parcelable is unpacked with the model's class loader; without it the extra can't be
        // rebuilt as a Solicitacao.
        tela.setExtrasClassLoader(Solicitacao.class.getClassLoader());
        Solicitacao s = tela.getParcelableExtra("solicitacao");
        assertTrue(s.getTipoSolicitacao().getInformaCliente());
        assertEquals(2L, s.getCategoria().getIdCategoriaTipoSolicitacao());
        // the platform refuses an Intent that claims to carry file descriptors
        assertFalse(tela.hasFileDescriptors());
    }

    @Test
    public void requestMessageWithEmptyQuantityAndValueStillNotifies() throws Exception {
        Sessao.loga("lojista", "loja123");

        // qmn and vp arrive as empty strings; the service must still post a notification that
        // opens the request screen.
        Intent tela = toque("tela", "solicitacao", "id", "8", "its", "3", "tts", "Troca", "qmn", "", "vp", "");
        assertEquals(ActivitySolicitacao.class.getName(), tela.getComponent().getClassName());
    }

    @Test
    public void twoMessagesGiveTwoNotificationsThatOpenTheirOwnText() throws Exception {
        Sessao.loga("representante", "rep123");
        NotificationManager nm = (NotificationManager) Sessao.contexto().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String corpo : new String[]{"Primeira", "Segunda"}) {
            Robolectric.setupService(ServiceFirebaseMessaging.class).onMessageReceived(new RemoteMessage.Builder("dv@fcm.example")
                    .addData("tela", "aviso").addData("title", "Aviso").addData("body", corpo).build());
            Thread.sleep(5);
        }

        List<Notification> todas = shadowOf(nm).getAllNotifications();
        // Two messages must leave two notifications rather than one replacing the other.
        assertEquals(2, todas.size());
        java.util.Set<String> abertas = new java.util.HashSet<>();
        for (Notification n : todas) {
            abertas.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("mensagem_recebida_push"));
        }
        // Sets are compared so the order of the notifications does not matter, only that each
        // opens its own body text.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Primeira", "Segunda")), abertas);
    }

    @Test
    public void newTokenIsRegistered() throws Exception {
        Servidor servidor = Sessao.loga("vendedor", "vend123");
        // onNewToken is called directly, as the platform would after a token refresh.
        Robolectric.setupService(ServiceFirebaseMessaging.class).onNewToken("token-abc");
        // pushTokenSalvo turns true once the token is saved; the test waits on it before reading
        // the stored token.
        Sessao.espera(() -> Sessao.prefs().getBoolean("pushTokenSalvo", false));

        assertEquals("token-abc", Sessao.prefs().getString("pushToken", ""));
        // The token stored locally must also be the first row of the server's push_tokens table.
        assertEquals("token-abc", servidor.dados.tabela("push_tokens").getJSONObject(0).getString("token"));
    }
}
