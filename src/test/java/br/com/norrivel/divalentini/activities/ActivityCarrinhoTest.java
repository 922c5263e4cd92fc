package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;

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

/** J10: the open cart, as the tab bar's cart icon opens it; finalize it with a note. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCarrinhoTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void finalizaComObservacao() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityCarrinho a = Robolectric.buildActivity(ActivityCarrinho.class, new Intent(Sessao.contexto(), ActivityCarrinho.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewCarrinho);
        Button finalizar = a.findViewById(R.id.btnFinalizar);
        Sessao.espera(() -> finalizar.getVisibility() == View.VISIBLE);
        assertEquals(4, rv.getAdapter().getItemCount()); // header + 3 items

        finalizar.performClick();
        AlertDialog nota = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nota.findViewById(R.id.editText)).setText("Entregar pela manhã.");
        nota.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != nota
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewTituloMensagem) != null);

        TextView titulo = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewTituloMensagem);
        assertEquals("Sua compra nº 1 está aguardando aprovação.", titulo.getText().toString());
        assertEquals(View.GONE, finalizar.getVisibility());
        Carrinho lido = (Carrinho) CarrinhoDao.Companion.getCarrinho(Sessao.contexto(), 1L).getObj();
        assertEquals("A", lido.getStatus());
        assertEquals("Entregar pela manhã.", lido.getObservacaoCliente());
    }
}
