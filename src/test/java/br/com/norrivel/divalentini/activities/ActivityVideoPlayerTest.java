/*
 * Checks how the video player takes its source and shares it, with "web" false for local sources
 * and true for a download. A content uri is played and shared as given. A plain file path in the
 * cache dir is shared as a FileProvider uri with a read grant. A web address with no file
 * extension is still shared as video.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityVideoPlayerTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void localVideoPlaysAndIsShared() {
        // The permissions are granted before the activity is built, so the share tap is not held
        // up by a request.
        shadowOf((Application) Sessao.contexto()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String caminho = "content://br.com.norrivel.divalentini.fileprovider/pictures/treino.mp4";
        ActivityVideoPlayer a = Robolectric.buildActivity(ActivityVideoPlayer.class, new Intent(Sessao.contexto(), ActivityVideoPlayer.class)
                .putExtra("url_arquivo", caminho).putExtra("web", false).putExtra("compartilhar", true)).setup().get();

        // The VideoView receives the content uri string unchanged.
        assertEquals(caminho, shadowOf((VideoView) a.findViewById(R.id.videoView)).getVideoPath());

        shadowOf(a).clickMenuItem(R.id.btn_compartilhar);
        // The shadow is read at once, so for a local source the chooser is expected to have
        // started by the time clickMenuItem returns.
        Intent envio = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", envio.getType());
        // A content uri is passed through, not copied or rewrapped.
        assertEquals(Uri.parse(caminho), envio.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void videoGivenAsAFilePathIsSharedThroughTheFileProvider() throws Exception {
        shadowOf((Application) Sessao.contexto()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File video = new File(Sessao.contexto().getCacheDir(), "treino.mp4");
        // Three bytes are enough, since only the path matters for sharing.
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        ActivityVideoPlayer a = Robolectric.buildActivity(ActivityVideoPlayer.class, new Intent(Sessao.contexto(), ActivityVideoPlayer.class)
                .putExtra("url_arquivo", video.getPath()).putExtra("web", false).putExtra("compartilhar", true)).setup().get();

        shadowOf(a).clickMenuItem(R.id.btn_compartilhar);
        Intent envio = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A file at cacheDir/treino.mp4 maps to the provider's "cache" path with the same file
        // name.
        assertEquals(Uri.parse("content://br.com.norrivel.divalentini.fileprovider/cache/treino.mp4"), envio.getParcelableExtra(Intent.EXTRA_STREAM));
        // The flags are masked so only the read grant bit is compared, whatever other flags are
        // set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void webVideoWithoutExtensionIsDownloadedAndShared() throws Exception {
        Sessao.servidor();
        shadowOf((Application) Sessao.contexto()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityVideoPlayer a = Robolectric.buildActivity(ActivityVideoPlayer.class, new Intent(Sessao.contexto(), ActivityVideoPlayer.class)
                .putExtra("url_arquivo", "http://postemais.example:8080/PosteMais/pm_arquivos/colecao_verao").putExtra("web", true).putExtra("compartilhar", true)).setup().get();

        shadowOf(a).clickMenuItem(R.id.btn_compartilhar);
        // Unlike the local cases this goes through Sessao.proxima, since the share starts only
        // after the file has been downloaded.
        Intent envio = Sessao.proxima(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", envio.getType());
    }
}
