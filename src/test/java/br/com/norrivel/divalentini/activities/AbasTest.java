/*
 * Logs the seeded representative in, then opens three tab screens one after another. For each tab,
 * it checks every visible text view and requires that its laid-out label is one line with no
 * ellipsis. After each test, Servidor.para stops the replacement that Sessao.loga started.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** The tab labels of the main tabs, the client and the quick purchase, measured with real fonts on a 360 dp phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AbasTest {

    @After
    public void para() {
        Servidor.para();
    }

    /** Each label of the tab bar on one line, with nothing cut. */
    private static void inteiras(Activity a, int id) {
        TabLayout abas = a.findViewById(id);
        // Tabs may be added only after replies are posted to the main looper, so wait until the
        // bar is visible and holds tabs before reading any label.
        Sessao.espera(() -> abas.getVisibility() == View.VISIBLE && abas.getTabCount() > 0);
        // One more idle runs the tasks posted while the tabs were added, before their labels are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < abas.getTabCount(); i++) {
            ViewGroup aba = abas.getTabAt(i).view;
            for (int j = 0; j < aba.getChildCount(); j++) {
                // Only visible text views are checked, since a hidden one shows no label on
                // screen.
                if (aba.getChildAt(j) instanceof TextView && aba.getChildAt(j).getVisibility() == View.VISIBLE) {
                    Layout rotulo = ((TextView) aba.getChildAt(j)).getLayout();
                    assertEquals(rotulo.getText() + " lines", 1, rotulo.getLineCount());
                    assertEquals(rotulo.getText() + " cut", 0, rotulo.getEllipsisCount(0));
                }
            }
        }
    }

    @Test
    public void tabLabelsAreWhole() throws Exception {
        // Logs in first, so every screen below opens in a logged-in session.
        Sessao.loga("representante", "rep123");
        inteiras(Robolectric.buildActivity(ActivityTabMain.class).setup().get(), R.id.tabContainerHome);
        // The client screen is opened for idPessoa 101.
        inteiras(Robolectric.buildActivity(ActivityCliente.class, new Intent(Sessao.contexto(), ActivityCliente.class)
                .putExtra("idPessoa", 101)).setup().get(), R.id.tabLayoutCliente);
        inteiras(Robolectric.buildActivity(ActivityCompraRapida.class,
                new Intent(Sessao.contexto(), ActivityCompraRapida.class)).setup().get(), R.id.tabContainerCompraRapida);
    }
}
