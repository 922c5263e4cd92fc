/*
 * Robolectric tests for the Poste Mais flow: theme list, template list, product choice and the
 * WebView editor. Each screen is built from the intent that the previous one recorded, read back
 * with proxima from the application's queue of started activities. Choices travel between screens
 * in a JSON file whose path is the shared_file_path extra, and the tests read that file back to
 * check the choices. For the editor, chama calls the page's JavaScript bridge by reflection in
 * place of the page's script, reporting layers, a selection and the finished canvas.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.helper.FileUtils;
import stubws.Servidor;

/** Poste Mais: theme, template, editor and finished art, each screen started as its starter does. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPosteMaisTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void para() {
        Servidor.para();
    }

    private static Intent proxima() {
        // Reads from the application, so starts from any activity built in the test are seen; each
        // call removes the intent it returns.
        return shadowOf((Application) Sessao.contexto()).getNextStartedActivity();
    }

    @Test
    public void themeThenTemplateOpensTheEditor() throws Exception {
        Sessao.loga("social", "soc123");
        ActivityTemas temas = Robolectric.buildActivity(ActivityTemas.class, new Intent(Sessao.contexto(), ActivityTemas.class)).setup().get();
        RecyclerView lista = temas.findViewById(R.id.recyclerViewTemas);
        // Four themes are expected; ActivitySelosTest.layout is called before getChildAt, which
        // finds no rows until the list has been laid out.
        Sessao.espera(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 4);
        ActivitySelosTest.layout(lista);
        lista.getChildAt(0).performClick();
        // Tapping a theme opens a dialog whose templates button continues the flow.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnSelecaoTemplates).performClick();

        // A metrics service start with action ESCOLHA_TEMA must come with the theme choice.
        Intent metricas = shadowOf((Application) Sessao.contexto()).getNextStartedService();
        assertEquals("ESCOLHA_TEMA", metricas.getStringExtra("ACAO"));
        Intent template = proxima();
        assertEquals(ActivityTemplate.class.getName(), template.getComponent().getClassName());
        // The first theme carries id 1; the default of 0 makes a missing extra fail.
        assertEquals(1L, template.getLongExtra("id_tema", 0));

        ActivityTemplate t = Robolectric.buildActivity(ActivityTemplate.class, template).setup().get();
        RecyclerView templates = t.findViewById(R.id.recyclerViewTemplates);   // tab "Post"
        Sessao.espera(() -> templates.getAdapter() != null && templates.getAdapter().getItemCount() == 2);
        ActivitySelosTest.layout(templates);
        // Row 1 is the second of the two templates, the one that goes straight to the editor
        // below.
        assertEquals("VERÃO TRIO", ((TextView) templates.getChildAt(1).findViewById(R.id.textViewTemplate)).getText().toString());

        templates.getChildAt(0).performClick();         // goes on to the product choice
        // The first template's click starts the next screen at once, so it is read without
        // waiting.
        assertEquals(ActivitySelecionaProduto.class.getName(), proxima().getComponent().getClassName());
        templates.getChildAt(1).performClick();         // straight to the editor
        // The editor is started later, so the test waits with peek, which leaves the intent in the
        // queue for proxima to take.
        Sessao.espera(() -> shadowOf((Application) Sessao.contexto()).peekNextStartedActivity() != null);
        Intent editor = proxima();
        assertEquals(ActivityEdicaoTemplate.class.getName(), editor.getComponent().getClassName());
        // The editor gets the template through the file named in shared_file_path; this template
        // allows 3 products.
        JSONObject arquivo = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(editor.getStringExtra("shared_file_path")).toPath())));
        assertEquals(3, arquivo.getJSONObject("template").getInt("maximo_produtos"));
    }

    @Test
    public void atTheLimitAPickHiddenBySearchIsStillReplaced() throws Exception {
        Sessao.loga("social", "soc123");
        // Opens the template list directly with the theme id and template type that the theme step
        // would pass.
        ActivityTemplate t = Robolectric.buildActivity(ActivityTemplate.class,
                new Intent(Sessao.contexto(), ActivityTemplate.class).putExtra("id_tema", 1L).putExtra("tipoTemplate", "T")).setup().get();
        RecyclerView templates = t.findViewById(R.id.recyclerViewTemplates);
        Sessao.espera(() -> templates.getAdapter() != null && templates.getAdapter().getItemCount() == 2);
        ActivitySelosTest.layout(templates);
        templates.getChildAt(0).performClick();         // "Verão vitrine": one product
        ActivitySelecionaProduto a = Robolectric.buildActivity(ActivitySelecionaProduto.class, proxima()).setup().get();
        RecyclerView produtos = a.findViewById(R.id.recyclerViewSelecionaProduto);
        // Theme 1 offers three products.
        Sessao.espera(() -> produtos.getAdapter() != null && produtos.getAdapter().getItemCount() == 3);
        ActivitySelosTest.layout(produtos);
        produtos.getChildAt(0).performClick();          // Scarpin Aurora
        ((SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.btn_procurar).getActionView()).setQuery("brisa", false);
        // One product matches the filter.
        Sessao.espera(() -> produtos.getAdapter().getItemCount() == 1);
        ActivitySelosTest.layout(produtos);
        // With a limit of one product, this pick must replace the hidden one rather than be
        // refused.
        produtos.getChildAt(0).performClick();          // Sandália Brisa takes its place
        a.findViewById(R.id.floatingActionButton).performClick();
        // The floating button writes the file and starts the editor later, so the test waits for
        // the start.
        Sessao.espera(() -> shadowOf((Application) Sessao.contexto()).peekNextStartedActivity() != null);
        JSONObject arquivo = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(proxima().getStringExtra("shared_file_path")).toPath())));
        // Exactly one product is saved, and it is the later pick.
        assertEquals(1, arquivo.getJSONArray("produtos").length());
        assertEquals("Sandália Brisa", arquivo.getJSONArray("produtos").getJSONObject(0).getString("titulo"));
    }

    @Test
    public void productChoiceListsTheThemesProducts() throws Exception {
        Sessao.loga("social", "soc123");
        // These extras match what the template list passes.
        Intent doTema = new Intent(Sessao.contexto(), ActivitySelecionaProduto.class).putExtra("id_template", 1L)   // as the template list starts it
                .putExtra("maximo_produtos", 1).putExtra("tipo_post", "P").putExtra("tipo_template", "T").putExtra("id_tema", 1L);
        RecyclerView produtos = Robolectric.buildActivity(ActivitySelecionaProduto.class, doTema).setup().get().findViewById(R.id.recyclerViewSelecionaProduto);
        Sessao.espera(() -> produtos.getAdapter() != null && produtos.getAdapter().getItemCount() > 0);
        assertEquals(3, produtos.getAdapter().getItemCount());         // theme 1's products, not theme 2's

        // Given no id_tema, the screen lists all five products instead of one theme's products.
        Intent doEditor = new Intent(Sessao.contexto(), ActivitySelecionaProduto.class).putExtra("maximo_produtos", 2);   // the editor names no theme
        RecyclerView todos = Robolectric.buildActivity(ActivitySelecionaProduto.class, doEditor).setup().get().findViewById(R.id.recyclerViewSelecionaProduto);
        Sessao.espera(() -> todos.getAdapter() != null && todos.getAdapter().getItemCount() > 0);
        assertEquals(5, todos.getAdapter().getItemCount());
    }

    private static Object ponte(WebView w) {
        // Looks up the bridge object registered under the name "activity".
        return shadowOf(w).getJavascriptInterface("activity");
    }

    private static Object chama(Object ponte, String metodo, Object... args) throws Exception {
        // getDeclaredMethods covers only methods declared on the bridge's own class. A method is
        // matched by name and argument count alone, so of two overloads with the same count,
        // whichever is listed first is called.
        for (Method m : ponte.getClass().getDeclaredMethods()) {
            if (m.getName().equals(metodo) && m.getParameterCount() == args.length) {
                // Allows calling a method that is not public.
                m.setAccessible(true);
                return m.invoke(ponte, args);
            }
        }
        // Thrown when no method has that name and count, so a renamed bridge method fails the test
        // with its name.
        throw new NoSuchMethodException(metodo);
    }

    @Test
    public void editorShowsTheLayersAndFinishesTheArt() throws Exception {
        Sessao.loga("social", "soc123");
        // Created in the cache directory with the .sdvp suffix, like the files the editor is
        // given.
        File sdvp = File.createTempFile("1700000000000", ".sdvp", Sessao.contexto().getCacheDir());
        // One template (id 2, up to 3 products) and one product (id 501), in the shape the editor
        // reads.
        java.nio.file.Files.write(sdvp.toPath(), ("{\"template\":{\"id_template\":2,\"maximo_produtos\":3,\"tipo_post\":\"P\",\"tipo_template\":\"T\","
                + "\"template\":\"{}\",\"titulo\":\"Verão trio\"},\"produtos\":[{\"id_produto\":501,\"titulo\":\"Sandália Aurora\",\"url_imagem\":\"http://x/p.png\"}]}").getBytes("UTF-8"));
        ActivityEdicaoTemplate a = Robolectric.buildActivity(ActivityEdicaoTemplate.class,
                new Intent(Sessao.contexto(), ActivityEdicaoTemplate.class).putExtra("shared_file_path", sdvp.getPath())).setup().get();
        WebView w = a.findViewById(R.id.webViewTemplate);
        // The page URL is loaded later, so the test waits for it before checking it.
        Sessao.espera(() -> shadowOf(w).getLastLoadedUrl() != null);
        assertEquals("file:///android_asset/html/edicao_template.html", shadowOf(w).getLastLoadedUrl());
        Object ponte = ponte(w);
        // The bridge returns the template and the products as JSON text taken from the given file.
        assertEquals(2, new JSONObject((String) chama(ponte, "getTemplate")).getLong("id_template"));
        assertTrue(((String) chama(ponte, "getProdutos")).contains("\"id_produto\":501"));

        // the page reports its layers (base first) and a selection
        String texto = "{\"id\":\"texto_1\",\"type\":\"textbox\",\"text\":\"Escolha o seu\",\"fill\":\"#FFFFFF\"}";
        // Two layers, with the background first and not editable, then the text layer.
        chama(ponte, "atualizaCamadas", "[{\"id\":\"fundo\",\"type\":\"image\",\"url_imagem\":\"http://x/f.png\",\"permite_edicao\":false}," + texto + "]");
        chama(ponte, "selecionaItemCanvas", texto);
        // Runs the UI updates that the bridge calls posted to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView camadas = a.findViewById(R.id.recyclerViewCamadas);
        ActivitySelosTest.layout(camadas);
        // Row 0 shows the text layer even though the background came first in the array.
        assertEquals("Escolha o seu", ((TextView) camadas.getChildAt(0).findViewById(R.id.textViewCamada)).getText().toString());
        // A selected item shows the edit tab; clicking it opens the text editor for that item.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabEditItem).getVisibility());
        a.findViewById(R.id.tabEditItem).performClick();
        assertEquals(ActivityEdicaoTexto.class.getName(), proxima().getComponent().getClassName());

        // finishing: the page hands back the canvas as a data URL
        Bitmap b = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        chama(ponte, "finalizaEdicao", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        // Finishing the art ends with the editor closing, so the test waits for that.
        Sessao.espera(a::isFinishing);
        Intent galeria = proxima();
        assertEquals(ActivityFullscreenImageGallery.class.getName(), galeria.getComponent().getClassName());
        ArrayList<String> imagens = galeria.getStringArrayListExtra("imagens");
        // The gallery gets the image as a FileProvider content URI.
        assertTrue(imagens.get(0).startsWith("content://br.com.norrivel.divalentini.fileprovider/"));
        // Exactly one .jpeg is stored in the dvposts directory.
        assertEquals(1, FileUtils.Companion.getArquivosDiretorio("dvposts", new String[]{".jpeg"}).size());
        // A service is also started when the art is finished.
        assertNotNull(shadowOf((Application) Sessao.contexto()).getNextStartedService());
    }
}
