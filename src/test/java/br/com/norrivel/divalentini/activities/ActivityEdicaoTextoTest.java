/*
 * Drives the text-editing screen under Robolectric as a logged-in social user. It checks that the
 * screen loads its bundled HTML page, fills the font and alignment spinners, and asks the page to
 * start a new item. An empty save is refused with a toast. A non-empty save hands the JSON item
 * that the page returns back to the caller as the activity result. The page's replies come through
 * the paginaCarregada and pagina helpers of ActivityEdicaoImagemTest, so the steps must follow the
 * order: page loaded, then save.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityEdicaoTextoTest {

    /**
     * Runs after every test, passed or failed, so Servidor.para is called once per test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void newTextWithTheServersFontsIsHandedBack() throws Exception {
        Sessao.loga("social", "soc123");
        Activity a = Robolectric.buildActivity(ActivityEdicaoTexto.class,
                new Intent(Sessao.contexto(), ActivityEdicaoTexto.class)).setup().get();
        WebView w = a.findViewById(R.id.webViewVisualizacao);
        // The assertion below needs a loaded URL, so the test first waits until the WebView's
        // shadow reports one.
        Sessao.espera(() -> shadowOf(w).getLastLoadedUrl() != null);

        assertEquals("file:///android_asset/html/edicao_texto.html", shadowOf(w).getLastLoadedUrl());
        Spinner fontes = a.findViewById(R.id.spinerFonte);
        assertEquals(4, fontes.getAdapter().getCount());   // "Padrão" and the three fonts
        assertEquals(4, ((Spinner) a.findViewById(R.id.spinerAlinhamento)).getAdapter().getCount());
        // Once the page has signalled that it loaded, the last script the activity evaluated must
        // be carregaNovo(), which opens a fresh text item.
        ActivityEdicaoImagemTest.paginaCarregada(w);
        assertEquals("carregaNovo();", shadowOf(w).getLastEvaluatedJavascript());

        // blank text is refused before the page is asked
        shadowOf(a).clickMenuItem(R.id.btn_salvar);
        assertEquals(a.getString(R.string.texto_obrigatorio), ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.editTextTexto)).setText("Promoção de verão");
        // With text present the save is passed to the page: the activity evaluates salva() and
        // does not finish until the page answers.
        shadowOf(a).clickMenuItem(R.id.btn_salvar);
        assertEquals("salva();", shadowOf(w).getLastEvaluatedJavascript());
        String item = "{\"type\":\"textbox\",\"text\":\"Promoção de verão\",\"fill\":\"#3C3C3C\"}";
        // The page's answer to salva carries the item JSON, and the activity must return that
        // string unchanged under the extra "item", finish, and set RESULT_OK.
        ActivityEdicaoImagemTest.pagina(w, "salva", item);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(item, shadowOf(a).getResultIntent().getStringExtra("item"));
    }
}
