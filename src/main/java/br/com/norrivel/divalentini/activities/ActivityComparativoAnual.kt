/*
 * Shows a yearly comparison of two lists of MetaMensal records in a grid RecyclerView, where the
 * header and footer span the whole row, and lets the user share that view as a PDF. onCreate
 * builds the adapter and the grid. carregaComparativoAnual then queries VendaDAO on a worker
 * thread using the adapter's anoAzul, anoVermelho and modoSelecionado, and hands the two result
 * lists back to the adapter on the UI thread. Sharing needs both storage permissions first.
 * getScreenshot renders every adapter position off-screen into one bitmap, a worker thread writes
 * it as a JPEG, and GeraPdfAsyncTask turns that file into a PDF through CompartilhaImagemPDF and
 * sends it with an ACTION_SEND intent.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.collection.LruCache
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterComparativoAnual
import br.com.norrivel.divalentini.dao.VendaDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.MetaMensal
import br.com.norrivel.divalentini.reports.CompartilhaImagemPDF

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The adapter's data lists and its year and mode fields are the shared state here: the loader
 * writes the lists, and both the loader and the screenshot read from the adapter.
 */
class ActivityComparativoAnual : AppCompatActivity(), RecyclerViewAdapterComparativoAnual.itemClickListener {

    companion object {
        /**
         * Holds the activity only through a WeakReference, so the running task does not keep a
         * finished activity in memory; each callback returns without doing anything once ref.get()
         * is null.
         */
        private class GeraPdfAsyncTask(actFav: ActivityComparativoAnual): AsyncTask<Any, Any, TranslateMessage>(){
            private val ref: WeakReference<ActivityComparativoAnual> = WeakReference(actFav)
            /**
             * Created in onPreExecute and dismissed in onPostExecute; it is not cancelable, so it
             * stays up until the PDF step ends.
             */
            private var progressDialog: ProgressDialog? = null
            /**
             * Written on the background thread when PDF generation throws, and read in
             * onPostExecute as a fallback error text.
             */
            private var mensagemErro: String? = null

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
                    } catch (ex: Exception) {
                        Toast.makeText(
                            activity.applicationContext,
                            ex.toString(), Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            override fun doInBackground(vararg params: Any): TranslateMessage? {
                val activity = ref.get()
                if (activity != null) {
                    try {
                        // The first parameter must be the JPEG File written by compartilhar;
                        // anything else leads to a null result, which onPostExecute reports as the
                        // generic PDF error.
                        val file = params[0] as? File
                        if (file != null) {
                            // Derives the output name from a localized string by lowercasing it
                            // and turning spaces into hyphens, e.g. "Comparativo Anual" becomes
                            // "comparativo-anual".
                            val fileName = activity.getString(R.string.comparativo_anual).lowercase(Locale.getDefault()).replace(" ", "-")
                            return CompartilhaImagemPDF(activity.applicationContext, file, fileName).gerarArquivo()
                        }
                    } catch (ex: Exception) {
                        mensagemErro = ex.localizedMessage
                    }
                }
                // Reached when the activity is gone, the parameter is not a File, or generation
                // threw an exception.
                return null
            }

            override fun onPostExecute(result: TranslateMessage?) {
                val activity = ref.get()
                if (activity != null) {
                    progressDialog?.dismiss()
                    progressDialog = null
                    try {
                        // Success means codigo 0 with a File in obj; any other result shows
                        // result.mensagem, then mensagemErro, then the generic string, taking the
                        // first one that is not null.
                        if (result != null && result.codigo == 0) {
                            when (val obj = result.obj) {
                                is File -> {
                                    // getUriForFile throws if the authority or the file path is
                                    // not covered by a FileProvider configuration; that exception
                                    // lands in the catch below and is shown as a Toast.
                                    val uri = FileProvider.getUriForFile(
                                        activity.applicationContext,
                                        "br.com.norrivel.divalentini.fileprovider",
                                        obj
                                    )
                                    val share = Intent(Intent.ACTION_SEND)
                                    share.putExtra(Intent.EXTRA_STREAM, uri)
                                    // Without this flag the receiving app cannot open the content
                                    // URI.
                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    share.type = "application/pdf"

                                    // No chooser is wrapped around the intent; if no app handles
                                    // it, the exception is caught below and shown as a Toast.
                                    activity.startActivity(share)
                                }
                                else -> {
                                    if (!TextUtils.isEmpty(mensagemErro))
                                        Toast.makeText(activity.applicationContext, mensagemErro, Toast.LENGTH_SHORT).show()
                                    else Toast.makeText(activity.applicationContext, R.string.erro_ao_carregar_o_pdf, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        else Toast.makeText(activity.applicationContext, result?.mensagem ?: mensagemErro ?: activity.getString(R.string.erro_ao_carregar_o_pdf), Toast.LENGTH_SHORT).show()
                    } catch (ex: Exception) {
                        Toast.makeText(
                            activity.applicationContext,
                            ex.toString(),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    private lateinit var adapter: RecyclerViewAdapterComparativoAnual

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comparativo_anual)
        //Habilitando suporte para os botoes na ToolBar
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        // The adapter must exist before the span lookup is set, because getSpanSize queries its
        // view types.
        adapter = RecyclerViewAdapterComparativoAnual(applicationContext)
        adapter.onClickItemListener = this

        // Computed once per onCreate. A rotation recreates the activity by default, so the count
        // follows the new orientation.
        val columns: Int = calculateNumberOfColumns(3)
        val layoutManager = GridLayoutManager(applicationContext, columns)
        // Header and footer span the whole row; each MetaMensal cell spans 1.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItemViewType(position)) {
                    adapter.TYPE_HEADER -> columns
                    adapter.TYPE_FOOTER -> columns
                    adapter.TYPE_OBJETO -> 1
                    else -> -1
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerViewComparativoAnual).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerViewComparativoAnual).layoutManager = layoutManager

        // First load, using whatever years and mode the adapter starts with.
        carregaComparativoAnual()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_pdf_viewer, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // Sharing starts here; the call returns to super afterwards, so the item is not
            // reported as consumed.
            R.id.btn_compartilhar -> compartilhar()
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts from baseColumns, adjusts for the screen size, then scales by 1.6 in landscape,
     * truncating the result. With base 3: small gives 2, normal 3, large 4, xlarge 5; in landscape
     * these become 3, 4, 6 and 8 (3×1.6=4.8 becomes 4). The small branch only subtracts when there
     * is more than one column, so the count never drops below 1 for a positive base.
     */
    private fun calculateNumberOfColumns(baseColumns: Int): Int {
        var columns = baseColumns

        // Obter a categoria de tamanho da tela
        val screenSize = getScreenSizeCategory()

        // Ajustar o número de colunas com base no tamanho da tela
        columns += when (screenSize) {
            "small" -> if (columns > 1) -1 else 0 // Menos colunas para telas pequenas
            "large" -> 1 // Mais colunas para telas grandes
            "xlarge" -> 2 // Ainda mais colunas para telas muito grandes
            else -> 0
        }

        // Ajustar o número de colunas com base na orientação
        columns = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (columns * 1.6).toInt() // Aumentar as colunas no modo paisagem
        } else {
            columns // Manter as colunas no modo retrato
        }

        return columns
    }

    /**
     * Masks screenLayout down to its size bits. Only "small", "large" and "xlarge" change the
     * column count; "normal" and "undefined" add nothing.
     */
    private fun getScreenSizeCategory(): String {
        return when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> "undefined"
        }
    }

    /**
     * Shows the spinner and hides the message before the query, because the result arrives later
     * on the UI thread through runOnUiThread.
     */
    private fun carregaComparativoAnual(){
        findViewById<ProgressBar>(R.id.progressBarComparativoAnual).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewComparativoAnual).visibility = View.GONE

        Thread(Runnable {
            // Runs off the main thread. The query reads the adapter's current selection, and the
            // result is expected to carry the blue list at params[0] and the red list at
            // params[1].
            val msg = VendaDAO.getComparativoAnual(applicationContext, adapter.anoAzul, adapter.anoVermelho, adapter.modoSelecionado)
            runOnUiThread {
                if (msg != null && msg.codigo == 0) {
                    // The is check only confirms a list; the cast does not verify element types. A
                    // missing or non-list entry becomes an empty list, so the adapter never
                    // receives null here.
                    adapter.mMetasAzul = if (msg.params?.get(0) is ArrayList<*>) {
                        (msg.params?.get(0) as? ArrayList<MetaMensal>) ?: arrayListOf()
                    } else arrayListOf()
                    adapter.mMetasVermelho = if (msg.params?.get(1) is ArrayList<*>) {
                        (msg.params?.get(1) as? ArrayList<MetaMensal>) ?: arrayListOf()
                    } else arrayListOf()
                    adapter.notifyDataSetChanged()

                    // The "no records" text appears only when both lists are empty; if either one
                    // has data, the grid shows it and the text stays hidden.
                    if (adapter.mMetasAzul.isNullOrEmpty()) {
                        if (adapter.mMetasVermelho.isNullOrEmpty()) {
                            findViewById<TextView>(R.id.textViewComparativoAnual).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.textViewComparativoAnual).text = applicationContext.getString(R.string.nenhum_registro_encontrado)
                        }
                        else {
                            findViewById<TextView>(R.id.textViewComparativoAnual).visibility = View.GONE
                        }
                    }
                    else findViewById<TextView>(R.id.textViewComparativoAnual).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.progressBarComparativoAnual).visibility = View.GONE
                }
                else {
                    findViewById<ProgressBar>(R.id.progressBarComparativoAnual).visibility = View.GONE
                    findViewById<TextView>(R.id.textViewComparativoAnual).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewComparativoAnual).text = msg?.mensagem
                }
            }
        }).start()
    }

    private fun requestPermission(){
        val PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Permissions are requested when the rationale flag is false for either one. Otherwise an
        // explanation is shown first and the request follows it.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[0])
            || !ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[1])){
            ActivityCompat.requestPermissions(this, PERMISSIONS,Keys.SOLICITA_PERMISSOES)
        } else {
            explicaEPedePermissoes(R.string.no_sd_permission, PERMISSIONS, Keys.SOLICITA_PERMISSOES)
        }
    }

    /**
     * Needs both storage permissions before it does anything; otherwise it only asks for them, and
     * the user must tap share again. The screenshot is taken on the UI thread because it creates,
     * binds and measures views. Encoding the JPEG and writing it run on a worker thread, and the
     * AsyncTask is started back on the UI thread.
     */
    private fun compartilhar() {
        val permissionStatus1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionStatus2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permissionStatus1 == PackageManager.PERMISSION_GRANTED && permissionStatus2 == PackageManager.PERMISSION_GRANTED) {
            try{
                val bitmap = getScreenshot()
                Thread(Runnable {
                    try {
                        // Fixed name in cacheDir, so each share overwrites the previous image.
                        val file = File(cacheDir, "compartilhar.jpeg")
                        val outputStream = FileOutputStream(file)
                        bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                        outputStream.flush()
                        outputStream.close()
                        // The bitmap is no longer needed once compressed, so it is released before
                        // the PDF step begins.
                        bitmap?.recycle()
                        System.gc()
                        runOnUiThread {
                            // Inside a Kotlin lambda, this is the activity, which is what
                            // GeraPdfAsyncTask needs.
                            GeraPdfAsyncTask(this).execute(file)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                }).start()
            } catch (e: Exception){
                // Catches failures of getScreenshot itself; for example, createBitmap throws when
                // the RecyclerView width or the summed height is 0.
                e.printStackTrace()
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
        else requestPermission()
    }

    /**
     * Binds every adapter position into a new view holder off-screen, measures it, and stores its
     * drawing cache in bitmapCache under the position index. It also records the item's x offset
     * in coordenadas. The header (index 0) and footer (last index) use the full RecyclerView width
     * at x 0. Grid items use a width of RecyclerView width / columns and an x of column × that
     * width. A second pass draws these bitmaps onto one canvas as wide as the RecyclerView.
     */
    private fun getScreenshot(): Bitmap {
        val totalAdapter: Int = adapter.itemCount
        val paint = Paint()

        // Calculate image size
        var height = 0

        // Definir o tamanho da memória disponível para o cache (1/8 da memória total)
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        // LruCache is built here without a sizeOf override, so each entry counts as 1 and this
        // value caps the number of cached bitmaps.
        val cacheSize = maxMemory / 8

        // Inicializar o LruCache
        val bitmapCache =
            LruCache<String, Bitmap>(cacheSize)

        var items = 0
        // Must match the column count used in onCreate, or the offsets here would not match the
        // on-screen grid.
        val columns: Int = calculateNumberOfColumns(3)
        val coordenadas: MutableList<Float> = mutableListOf()
        for(index in 0 until totalAdapter){
            val holder2 = adapter.createViewHolder(findViewById<RecyclerView>(R.id.recyclerViewComparativoAnual), adapter.getItemViewType(index))
            adapter.bindViewHolder(holder2, index)
            if (index != 0){
                if (index != adapter.itemCount-1) {
                    // items is the column within the current row and wraps to 0 after the last
                    // column; with 3 columns it runs 0, 1, 2, 0, 1, 2.
                    if (items > columns-1) items = 0
                    // Integer division comes before the float conversion: 1080 px across 3 columns
                    // gives 360.
                    val widthItem: Float = (findViewById<RecyclerView>(R.id.recyclerViewComparativoAnual).width / columns).toFloat()
                    holder2.itemView.measure(
                        View.MeasureSpec.makeMeasureSpec(widthItem.toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                    // With a 360 px width the offsets are 0, 360, 720, then 0 again for the next
                    // row.
                    coordenadas.add(holder2.itemView.measuredWidth * items.toFloat())
                    items++
                }
                else {
                    holder2.itemView.measure(
                        View.MeasureSpec.makeMeasureSpec(findViewById<RecyclerView>(R.id.recyclerViewComparativoAnual).width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                    coordenadas.add(0.0f)
                }
            }
            else {
                holder2.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(findViewById<RecyclerView>(R.id.recyclerViewComparativoAnual).width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                coordenadas.add(0.0f)
            }

            // Off-screen views have no parent layout pass, so they are laid out at their measured
            // size before the drawing cache is built.
            holder2.itemView.layout(0, 0, holder2.itemView.measuredWidth, holder2.itemView.measuredHeight)
            holder2.itemView.isDrawingCacheEnabled = true
            holder2.itemView.buildDrawingCache()
            val drawingCache = holder2.itemView.drawingCache
            // A null cache (for example, a view too large to cache) leaves no entry for this
            // index, so the drawing loop skips it.
            if (drawingCache != null) bitmapCache.put(index.toString(), drawingCache)
            // Height grows once per row, when the item sits at x 0, using that first item's
            // height; the header and footer always add theirs. Rows are assumed to be as tall as
            // their first item.
            if (coordenadas[coordenadas.lastIndex] == 0.0f) height += holder2.itemView.measuredHeight
        }

        val totalwidth: Float = findViewById<RecyclerView>(R.id.recyclerViewComparativoAnual).measuredWidth.toFloat()
        // A zero width or zero height makes createBitmap throw, which reaches the outer catch in
        // compartilhar.
        val returnedBitmap = Bitmap.createBitmap(totalwidth.toInt(), height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(returnedBitmap)
        val bgColor = ContextCompat.getColor(applicationContext, R.color.colorPrimaryAtenuado)
        // Fills the background first so any gaps between cells show the atenuado primary color.
        canvas.drawColor(bgColor)
        var posicaoVertical = 0
        for (index in 0 until totalAdapter) {
            // Falls back to x 0 if a position has no recorded offset.
            val posicaoX = coordenadas.getOrNull(index) ?: 0.0f
            val bigBitmap: Bitmap? = bitmapCache.get(index.toString())
            if (bigBitmap != null) {
                canvas.drawBitmap(bigBitmap, posicaoX, posicaoVertical.toFloat(), paint)
                // With the header at index 0, items 1..columns fill the first row, so the row ends
                // at an index divisible by columns (3 columns: index 3, 6, ...); the last grid item,
                // just before the footer, also ends a row.
                if (index == 0 || index % columns == 0 || index == totalAdapter - 2) posicaoVertical += bigBitmap.height
                // Each cached bitmap is recycled right after drawing, so bitmapCache cannot be
                // drawn a second time.
                bigBitmap.recycle()
            }
        }
        return returnedBitmap
    }

    /**
     * Listener callback from the adapter; it reruns the load, which reads the adapter's current
     * anoAzul, anoVermelho and modoSelecionado.
     */
    override fun recarregaInformacoes() {
        carregaComparativoAnual()
    }

    override fun clickItem(obj: MetaMensal, posicao: Int) {

    }
}
