package br.com.norrivel.divalentini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;

import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import stubws.Servidor;

/** The tests' one helper: starts the web-service replacement, logs a seeded user in, waits for background work. */
public final class Sessao {

    private Sessao() {
    }

    public static Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return contexto().getSharedPreferences(Keys.PROP_KEY, Context.MODE_PRIVATE);
    }

    /** Starts a fresh replacement (seed data) and points the app's http requests at it. */
    public static Servidor servidor() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has its own data folder
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        return Servidor.inicia();
    }

    /** Starts the replacement and logs the seeded user in through the app's own DAO, as the login screen does. */
    public static Servidor loga(String login, String senha) throws Exception {
        Servidor s = servidor();
        TranslateMessage tm = UsuarioDAO.wsLogin(contexto(), login, senha);
        assertEquals(tm.getMensagem(), 0, tm.getCodigo());
        prefs().edit().putBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_LOGADO(), true).commit();
        return s;
    }

    /**
     * Starts a screen as a device does: its options menu exists before the first reply arrives. The local replacement
     * answers faster than a network, so the background tasks started while the screen comes up wait for it.
     */
    public static <T extends Activity> T abre(Class<T> tela, Intent intent) {
        List<Runnable> retidas = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(retidas::add);
        T activity;
        try {
            activity = Robolectric.buildActivity(tela, intent).setup().get();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        retidas.forEach(android.os.AsyncTask.THREAD_POOL_EXECUTOR::execute);
        return activity;
    }

    /** Waits until the screen starts another one, and returns that one's intent. */
    public static Intent proxima(Activity tela) {
        Intent[] aberta = new Intent[1];
        espera(() -> (aberta[0] = shadowOf(tela).getNextStartedActivity()) != null);
        return aberta[0];
    }

    /** Waits until the screen shares a PDF (ACTION_SEND), and returns the file behind the shared URI, in its cache. */
    public static File pdfCompartilhado(Activity tela) {
        Intent envio = proxima(tela);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("application/pdf", envio.getType());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        File pdf = new File(tela.getCacheDir(), uri.getLastPathSegment());
        assertTrue(pdf.getName(), pdf.getName().endsWith(".pdf") && pdf.length() > 0);
        return pdf;
    }

    /** Runs the main looper until the condition holds (background threads post their results to it). */
    public static void espera(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting");
    }
}
