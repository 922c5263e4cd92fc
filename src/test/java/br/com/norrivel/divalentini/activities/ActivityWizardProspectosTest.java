/*
 * Walks the three-step prospect wizard under Robolectric against the stub server: data, contacts
 * and address. Fields are filled through setText, so their masks and look-ups run as they would
 * while typing. Each step's next button is followed by a wait for a field of the next step.
 * Results are checked through the screen, the activity's result code, and a client search run
 * through EmpresaDAO. Other tests cover filling from a known CNPJ, an unknown one, a document of
 * the wrong length, and opening and deleting a saved prospect.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.EmpresaDAO;
import br.com.norrivel.divalentini.dao.PessoaDao;
import br.com.norrivel.divalentini.model.Empresa;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityWizardProspectosTest {

    @After
    public void para() {
        Servidor.para();
    }

    private static void escreve(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * This clicks next and waits for a field that only the next step has. With 0 the condition
     * holds at once, so there is no wait for a field.
     */
    private static void avanca(Activity a, int botao, int proximoCampo) {
        a.findViewById(botao).performClick();
        Sessao.espera(() -> proximoCampo == 0 || a.findViewById(proximoCampo) != null);
    }

    /** The user's clients with that text, read through the replacement as ActivityClientes reads them. */
    private static List<Empresa> clientes(String busca) {
        List<Empresa> achados = new ArrayList<>();
        // The callback fills the list, and the list is returned right after the call, so its
        // content is what the callback delivered by then. A non-zero codigo fails with the
        // callback's message.
        EmpresaDAO.Companion.getClientes(Sessao.contexto(), busca, null, 1, 999999, 0, (codigo, msg, lojas) -> {
            assertEquals(msg, 0, (int) codigo);
            achados.addAll(lojas);
            // The Kotlin lambda must return Unit, so Java returns Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
        return achados;
    }

    @Test
    public void registersAProspectInThreeSteps() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityWizardProspectos a = Robolectric.buildActivity(ActivityWizardProspectos.class,
                new Intent(Sessao.contexto(), ActivityWizardProspectos.class)).setup().get();
        // The first step's field must exist and the city list must be loaded before any CEP can be
        // matched to a city.
        Sessao.espera(() -> a.findViewById(R.id.editTextInsereCpfCnpj) != null && !a.getCidades().isEmpty());

        escreve(a, R.id.editTextInsereCpfCnpj, "52998224725");
        // The mask turns 11 digits into the dotted form with a dash.
        assertEquals("529.982.247-25", ((EditText) a.findViewById(R.id.editTextInsereCpfCnpj)).getText().toString());
        escreve(a, R.id.editTextInsereRazaoSocial, "Joana Ribeiro");
        escreve(a, R.id.editTextInsereApelido, "Joana Calçados");
        avanca(a, R.id.buttonProximoFragmentProspectoDados, R.id.editTextInsereTelefone);

        escreve(a, R.id.editTextInsereTelefone, "16991234567");
        // The phone mask turns 11 digits into "(16) 99123.4567".
        assertEquals("(16) 99123.4567", ((EditText) a.findViewById(R.id.editTextInsereTelefone)).getText().toString());
        escreve(a, R.id.editTextInsereEmail, "joana@joanacalcados.example");
        escreve(a, R.id.editTextInsereInstagram, "@joanacalcados");
        avanca(a, R.id.buttonProximoFragmentProspectoContatos, R.id.editTextInsereCEP);

        escreve(a, R.id.editTextInsereCEP, "14015");
        escreve(a, R.id.editTextInsereNumero, "88");
        // a CEP of five digits is refused
        a.findViewById(R.id.buttonProximoFragmentProspectoEndereco).performClick();
        // The error stays visible and no wait follows, since the step is not left.
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewErroCEP).getVisibility());
        // a whole CEP fills the address from the CEP look-up
        escreve(a, R.id.editTextInsereCEP, "14015-030");
        Sessao.espera(() -> texto(a, R.id.editTextInsereEndereco).equals("Rua Duque de Caxias"));
        assertEquals("Centro", texto(a, R.id.editTextInsereBairro));
        // The look-up gives the city without its accent, while the saved client below is described
        // with it.
        assertEquals("Ribeirao Preto", texto(a, R.id.editTextInsereCidade));
        assertEquals("SP", texto(a, R.id.editTextInsereUF));
        a.findViewById(R.id.buttonProximoFragmentProspectoEndereco).performClick();
        // The last step's button saves the prospect and closes the screen, which is why the test
        // waits for isFinishing.
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        List<Empresa> achados = clientes("Joana");
        assertEquals(1, achados.size());
        // Exactly one client matches "Joana", and it is stored as a prospect.
        assertTrue(achados.get(0).isPreposto());
        assertEquals("Ribeirão Preto - SP", achados.get(0).getDescricaoCidade());
    }

    @Test
    public void aRegisteredCnpjFillsTheCompanysDataInEveryStep() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityWizardProspectos a = Robolectric.buildActivity(ActivityWizardProspectos.class).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.editTextInsereCpfCnpj) != null && !a.getCidades().isEmpty());

        escreve(a, R.id.editTextInsereCpfCnpj, "45723174000110");
        // A CNPJ already on file is looked up as soon as it is typed; the test waits for the
        // company name to arrive.
        Sessao.espera(() -> texto(a, R.id.editTextInsereRazaoSocial).equals("Calçados Rota Paulista Ltda"));
        assertEquals("Rota Paulista Calçados", texto(a, R.id.editTextInsereApelido));
        avanca(a, R.id.buttonProximoFragmentProspectoDados, R.id.editTextInsereTelefone);

        // The contact step is already filled from that record, with the phone masked.
        assertEquals("(16) 3625.1188", texto(a, R.id.editTextInsereTelefone));
        assertEquals("compras@rotapaulista.example", texto(a, R.id.editTextInsereEmail));
        avanca(a, R.id.buttonProximoFragmentProspectoContatos, R.id.editTextInsereCEP);

        assertEquals("14015-030", texto(a, R.id.editTextInsereCEP));
        assertEquals("Rua Duque de Caxias", texto(a, R.id.editTextInsereEndereco));
        assertEquals("1020", texto(a, R.id.editTextInsereNumero));
        assertEquals("Sala 3", texto(a, R.id.editTextInsereComplemento));
        // Here the city keeps its accent, as it comes from the record and not from the CEP
        // look-up.
        assertEquals("Ribeirão Preto", texto(a, R.id.editTextInsereCidade));
        assertEquals("SP", texto(a, R.id.editTextInsereUF));
    }

    @Test
    public void anUnknownCnpjShowsTheLookUpsMessage() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityWizardProspectos a = Robolectric.buildActivity(ActivityWizardProspectos.class).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.editTextInsereCpfCnpj) != null);

        escreve(a, R.id.editTextInsereCpfCnpj, "11444777000161");
        Sessao.espera(() -> ShadowToast.getLatestToast() != null);
        // The toast shows the number as plain digits, without the mask.
        assertEquals("CNPJ 11444777000161 não encontrado no cadastro.", ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(a, R.id.editTextInsereRazaoSocial));
        // the mask's own setText runs the watcher again, so the number is looked up twice; the second answer lands
        // here, not in the next test
        AtomicBoolean responderam = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this flag turns true only
        // after every task queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> responderam.set(true));
        Sessao.espera(responderam::get);
        // Idling the main looper then delivers anything those tasks posted back, before the test
        // ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDocumentOfTheWrongLengthStaysOnTheFirstStep() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityWizardProspectos a = Robolectric.buildActivity(ActivityWizardProspectos.class).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.editTextInsereCpfCnpj) != null);

        // Five digits matches neither the CPF nor the CNPJ length, so the first step must refuse
        // it.
        escreve(a, R.id.editTextInsereCpfCnpj, "12345");
        escreve(a, R.id.editTextInsereRazaoSocial, "Joana Ribeiro");
        escreve(a, R.id.editTextInsereApelido, "Joana Calçados");
        a.findViewById(R.id.buttonProximoFragmentProspectoDados).performClick();
        Sessao.espera(() -> true);

        TextView erro = a.findViewById(R.id.textViewErroCpfCnpj);
        assertEquals(View.VISIBLE, erro.getVisibility());
        assertEquals(a.getString(R.string.insira_apenas_numeros_em_seu_formato_correto_de_identificacao), erro.getText().toString());
        // A null phone field shows the contacts step was never shown.
        assertEquals(null, a.findViewById(R.id.editTextInsereTelefone));
    }

    @Test
    public void opensAProspectFilledInAndDeletesIt() throws Exception {
        Sessao.loga("representante", "rep123");
        // An "idPessoa" extra opens a saved prospect instead of an empty wizard.
        Intent i = new Intent(Sessao.contexto(), ActivityWizardProspectos.class).putExtra("idPessoa", 501);
        ActivityWizardProspectos a = Robolectric.buildActivity(ActivityWizardProspectos.class, i).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.editTextInsereRazaoSocial) != null);

        assertEquals("Loja Passo Firme Ltda", ((EditText) a.findViewById(R.id.editTextInsereRazaoSocial)).getText().toString());
        // The CNPJ is shown with its mask applied.
        assertEquals("43.214.321/0001-55", ((EditText) a.findViewById(R.id.editTextInsereCpfCnpj)).getText().toString());
        // The delete item is visible when a saved prospect is open.
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.btn_delete_prospecto).isVisible());

        shadowOf(a).clickMenuItem(R.id.btn_delete_prospecto);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNotEquals(0, PessoaDao.Companion.getProspecto(Sessao.contexto(), 501).getCodigo());
        // After deleting, no client matching "Passo Firme" is listed as a prospect any more.
        assertFalse(clientes("Passo Firme").stream().anyMatch(Empresa::isPreposto));
    }
}
