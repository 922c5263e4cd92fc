package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** J1 and J2: a product looked up by bar code (ActivityMain's search field), then a sale registered with a typed NF-e key. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProdutoTest {

    @After
    public void para() {
        Servidor.para();
    }

    private ActivityProduto abre(String ean) {
        Intent intent = new Intent(Sessao.contexto(), ActivityProduto.class).putExtra("eanProduto", ean);
        return Robolectric.buildActivity(ActivityProduto.class, intent).setup().get();
    }

    @Test
    public void codigoDesconhecidoMostraNenhumProduto() throws Exception {
        Sessao.loga("vendedor", "vend123");
        ActivityProduto a = abre("0000000000000");
        TextView info = a.findViewById(R.id.textViewInfoError);
        Sessao.espera(() -> info.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.nenhum_produto_encontrado), info.getText().toString());
    }

    @Test
    public void vendaComChaveDigitadaERegistrada() throws Exception {
        Sessao.loga("vendedor", "vend123");
        Sessao.prefs().edit().putString("funcionalidades", "[{\"id_objeto\":\"REGISTRO_PONTOS\"}]").commit();
        shadowOf((Application) Sessao.contexto()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityProduto a = abre("7891234560018");
        View registrar = a.findViewById(R.id.btnRegistrarVenda);
        Sessao.espera(() -> registrar.getVisibility() == View.VISIBLE);
        assertEquals("Scarpin Aurora", ((TextView) a.findViewById(R.id.textViewTituloProduto)).getText().toString());
        assertEquals("30 " + a.getString(R.string.pontos), ((TextView) a.findViewById(R.id.textViewValorProduto)).getText().toString());

        registrar.performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner vendedor = dialogo.findViewById(R.id.spinnerVendedor);
        Sessao.espera(() -> vendedor.getSelectedItem() != null);
        ((EditText) dialogo.findViewById(R.id.editTextNFE)).setText("35261211222333000181550010000880001000088000");
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
