/*
 * Robolectric tests of where the splash screen sends the user. With no saved session it goes to
 * ActivityLogin. With a logged-in session whose required-key and filled-user flags are saved, it
 * goes to ActivityTabMain. proximaTelaDoInicio starts the splash with the manifest's launch
 * intent, advances the main looper past the splash delay, then asks Sessao which screen came next.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.helper.Keys;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashScreenTest {

    @After
    public void para() {
        Servidor.para();
    }

    /** Starts the launcher the manifest names and returns the screen it moves on to. */
    static Intent proximaTelaDoInicio() {
        // The intent is the one the launcher would send, built from the manifest.
        Intent launcher = Sessao.contexto().getPackageManager().getLaunchIntentForPackage(Sessao.contexto().getPackageName());
        Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class, launcher).setup().get();
        // Advancing 1100 ms of main-looper time runs messages posted with delays up to that long.
        // A splash wait longer than that would leave the next screen unstarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return Sessao.proxima(splash);
    }

    @Test
    public void freshStartReachesLogin() throws Exception {
        // Only the server is started, with no login, so no session is saved.
        Sessao.servidor();
        assertEquals(ActivityLogin.class.getName(), proximaTelaDoInicio().getComponent().getClassName());
    }

    @Test
    public void savedSessionReachesTheTabs() throws Exception {
        Sessao.loga("lojista", "loja123");
        // commit writes synchronously, so both flags are stored before the splash starts and reads
        // them.
        Sessao.prefs().edit().putString(Keys.LOGIN.INSTANCE.getCHAVE_OBRIGATORIA(), Keys.LOGIN.INSTANCE.getCHAVE_OBRIGATORIA_VALOR())
                .putBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_PREENCHIDO(), true).commit();
        assertEquals(ActivityTabMain.class.getName(), proximaTelaDoInicio().getComponent().getClassName());
    }
}
