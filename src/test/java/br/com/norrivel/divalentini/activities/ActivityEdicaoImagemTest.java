/*
 * Tests ActivityEdicaoImagem, which edits one image layer through a local HTML page in a WebView;
 * the layer arrives as JSON in the item extra. paginaCarregada plays the page-finished callback on
 * the WebView's client. pagina calls a method of the object registered under the JavaScript name
 * activity, as the page's script would, then runs the main looper. With a layer, the controls take
 * its values, and saving asks the page for the result; the page's answer closes the screen with
 * that result. Without a layer, the screen shows a toast and closes.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;

/** The page runs no script here: its load is reported through the web view's client and its calls made on the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEdicaoImagemTest {

    static void paginaCarregada(WebView w) {
        // The last loaded URL is passed, so the client sees the page the activity asked for.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
    }

    /**
     * Reflection reaches the bridge method even when it is not public. The argument is the JSON
     * string the page would pass.
     */
    static void pagina(WebView w, String metodo, String json) throws Exception {
        Object ponte = shadowOf(w).getJavascriptInterface("activity");
        Method m = ponte.getClass().getDeclaredMethod(metodo, String.class);
        m.setAccessible(true);
        m.invoke(ponte, json);
        // Idling the main looper runs work the bridge posted to the UI thread, so its effects are
        // visible when pagina returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsTheLayerIntoTheControlsAndReturnsTheAdjustedOne() throws Exception {
        // A layer with opacity 0.75, a shadow with blur 12, and two filters: Sepia, and Brightness
        // at -0.25.
        String item = "{\"id\":\"imagem_1\",\"type\":\"image\",\"opacity\":0.75,\"shadow\":{\"blur\":12},"
                + "\"filters\":[{\"type\":\"Sepia\"},{\"type\":\"Brightness\",\"brightness\":-0.25}]}";
        Activity a = Robolectric.buildActivity(ActivityEdicaoImagem.class,
                new Intent(Sessao.contexto(), ActivityEdicaoImagem.class).putExtra("item", item)).setup().get();
        WebView w = a.findViewById(R.id.advancedWebViewImagem);
        assertEquals("file:///android_asset/html/edicao_imagem.html", shadowOf(w).getLastLoadedUrl());

        paginaCarregada(w);
        // Opacity 0.75 reads as progress 75, that is 0.75 × 100.
        assertEquals(75, ((SeekBar) a.findViewById(R.id.seekBarOpacidade)).getProgress());
        // A brightness of -0.25 also reads 75, which (−0.25 + 1) × 100 gives.
        assertEquals(75, ((SeekBar) a.findViewById(R.id.seekBarBrilho)).getProgress());
        // A Sepia filter in the list turns its switch on, and a shadow object turns the shadow
        // switch on.
        assertTrue(((Switch) a.findViewById(R.id.switchSepia)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.switchSombra)).isChecked());
        // Once the page has loaded, the whole layer is handed to the page's carregaItem function.
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().startsWith("carregaItem({\"id\":\"imagem_1\""));

        shadowOf(a).clickMenuItem(R.id.btn_salvar);
        // Saving only runs salva() in the page; the result comes back through the bridge.
        assertEquals("salva();", shadowOf(w).getLastEvaluatedJavascript());
        // The page's answer is played by calling the bridge's salva with the edited JSON.
        pagina(w, "salva", "{\"id\":\"imagem_1\",\"opacity\":0.5}");

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result carries action U and the page's JSON, unchanged, in the item extra.
        assertEquals("U", shadowOf(a).getResultIntent().getStringExtra("action"));
        assertEquals("{\"id\":\"imagem_1\",\"opacity\":0.5}", shadowOf(a).getResultIntent().getStringExtra("item"));
    }

    @Test
    public void withoutALayerTheScreenCloses() {
        Activity a = Robolectric.buildActivity(ActivityEdicaoImagem.class,
                new Intent(Sessao.contexto(), ActivityEdicaoImagem.class)).setup().get();
        // No item extra is given, and the missing layer is reported once the page has loaded.
        paginaCarregada(a.findViewById(R.id.advancedWebViewImagem));

        // The item_nao_encontrado toast is shown, and the activity finishes.
        assertEquals(a.getString(R.string.item_nao_encontrado), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
