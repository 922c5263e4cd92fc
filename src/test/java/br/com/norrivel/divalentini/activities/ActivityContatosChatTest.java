/*
 * Logs in as the representative and opens ActivityContatosChat. It checks that the list holds six
 * rows, the first a header whose title starts with a count. It also checks that tapping a contact
 * starts ActivityFaleConosco addressed to that user, while the picker finishes.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityContatosChatTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void picksAContactAndOpensTheChat() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityContatosChat a = Robolectric.buildActivity(ActivityContatosChat.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewContatosChat);
        Sessao.espera(() -> rv.getVisibility() == View.VISIBLE);
        // The exact 1080 by 4000 layout binds the rows as children, so getChildAt below finds
        // them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);

        assertEquals(6, rv.getAdapter().getItemCount());
        // Child 0 is a header whose title starts with "5 ", which matches the five contacts that
        // follow it in the six rows.
        assertTrue(((TextView) rv.getChildAt(0).findViewById(R.id.textViewTitulo)).getText().toString().startsWith("5 "));
        View carla = rv.getChildAt(1);
        assertEquals("Carla Mendes", ((TextView) carla.findViewById(R.id.textViewTitulo)).getText().toString());

        carla.performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityFaleConosco.class.getName(), chat.getComponent().getClassName());
        // -1 is only the fallback for a missing extra. The tapped contact is user 1.
        assertEquals(1, chat.getIntExtra("id_usuario_destinatario", -1));
        // isFinishing shows the picker called finish after starting the chat.
        assertTrue(a.isFinishing());
    }
}
