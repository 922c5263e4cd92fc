/*
 * Drives the cart screen end to end against the stub server. A helper opens the open cart, waits
 * for it to load, checks its row count, types a note into the finalize dialog and returns the
 * title of the confirmation. One test finalizes a store user's cart. The other first buys a
 * product as the representative, picking a client store through a simulated result, and then
 * finalizes that bag. Both tests then read the cart back through CarrinhoDao to check its status
 * and its stored note.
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

/** The open cart, as the tab bar's cart icon opens it; finalize it with a note, or as the representative who filled it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCarrinhoTest {

    /**
     * Runs after each test, so no stub server outlives the test that logged in.
     */
    @After
    public void para() {
        Servidor.para();
    }

    /** Opens the open cart, finalizes it with the note given and returns the title of the message shown. */
    private static String finaliza(int itens, String observacao) {
        ActivityCarrinho a = Robolectric.buildActivity(ActivityCarrinho.class, new Intent(Sessao.contexto(), ActivityCarrinho.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewCarrinho);
        Button finalizar = a.findViewById(R.id.btnFinalizar);
        // Waits for the finalize button to become visible, which is taken as the cart having
        // loaded, before counting its rows.
        Sessao.espera(() -> finalizar.getVisibility() == View.VISIBLE);
        assertEquals(itens + 1, rv.getAdapter().getItemCount()); // header + items

        finalizar.performClick();
        // The latest dialog after the click is the note prompt: its EditText takes the note, and
        // its positive button sends it.
        AlertDialog nota = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nota.findViewById(R.id.editText)).setText(observacao);
        nota.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog that is not the note prompt and that carries a title view, meaning
        // the message shown after sending. Checking identity alone could also match a dialog that
        // has no such title.
        Sessao.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != nota
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewTituloMensagem) != null);
        // Once the cart is finalized, the finalize button is expected to be gone.
        assertEquals(View.GONE, finalizar.getVisibility());
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewTituloMensagem)).getText().toString();
    }

    @Test
    public void finalizaComObservacao() throws Exception {
        Sessao.loga("lojista", "loja123");
        // The message names order 1, which is also the id used to read the cart back.
        assertEquals("Sua compra nº 1 está aguardando aprovação.", finaliza(3, "Entregar pela manhã."));
        // CarrinhoDao wraps the Carrinho in a result object, so getObj is cast before the status A
        // and the saved note are checked.
        Carrinho lido = (Carrinho) CarrinhoDao.Companion.getCarrinho(Sessao.contexto(), 1L).getObj();
        assertEquals("A", lido.getStatus());
        assertEquals("Entregar pela manhã.", lido.getObservacaoCliente());
    }

    @Test
    public void representanteFinalizaASacolaQueEncheuParaUmaLoja() throws Exception {
        Sessao.loga("representante", "rep123");
        // Rasteira Maré → Comprar → the store picked: Pé Direito, one of his clients
        ActivityCompraRapidaItem item = Sessao.abre(ActivityCompraRapidaItem.class,
                new Intent(Sessao.contexto(), ActivityCompraRapidaItem.class).putExtra("id_produto_compra_rapida", 4L));
        // The favourite menu item becoming visible marks the product as loaded, so Comprar can be
        // pressed.
        Sessao.espera(() -> shadowOf(item).getOptionsMenu().findItem(R.id.btn_favorito).isVisible());
        item.findViewById(R.id.btnComprar).performClick();
        // Answers the store picker that Comprar started, using multiplo false and id_empresa 104,
        // instead of driving that screen.
        shadowOf(item).receiveResult(Sessao.proxima(item), Activity.RESULT_OK, new Intent().putExtra("multiplo", false).putExtra("id_empresa", 104));
        // Buying ends the item screen, so waiting for isFinishing puts the product in the bag
        // before the cart opens.
        Sessao.espera(item::isFinishing);

        // One item plus the header; this cart's order number, 6, is also the id used to read it
        // back.
        assertEquals("Sua compra nº 6 está aguardando aprovação.", finaliza(1, "Pedido feito na visita."));
        Carrinho lido = (Carrinho) CarrinhoDao.Companion.getCarrinho(Sessao.contexto(), 6L).getObj();
        assertEquals("A", lido.getStatus());
        assertEquals("Pedido feito na visita.", lido.getObservacaoCliente());
    }
}
