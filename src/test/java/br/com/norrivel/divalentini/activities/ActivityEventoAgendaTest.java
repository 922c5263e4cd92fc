/*
 * Tests the agenda event form as a representative in three cases: creating an event for a client
 * chosen on the client-selection screen, refusing a date in the past, and opening an existing
 * event and deleting it. The abre helper opens the form and runs the main looper briefly.
 * escolheData walks the date picker and then the time picker that follows it. eventosDoMes reads a
 * month's events through EventoDao, so the checks are made against what the server holds rather
 * than against the form's fields.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.EventoDao;
import br.com.norrivel.divalentini.model.Evento;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventoAgendaTest {

    @After
    public void para() {
        Servidor.para();
    }

    /** Starts the form as ActivityAgenda does and lets the first frame build its menu. */
    private static ActivityEventoAgenda abre(Intent i) {
        ActivityEventoAgenda a = Robolectric.buildActivity(ActivityEventoAgenda.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    /**
     * Tapping the date field opens a DatePickerDialog, and confirming it opens a TimePickerDialog.
     * The looper is idled between the two so the second dialog exists before it is fetched as the
     * latest dialog. The month stays Calendar's zero-based value, which is the form updateDate
     * takes.
     */
    private static void escolheData(ActivityEventoAgenda a, Calendar c) {
        a.findViewById(R.id.editTextData).performClick();
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        data.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the events EventoDao passes to its callback for the month that contains c. The
     * Kotlin callback must return Unit, hence kotlin.Unit.INSTANCE. The list is returned as soon
     * as getEventos returns, so it holds only what the callback added by then.
     */
    private static List<Evento> eventosDoMes(Calendar c) {
        List<Evento> lista = new ArrayList<>();
        EventoDao.Companion.getEventos(Sessao.contexto(), ActivityAgenda.TabAgendaSelecionada.Mes, c, (codigo, msg, eventos) -> {
            lista.addAll(eventos);
            return kotlin.Unit.INSTANCE;
        });
        return lista;
    }

    @Test
    public void createsAnEventForAClient() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityEventoAgenda a = abre(new Intent(Sessao.contexto(), ActivityEventoAgenda.class));

        // Tapping the client field starts ActivitySelecaoCliente. Robolectric does not run the
        // started activity, so its result is delivered by hand with receiveResult.
        a.findViewById(R.id.editTextCliente).performClick();
        Intent selecao = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivitySelecaoCliente.class.getName(), selecao.getComponent().getClassName());
        // The default is true, so this passes only if the form sent permiteLimpar as false.
        assertFalse(selecao.getBooleanExtra("permiteLimpar", true));
        // The result carries the client id 102, its name and cnpj; the client field must then show
        // the name.
        shadowOf(a).receiveResult(selecao, Activity.RESULT_OK, new Intent().putExtra("idCliente", 102)
                .putExtra("razaoSocial", "Sapataria Boulevard Eireli").putExtra("cnpj", "45997418000153"));
        assertEquals("Sapataria Boulevard Eireli", ((TextView) a.findViewById(R.id.editTextCliente)).getText().toString());

        // Three days ahead at 14:30 keeps the date in the future on any day the test runs, and
        // hour 14 is what the later lookup matches on.
        Calendar quando = Calendar.getInstance();
        quando.add(Calendar.DAY_OF_MONTH, 3);
        quando.set(Calendar.HOUR_OF_DAY, 14);
        quando.set(Calendar.MINUTE, 30);
        escolheData(a, quando);
        ((EditText) a.findViewById(R.id.editTextDescricao)).setText("Mostrar a linha de botas");
        shadowOf(a).clickMenuItem(R.id.btn_salvar_evento);
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Evento salvo.", shadowOf(a).getResultIntent().getStringExtra("mensagem"));
        // Matches on description, client id 102 and hour 14 together, so an event saved with the
        // wrong client or time does not satisfy the check.
        assertTrue(eventosDoMes(quando).stream().anyMatch(e -> "Mostrar a linha de botas".equals(e.getDescricao())
                && e.getEmpresa().getId() == 102 && e.getDataEvento().get(Calendar.HOUR_OF_DAY) == 14));
    }

    @Test
    public void aDateInThePastIsRefused() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityEventoAgenda a = abre(new Intent(Sessao.contexto(), ActivityEventoAgenda.class));
        a.findViewById(R.id.editTextCliente).performClick();
        // Only an id and a name are returned here, which is enough to have a client chosen so the
        // save reaches the date check.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("idCliente", 101).putExtra("razaoSocial", "Calçados Aurora Ltda"));
        // Yesterday at the current time of day is always before now, so the form must show its
        // date validation instead of saving.
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        escolheData(a, ontem);
        ((EditText) a.findViewById(R.id.editTextDescricao)).setText("Visita");

        // The refusal is checked right after the click with no wait, so the validation must happen
        // on the main thread before any server call.
        shadowOf(a).clickMenuItem(R.id.btn_salvar_evento);

        TextView validacao = a.findViewById(R.id.textViewDataValidacao);
        assertEquals(View.VISIBLE, validacao.getVisibility());
        assertEquals(a.getString(R.string.dt_nao_pode_inferior_dt_atual), validacao.getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void opensAnEventAndDeletesIt() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityEventoAgenda a = abre(new Intent(Sessao.contexto(), ActivityEventoAgenda.class).putExtra("idEvento", 1));
        // With idEvento 1 the test waits until the scroll container is visible before it reads the
        // loaded fields.
        Sessao.espera(() -> a.findViewById(R.id.scrollViewContainer).getVisibility() == View.VISIBLE);
        assertEquals("Calçados Aurora Ltda", ((TextView) a.findViewById(R.id.editTextCliente)).getText().toString());
        assertEquals("17/12/2026 10:00", ((TextView) a.findViewById(R.id.editTextData)).getText().toString());

        // Delete first asks for confirmation, and only the positive button of that AlertDialog
        // carries it out.
        shadowOf(a).clickMenuItem(R.id.btn_excluir_evento);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.espera(a::isFinishing);

        assertEquals("Evento excluído.", shadowOf(a).getResultIntent().getStringExtra("mensagem"));
        // Only year, month and day are set, because eventosDoMes needs just the month in which
        // event 1 was stored.
        Calendar dezembro = Calendar.getInstance();
        dezembro.set(2026, Calendar.DECEMBER, 17);
        assertFalse(eventosDoMes(dezembro).stream().anyMatch(e -> e.getIdEvento() == 1));
    }
}
