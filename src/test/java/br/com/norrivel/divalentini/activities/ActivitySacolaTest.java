/*
 * Tests a single cart screen. abre opens ActivitySacola for a cart id and adds the "tipo" extra
 * only when one is given, and linha forces layout and returns the holder at an adapter position.
 * The store-owner test deletes the second item through its button and the confirm dialog, then
 * checks the list and the cart read back through CarrinhoDao. The representative test attends cart
 * 4 with a message, then checks the result intent and the stored status "E".
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.CarrinhoDao;
import br.com.norrivel.divalentini.model.Carrinho;
import stubws.Servidor;

/** One cart opened from ActivitySacolas: delete an item, attend (representative). */
@RunWith(RobolectricTestRunner.class)
public class ActivitySacolaTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * It returns null if the position gets no holder within the 4000-pixel layout, so the callers'
     * itemView access would throw.
     */
    private static RecyclerView.ViewHolder linha(RecyclerView rv, int posicao) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(posicao);
    }

    private ActivitySacola abre(long idCarrinho, String tipo) {
        Intent intent = new Intent(Sessao.contexto(), ActivitySacola.class).putExtra("id_carrinho", idCarrinho);
        // A null tipo leaves the extra out, so the activity falls back to its own default.
        if (tipo != null) {
            intent.putExtra("tipo", tipo);
        }
        return Robolectric.buildActivity(ActivitySacola.class, intent).setup().get();
    }

    @Test
    public void excluirRemoveOItemTocado() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivitySacola a = abre(1L, null);
        RecyclerView rv = a.findViewById(R.id.recyclerViewSacola);
        Sessao.espera(() -> rv.getAdapter().getItemCount() == 4); // header + 3 items

        // row 2 is the second item (Scarpin Lumi Preto, colour 201)
        linha(rv, 2).itemView.findViewById(R.id.btnExcluirItemCarrinho).performClick();
        // Deletion happens only after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One item fewer leaves the header plus two items.
        Sessao.espera(() -> rv.getAdapter().getItemCount() == 3);

        // After the deletion, the item that was third moves up to row 2.
        assertEquals("SANDÁLIA BRISA DOURADO", ((TextView) linha(rv, 2).itemView.findViewById(R.id.textViewTituloItemCarrinho)).getText().toString());
        // The stored cart must keep products 101 and 302, in that order, without the deleted item.
        Carrinho lido = (Carrinho) CarrinhoDao.Companion.getCarrinho(Sessao.contexto(), 1L).getObj();
        assertEquals(101, lido.getProdutos().get(0).getId());
        assertEquals(302, lido.getProdutos().get(1).getId());
    }

    @Test
    public void representanteAtendeEDevolveAMensagem() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivitySacola a = abre(4L, "R");
        Button atender = a.findViewById(R.id.btnAtender);
        // The attend button only becomes visible after the cart loads for the representative.
        Sessao.espera(() -> atender.getVisibility() == View.VISIBLE);

        atender.performClick();
        // The attend dialog holds an EditText for the message that goes back with the result.
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialogo.findViewById(R.id.editText)).setText("Separado para envio.");
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.espera(() -> a.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The expected message formats the cart id 4 into the compra_d_efetivada string.
        assertEquals(String.format(a.getString(R.string.compra_d_efetivada), 4L), shadowOf(a).getResultIntent().getStringExtra("mensagem"));
        // After attending, the stored cart has status "E".
        assertEquals("E", ((Carrinho) CarrinhoDao.Companion.getCarrinho(Sessao.contexto(), 4L).getObj()).getStatus());
    }
}
