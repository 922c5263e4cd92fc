/*
 * Shows the Destaque items of one category as pages in a vertical pager and opens the tapped item
 * in a screen chosen by its type. onCreate sets the action bar title from the "titulo" extra and
 * starts CarregaCategoriaAsync with the "idCategoriaDestaques" extra. The task reads the user id
 * from the "properties_keys" preferences and queries DestaqueDAO in the background. It then shows
 * an error message, an empty message, or a PagerAdapterDestaquesCategoria scrolled to the item
 * named by the "idDestaque" extra. The adapter's click listener sends each tapped item to
 * abreDestaque, which routes it by getTipo and isYoutube.
 */
package br.com.norrivel.divalentini.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.componentes.PagerAdapterDestaquesCategoria;
import br.com.norrivel.divalentini.componentes.VerticalViewPager;
import br.com.norrivel.divalentini.dao.DestaqueDAO;
import br.com.norrivel.divalentini.helper.DateUtils;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Destaque;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActivityCategoriaDestaques extends AppCompatActivity {

    private FrameLayout containerCategoriaDestaques;
    private VerticalViewPager viewPagerCategorias;
    private ProgressBar progressBarCategoriaDestaques;
    private TextView textViewErrorInfo;
    /**
     * Stays null until a load succeeds; onPostExecute fills it from the DAO result and hands the
     * same list to the pager adapter.
     */
    private List<Destaque> destaques;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categoria_destaques);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title is replaced only when the extra is present and non-empty; otherwise the action
        // bar keeps its default label.
        if (!TextUtils.isEmpty(getIntent().getStringExtra( "titulo" ))) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("titulo"));
        }

        containerCategoriaDestaques = findViewById(R.id.containerCategoriaDestaques);
        viewPagerCategorias = findViewById(R.id.viewPagerCategorias);
        progressBarCategoriaDestaques = findViewById(R.id.progressBarCategoriaDestaques);
        textViewErrorInfo = findViewById(R.id.textViewErrorInfo);

        LinearLayoutManager recyclerViewLayoutManager;
        recyclerViewLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // A missing category extra becomes -1, which is passed to the DAO unchanged.
        new CarregaCategoriaAsync(this).execute(getIntent().getIntExtra("idCategoriaDestaques",-1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The branches are tested in order, so an item with isYoutube true reaches the YouTube branch
     * even when its tipo is "P" or "N"-like values below it. Only tipo "V" without YouTube goes to
     * the player, and any tipo matching none of "N", "V" or "P" falls through to ActivityDestaque
     * by id. getTipo must not be null, because equalsIgnoreCase is called on it.
     */
    private void abreDestaque(final Destaque destaque) {
        if (destaque.getTipo().equalsIgnoreCase("N")) {

            // The content is written to disk on a separate thread so file I/O does not block the
            // UI thread. Starting the next screen is posted back with runOnUiThread, because
            // startActivity belongs on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Gera arquivo temporário para armazenar o texto
                        File tempDir = getApplicationContext().getCacheDir();

                        // The prefix carries a time stamp, for example "conteudo-143005123".
                        // createTempFile adds its own unique part before ".txt" inside the app
                        // cache directory. The next screen receives only this file path, not the
                        // text itself.
                        final File tempFile = File.createTempFile("conteudo-" + DateUtils.Companion.formataData(Calendar.getInstance(), "HHmmssSSS"), ".txt", tempDir);
                        FileWriter fw = new FileWriter(tempFile);
                        fw.write(destaque.getConteudo());
                        fw.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intentArquivo = new Intent(ActivityCategoriaDestaques.this.getApplicationContext(), ActivityWebPresentation.class);
                                intentArquivo.putExtra("url_arquivo", tempFile.getPath());
                                intentArquivo.putExtra("titulo_tela", "Notícia");
                                intentArquivo.putExtra("imagem", destaque.getImagem());
                                intentArquivo.putExtra("titulo", destaque.getTitulo());
                                // The start date is passed as the string produced by DateUtils for
                                // SQLite, not as a date object.
                                intentArquivo.putExtra("data_inicial", DateUtils.Companion.convertDataParaSQLite(destaque.getDataInicial()));
                                intentArquivo.putExtra("compartilhar", destaque.isCompartilhar());
                                startActivity(intentArquivo);
                            }
                        });
                    } catch (IOException e) {
                        // When writing fails, only the stack trace is printed, and no screen is
                        // opened for that tap.
                        e.printStackTrace();
                    }
                }
            }).start();

        } else if (destaque.getTipo().equalsIgnoreCase("V") && !destaque.isYoutube()) {
            Intent intent = new Intent(ActivityCategoriaDestaques.this.getApplicationContext(), ActivityVideoPlayer.class);
            intent.putExtra("url_arquivo", destaque.getUrlArquivo());
            intent.putExtra("web", true);
            intent.putExtra("compartilhar", destaque.isCompartilhar());
            startActivity(intent);
        } else if (destaque.isYoutube()) {
            // Only the video id is taken from the stored URL, and both the app intent and the web
            // intent are built from it.
            String idYoutube = StringUtils.INSTANCE.getVideoIDYoutubeURL(destaque.getUrlArquivo());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + idYoutube));
            Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + idYoutube));
            // The YouTube app scheme is tried first. If no installed app handles it,
            // ActivityNotFoundException sends the same video id to the browser URL instead.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                startActivity(intentWeb);
            }

        } else if (destaque.getTipo().equalsIgnoreCase("P")) {
            Intent intent = new Intent(getApplicationContext(), ActivityPDFViewer.class);
            intent.putExtra("webFile", destaque.getUrlArquivo());
            intent.putExtra("compartilhar", destaque.isCompartilhar());
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), ActivityDestaque.class);
            intent.putExtra( "idDestaque", destaque.getId() );
            intent.putExtra( "tituloDestaque", destaque.getTitulo() );
            startActivity(intent);
        }
    }

    /**
     * Being static and holding only a WeakReference, the task keeps no strong reference to the
     * activity. Every callback calls ref.get() and skips its UI work when the activity has already
     * been collected.
     */
    private static class CarregaCategoriaAsync extends AsyncTask<Integer, Void, String> {

        private WeakReference<ActivityCategoriaDestaques> ref;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs these one after the
         * other. It stays null if the activity was gone during the background step.
         */
        private TranslateMessage tm;

        CarregaCategoriaAsync(ActivityCategoriaDestaques context) {
            ref = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Integer... integers) {
            ActivityCategoriaDestaques activity = ref.get();

            if (activity != null) {
                // When no user id is stored, the default -1 is sent to the DAO.
                SharedPreferences persistence = activity.getSharedPreferences("properties_keys", MODE_PRIVATE);
                int idCategoria = integers[0];
                tm = DestaqueDAO.getDestaquesByCategoria(activity.getApplicationContext(), persistence.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1), idCategoria);
            }
            // The returned string is always null; the outcome travels in tm instead.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ActivityCategoriaDestaques activity = ref.get();

            if (activity != null) {
                activity.textViewErrorInfo.setVisibility(View.GONE);
                activity.viewPagerCategorias.setVisibility(View.GONE);
                activity.progressBarCategoriaDestaques.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            final ActivityCategoriaDestaques activity = ref.get();

            if (tm != null && activity != null) {
                // A positive codigo is handled as failure. The user sees getMensagem, and the
                // developer message is logged only when it is non-empty.
                if (tm.getCodigo() > 0) {
                    activity.textViewErrorInfo.setText(tm.getMensagem());
                    activity.textViewErrorInfo.setVisibility(View.VISIBLE);
                    activity.progressBarCategoriaDestaques.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                        Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                    }
                } else {

                    // On success, the list is expected as parameter 0 of the result.
                    activity.destaques = (ArrayList<Destaque>) tm.getParam(0);

                    if (activity.destaques .size() > 0) {

                        PagerAdapterDestaquesCategoria pagerAdapterDestaquesCategoria = new PagerAdapterDestaquesCategoria(activity, activity.getLayoutInflater(), activity.destaques);

                        pagerAdapterDestaquesCategoria.setOnItemClickListener(new PagerAdapterDestaquesCategoria.OnItemClickListener() {
                            @Override
                            public void onClick(Destaque destaque) {
                                activity.abreDestaque(destaque);
                            }
                        });

                        activity.viewPagerCategorias.setAdapter( pagerAdapterDestaquesCategoria );
                        activity.viewPagerCategorias.setVisibility( View.VISIBLE );
                        activity.progressBarCategoriaDestaques.setVisibility(View.GONE);

                        // Posiciona no destaque selecionado
                        for (int i = 0; i < activity.destaques.size(); i++) {
                            if (activity.destaques.get(i).getId() == activity.getIntent().getIntExtra("idDestaque", -1)) {
                                activity.viewPagerCategorias.setCurrentItem( i );
                                break;
                            }
                        }

                    } else {
                        // An empty list is not an error code, so it gets its own string resource
                        // message.
                        activity.textViewErrorInfo.setText(activity.getString(R.string.nenhum_destaque_encontrado));
                        activity.textViewErrorInfo.setVisibility(View.VISIBLE);
                        activity.progressBarCategoriaDestaques.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
