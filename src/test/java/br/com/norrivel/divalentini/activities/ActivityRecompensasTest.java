/*
 * Tests the rewards screen for a store owner. It opens the screen through Sessao.abre, waits for
 * the list to be visible, then reads the points balance from a menu item title and the reward
 * cards from the laid-out list. It taps a reward that needs a size and confirms the dialog twice:
 * first empty, expecting a toast, then with "36". It then waits for a new dialog and for the
 * balance to drop from 520 to 120, which is the 400-point cost shown on the card. lista forces
 * layout so that rows exist, and dialogo returns the latest dialog only when it is an AlertDialog.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecompensasTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Without an exact measure and layout the RecyclerView has no children, so getChildAt would
     * return null. It is called again after the redemption so the rows show the updated data.
     */
    private static RecyclerView lista(ActivityRecompensas a) {
        RecyclerView rv = a.findViewById(R.id.recyclerViewRecompensas);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /**
     * Returning null for any other dialog type lets the wait condition test the result without a
     * ClassCastException.
     */
    private static AlertDialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? (AlertDialog) d : null;
    }

    @Test
    public void redeemsARewardWithItsSizeAndThePointsGoDown() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityRecompensas a = Sessao.abre(ActivityRecompensas.class, new Intent(Sessao.contexto(), ActivityRecompensas.class));
        // The list only becomes visible once loaded, so the menu title and the rows are read after
        // this wait.
        Sessao.espera(() -> a.findViewById(R.id.recyclerViewRecompensas).getVisibility() == View.VISIBLE);

        assertEquals("520 pontos disponíveis", shadowOf(a).getOptionsMenu().findItem(R.id.btn_meus_pontos).getTitle().toString());
        RecyclerView rv = lista(a);
        assertEquals(4, rv.getAdapter().getItemCount());
        // Child 1 is the reward under test. Its title and its cost of 400 are checked before it is
        // tapped.
        View sandalia = rv.getChildAt(1);
        assertEquals("Sandália Rasteira Di Valentini", ((TextView) sandalia.findViewById(R.id.textViewTituloMeusPedidosItem)).getText().toString());
        assertEquals("400 pts", ((TextView) sandalia.findViewById(R.id.textViewMeusPedidosQtd)).getText().toString());

        // a reward that uses a size asks for it, and refuses to go on without one
        sandalia.performClick();
        AlertDialog pedido = dialogo();
        // With the size field empty, the positive button shows a toast and the same dialog stays
        // in use, so pedido is reused below.
        pedido.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.insira_tamanho_calcado), ShadowToast.getTextOfLatestToast());

        ((EditText) pedido.findViewById(R.id.editTextModalPremios)).setText("36");
        pedido.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs a different, showing dialog and the updated balance: 520 - 400 = 120
        // points.
        Sessao.espera(() -> dialogo() != null && dialogo() != pedido && dialogo().isShowing()
                && "120 pontos disponíveis".equals(shadowOf(a).getOptionsMenu().findItem(R.id.btn_meus_pontos).getTitle().toString()));
        assertEquals("Solicitação de Sandália Rasteira Di Valentini enviada! Você receberá o prêmio em breve.",
                ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        // The row is read from a fresh layout, so its available-units text reflects the data after
        // the redemption.
        assertEquals("7 " + a.getString(R.string.un_disponiveis),
                ((TextView) lista(a).getChildAt(1).findViewById(R.id.textViewQtdDisponivel)).getText().toString());
    }
}
