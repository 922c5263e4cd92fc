/*
 * Shows a PDF in pdfView, picked by which intent extra is present. With "chaveNfe", a background
 * task gets the invoice document through PedidoDAO, but only after storage permissions are
 * checked. With "pdfLocal", a file path is opened directly. With "webFile", the URL is first
 * downloaded into the cache directory. Each path ends by setting filePdf and loading it into
 * pdfView, or by showing a message in textViewInfo and hiding progressBar. The share menu action
 * reads filePdf, so sharing needs a load that set it to an existing file, and the activity itself
 * listens for document and page load errors.
 */
package br.com.norrivel.divalentini.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.dao.PedidoDAO;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.TranslateMessage;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class ActivityPDFViewer extends AppCompatActivity implements OnPageErrorListener, OnErrorListener {

   private TextView textViewInfo;
   private ProgressBar progressBar;
   private PDFView pdfView;
   /**
    * Null until a load path sets it. carregaLocal and the onPostExecute of both tasks assign it,
    * and compartilhar reads it.
    */
   private File filePdf;
   /**
    * Holds the local path or the download URL from the intent. DownloadAsync.onPostExecute then
    * overwrites it with the downloaded file's path, or with null when the download failed.
    */
   private String pathFile;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_pdfviewer);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      pdfView = findViewById(R.id.pdfView);
      progressBar = findViewById(R.id.progressBar);
      textViewInfo = findViewById(R.id.textViewInfo);

      if (getIntent().hasExtra("title")) {
         actionBarSetup(getIntent().getStringExtra("title"));
      }

      // The extras are checked in this order, so if several are present "chaveNfe" wins over
      // "pdfLocal", which wins over "webFile".
      if (getIntent().hasExtra("chaveNfe")) {
         // When a permission is missing, the check asks for it and returns false. The load then
         // starts from onRequestPermissionsResult only if the user grants it.
         if (permissaoEscreverEmDiscoGarantida()) {
            try {
               // The catch only covers starting the task. Errors inside the background work come
               // back through onPostExecute as a TranslateMessage.
               new CarregaNotaFiscalAsync(ActivityPDFViewer.this).execute(getIntent().getStringExtra("chaveNfe"));
            } catch (Exception e) {
               progressBar.setVisibility(View.GONE);
               textViewInfo.setText(e.toString());
               textViewInfo.setVisibility(View.VISIBLE);
            }
         } else {
            textViewInfo.setText(R.string.no_sd_permission);
            textViewInfo.setVisibility(View.VISIBLE);
         }
      } else if (getIntent().hasExtra("pdfLocal")) {
         pathFile = getIntent().getStringExtra("pdfLocal");
         carregaLocal();
      } else if (getIntent().hasExtra("webFile")) {
         pathFile = getIntent().getStringExtra("webFile");
         DownloadAsync downloadAsync = new DownloadAsync(ActivityPDFViewer.this);
         downloadAsync.execute(pathFile);
      } else {
         progressBar.setVisibility(View.GONE);
         textViewInfo.setText(getString(R.string.erro_protocolo_carregar_arquivo));
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.menu_pdf_viewer, menu);
      // The share button shows unless the caller passes "compartilhar" as false, since the default
      // is true.
      menu.findItem(R.id.btn_compartilhar).setVisible(getIntent().getBooleanExtra("compartilhar", true));
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Home and share fall through to the super call. Any other item returns true without
      // reaching super.
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            break;
         case R.id.btn_compartilhar:
            compartilhar();
            break;
         default:
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      //Verifica se todas as permissões foram garantidas
      boolean todasPermissoesGarantidas = grantResults.length > 0;
      for (int permissaoResultado : grantResults) {
         if (permissaoResultado != PackageManager.PERMISSION_GRANTED) {
            //Permissão negada
            todasPermissoesGarantidas = false;
            break;
         }
      }
      // requestCode is not checked. Any result with every permission granted starts the invoice
      // load with the "chaveNfe" extra.
      if (todasPermissoesGarantidas) {
         //Se as permissões foram dadas
         Log.v("[INFO]", "Permissão: " + permissions[0] + "era " + grantResults[0]);
         try {
            new CarregaNotaFiscalAsync(ActivityPDFViewer.this).execute(getIntent().getStringExtra("chaveNfe"));
         } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            textViewInfo.setText(e.toString());
            textViewInfo.setVisibility(View.VISIBLE);
         }
      } else {
         progressBar.setVisibility(View.GONE);
         textViewInfo.setText(R.string.no_sd_permission);
         textViewInfo.setVisibility(View.VISIBLE);
      }
   }

   private void compartilhar() {
      if (filePdf == null || !filePdf.exists()) {
         Toast.makeText(getApplicationContext(), R.string.arquivo_nao_encontrado, Toast.LENGTH_SHORT).show();
      } else {
         try {
            final Intent intent = new Intent();
            // The authority is the app ID plus ".fileprovider". getUriForFile throws unless a
            // FileProvider with that authority covers filePdf's directory, and the catch below
            // shows that as a toast.
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), Dispositivo.getAppID(getApplicationContext()) + ".fileprovider", filePdf);
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(intent, getString(R.string.compartilhar_usando)));
         } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
         }
      }
   }

   private void actionBarSetup(String titulo) {
      try {
         getSupportActionBar().setTitle(titulo);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private boolean permissaoEscreverEmDiscoGarantida() {
      // From API 23, both storage permissions must be granted at runtime. If either is missing,
      // both are requested with code 1 and false is returned. Below 23 they come with the install,
      // so the result is true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                 checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v("[INFO]", "Permissão garantida"); //Permission already granted
            return true;
         } else {
            Log.v("[INFO]", "Permissão revogada"); //Permission revoked
            // ask for permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            return false;
         }
      else {
         Log.v("[INFO]", "Permissão garantida");
         return true; //permission automatically granted on sdk<23 upon installation
      }
   }

   // ======================CARREGA DADOS ============================================================

   private void carregaLocal(){
      try {
         // Null when the "pdfLocal" extra is present but holds no string.
         if(pathFile == null){
            textViewInfo.setText(R.string.arquivo_nao_encontrado);
            textViewInfo.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
         }else {
            filePdf = new File(pathFile);
            if (filePdf.exists()) {
               // The library loads asynchronously, so hiding textViewInfo here is provisional. A
               // later onError or onPageError makes it visible again with the failure text.
               pdfView.fromFile(filePdf).onError(this).onPageError(this).spacing(5).load();
               textViewInfo.setVisibility(View.GONE);
               progressBar.setVisibility(View.GONE);
            } else {
               textViewInfo.setText(R.string.arquivo_nao_encontrado);
               textViewInfo.setVisibility(View.VISIBLE);
               progressBar.setVisibility(View.GONE);
            }
         }
      } catch (Exception e) {
         textViewInfo.setText(e.getLocalizedMessage());
         textViewInfo.setVisibility(View.VISIBLE);
         progressBar.setVisibility(View.GONE);
      }
   }

   /**
    * Static and holding only a WeakReference, so the task keeps no finished activity alive. Each
    * callback skips all UI work when ref.get() returns null.
    */
   private static class CarregaNotaFiscalAsync extends AsyncTask<Object, Void, Object> {

      private final WeakReference<ActivityPDFViewer> ref;

      CarregaNotaFiscalAsync(ActivityPDFViewer activity) {
         ref = new WeakReference<>(activity);
      }

      @Override
      protected void onPreExecute() {
         ActivityPDFViewer activity = ref.get();
         if (activity != null) {
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.textViewInfo.setVisibility(View.VISIBLE);
         }
         super.onPreExecute();
      }

      @Override
      protected void onPostExecute(Object object) {
         ActivityPDFViewer activity = ref.get();
         if (activity != null) {
            try {
               // Result contract: codigo above 0 means failure, with mensagem ready for the user.
               // Otherwise obj must be a File. A result of another type throws here, and the catch
               // shows the exception message.
               TranslateMessage transF = (TranslateMessage) object;
               if (transF.getCodigo() > 0) {
                  activity.textViewInfo.setText(transF.getMensagem());
                  activity.textViewInfo.setVisibility(View.VISIBLE);
               } else {
                  activity.filePdf = (File) transF.getObj();
                  if (activity.filePdf != null && activity.filePdf.exists()) {
                     // Loads through a file Uri, while the other two paths pass the File to
                     // fromFile.
                     activity.pdfView.fromUri(Uri.fromFile(activity.filePdf)).onError(activity).onPageError(activity).spacing(5).load();
                     activity.textViewInfo.setVisibility(View.GONE);
                  } else {
                     activity.textViewInfo.setText(R.string.arquivo_nao_encontrado);
                     activity.textViewInfo.setVisibility(View.VISIBLE);
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
               activity.textViewInfo.setText(e.getMessage());
               activity.textViewInfo.setVisibility(View.VISIBLE);
            }
            // Runs after every outcome inside the try, so the progress bar never stays visible
            // once the activity receives a result.
            activity.progressBar.setVisibility(View.GONE);
         }
         super.onPostExecute(object);
      }

      @Override
      protected Object doInBackground(Object... strings) {
         ActivityPDFViewer activity = ref.get();
         if (activity != null)
            return PedidoDAO.Companion.getPDFNotaFiscalEletronica(activity, (String) strings[0]);
         return null;
      }
   }

   /**
    * Inner, not static, class. onPostExecute writes the enclosing activity's pathFile, filePdf and
    * pdfView directly, and reaches textViewInfo and progressBar through ref.
    */
   public class DownloadAsync extends AsyncTask<String, Void, TranslateMessage>{

      private ProgressDialog progressDialog;
      private WeakReference<ActivityPDFViewer> ref;

      DownloadAsync(ActivityPDFViewer activity) {
         ref = new WeakReference<>(activity);
      }

      @Override
      protected void onPreExecute() {
         ActivityPDFViewer activity = ref.get();
         if (activity != null) {
            try {
               // An indeterminate, non-cancelable dialog covers the screen until onPostExecute
               // dismisses it. If building it throws, the error only shows as a toast.
               progressDialog = new ProgressDialog(activity);
               progressDialog.setTitle(R.string.aguarde);
               progressDialog.setMessage(activity.getText(R.string.carregando_pdf));
               progressDialog.setIndeterminate(true);
               progressDialog.setCancelable(false);
               progressDialog.show();
            } catch (Exception e) {
               Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
            }
         }
      }

      @Override
      protected TranslateMessage doInBackground(String... urls) {
         ActivityPDFViewer activity = ref.get();
         TranslateMessage translateMessage = new TranslateMessage();
         if(activity != null){
            try {
               // createTempFile makes a new, uniquely named file in the cache directory on each
               // call, so repeated downloads never overwrite each other.
               File outputFile = File.createTempFile("arquivo", ".pdf", activity.getCacheDir());
               URL url = new URL(urls[0]);
               URLConnection c = url.openConnection();
               c.connect();
               try (InputStream input = new BufferedInputStream(url.openStream());
                    OutputStream output = new FileOutputStream(outputFile)) {
                  // Copies in 1 KB chunks and writes only the count bytes each read returned. For
                  // example, a 2500-byte file goes out as 1024, 1024 and 452 bytes, then read
                  // returns -1 and the loop ends.
                  byte[] data = new byte[1024];

                  int count;
                  while ((count = input.read(data)) != -1) {
                     output.write(data, 0, count);
                  }
                  output.flush();
                  output.close();
                  input.close();
               }
               // Success is codigo 0 with the file path stored as a String in obj. On failure obj
               // is not set here, and onPostExecute shows the error message for a null or empty path.
               translateMessage.setCodigo(0);
               translateMessage.setMensagem("Arquivo baixado com sucesso");
               translateMessage.setObj(outputFile.getPath());
            } catch (Exception e) {
               e.printStackTrace();
               // Any exception, whether from the URL, file creation or the network, ends here with
               // code 2 and the exception text as the message.
               translateMessage.setCodigo(2);
               translateMessage.setMensagem(e.toString());
            }
         }else{
            // Reached when the activity was collected before the background work began.
            translateMessage.setCodigo(2);
            translateMessage.setMensagem("Erro ao baixar o arquivo");
         }

         return translateMessage;
      }

      @Override
      protected void onPostExecute(TranslateMessage tm) {
         ActivityPDFViewer activity = ref.get();
         progressDialog.dismiss();
         if(activity != null) {
            try {
               // Replaces the URL held in pathFile with the cache file's path.
               pathFile = (String)tm.getObj();
               // Download errors reach this branch without a path. The text shown is then tm's
               // message.
               if (TextUtils.isEmpty(pathFile)) {
                  // A success code with an empty path falls back to the generic file-not-found
                  // text.
                  activity.textViewInfo.setText(tm.getCodigo() > 0 ? tm.getMensagem() : activity.getString(R.string.arquivo_nao_encontrado));
                  activity.textViewInfo.setVisibility(View.VISIBLE);
                  activity.progressBar.setVisibility(View.GONE);
               } else {
                  filePdf = new File(pathFile);
                  if (filePdf.exists()) {
                     // pdfView, filePdf and pathFile here are the enclosing activity's fields,
                     // reached through the inner class.
                     pdfView.fromFile(filePdf).onError(activity).onPageError(activity).spacing(5).load();
                     activity.textViewInfo.setVisibility(View.GONE);
                     activity.progressBar.setVisibility(View.GONE);
                  } else {
                     activity.textViewInfo.setText(R.string.arquivo_nao_encontrado);
                     activity.textViewInfo.setVisibility(View.VISIBLE);
                     activity.progressBar.setVisibility(View.GONE);
                  }
               }
            } catch (Exception e) {
               activity.textViewInfo.setText(e.getLocalizedMessage());
               activity.textViewInfo.setVisibility(View.VISIBLE);
               activity.progressBar.setVisibility(View.GONE);
            }
         }else{
            Toast.makeText(activity, tm.getMensagem(), Toast.LENGTH_LONG).show();
         }
      }
   }

   // ======================LISTENERS ============================================================
   @Override
   public void onPageError(int page, Throwable t) {
      // Only the throwable's message is shown, not the page index. Like onError, it shows
      // textViewInfo over the document and leaves progressBar as it is.
      textViewInfo.setText("Erro ao carregar página: " + t.getMessage());
      textViewInfo.setVisibility(View.VISIBLE);
   }

   @Override
   public void onError(Throwable t) {
      textViewInfo.setText("Erro ao carregar PDF: " + t.getMessage());
      textViewInfo.setVisibility(View.VISIBLE);
   }

   @Override
   public void onPointerCaptureChanged(boolean hasCapture) {
      super.onPointerCaptureChanged(hasCapture);
   }
}
