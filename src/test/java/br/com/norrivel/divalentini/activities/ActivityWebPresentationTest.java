package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebPresentationTest {

    @Test
    public void newsTextIsShownAsAPageWithItsTitle() throws Exception {
        // FragmentHome writes the news text to a temp file and passes its path
        File txt = File.createTempFile("noticia", ".txt", Sessao.contexto().getCacheDir());
        Files.write(txt.toPath(), "<p>A coleção de verão chega às lojas em 15 dias.</p>".getBytes(StandardCharsets.UTF_8));
        Intent it = new Intent(Sessao.contexto(), ActivityWebPresentation.class)
                .putExtra("url_arquivo", txt.getPath()).putExtra("titulo_tela", "Notícia")
                .putExtra("imagem", "").putExtra("titulo", "Coleção Verão 2027")
                .putExtra("data_inicial", "2026-12-10 09:00:00").putExtra("compartilhar", true);
        ActivityWebPresentation a = Robolectric.buildActivity(ActivityWebPresentation.class, it).setup().get();
        WebView web = a.findViewById(R.id.webViewPresentation);
        Sessao.espera(() -> shadowOf(web).getLastLoadData() != null);

        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html.contains("<p class=\"titulo margin\">Coleção Verão 2027</p>"));
        assertTrue(html.contains("A coleção de verão chega às lojas em 15 dias."));
    }
}
