package br.com.norrivel.divalentini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import br.com.norrivel.divalentini.helper.Keys;
import stubws.Servidor;

/**
 * The run command: starts the app under Robolectric (its host) as Android would — the Application, then the launcher
 * activity named by the manifest — against the web-service replacement, lets the looper run past the splash, follows
 * the activity it starts, prints that activity's name and writes a PNG of its screen under target/.
 * Robolectric starts only through its JUnit runner, so main() runs the nested class through JUnitCore.
 * System properties inicio.usuario / inicio.senha: when set, a saved session of that user exists before the start (the
 * app then lands on the tabs); when empty the start is fresh (the login screen).
 */
public class RobolectricMain {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(Request.aClass(Inicio.class));
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Inicio {
        @Test
        @SuppressWarnings("unchecked")
        public void inicia() throws Exception {
            Servidor.inicia();
            Context app = RuntimeEnvironment.getApplication();
            String usuario = System.getProperty("inicio.usuario");
            if (usuario != null && !usuario.isEmpty()) {
                Sessao.loga(usuario, System.getProperty("inicio.senha"));
                Sessao.prefs().edit()
                        .putString(Keys.LOGIN.INSTANCE.getCHAVE_OBRIGATORIA(), Keys.LOGIN.INSTANCE.getCHAVE_OBRIGATORIA_VALOR())
                        .putBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_PREENCHIDO(), true).commit();
            }
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity atual = inicia(launcher);
            // past the splash delay; the splash may look up the profile on a worker thread before it moves on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent proxima = null;
            long fim = System.currentTimeMillis() + 15000;
            while (proxima == null && System.currentTimeMillis() < fim) {
                shadowOf(Looper.getMainLooper()).idle();
                proxima = shadowOf(atual).getNextStartedActivity();
                Thread.sleep(50);
            }
            if (proxima != null) {
                atual = inicia(proxima);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                Thread.sleep(1500);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String nome = atual.getClass().getSimpleName();
            File png = new File("target/tela-" + nome + ".png");
            salva(atual, png);
            System.out.println("Tela: " + atual.getClass().getName() + " -> " + png.getPath());
        }

        @SuppressWarnings("unchecked")
        private static Activity inicia(Intent intent) throws Exception {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        }

        private static void salva(Activity a, File f) throws Exception {
            View root = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            f.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
