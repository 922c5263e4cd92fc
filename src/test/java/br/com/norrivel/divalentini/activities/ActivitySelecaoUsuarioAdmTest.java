/*
 * Robolectric tests of the screen from which an admin account picks another user to act as. The
 * first test clicks a row found by its name and reads id_usuario_target from the result. It then
 * passes that id to UsuarioDAO.alteraPerfilAdmin and checks that the saved preferences hold the
 * picked user and the admin apart. The second test starts already switched and uses the menu item
 * to get the admin's own id back, and the third logs in without admin rights and waits for the
 * refusal text. The linha helper, which finds a row by text, is reused by
 * ActivitySelecionaEmpresaTest.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.Keys;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelecaoUsuarioAdmTest {

    @After
    public void para() {
        Servidor.para();
    }

    /** The row of the list showing the given name (laid out first). */
    static View linha(RecyclerView rv, int idTexto, String nome) {
        // This helper scans the views attached by a 5000-tall layout rather than adapter
        // positions. A row that does not fit is never found and ends in the AssertionError below.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // idTexto picks which TextView of each row is compared, so screens with different row
            // layouts can share the helper. The match is on the whole text, exact and
            // case-sensitive.
            if (nome.equals(((TextView) rv.getChildAt(i).findViewById(idTexto)).getText().toString())) {
                // The first match wins, so with duplicate names the upper row is returned.
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + nome);
    }

    @Test
    public void adminPicksAUserAndTheAppActsAsHim() throws Exception {
        Sessao.loga("admin", "adm123");
        ActivitySelecaoUsuarioAdm a = Robolectric.buildActivity(ActivitySelecaoUsuarioAdm.class,
                new Intent(Sessao.contexto(), ActivitySelecaoUsuarioAdm.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewUsrAdm);
        Sessao.espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);

        linha(rv, R.id.textViewNomeUsuarioSelecaoAdm, "Fábio Lima").performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // -1 is the default, so a missing extra fails the check instead of reading as some real
        // user id.
        int alvo = shadowOf(a).getResultIntent().getIntExtra("id_usuario_target", -1);
        assertEquals(5, alvo);
        // what FragmentPerfil then does with the pick
        assertEquals(0, UsuarioDAO.alteraPerfilAdmin(Sessao.contexto(), alvo).getCodigo());
        // After the switch the two keys part. ID_USUARIO holds the picked user 5, and
        // ID_USUARIO_ADM keeps the admin who logged in, 6.
        assertEquals(5, Sessao.prefs().getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));
        assertEquals(6, Sessao.prefs().getInt(Keys.USUARIO.INSTANCE.getID_USUARIO_ADM(), -1));
    }

    @Test
    public void menuGoesBackToTheAdminHimself() throws Exception {
        Sessao.loga("admin", "adm123");
        // The session is switched to user 5 before the screen opens, so the menu action is tested
        // from the acting-as state.
        UsuarioDAO.alteraPerfilAdmin(Sessao.contexto(), 5);
        ActivitySelecaoUsuarioAdm a = Robolectric.buildActivity(ActivitySelecaoUsuarioAdm.class,
                new Intent(Sessao.contexto(), ActivitySelecaoUsuarioAdm.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewUsrAdm);
        Sessao.espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);

        shadowOf(a).clickMenuItem(R.id.btn_change_user);

        // The menu result targets 6, the admin's own id, not user 5 who is currently acted as.
        assertEquals(6, shadowOf(a).getResultIntent().getIntExtra("id_usuario_target", -1));
    }

    @Test
    public void userWithoutAdminRightsGetsTheServersRefusal() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivitySelecaoUsuarioAdm a = Robolectric.buildActivity(ActivitySelecaoUsuarioAdm.class,
                new Intent(Sessao.contexto(), ActivitySelecaoUsuarioAdm.class)).setup().get();
        TextView info = a.findViewById(R.id.textViewSelecaoUsuarioAdm);
        // The refusal arrives asynchronously, so the test waits for the view to be both visible
        // and non-empty before reading it.
        Sessao.espera(() -> info.getVisibility() == View.VISIBLE && info.getText().length() > 0);

        // The text is compared exactly, accents and final period included.
        assertEquals("Você não tem permissão para trocar de usuário.", info.getText().toString());
    }
}
