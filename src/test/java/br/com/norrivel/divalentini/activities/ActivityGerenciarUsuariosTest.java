/*
 * Tests the user-management screen as a store owner. Pending users are listed apart from current
 * ones, and current users show their role. Approving moves the pending user to the current list
 * and lets them log in, while rejecting deletes them so their login fails. Tapping a current user
 * opens the editor, and an OK result from it brings up a dialog with the updated-user message.
 * abre logs in and waits until the users container is visible. Each list container holds a title
 * at index 0, so user cards start at index 1.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityGerenciarUsuariosTest {

    /**
     * Runs after every test, passed or failed, so Servidor.para is called once per test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    private static ActivityGerenciarUsuarios abre() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityGerenciarUsuarios a = Robolectric.buildActivity(ActivityGerenciarUsuarios.class,
                new Intent(Sessao.contexto(), ActivityGerenciarUsuarios.class)).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.linearLayoutUsuarios).getVisibility() == View.VISIBLE);
        return a;
    }

    private static String texto(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPendingAndCurrentUsersWithTheirRole() throws Exception {
        ActivityGerenciarUsuarios a = abre();
        ViewGroup novos = a.findViewById(R.id.linearLayoutUsuariosNovos);
        ViewGroup antigos = a.findViewById(R.id.linearLayoutUsuariosAntigos);

        assertEquals(2, novos.getChildCount()); // title + Helena
        assertEquals("Helena Castro", texto(novos.getChildAt(1), R.id.textViewNomePerfil));
        assertEquals(4, antigos.getChildCount()); // title + Bruno, Denise, Elisa
        View bruno = antigos.getChildAt(1);
        assertEquals("Bruno Teixeira", texto(bruno, R.id.textViewNomePerfil));
        // Current users show their role label.
        assertEquals(View.VISIBLE, bruno.findViewById(R.id.textViewFuncao).getVisibility());
        assertEquals("Vendedor", texto(bruno, R.id.textViewFuncao));
    }

    @Test
    public void approvedUserMovesToUsersAndCanLogIn() throws Exception {
        ActivityGerenciarUsuarios a = abre();
        ViewGroup novos = a.findViewById(R.id.linearLayoutUsuariosNovos);
        ViewGroup antigos = a.findViewById(R.id.linearLayoutUsuariosAntigos);

        // Approves the only pending card, after which the current list grows from 4 children to 5.
        novos.getChildAt(1).findViewById(R.id.btnAprovar).performClick();
        Sessao.espera(() -> antigos.getChildCount() == 5);

        // Once no pending user is left, the pending container is emptied completely, title
        // included.
        assertEquals(0, novos.getChildCount());
        // The approved user becomes the first card after the title, with the seller role.
        assertEquals("Helena Castro", texto(antigos.getChildAt(1), R.id.textViewNomePerfil));
        assertEquals("Vendedor", texto(antigos.getChildAt(1), R.id.textViewFuncao));
        // Code 0 from wsLogin with the approved user's credentials shows the account is now
        // accepted.
        assertEquals(0, UsuarioDAO.wsLogin(Sessao.contexto(), "novato", "nov123").getCodigo());
    }

    @Test
    public void rejectedUserIsDeleted() throws Exception {
        ActivityGerenciarUsuarios a = abre();
        ViewGroup novos = a.findViewById(R.id.linearLayoutUsuariosNovos);

        // Rejecting removes the card, and the wait ends when the pending container has no children
        // at all.
        novos.getChildAt(1).findViewById(R.id.btnReprovar).performClick();
        Sessao.espera(() -> novos.getChildCount() == 0);

        // After rejection the same credentials get the wrong-user-or-password message.
        assertEquals("Usuário ou senha incorretos.", UsuarioDAO.wsLogin(Sessao.contexto(), "novato", "nov123").getMensagem());
    }

    @Test
    public void userCardOpensTheEditorAndItsSaveReloads() throws Exception {
        ActivityGerenciarUsuarios a = abre();
        ViewGroup antigos = a.findViewById(R.id.linearLayoutUsuariosAntigos);

        // The first current-user card must start ActivityEditarUsuario with that user's id 2.
        antigos.getChildAt(1).performClick();
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityEditarUsuario.class.getName(), editor.getComponent().getClassName());
        assertEquals(2, editor.getIntExtra("idUsuarioEdicao", -1));

        // An OK result with an empty intent is enough for the screen to show the dialog that is
        // checked below.
        shadowOf(a).receiveResult(editor, Activity.RESULT_OK, new Intent());
        Sessao.espera(() -> ShadowDialog.getLatestDialog() != null);
        TextView mensagem = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.usuario_atualizado), mensagem.getText().toString());
    }
}
