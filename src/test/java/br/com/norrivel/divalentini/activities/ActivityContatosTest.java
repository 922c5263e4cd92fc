/*
 * Logs in as the seller and checks ActivityContatos. It fills a LinearLayout with one TextView per
 * line: a group heading, then the lines of that group. Tapping a phone line starts a dial intent.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityContatosTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void listsTheCompanyContactsByGroupAndDialsAPhone() throws Exception {
        Sessao.loga("vendedor", "vend123");
        ActivityContatos a = Robolectric.buildActivity(ActivityContatos.class).setup().get();
        LinearLayout lista = a.findViewById(R.id.linearLayoutContatos);
        Sessao.espera(() -> lista.getVisibility() == View.VISIBLE);

        List<String> textos = new ArrayList<>();
        // Every child is cast to TextView, so any other view type in the layout would make this
        // loop throw ClassCastException.
        for (int i = 0; i < lista.getChildCount(); i++) {
            textos.add(((TextView) lista.getChildAt(i)).getText().toString());
        }
        // The first child is a group heading, followed directly by that group's first line.
        assertEquals("COMERCIAL", textos.get(0));
        assertEquals("Central de vendas", textos.get(1));
        assertTrue(textos.contains("FÁBRICA"));
        assertTrue(textos.contains("Av. dos Calçadistas, 1000 - Franca, SP"));

        // The phone's child is found by its text. indexOf gives -1 when the number is absent,
        // getChildAt(-1) returns null, and the click would throw.
        lista.getChildAt(textos.indexOf("1140028922")).performClick();
        Intent discar = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, discar.getAction());
        // ACTION_DIAL with a tel: URI built from the number opens the dialer with it filled in,
        // without placing the call.
        assertEquals("tel:1140028922", discar.getDataString());
    }
}
