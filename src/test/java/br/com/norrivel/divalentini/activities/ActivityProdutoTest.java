/*
 * Robolectric tests for the product screen, which abre builds with an EAN. An unknown code shows
 * the no-product text. A seller with the REGISTRO_PONTOS feature registers a sale with a typed
 * NF-e key, and the screen finishes with RESULT_OK. After an earlier storage refusal, the register
 * button first shows the rationale dialog, then requests both permissions, and opens the sale form
 * once they are granted.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** A product looked up by bar code (ActivityMain's search field), then a sale registered with a typed NF-e key. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProdutoTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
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
        // The error text appears only after the lookup returns.
        Sessao.espera(() -> info.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.nenhum_produto_encontrado), info.getText().toString());
    }

    @Test
    public void vendaComChaveDigitadaERegistrada() throws Exception {
        Sessao.loga("vendedor", "vend123");
        // commit writes synchronously, so the feature list is stored before the screen is built
        // and reads it.
        Sessao.prefs().edit().putString("funcionalidades", "[{\"id_objeto\":\"REGISTRO_PONTOS\"}]").commit();
        // With storage already granted, registering goes straight to the sale form instead of
        // asking for permission.
        shadowOf((Application) Sessao.contexto()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityProduto a = abre("7891234560018");
        View registrar = a.findViewById(R.id.btnRegistrarVenda);
        // The register button becomes visible once the product has loaded.
        Sessao.espera(() -> registrar.getVisibility() == View.VISIBLE);
        assertEquals("Scarpin Aurora", ((TextView) a.findViewById(R.id.textViewTituloProduto)).getText().toString());
        // The value is shown as the points number, a space, and the points label.
        assertEquals("30 " + a.getString(R.string.pontos), ((TextView) a.findViewById(R.id.textViewValorProduto)).getText().toString());

        registrar.performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner vendedor = dialogo.findViewById(R.id.spinnerVendedor);
        // The seller list loads after the dialog opens; the key is typed only once a seller is
        // selected.
        Sessao.espera(() -> vendedor.getSelectedItem() != null);
        ((EditText) dialogo.findViewById(R.id.editTextNFE)).setText("35261211222333000181550010000880001000088000");
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A successful registration closes the screen, so the test waits for that before checking
        // the result.
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void vendaPedeOArmazenamentoOutraVezDepoisDeUmaRecusa() throws Exception {
        Sessao.loga("vendedor", "vend123");
        Sessao.prefs().edit().putString("funcionalidades", "[{\"id_objeto\":\"REGISTRO_PONTOS\"}]").commit();
        ActivityProduto a = abre("7891234560018");
        // the user refused the storage once, so the system now wants a rationale for both
        String[] armazenamento = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Robolectric's package manager shadow tells the activity that a rationale should be shown
        // for each of the two permissions.
        ShadowApplicationPackageManager pm = Shadow.extract(a.getPackageManager());
        for (String p : armazenamento) {
            pm.setShouldShowRequestPermissionRationale(p, true);
        }
        View registrar = a.findViewById(R.id.btnRegistrarVenda);
        Sessao.espera(() -> registrar.getVisibility() == View.VISIBLE);

        registrar.performClick();
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no explanation shown", aviso);
        // The rationale dialog shows the no-storage-permission message.
        assertEquals(a.getString(R.string.no_sd_permission), ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request follows the dialog's positive button later, so the test waits for it.
        Sessao.espera(() -> shadowOf(a).getLastRequestedPermission() != null);
        // Both storage permissions are requested together.
        assertEquals(armazenamento.length, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);

        // granted this time: the sale form opens
        shadowOf((Application) Sessao.contexto()).grantPermissions(armazenamento);
        // Granted to the app first so that a recheck finds them, then the result callback is
        // called directly with both granted.
        a.onRequestPermissionsResult(11, armazenamento, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The latest dialog now contains the seller spinner, which means the sale form is open.
        assertNotNull(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.spinnerVendedor));
    }
}
