/*
 * Checks that the Posts tab of the gallery lists a JPEG written into the dvposts directory only
 * after the storage read permission is granted. It also checks that tapping the image opens the
 * fullscreen viewer with a FileProvider content URI. The order of steps matters: the file is
 * written before the activity starts, the adapter stays null until the permission result arrives,
 * and the test delivers that result itself.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.helper.FileUtils;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityGaleriaTest {

    /**
     * Runs after every test, passed or failed, so Servidor.para is called once per test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void postsTabShowsTheFinishedArtsOnceReadingIsAllowed() throws Exception {
        Sessao.loga("social", "soc123");
        File arte = new File(FileUtils.Companion.getDiretorio("dvposts"), "JPEG_01032027_101500.jpeg");
        try (FileOutputStream out = new FileOutputStream(arte)) {
            // A 100 by 100 bitmap compressed as JPEG at quality 90 gives the tab one real image
            // file to list.
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityGaleria a = Robolectric.buildActivity(ActivityGaleria.class, new Intent(Sessao.contexto(), ActivityGaleria.class)).setup().get();
        RecyclerView posts = a.findViewById(R.id.recyclerViewGaleria);
        // No adapter yet, because the permission has not been granted.
        org.junit.Assert.assertNull(posts.getAdapter());

        // the user grants the storage permission the Posts tab asked for
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        // The first permission requested must be READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, pedido.requestedPermissions[0]);
        // Granting it on the application's shadow makes later permission checks pass. Robolectric
        // shows no permission dialog, so onRequestPermissionsResult is called by hand with the
        // request's own code.
        shadowOf((Application) Sessao.contexto()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Sessao.espera(() -> posts.getAdapter() != null && posts.getVisibility() == View.VISIBLE);
        assertEquals(1, posts.getAdapter().getItemCount());
        // Lays the list out with ActivitySelosTest's helper so getChildAt(0) returns a row.
        ActivitySelosTest.layout(posts);
        posts.getChildAt(0).performClick();
        // The viewer is read from the application's started activities, not the activity's.
        Intent aberta = shadowOf((Application) Sessao.contexto()).getNextStartedActivity();
        assertEquals(ActivityFullscreenImageGallery.class.getName(), aberta.getComponent().getClassName());
        // The image path must be handed over under the app's FileProvider authority as a content
        // URI.
        org.junit.Assert.assertTrue(aberta.getStringArrayListExtra("imagens").get(0).startsWith("content://br.com.norrivel.divalentini.fileprovider/"));
    }
}
