/*
 * Robolectric tests of the request form. abre builds the intent the way the category screen would,
 * loading categories and the category's types through the DAOs and attaching the chosen ones as
 * extras. cliente feeds a picked client in by calling the activity's onActivityResult through
 * reflection. The tests then fill quantity and observation and press save, and either confirm the
 * dialog and check the result and the user's request list, or read the validation alert that save
 * raised. A last test checks the JSON form of the send date.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.CategoriaSolicitacaoDAO;
import br.com.norrivel.divalentini.dao.SolicitacaoDAO;
import br.com.norrivel.divalentini.dao.TipoSolicitacaoDAO;
import br.com.norrivel.divalentini.model.CategoriasTiposSolicitacoes;
import br.com.norrivel.divalentini.model.Solicitacao;
import br.com.norrivel.divalentini.model.TiposSolicitacoes;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivitySolicitacaoTest {

    @After
    public void para() {
        Servidor.para();
    }

    /** The form as ActivityCategoriasSolicitacoes opens it for a category of type "I" and a picked type. */
    private static ActivitySolicitacao abre(long idCategoria, long idTipo) {
        ArrayList<CategoriasTiposSolicitacoes> cats = (ArrayList<CategoriasTiposSolicitacoes>)
                CategoriaSolicitacaoDAO.Companion.getCategoriasSolicitacoes(Sessao.contexto()).getObj();
        ArrayList<TiposSolicitacoes> tipos = (ArrayList<TiposSolicitacoes>)
                TipoSolicitacaoDAO.Companion.getTiposSolicitacoes(Sessao.contexto(), idCategoria).getObj();
        // The category is taken by position idCategoria - 1, so this holds only while the DAO
        // returns categories ordered by id from 1. For abre(2, 3) that is index 1.
        Intent i = new Intent(Sessao.contexto(), ActivitySolicitacao.class).putExtra("categoria", cats.get((int) idCategoria - 1));
        // If no type has idTipo, no tipo_solicitacao extra is put. If several match, the last one
        // put wins.
        for (TiposSolicitacoes t : tipos) {
            if (t.getIdTipoSolicitacao() == idTipo) {
                i.putExtra("tipo_solicitacao", t);
            }
        }
        // setup takes the activity through create, start and resume, so its views exist when the
        // tests read them.
        return Robolectric.buildActivity(ActivitySolicitacao.class, i).setup().get();
    }

    private static void cliente(ActivitySolicitacao a) throws Exception {
        // what ActivitySelecaoCliente hands back: a client of the representative's (not one of his stores)
        Intent r = new Intent().putExtra("idCliente", 104).putExtra("razaoSocial", "Pé Direito Calçados Ltda").putExtra("cnpj", "08413729000160");
        // getDeclaredMethod finds the method only when ActivitySolicitacao itself declares it, not
        // when it is only inherited. setAccessible lets the test call it whatever its access.
        Method m = ActivitySolicitacao.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        // An exception thrown inside onActivityResult arrives wrapped in
        // InvocationTargetException, which the throws clause passes up to fail the test.
        m.invoke(a, 255, Activity.RESULT_OK, r);
    }

    private static String alerta() {
        // Reads the newest dialog, so it must run right after save and before any other dialog
        // opens.
        Dialog d = ShadowDialog.getLatestDialog();
        // android.R.id.message is the platform alert's message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newRequestIsSentAndListedWithMyRequests() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivitySolicitacao a = abre(1, 1);      // display de acrílico: client required, 1 to 4
        cliente(a);
        // The client name shown on the form confirms that the fed result was handled before save.
        assertEquals("Pé Direito Calçados Ltda", ((TextView) a.findViewById(R.id.textViewCliente)).getText().toString());
        ((EditText) a.findViewById(R.id.editTextQuantidade)).setText("2");
        ((EditText) a.findViewById(R.id.editTextObservacao)).setText("Para a vitrine nova");
        // Save first asks for confirmation, and only that dialog's positive button sends.
        a.findViewById(R.id.btnSalvar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sending is asynchronous, so the test waits for the activity to finish before reading its
        // result.
        Sessao.espera(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The message names the server's id for the new request, 4, while the list read next holds
        // 2 entries for this login.
        assertEquals("Solicitação #4 enviada.", shadowOf(a).getResultIntent().getStringExtra("mensagem"));
        ArrayList<Solicitacao> minhas = (ArrayList<Solicitacao>) SolicitacaoDAO.Companion.getSolicitacoes(Sessao.contexto()).getObj();
        assertEquals(2, minhas.size());
        // Index 0 is the request just sent, quantity 2, so the list comes back newest first.
        assertEquals(2, minhas.get(0).getQuantidade());
        assertEquals("Pé Direito Calçados Ltda", minhas.get(0).getCliente().getRazaoSocial());
        assertEquals("Display de acrílico", minhas.get(0).getTipoSolicitacao().getTitulo());
    }

    @Test
    public void clientIsRequired() throws Exception {
        Sessao.loga("lojista", "loja123");
        // Without a call to cliente the client stays empty, and the alert comes from save before
        // any confirmation.
        ActivitySolicitacao a = abre(1, 1);
        ((EditText) a.findViewById(R.id.editTextQuantidade)).setText("1");
        a.findViewById(R.id.btnSalvar).performClick();
        assertEquals(a.getString(R.string.cliente_e_obrigatorio), alerta());
    }

    @Test
    public void quantityAboveTheTypesMaximumIsRefused() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivitySolicitacao a = abre(1, 1);
        cliente(a);
        ((EditText) a.findViewById(R.id.editTextQuantidade)).setText("5");
        a.findViewById(R.id.btnSalvar).performClick();
        // The limit is passed as the string "4", so the resource's placeholder must accept a
        // string. Quantity 5 is one over the range 1 to 4.
        assertEquals(String.format(a.getString(R.string.quantidade_maxima_x_ultrapassada), "4"), alerta());
    }

    @Test
    public void quantityBelowTheTypesMinimumIsRefused() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivitySolicitacao a = abre(2, 3);      // sacola kraft: 2 to 20, no client
        ((EditText) a.findViewById(R.id.editTextQuantidade)).setText("1");
        a.findViewById(R.id.btnSalvar).performClick();
        // Quantity 1 is one below the minimum of 2, and the alert formats that minimum.
        assertEquals(String.format(a.getString(R.string.quantidade_minima_x_nao_atingida), "2"), alerta());
    }

    @Test
    public void observationIsRequiredWhenTheTypeAsksForIt() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivitySolicitacao a = abre(1, 2);      // adesivo de vitrine: measures required
        cliente(a);
        ((EditText) a.findViewById(R.id.editTextQuantidade)).setText("1");
        a.findViewById(R.id.btnSalvar).performClick();
        // Quantity and client are valid here, so the only missing piece is the observation this
        // type demands.
        assertEquals(a.getString(R.string.observacao_e_obrigatoria), alerta());
        // A validation alert leaves the form open, so a failed check does not finish the activity.
        assertTrue(!a.isFinishing());
    }

    @Test
    public void aSendDateIsSentInTheFormItIsReadBackIn() throws Exception {
        // Needs no login or server, since it only builds the model and reads its JSON.
        Solicitacao s = new Solicitacao();
        // GregorianCalendar months count from zero, and the named constant avoids an off-by-one
        // month.
        s.setDataEnvio(new GregorianCalendar(2024, Calendar.MARCH, 5));
        // The expected text is day/month/year with two-digit day and month.
        assertEquals("05/03/2024", s.toJSON().getString("data_envio"));
    }
}
