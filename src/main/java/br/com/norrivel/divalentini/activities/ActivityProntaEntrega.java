/*
 * Loads a product list for the user ID stored in preferences through ProdutoDAO.getProntaEntrega,
 * and shows it in a two-column staggered grid. While loading, a progress bar shows, and a text
 * view reports errors or an empty list. A favorites menu item with a count badge opens
 * ActivityFavoritos, and CarregaFavoritosQtd refreshes the count on every onResume. The menu can
 * be built before or after either task finishes, so the tasks and onCreateOptionsMenu meet through
 * btnFavorito, textCartItemCount and qtdFavPendente. The button appears once the list loads. A
 * count that arrives before the badge exists is held in qtdFavPendente and applied when the menu
 * is built.
 */
package br.com.norrivel.divalentini.activities;

import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterProntaEntrega;
import br.com.norrivel.divalentini.dao.ProdutoDAO;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Produto;

import java.util.ArrayList;
import java.util.List;

public class ActivityProntaEntrega extends AppCompatActivity {

   private RecyclerView recyclerViewProntaEntrega;
   private TextView textViewInfoErro, textCartItemCount;
   private FrameLayout containerProntaEntrega;
   private ProgressBar progressBarProntaEntrega;
   /**
    * Null until onCreateOptionsMenu runs, so the list task checks it before making the button
    * visible.
    */
   private MenuItem btnFavorito;
   /**
    * Null means no count is waiting. It is not cleared after use, so a rebuilt menu shows the last
    * held value until a new count arrives.
    */
   private Integer qtdFavPendente;

   /**
    * Stays null until a successful load. onCreateOptionsMenu uses that null to keep the favorites
    * button hidden.
    */
   private List<Produto> produtosProntaEntrega;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_pronta_entrega);

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);

      containerProntaEntrega = findViewById(R.id.containerProntaEntrega);
      progressBarProntaEntrega = findViewById(R.id.progressBarProntaEntrega);
      recyclerViewProntaEntrega = findViewById(R.id.recyclerViewProntaEntrega);
      textViewInfoErro = findViewById(R.id.textViewInfoErro);

      StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
      recyclerViewProntaEntrega.setLayoutManager(staggeredGridLayoutManager);
      // Tells RecyclerView that adapter changes don't change its own size, so it skips a full
      // relayout on each change.
      recyclerViewProntaEntrega.setHasFixedSize(true);

      // Runs once per creation. onResume also runs after onCreate, so on first start both the list
      // task and the favorites count task run.
      new CarregaProntaEntregaAsync().execute("");
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.menu_pronta_entrega, menu);
      btnFavorito = menu.findItem(R.id.btn_favoritos);
      // If the list loaded before the menu was built, the button is shown at once. Otherwise
      // CarregaProntaEntregaAsync shows it later.
      btnFavorito.setVisible(produtosProntaEntrega != null);
      View actionView = btnFavorito.getActionView();
      AppCompatImageView imagemCart = actionView.findViewById(R.id.imageViewIcon);
      imagemCart.setImageDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_favorite_border_menu_24dp));

      textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);
      // Applies a count that CarregaFavoritosQtd received before this badge existed.
      if (qtdFavPendente != null) atualizaQtdFav(qtdFavPendente);
      // Clicks on a custom action view don't reach onOptionsItemSelected, so the action view needs
      // its own listener to open the favorites screen.
      actionView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            startActivity(new Intent(ActivityProntaEntrega.this, ActivityFavoritos.class));
         }
      });

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()){
         case android.R.id.home:
            finish();
            break;
         case R.id.btn_favoritos:
            startActivity(new Intent(this, ActivityFavoritos.class));
            break;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onResume() {
      super.onResume();
      new CarregaFavoritosQtd().execute();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
      // Only request code 0 with RESULT_OK shows the wait notice. Other results just go to super.
      if (requestCode == 0) {
         if (resultCode == Activity.RESULT_OK) {
            alert(getString(R.string.aguarde_entraremos_contato));
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   private void alert(String mensagem) {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(R.string.atencao);
      alert.setMessage(mensagem);
      alert.setPositiveButton(R.string.entendido, null);
      alert.create().show();
   }

   private void alert(String titulo, String mensagem) {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(titulo);
      alert.setMessage(mensagem);
      alert.setPositiveButton(R.string.entendido, null);
      alert.create().show();
   }

   private void atualizaQtdFav(int quantidade){
      if(quantidade > 0) {
         // Counts from 1 to 99 show as they are. Larger counts get a "+" in front, so 150 shows
         // "+150". Zero or a negative count hides the badge. textCartItemCount must be set before
         // this is called.
         textCartItemCount.setText(quantidade > 99 ? "+" + quantidade : String.valueOf(quantidade));
         textCartItemCount.setVisibility(View.VISIBLE);
      }else{
         textCartItemCount.setVisibility(View.GONE);
      }
   }

   /**
    * tm is filled in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
    * the main thread.
    */
   private class CarregaProntaEntregaAsync extends AsyncTask<String, Void, String> {

      private TranslateMessage tm;

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         textViewInfoErro.setVisibility(View.GONE);
         recyclerViewProntaEntrega.setVisibility(View.GONE);
         progressBarProntaEntrega.setVisibility(View.VISIBLE);
      }

      @Override
      protected String doInBackground(String... strings) {
         SharedPreferences sta = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
         ProdutoDAO produtoDAO = new ProdutoDAO();
         // The user ID comes from the "properties_keys" preferences. It is -1 when none is stored,
         // and that value goes to the DAO as is.
         tm = produtoDAO.getProntaEntrega(getApplicationContext(), sta.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));
         return null;
      }

      @Override
      protected void onPostExecute(String s) {
         super.onPostExecute(s);
         // A code above 0 is an error. The user sees mensagem, while the developer message, when
         // present, only goes to the log.
         if (tm.getCodigo() > 0) {
            textViewInfoErro.setText(tm.getMensagem());
            textViewInfoErro.setVisibility(View.VISIBLE);
            progressBarProntaEntrega.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
         } else {

            // On success, obj must be an ArrayList of Produto. An empty list shows the no-products
            // text instead of the grid.
            produtosProntaEntrega = (ArrayList<Produto>) tm.getObj();

            if (produtosProntaEntrega.size() > 0) {
               RecyclerViewAdapterProntaEntrega adapter = new RecyclerViewAdapterProntaEntrega(ActivityProntaEntrega.this, produtosProntaEntrega);
               recyclerViewProntaEntrega.setAdapter(adapter);
               progressBarProntaEntrega.setVisibility(View.GONE);
               recyclerViewProntaEntrega.setVisibility(View.VISIBLE);
            } else {
               textViewInfoErro.setText(getString(R.string.nenhum_produto_encontrado));
               textViewInfoErro.setVisibility(View.VISIBLE);
               progressBarProntaEntrega.setVisibility(View.GONE);
            }
            // Shown after any successful load, even an empty one.
            if (btnFavorito != null) btnFavorito.setVisible(true);
         }
      }
   }

   /**
    * Runs on each onResume, so coming back from ActivityFavoritos refreshes the badge.
    */
   private class CarregaFavoritosQtd extends AsyncTask<String, Void, String>{

      private TranslateMessage tradutor;

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
      }

      @Override
      protected String doInBackground(String... strings) {
         SharedPreferences sta = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
         ProdutoDAO produtoDAO = new ProdutoDAO();
         tradutor = produtoDAO.getQtdFavPE(getApplicationContext(), sta.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));
         return null;
      }

      @Override
      protected void onPostExecute(String s) {
         super.onPostExecute(s);
         // Code 0 means obj holds the count as an Integer, unboxed by the cast. On an error the
         // message is only logged, and the badge keeps its last value.
         if(tradutor.getCodigo() == 0){
            if (textCartItemCount != null) atualizaQtdFav((int)tradutor.getObj());
            else qtdFavPendente = (int)tradutor.getObj();
         }else{
            Log.e("[ERRO]", tradutor.getMensagem());
         }
      }
   }
}
