/*
 * Lists the sales returned by PessoaDao.getMinhasVendas in a grid and can share the visible screen
 * as a PDF. onCreate builds the adapter and a grid whose column count depends on screen size and
 * orientation. carregaVendas then fetches the sales on a worker thread and switches the list,
 * progress bar and message text on the UI thread. The share action requires both storage
 * permissions. It then snapshots frameLayoutContainer into a JPEG in the cache directory, and
 * GeraPdfAsyncTask turns that file into a PDF and opens the system share sheet.
 */
package br.com.norrivel.divalentini.activities

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterMinhasVendas
import br.com.norrivel.divalentini.dao.PessoaDao
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.ObjetoVenda
import br.com.norrivel.divalentini.reports.CompartilhaImagemPDF

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class ActivityMinhasVendas : AppCompatActivity(),RecyclerViewAdapterMinhasVendas.itemClickListener{
    /**
     * Created in onCreate before carregaVendas runs, because the load callback replaces its
     * mObjetos and notifies it.
     */
    private lateinit var adapter: RecyclerViewAdapterMinhasVendas

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_minhas_vendas)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        adapter = RecyclerViewAdapterMinhasVendas(applicationContext)
        // Registering this activity routes the adapter's item clicks to clickItem.
        adapter.onClickItemListener = this

        // Starts from three columns; the count is computed once here, so the grid keeps it until
        // the activity is created again.
        val mNoOfColumns = calculateNumberOfColumns(3)
        val mGridLayoutManager = GridLayoutManager(applicationContext, mNoOfColumns)
        findViewById<RecyclerView>(R.id.recyclerViewMinhasVendas).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerViewMinhasVendas).layoutManager = mGridLayoutManager
        // Called last, after the adapter is attached, since its UI callback writes into adapter.
        carregaVendas()
    }

    override fun clickItem(obj: ObjetoVenda, posicao: Int) {

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        //Carrega o menu a partir do arquivo XML
        this.menuInflater.inflate(R.menu.menu_pdf_viewer, menu)
        return super.onCreateOptionsMenu(menu)
    }

    //Ações do menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen and btn_compartilhar starts sharing; every item, matched or not,
        // still goes on to super.
        val idMenuItemSelecionado = item.itemId
        when (idMenuItemSelecionado) {
            android.R.id.home -> {
                finish()
            }
            R.id.btn_compartilhar -> {
                compartilhar()
            }
            else -> {
            }
        }

        return super.onOptionsItemSelected(item)
    }
    /**
     * Example: base 3 on a large screen gives 4, and in landscape 4 × 1.6 = 6.4 truncates to 6.
     * Xlarge gives 5, then 8 in landscape; small gives 2, then 3. "undefined" matches no branch
     * and keeps the base, and small never goes below 1 because it subtracts only when numero > 1.
     */
    private fun calculateNumberOfColumns(base: Int): Int {
        var numero = base
        getScreenSizeCategory()?.let {
            when (it) {
                "xlarge" -> numero += 2
                "large" -> numero += 1
                "normal" -> {
                }
                "small" -> if (numero > 1) numero -= 1
            }
        }
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numero = (numero * 1.6).toInt()
        }
        return numero
    }

    /**
     * Masks screenLayout down to its size bits; any size without a matching constant gives
     * "undefined", so the result is never actually null.
     */
    private fun getScreenSizeCategory(): String? {
        val screenLayout = resources.configuration.screenLayout
        return when (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> "undefined"
        }
    }
    private fun carregaVendas() {
        // The progress bar shows and the message text hides before the fetch starts.
        findViewById<ProgressBar>(R.id.progressBarMinhasVendas).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewMinhasVendas).visibility = View.GONE
        // The DAO call runs off the main thread; views are touched only inside runOnUiThread.
        Thread(Runnable {
            val mensagem = PessoaDao.getMinhasVendas(applicationContext)
            runOnUiThread {

                // A null reply or any codigo other than 0 counts as failure: the progress bar
                // hides and the reply's own mensagem is shown, so a null reply leaves the text
                // empty.
                if(mensagem==null||mensagem.codigo!=0){
                    findViewById<ProgressBar>(R.id.progressBarMinhasVendas).visibility = View.GONE
                    findViewById<TextView>(R.id.textViewMinhasVendas).visibility=View.VISIBLE
                    findViewById<TextView>(R.id.textViewMinhasVendas).text=mensagem?.mensagem
                }else{
                    // A null obj becomes an empty list, so the empty-state branch below still
                    // runs.
                    @Suppress("UNCHECKED_CAST") val l = mensagem.obj as ArrayList<ObjetoVenda>? ?: ArrayList()
                    adapter.mObjetos=l
                    adapter.notifyDataSetChanged()
                    // An empty result shows nenhum_registro_encontrado; otherwise the message text
                    // is hidden.
                    if(adapter.mObjetos.isEmpty()){
                        findViewById<TextView>(R.id.textViewMinhasVendas).visibility=View.VISIBLE
                        findViewById<TextView>(R.id.textViewMinhasVendas).text=applicationContext.getString(R.string.nenhum_registro_encontrado)
                    }else{
                        findViewById<TextView>(R.id.textViewMinhasVendas).visibility=View.GONE
                    }
                    findViewById<ProgressBar>(R.id.progressBarMinhasVendas).visibility = View.GONE
                }

            }
        }).start()
    }
    /**
     * Reaches the activity only through a WeakReference, so every callback does nothing once the
     * activity is gone. Execute must be called on the UI thread, which compartilhar does.
     */
    private class GeraPdfAsyncTask internal constructor(actFav: ActivityMinhasVendas) : AsyncTask<Any, Any, TranslateMessage>() {
        /**
         * Shown in onPreExecute, then dismissed and cleared in onPostExecute.
         */
        var progressDialog: ProgressDialog?=null
        private val ref = WeakReference(actFav)
        /**
         * Set by doInBackground when PDF generation throws, and used by onPostExecute as a
         * fallback message.
         */
        var mensagemErro:String?=null
        /**
         * Shows a non-cancelable, indeterminate dialog; if building it fails, the exception text
         * appears as a toast instead.
         */
        override fun onPreExecute() {
            val pai = ref.get()
            pai?.let {
                try {
                    progressDialog = ProgressDialog(it)
                    progressDialog!!.setTitle(R.string.aguarde)
                    progressDialog!!.setMessage(it.getText(R.string.gerando_pdf))
                    progressDialog!!.isIndeterminate = true
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.show()
                }catch (e:Exception){
                    Toast.makeText(it.applicationContext,"$e", Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Expects a File as the first argument. The output name is the minhas_vendas string
         * lower-cased with spaces turned into hyphens, e.g. "Minhas Vendas" becomes
         * "minhas-vendas". Null is returned when the argument is not a File, with mensagemErro
         * left null, or when anything inside the try throws (including an empty argument list),
         * with mensagemErro set.
         */
        override fun doInBackground(vararg objects: Any?): TranslateMessage? {
            ref.get()?.let {
                try {
                    var translateMessage: TranslateMessage?=null
                    (objects[0] as? File)?.let { file->
                        translateMessage=CompartilhaImagemPDF(it.applicationContext,file, it.getString(R.string.minhas_vendas).toLowerCase().replace(" ","-")).gerarArquivo()
                    }
                    return translateMessage
                }catch (e:Exception){
                    mensagemErro=e.localizedMessage
                }
            }
            return null
        }

        /**
         * mensagemErro is shown when codigo is 0 but obj is not a File, and when there is no
         * result. Every other failure shows s?.mensagem.
         */
        override fun onPostExecute(s: TranslateMessage?) {
            ref.get()?.let {
                // Dismissed before any branch, so the dialog never outlives the task whatever the
                // outcome.
                progressDialog?.dismiss()
                progressDialog = null
                try {
                    if (s != null && s.codigo == 0) {
                        if(s.obj as? File !=null){
                            val file = s.obj as? File
                            // getUriForFile throws IllegalArgumentException when the file is
                            // outside the provider's configured paths; the catch below turns that
                            // into a toast.
                            val photoURI: Uri = FileProvider.getUriForFile(it.applicationContext, "br.com.norrivel.divalentini.fileprovider", file!!)
                            val share = Intent(Intent.ACTION_SEND)
                            share.putExtra(Intent.EXTRA_STREAM, photoURI)
                            // The grant flag lets the receiving app read the content URI without
                            // needing its own storage permission.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            share.type = "application/pdf"
                            it.startActivity(share)
                        }else if(!TextUtils.isEmpty(mensagemErro)){
                            Toast.makeText(it.applicationContext, mensagemErro, Toast.LENGTH_SHORT).show()
                        }else{
                            // Used when mensagemErro is null or empty.
                            Toast.makeText(it.applicationContext, R.string.erro_ao_carregar_o_pdf, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // On a null result or nonzero codigo, the reply's mensagem is preferred
                        // and mensagemErro fills in when it is null.
                        Toast.makeText(it.applicationContext, s?.mensagem ?: mensagemErro, Toast.LENGTH_SHORT).show()
                    }
                }catch (e:Exception){
                    Toast.makeText(it.applicationContext,"$e", Toast.LENGTH_LONG).show()
                }
            }
        }

    }

    /**
     * Both permissions are requested together. When both rationale checks
     * return true, an explanation is shown first and the request follows it.
     */
    private fun requestPermission() {
        // Called whenever compartilhar finds either permission missing; both are requested under
        // Keys.SOLICITA_PERMISSOES.
        val permissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, Keys.SOLICITA_PERMISSOES)
        } else {
            explicaEPedePermissoes(R.string.no_sd_permission, permissions, Keys.SOLICITA_PERMISSOES)
        }
    }

    private fun compartilhar(){
        // Both storage permissions must be granted; otherwise this tap only requests them.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Drawing happens here on the UI thread; only JPEG compression and file writing
                // move to the worker.
                val view = findViewById<FrameLayout>(R.id.frameLayoutContainer)!!
                // The size comes from the first child when there is one, else from the container.
                // A zero width or height makes createBitmap throw, which the outer catch shows as
                // a toast.
                val largura=view.getChildAt(0)?.width ?: view.width
                val altura=view.getChildAt(0)?.height ?: view.height
                val bitmap = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Filled with colorPrimaryAtenuado first, since JPEG has no alpha and transparent
                // areas would otherwise turn black.
                canvas.drawColor(ContextCompat.getColor(applicationContext, R.color.colorPrimaryAtenuado))
                view.draw(canvas)
                Thread(Runnable {
                    try {
                        // A fixed name in cacheDir, so each share overwrites the previous
                        // snapshot.
                        val fileCompartilharImagem: File = File(cacheDir, "compartilhar.jpeg")
                        // use closes the stream even if compress throws; JPEG quality is 90.
                        FileOutputStream(fileCompartilharImagem).use { fileOutputStream ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
                            fileOutputStream.flush()
                        }
                        // The bitmap is no longer needed once written, so its pixel memory is
                        // released here.
                        bitmap.recycle()
                        System.gc()
                        // Back on the UI thread because AsyncTask.execute must be called there.
                        runOnUiThread {
                            val asyncTask = GeraPdfAsyncTask(this)
                            asyncTask.execute(fileCompartilharImagem)
                        }
                    } catch (e: Exception) {
                        // Failures on the worker thread are reported as a toast posted back to the
                        // UI thread.
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(applicationContext,e.localizedMessage,Toast.LENGTH_LONG).show()
                        }
                    }
                }).start()
            }catch (e:Exception){
                e.printStackTrace()
                Toast.makeText(applicationContext,e.localizedMessage,Toast.LENGTH_LONG).show()
            }
        } else {
            requestPermission()
        }
    }
}
