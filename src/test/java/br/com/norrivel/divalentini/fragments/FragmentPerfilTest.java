/*
 * Logs in as a seller, opens the profile tab (page 4) of the tabs screen, and waits until the
 * user's name from the server fills the field. It then edits the name and e-mail and taps save
 * from the menu. The test passes once the server's row for user 2 holds both new values, which
 * shows the edit reached the server.
 */
package br.com.norrivel.divalentini.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.activities.ActivityTabMain;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FragmentPerfilTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void profileTabLoadsTheUserAndSavesAnEdit() throws Exception {
        Servidor servidor = Sessao.loga("vendedor", "vend123");
        // setup() creates and resumes the tabs screen before page 4 is selected.
        ActivityTabMain a = Robolectric.buildActivity(ActivityTabMain.class).setup().get();
        ((ViewPager) a.findViewById(R.id.viewPagerContainerHome)).setCurrentItem(4);
        EditText nome = a.findViewById(R.id.editTextNomePerfil);
        // The name appearing shows the profile finished loading; editing earlier could be
        // overwritten by the load.
        Sessao.espera(() -> "Bruno Teixeira".equals(nome.getText().toString()));

        nome.setText("Bruno T. Souza");
        ((EditText) a.findViewById(R.id.editTextEmailPerfil)).setText("bruno@calcadosaurora.com.br");
        shadowOf(a).clickMenuItem(R.id.btn_salvar);
        // The saved name reaching user 2's row is the sign the request finished, so the e-mail can
        // then be checked without waiting.
        Sessao.espera(() -> "Bruno T. Souza".equals(servidor.dados.porId("usuarios", "id_usuario", 2).optString("nome")));

        assertEquals("bruno@calcadosaurora.com.br", servidor.dados.porId("usuarios", "id_usuario", 2).optString("email"));
    }
}
