package br.com.norrivel.divalentini.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import br.com.norrivel.divalentini.R;

/**
 * Takes a photo of a sale coupon with the camera app into a file in the cache folder, and returns its path as the
 * extra "output" with RESULT_OK.
 */
public class ActivityCapturaCupom extends AppCompatActivity {

    private static final int CAPTURA_FOTO = 1;

    private String caminhoFoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            caminhoFoto = savedInstanceState.getString("caminho_foto");
            return;
        }
        try {
            File foto = new File(getCacheDir(), "cupom_" + System.currentTimeMillis() + ".jpg");
            caminhoFoto = foto.getAbsolutePath();
            Uri uri = FileProvider.getUriForFile(this, "br.com.norrivel.divalentini.fileprovider", foto);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAPTURA_FOTO);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.erro_salvar_foto, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("caminho_foto", caminhoFoto);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURA_FOTO) {
            if (resultCode == Activity.RESULT_OK && caminhoFoto != null && new File(caminhoFoto).length() > 0) {
                Intent intent = new Intent();
                intent.putExtra("output", caminhoFoto);
                setResult(Activity.RESULT_OK, intent);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }
}
