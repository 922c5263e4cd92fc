/*
 * Shows one product's details and lets the user toggle its favourite state. onCreate binds the
 * views and starts CarregaDetalhesProduto, which loads the product and its favourite flag off the
 * UI thread. Its onPostExecute then fills the image pager, price, title, stock line, description
 * and size grid, or shows an error text. The shared field produto stays null until that load
 * succeeds, so the favourite button stays hidden until then. clickFavorite toggles the flag on a
 * plain thread, guarded by salvandoFavorito, and undoes the change if the DAO reports an error.
 */
package br.com.norrivel.divalentini.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.componentes.PagerAdapterProntaEntregaImgs;
import br.com.norrivel.divalentini.dao.GrupoFavoritoDAO;
import br.com.norrivel.divalentini.dao.ProdutoDAO;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Grade;
import br.com.norrivel.divalentini.model.Produto;

import com.google.android.material.tabs.TabLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityProntaEntregaDetalhes extends AppCompatActivity implements PagerAdapterProntaEntregaImgs.OnClickImagemSlide {

    private ScrollView scrollViewProntaEntregaDetalhes;
    private ProgressBar progressBarProntaEntregaDetalhes;
    private TextView textViewInfoError;
    private TextView textViewValorProduto;
    private TextView textViewTituloProduto;
    private TextView textViewSubtituloProduto;
    private TextView textViewDescricaoProduto;

    private ViewPager pagerImagensProduto;
    private FrameLayout containerProntaEntregaDetalhes;

    /**
     * Formats prices as Brazilian reais, so a value of 1234.5 appears as R$ 1.234,50, with the
     * exact space character depending on the JVM's locale data.
     */
    private NumberFormat formatoValor = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    private Produto produto;

    private LinearLayout linearLayoutGrades;

    private TabLayout tabLayout;

    /**
     * Stays null until onCreateOptionsMenu runs; onPostExecute and the favourite flow both touch
     * it, so onPostExecute checks for null.
     */
    private MenuItem btnFavoritar;
    /**
     * Written by the worker thread in clickFavorite and read back inside the runOnUiThread block
     * that follows.
     */
    private int iconeBtnFavorito = 0;

    private String texto = null;

    /**
     * Set while a favourite request is in flight so repeated taps start no second thread; it is
     * cleared on both the success and the failure path.
     */
    private boolean salvandoFavorito = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pronta_entrega_detalhes);

        // The action bar result is used without a null check, so the activity needs a theme that
        // provides one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        containerProntaEntregaDetalhes = findViewById(R.id.containerProntaEntregaDetalhes);
        pagerImagensProduto = findViewById(R.id.pagerImagensProduto);
        tabLayout = findViewById(R.id.tabDotsImagensProdutos);
        // With autoRefresh true, the dot tabs follow whatever adapter onPostExecute sets on the
        // pager later, so dots match the image count.
        tabLayout.setupWithViewPager(pagerImagensProduto, true);
        progressBarProntaEntregaDetalhes = findViewById(R.id.progressBarProntaEntregaDetalhes);
        textViewInfoError = findViewById(R.id.textViewInfoError);
        scrollViewProntaEntregaDetalhes = findViewById(R.id.scrollViewProntaEntregaDetalhes);
        textViewValorProduto = findViewById(R.id.textViewValorProduto);
        textViewTituloProduto = findViewById(R.id.textViewTituloProduto);
        textViewSubtituloProduto = findViewById(R.id.textViewSubtituloProduto);
        textViewDescricaoProduto = findViewById(R.id.textViewDescricaoProduto);
        linearLayoutGrades = findViewById(R.id.linearLayoutGrades);

        getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

        // The empty string argument is ignored; doInBackground reads everything it needs from the
        // intent and preferences.
        new CarregaDetalhesProduto().execute("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pronta_entrega_detalhes, menu);

        btnFavoritar = menu.findItem(R.id.btn_favoritar);
        // The menu can be built before or after the load finishes, so the button shows only once
        // produto exists and takes the filled icon if it is already a favourite.
        btnFavoritar.setVisible(produto != null);
        if (produto != null && produto.isFavorito()) btnFavoritar.setIcon(R.drawable.ic_favorite_menu_24dp);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:{
                finish();
                break;
            }
            // This case has no break, but it is the last one in the switch, so control simply
            // reaches the super call.
            case R.id.btn_favoritar:{
                clickFavorite();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void clickFavorite(){
        if(salvandoFavorito){
            return;
        }
        salvandoFavorito = true;
        new Thread(new Runnable() {
            public void run() {
                // Kept so the catch block can put the flag back if the request fails.
                final boolean favoritoAnterior = produto.isFavorito();
                try {
                    // The DAO sends the product's flag as it is, so the new state is set first.
                    produto.setFavorito(!produto.isFavorito());
                    TranslateMessage tmFavorito = GrupoFavoritoDAO.favoritaProduto(getApplicationContext(), produto);
                    // Here any nonzero codigo counts as a failure, and its message becomes the
                    // toast text in the catch block.
                    if (tmFavorito.getCodigo() != 0) throw new Exception(tmFavorito.getMensagem());
                    iconeBtnFavorito = produto.isFavorito() ? R.drawable.ic_favorite_menu_24dp : R.drawable.ic_favorite_border_menu_24dp;
                    salvandoFavorito = false;
                    // On success the UI thread swaps the icon and closes the screen, returning
                    // data to the caller when the intent carried the matching extras.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btnFavoritar.setIcon(iconeBtnFavorito);
                            // When the caller passed a list position, it gets back that position
                            // plus the new favourite state, so it can update one row without
                            // reloading.
                            if(getIntent().hasExtra("position")){
                                Intent intent = new Intent();
                                intent.putExtra("favorito", produto.isFavorito());
                                intent.putExtra("position", getIntent().getIntExtra("position", 0));
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            if (getIntent().getBooleanExtra("favoritos", false)) {
                                setResult(RESULT_OK);
                            }
                            finish();
                        }
                    });
                } catch (final Exception ex) {
                    // Undoes the optimistic toggle so produto matches the server again, and clears
                    // the guard so the user can retry.
                    produto.setFavorito(favoritoAnterior);
                    salvandoFavorito = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onClickImagemSlide(ArrayList<String> imagens, int posicao) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFullscreenImageGallery.class);
            intent.putExtra("imagens",  imagens);
            intent.putExtra("posicao",  posicao);
            intent.putExtra("compartilhar",  true);
            intent.putExtra("imgWeb",  true);
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the product and its favourite state off the UI thread. tm and tmFav are written in
     * doInBackground and read in onPostExecute, which AsyncTask runs on the main thread after the
     * background work ends.
     */
    private class CarregaDetalhesProduto extends AsyncTask<String, Void, String> {

        TranslateMessage tm;
        TranslateMessage tmFav;

        @Override
        protected String doInBackground(String... strings) {
            final SharedPreferences shPr = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            ProdutoDAO produtoDAO = new ProdutoDAO();
            // Missing extras fall back to -1 for idProduto and for the stored user id, while
            // referencia and preco come through as null when absent.
            tm = produtoDAO.getProdutoProntaEntrega(
                    getApplicationContext(),
                    getIntent().getIntExtra("idProduto", -1),
                    getIntent().getStringExtra("referencia"),
                    getIntent().getStringExtra("preco"),
                    shPr.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1) );
            // The favourite state comes from a separate call; its object is cast to Boolean in
            // onPostExecute.
            tmFav = GrupoFavoritoDAO.prontaEntregaDetalhesFavoritado(getApplicationContext(), getIntent().getIntExtra("idProduto", -1));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hides both the content and any earlier error so only the spinner shows while
            // loading.
            textViewInfoError.setVisibility(View.GONE);
            scrollViewProntaEntregaDetalhes.setVisibility(View.GONE);
            progressBarProntaEntregaDetalhes.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            // Only a positive codigo is treated as an error here, so zero or negative codes take
            // the success branch and are expected to carry a Produto.
            if(tm.getCodigo() > 0){
                textViewInfoError.setText(tm.getMensagem());
                progressBarProntaEntregaDetalhes.setVisibility(View.GONE);
                textViewInfoError.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            } else {
                // Assigning produto here also lets a later onCreateOptionsMenu show the favourite
                // button.
                produto = (Produto) tm.getObj();
                produto.setFavorito((Boolean)tmFav.getObj());
                // Before the options menu exists, onCreateOptionsMenu sets the button from produto.
                if (btnFavoritar != null) {
                    if (produto.isFavorito()) {
                        btnFavoritar.setIcon(R.drawable.ic_favorite_menu_24dp);
                    } else {
                        btnFavoritar.setIcon(R.drawable.ic_favorite_border_menu_24dp);
                    }
                    btnFavoritar.setVisible(true);
                }
                PagerAdapterProntaEntregaImgs adapterPagerCarousel =
                        new PagerAdapterProntaEntregaImgs(
                                ActivityProntaEntregaDetalhes.this, produto.getImagens());
                adapterPagerCarousel.onClickImagemSlide = ActivityProntaEntregaDetalhes.this;
                pagerImagensProduto.setAdapter(adapterPagerCarousel);
                // The value is turned into a double before formatting, so the currency format
                // above applies to it.
                textViewValorProduto.setText(formatoValor.format(produto.getValor().doubleValue()));

                // The reference code is the title when present; the product title is only the
                // fallback.
                if(TextUtils.isEmpty(produto.getReferencia())){
                    textViewTituloProduto.setText(produto.getTitulo());
                } else {
                    textViewTituloProduto.setText(produto.getReferencia());
                }

                // Zero or a negative quantity shows the unavailable text in orange; a quantity of
                // 12 shows "12 " followed by the pares_disponiveis string.
                if(produto.getQtdDisponivel() <= 0){
                    textViewSubtituloProduto.setText(getString(R.string.indisponivel));
                    textViewSubtituloProduto.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLaranja));
                } else {
                    textViewSubtituloProduto.setText(produto.getQtdDisponivel() + " " + getString(R.string.pares_disponiveis));
                }

                if(TextUtils.isEmpty(produto.getDescricao())) {
                    textViewDescricaoProduto.setText("");
                } else{
                    textViewDescricaoProduto.setText(produto.getDescricao());
                }

                // Each inner list becomes one horizontal row of size/quantity cells. Margins are raw
                // pixels.
                for (List<Grade> gradesColuna : produto.getGrades()) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10,5,10,5);
                    LinearLayout linearLayoutLinhaGrade = new LinearLayout(getApplicationContext());
                    linearLayoutLinhaGrade.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayoutLinhaGrade.setLayoutParams(params);
                    for(Grade grade : gradesColuna) {
                        // Inflated with no parent, so the item root's layout_ attributes are not
                        // applied and the row's defaults size each cell.
                        RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_pedido_detalhes_grade_item, null);
                        TextView textViewNumeroGrade = relativeLayout.findViewById(R.id.textViewNumeroGrade);
                        textViewNumeroGrade.setText(grade.getNumero());
                        TextView textViewQtdGrade = relativeLayout.findViewById(R.id.textViewQtdGrade);
                        // The quantity is turned into a String first because setText with an int
                        // would be read as a string resource id.
                        textViewQtdGrade.setText(Integer.toString(grade.getQtd()));
                        linearLayoutLinhaGrade.addView(relativeLayout);
                    }
                    ActivityProntaEntregaDetalhes.this.linearLayoutGrades.addView(linearLayoutLinhaGrade);
                }

                // The scroll view is shown only after every field and grade row is filled, so a
                // half-built screen never appears.
                scrollViewProntaEntregaDetalhes.setVisibility(View.VISIBLE);
                progressBarProntaEntregaDetalhes.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a plain dialog whose only button just dismisses it.
     */
    private void alert(String title, String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setPositiveButton(R.string.entendido, null);
        alert.create().show();
    }

    /**
     * Same dialog as above, but with the fixed atencao title.
     */
    private void alert(String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.atencao);
        alert.setMessage(msg);
        alert.setPositiveButton(R.string.entendido, null);
        alert.create().show();
    }

    /**
     * Sends a request for the current product using the reference, the id as a String (so a
     * missing id becomes "-1") and the stored user id. A non-cancelable dialog blocks the screen
     * meanwhile; on success the activity ends with RESULT_OK, otherwise the message is shown in an
     * alert.
     */
    private class SolicitaProntaEntrega extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        TranslateMessage tm;

        @Override
        protected String doInBackground(String... strings) {
            final SharedPreferences shPr = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            ProdutoDAO produtoDAO = new ProdutoDAO();
            tm = produtoDAO.solicitaProntaEntrega(
                    getApplicationContext(),
                    getIntent().getStringExtra("referencia"),
                    String.valueOf(getIntent().getIntExtra("idProduto", -1)),
                    shPr.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1) );
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ActivityProntaEntregaDetalhes.this);
            progressDialog.setMessage(getString(R.string.carregando_informacoes));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            // Dismissed before the result is handled, so the dialog never stays up over the alert
            // or past finish.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // As in the load task, only a positive codigo is an error; the developer message goes
            // to the log and the user sees only the plain message.
            if(tm.getCodigo() > 0){
                alert(tm.getMensagem());
                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

}
