/*
 * Shows the records returned by TituloDAO.getInadinplencia in a grid and lets the user share that
 * screen as a PDF. onCreate attaches the adapter and a grid whose column count depends on screen
 * size and orientation, then carregaInadimplencia loads the data on a plain thread and posts it
 * back with runOnUiThread. The share menu item runs compartilhar, which needs both storage
 * permissions, draws the container into a bitmap, writes it as a JPEG in the cache on a worker
 * thread, and hands that file to GeraPdfAsyncTask, which builds the PDF and opens a send chooser.
 * Tapping an item opens ActivityTitulosAtrasados for that item's period.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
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
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterInadinplencia
import br.com.norrivel.divalentini.dao.TituloDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.ObjetoTitulo
import br.com.norrivel.divalentini.reports.CompartilhaImagemPDF

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class ActivityInadinplencia : AppCompatActivity(), RecyclerViewAdapterInadinplencia.itemClickListener {

    /**
     * Assigned in onCreate before carregaInadimplencia and clickItem read it; using it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: RecyclerViewAdapterInadinplencia

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inadinplencia)
        var actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        adapter = RecyclerViewAdapterInadinplencia(applicationContext)
        adapter.onClickItemListener = this
        // Starts from two columns, which calculateNumberOfColumns adjusts for screen size and
        // orientation.
        val numColumns = calculateNumberOfColumns(2)
        val layoutManager = GridLayoutManager(applicationContext, numColumns)
        findViewById<RecyclerView>(R.id.recyclerViewInadinplencia).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerViewInadinplencia).layoutManager = layoutManager
        // Loading starts only after the adapter is attached, so the posted results land in the
        // adapter the RecyclerView shows.
        carregaInadimplencia()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_pdf_viewer, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.btn_compartilhar -> compartilhar()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Small screens drop one column but never go below one, normal and undefined keep the base,
     * large adds one and xlarge adds two; landscape then multiplies by 1.6 and truncates. For
     * example, base 2 on a large landscape screen gives 3, then 4.8, so 4 columns; on a small
     * landscape screen it gives 1, then 1.6, so 1.
     */
    private fun calculateNumberOfColumns(tamanhoPadrao: Int): Int {
        var numColunas = tamanhoPadrao
        when (getScreenSizeCategory()) {
            "small" -> {
                if (numColunas > 1)
                    numColunas--
            }
            "normal" -> {
            }
            "large" -> numColunas++
            "xlarge" -> numColunas += 2
        }
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            var numColunasDouble = numColunas.toDouble()
            numColunasDouble *= 1.6
            numColunas = numColunasDouble.toInt()
        }
        return numColunas
    }

    private fun getScreenSizeCategory(): String {
        // screenLayout packs other flags into the same int, so the mask keeps only the size bits
        // before comparing.
        val screenLayout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return when (screenLayout) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> "undefined"
        }
    }

    private fun carregaInadimplencia() {
        findViewById<ProgressBar>(R.id.progressBarInadinplencia).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewInadinplencia).visibility = View.GONE

        // The DAO call runs off the main thread, and every view change goes through runOnUiThread
        // because views may only be touched on the main thread.
        val thread = Thread(Runnable {
            val translateMessage = TituloDAO().getInadinplencia(applicationContext)
            runOnUiThread {
                // Success needs a non-null result with codigo 0; anything else shows the result's
                // mensagem, which is blank when the result itself is null.
                if (translateMessage != null && translateMessage.codigo == 0) {
                    // A null obj falls back to an empty list, which then shows the no-records
                    // text.
                    adapter.mObjetos = translateMessage.obj as ArrayList<ObjetoTitulo>? ?: arrayListOf()
                    adapter.notifyDataSetChanged()
                    if (adapter.mObjetos.isEmpty()) {
                        findViewById<TextView>(R.id.textViewInadinplencia).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textViewInadinplencia).text = applicationContext.getString(R.string.nenhum_registro_encontrado)
                    } else {
                        findViewById<TextView>(R.id.textViewInadinplencia).visibility = View.GONE
                    }
                    findViewById<ProgressBar>(R.id.progressBarInadinplencia).visibility = View.GONE
                } else {
                    findViewById<ProgressBar>(R.id.progressBarInadinplencia).visibility = View.GONE
                    findViewById<TextView>(R.id.textViewInadinplencia).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewInadinplencia).text = translateMessage?.mensagem
                }

            }
        })
        thread.start()
    }

    /**
     * Requests both permissions directly unless a rationale is due for both; only then does
     * explicaEPedePermissoes show R.string.no_sd_permission before asking.
     */
    private fun requestPermission() {
        val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val explicaEscrita = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val explicaLeitura = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (!explicaEscrita || !explicaLeitura) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, Keys.SOLICITA_PERMISSOES)
        } else {
            explicaEPedePermissoes(R.string.no_sd_permission, PERMISSIONS, Keys.SOLICITA_PERMISSOES)
        }
    }

    private fun compartilhar() {
        val permissionWrite = ActivityCompat.checkSelfPermission(this@ActivityInadinplencia, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionRead = ActivityCompat.checkSelfPermission(this@ActivityInadinplencia, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Both permissions must be granted; otherwise this call only requests them, and no image
        // is produced.
        if (permissionWrite == PackageManager.PERMISSION_GRANTED && permissionRead == PackageManager.PERMISSION_GRANTED) {
            try {
                val frameLayoutContainer = findViewById<FrameLayout>(R.id.frameLayoutContainer)
                // Uses the first child's size when the container has one, so the bitmap matches
                // the content rather than the frame. A zero width or height makes createBitmap
                // throw, which the outer catch shows as a toast.
                val height = if (frameLayoutContainer.childCount > 0) frameLayoutContainer.getChildAt(0).height else frameLayoutContainer.height
                val width = if (frameLayoutContainer.childCount > 0) frameLayoutContainer.getChildAt(0).width else frameLayoutContainer.width
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The background is filled first because JPEG keeps no alpha, so transparent areas
                // come out in this colour.
                canvas.drawColor(ContextCompat.getColor(applicationContext, R.color.colorPrimaryAtenuado))
                // Drawing stays on the main thread; only compression and file writing move to the
                // worker thread.
                frameLayoutContainer.draw(canvas)
                val thread = Thread {
                    try {
                        // A fixed name in cacheDir, so each share overwrites the previous image.
                        val file = File(cacheDir, "compartilhar.jpeg")
                        val outputStream = FileOutputStream(file)
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                            outputStream.flush()
                        } finally {
                            outputStream.close()
                        }

                        // The bitmap is no longer used once written, so its pixel memory is
                        // released here.
                        bitmap.recycle()
                        System.gc()

                        runOnUiThread {
                            // AsyncTask.execute must be called on the main thread, hence the hop
                            // back.
                            GeraPdfAsyncTask(this).execute(file)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                thread.start()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
            }

        } else {
            requestPermission()
        }

    }

    /**
     * Holds the activity only through a WeakReference, and every callback does nothing when the
     * activity has already been collected.
     */
    private class GeraPdfAsyncTask(actFav: ActivityInadinplencia): AsyncTask<Any, Any, TranslateMessage>() {

        private val ref: WeakReference<ActivityInadinplencia> = WeakReference(actFav)

        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        var progressDialog: ProgressDialog? = null
        /**
         * Set only when doInBackground catches an exception; onPostExecute falls back to it for
         * the message.
         */
        var mensagemErro: String? = null

        override fun onPreExecute() {
            val activity = ref.get()

            if (activity != null) {
                try {
                    progressDialog = ProgressDialog(activity)
                    progressDialog?.setTitle(R.string.aguarde)
                    progressDialog?.setMessage(activity.getText(R.string.gerando_pdf))
                    progressDialog?.isIndeterminate = true
                    progressDialog?.setCancelable(false)
                    progressDialog?.show()
                } catch (e: Exception) {
                    Toast.makeText(activity.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Returns null when the activity is gone, the first parameter is not a File, or PDF
         * generation throws.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = ref.get()

            var translateMessage: TranslateMessage? = null

            if (activity != null) {
                try {
                    val file = params[0]
                    if (file is File) {
                        // The PDF name comes from R.string.inadimplencia lowercased with spaces
                        // turned into hyphens, so "Some Text" becomes "some-text".
                        val nomeArquivo = (activity.getString(R.string.inadimplencia).toLowerCase()).replace(" ", "-")
                        translateMessage = CompartilhaImagemPDF(activity.applicationContext, file, nomeArquivo).gerarArquivo()
                    }
                } catch (e: Exception) {
                    mensagemErro = e.localizedMessage
                }
            }
            return translateMessage
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val activity = ref.get()

            if (activity != null) {

                progressDialog?.dismiss()
                progressDialog = null

                try {
                    if (result != null && result.codigo == 0) {
                        val pdfGerado = result.obj

                        var arquivo: File? = null

                        if (pdfGerado is File) {
                            arquivo = pdfGerado
                        }

                        // mensagemErro is shown here for a successful result that carries no
                        // File, and in the else below when there is no result.
                        if (arquivo != null) {
                            // The authority must match a FileProvider declared for the app; a file
                            // outside its configured paths makes this throw, which the catch below
                            // shows as a toast.
                            val uriPdf = FileProvider.getUriForFile(activity.applicationContext, "br.com.norrivel.divalentini.fileprovider", arquivo)
                            val intent = Intent()
                            intent.action = Intent.ACTION_SEND
                            intent.putExtra(Intent.EXTRA_STREAM, uriPdf)
                            // Without this flag the receiving app could not open the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.type = "application/pdf"
                            activity.startActivity(intent)
                        } else if (!TextUtils.isEmpty(mensagemErro)) {
                            Toast.makeText(activity.applicationContext, mensagemErro, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(activity.applicationContext, R.string.erro_ao_carregar_o_pdf, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Shows the result's own message first, then the caught exception's
                        // message, then the generic PDF error string.
                        Toast.makeText(activity.applicationContext, result?.mensagem ?: mensagemErro ?: activity.getString(R.string.erro_ao_carregar_o_pdf), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The tapped item's period is always sent as periodo_min. For a three-item list, tapping the
     * second item also sends the third item's period as periodo_max, while tapping the last item
     * sends no upper bound.
     */
    override fun clickItem(obj: ObjetoTitulo, posicao: Int) {
        val intent = Intent(applicationContext, ActivityTitulosAtrasados::class.java)
        intent.putExtra("periodo_min", obj.periodo)
        val index = adapter.mObjetos.indexOfFirst {
            obj.periodo == it.periodo
        }
        // The next period in the list, when there is one, bounds the range
        if (index+1 < adapter.mObjetos.size) {
            intent.putExtra("periodo_max", adapter.mObjetos[index+1].periodo)
        }
        startActivity(intent)
    }
}
