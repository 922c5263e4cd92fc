/*
 * Exercises login and profile reads through UsuarioDAO and checks what lands in the app's
 * SharedPreferences. Where wsLogin itself is under test, Sessao.servidor is called with no login.
 * Sessao.loga is used where a login is only a precondition. A successful login stores the user
 * ids, the profile type and the admin flags under the Keys constants; a wrong password or a
 * pending account returns code 1 with the server's message.
 */
package br.com.norrivel.divalentini.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Perfil;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class UsuarioDAOTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void loginStoresTheSessionKeys() throws Exception {
        Sessao.servidor();
        TranslateMessage tm = UsuarioDAO.wsLogin(Sessao.contexto(), "representante", "rep123");

        assertEquals(0, tm.getCodigo());
        SharedPreferences p = Sessao.prefs();
        // The representative's id 5 is stored as both the user id and the admin-user id. The -1
        // default makes a missing key fail the check instead of matching by chance.
        assertEquals(5, p.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));
        assertEquals(5, p.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO_ADM(), -1));
        assertEquals(Keys.ID_PADRAO.INSTANCE.getREPRESENTANTE(), p.getString(Keys.USUARIO.INSTANCE.getTIPO_PERFIL(), ""));
        // Each default is the opposite of the expected value, so both flags must really have been
        // written: ADMIN_REP true and ADMIN_APP false.
        assertTrue(p.getBoolean(Keys.USUARIO.INSTANCE.getADMIN_REP(), false));
        assertFalse(p.getBoolean(Keys.USUARIO.INSTANCE.getADMIN_APP(), true));
    }

    @Test
    public void wrongPasswordGivesTheServersMessageAndStoresNothing() throws Exception {
        Sessao.servidor();
        TranslateMessage tm = UsuarioDAO.wsLogin(Sessao.contexto(), "lojista", "errada");

        assertEquals(1, tm.getCodigo());
        assertEquals("Usuário ou senha incorretos.", tm.getMensagem());
        // A refused login writes nothing: the user-id key is absent, not merely zero.
        assertFalse(Sessao.prefs().contains(Keys.USUARIO.INSTANCE.getID_USUARIO()));
    }

    @Test
    public void pendingUserIsRefused() throws Exception {
        Sessao.servidor();
        TranslateMessage tm = UsuarioDAO.wsLogin(Sessao.contexto(), "novato", "nov123");

        assertEquals(1, tm.getCodigo());
        assertEquals("Seu cadastro aguarda aprovação.", tm.getMensagem());
    }

    @Test
    public void profileOfTheLoggedInUser() throws Exception {
        Sessao.loga("admin", "adm123");
        // After the admin logs in, getPerfil returns profile 6 with the default-manager name, and
        // user id 6 is in the preferences.
        TranslateMessage tm = UsuarioDAO.getPerfil(Sessao.contexto());

        assertEquals(0, tm.getCodigo());
        Perfil perfil = (Perfil) tm.getObj();
        assertEquals(6, perfil.getIdPerfil());
        assertEquals("ID_PERFIL_PADRAO_GERENTE", perfil.getNome());
        assertEquals(6, Sessao.prefs().getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));
    }
}
