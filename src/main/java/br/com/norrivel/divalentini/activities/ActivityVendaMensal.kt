/*
 * Shows one year of monthly MetaMensal entries in a grid and can share that grid as a PDF.
 * onCreate sets up the adapter with the current year and a column count based on screen size and
 * orientation, then carregaVendaMensal loads the data on a worker thread and applies it on the UI
 * thread. Sharing runs in a fixed order: compartilhar checks storage permissions, getScreenshot
 * draws every adapter item into one bitmap, a worker thread writes it as a JPEG in cacheDir, and
 * GeraPdfAsyncTask turns that file into a PDF and sends it out. The adapter holds the shared
 * state: anoSelecionado, modoSelecionado and mMetas.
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
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterVendaMensal
import br.com.norrivel.divalentini.dao.VendaDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.MetaMensal
import br.com.norrivel.divalentini.reports.CompartilhaImagemPDF

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale

/**
 * Implements the adapter's itemClickListener, so the adapter can call back into
 * recarregaInformacoes and clickItem.
 */
class ActivityVendaMensal: AppCompatActivity(), RecyclerViewAdapterVendaMensal.itemClickListener {

    /**
     * Assigned at the start of onCreate, before any load or screenshot reads it.
     */
    private lateinit var adapter: RecyclerViewAdapterVendaMensal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_venda_mensal)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        adapter = RecyclerViewAdapterVendaMensal(applicationContext)
        adapter.onClickItemListener = this
        // Starts on the current year, and carregaVendaMensal passes it to VendaDAO as a string.
        adapter.anoSelecionado = Calendar.getInstance().get(Calendar.YEAR)
        // getScreenshot uses the same base of 3, so the shared image lays out its rows like the
        // on-screen grid.
        val qtde = calculateNumberOfColumns(3)
        val layoutManager = GridLayoutManager(applicationContext,qtde)
        // The header and footer take the whole row and each MetaMensal cell takes 1.
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItemViewType(position)) {
                    adapter.TYPE_HEADER -> layoutManager.spanCount
                    adapter.TYPE_FOOTER -> layoutManager.spanCount
                    adapter.TYPE_OBJETO -> 1
                    else -> -1
                }
            }
        })

        val recyclerViewVenda = findViewById<RecyclerView>(R.id.recyclerViewVendaMensal)
        recyclerViewVenda.setAdapter(adapter)
        findViewById<RecyclerView>(R.id.recyclerViewVendaMensal).setLayoutManager(layoutManager)
        // First load. recarregaInformacoes repeats it with whatever year and mode the adapter then
        // holds.
        carregaVendaMensal()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_pdf_viewer, menu)
        // menu_pdf_viewer supplies the btn_compartilhar item handled below.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.btn_compartilhar -> {
                compartilhar()
            }
            android.R.id.home -> {
                finish()
            }
        }
        // Both handled items still fall through to super, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts from qtdeColuna and adjusts it by screen size: small takes away one but never goes
     * below 1, large adds 1, xlarge adds 2, and normal or undefined leave it as is. Landscape then
     * multiplies by 1.6 and truncates. With 3 columns: small portrait gives 2, large portrait 4,
     * normal landscape 4 (4.8 truncated), and xlarge landscape 8 (5 × 1.6).
     */
    private fun calculateNumberOfColumns(qtdeColuna : Int) : Int{
        var qtdeC = qtdeColuna;
        when(getScreenSizeCategory()) {
            "small" -> {
                if(qtdeC > 1) {
                    qtdeC--;
                }
            }
            "normal" -> {
            }
            "large" -> {
                qtdeC++;
            }
            "xlarge" -> {
                qtdeC += 2;
            }
        }
        return if(resources.configuration.orientation==Configuration.ORIENTATION_LANDSCAPE)
            (qtdeC * 1.6).toInt()
        else
            qtdeC
    }

    private fun getScreenSizeCategory(): String {
        // The mask keeps only the size bits of screenLayout, so the when below can match them.
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        return when(screenSize) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> "undefined"
        }
    }

    /**
     * Shows the progress bar and hides the message, then runs VendaDAO.getVendaAnual on a new
     * thread and applies the result on the UI thread. A result counts as success only when it is
     * non-null with code 0. If obj is not an ArrayList, the cast gives null and the grid is left
     * with an empty list. Otherwise the text shows the returned message, or null when the call
     * returned nothing.
     */
    private fun carregaVendaMensal() {
        findViewById<ProgressBar>(R.id.progressBarVendaMensal).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewVendaMensal).visibility = View.GONE
        Thread {
            val retorno = VendaDAO.getVendaAnual(applicationContext, adapter.anoSelecionado.toString(),
                adapter.modoSelecionado.toString())
            runOnUiThread {
                if(retorno != null && retorno.getCodigo()==0) {
                    val lista = retorno.getObj() as? ArrayList<MetaMensal>
                    adapter.mMetas = lista ?: ArrayList<MetaMensal>()
                    adapter.notifyDataSetChanged()
                    // An empty successful result shows the no-records text instead of a blank
                    // grid.
                    if(adapter.mMetas.isEmpty()) {
                        findViewById<TextView>(R.id.textViewVendaMensal).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textViewVendaMensal).text = applicationContext.getString(R.string.nenhum_registro_encontrado)
                    } else {
                        findViewById<TextView>(R.id.textViewVendaMensal).visibility = View.GONE
                    }
                    findViewById<ProgressBar>(R.id.progressBarVendaMensal).visibility = View.GONE
                } else {
                    findViewById<ProgressBar>(R.id.progressBarVendaMensal).visibility = View.GONE
                    findViewById<TextView>(R.id.textViewVendaMensal).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewVendaMensal).text = retorno?.getMensagem()
                }
            }
        }.start()
    }

    /**
     * Asks for both storage permissions directly unless the rationale flag is true for both of
     * them. Only in that case does explicaEPedePermissoes show R.string.no_sd_permission first.
     * Both paths use request code Keys.SOLICITA_PERMISSOES.
     */
    private fun requestPermission() {
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ) {
            ActivityCompat.requestPermissions(this, perms,
                Keys.SOLICITA_PERMISSOES);
        } else {
            explicaEPedePermissoes(R.string.no_sd_permission, perms, Keys.SOLICITA_PERMISSOES)
        }
    }

    /**
     * Both storage permissions must be granted, otherwise it only requests them. The screenshot is
     * built here on the UI thread because it creates, binds and measures views. Compressing and
     * writing the file happen on a worker thread.
     */
    private fun compartilhar() {
        val hasWritePermissionExt = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val hasReadPermissionExt = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (hasWritePermissionExt == PackageManager.PERMISSION_GRANTED
            && hasReadPermissionExt == PackageManager.PERMISSION_GRANTED) {
            try {
                val bitmap = getScreenshot()
                Thread(Runnable {
                    try {
                        var file: File? = null
                        // Uses a fixed name in cacheDir, so each share overwrites the previous
                        // image.
                        file = File(cacheDir, "compartilhar.jpeg")
                        val fOut = FileOutputStream(file)
                        // JPEG at quality 90. If getScreenshot returned null, nothing is written
                        // and the file is left empty.
                        bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, fOut)
                        fOut.flush()
                        fOut.close()
                        // The bitmap is no longer needed once it is compressed, so it is freed
                        // before the PDF step.
                        bitmap?.recycle()
                        System.gc()
                        runOnUiThread {
                            // AsyncTask.execute must be called on the UI thread, which is why it
                            // is posted through runOnUiThread.
                            GeraPdfAsyncTask(this)
                                .execute(file)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                }).start()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        } else requestPermission()
    }

    // Renders every adapter item off-screen and stitches them into a single bitmap
    private fun getScreenshot(): Bitmap? {
        // Creates and binds a fresh view holder for each position. The header at 0 and the footer
        // at the last position are measured at the full RecyclerView width with x offset 0. Every
        // other item is measured at width/quantidade. alturaView adds the height of each entry
        // whose offset is 0, which covers the header, the footer and the first cell of each row.
        // With 3 columns and 7 items it adds the heights of items 0, 1, 4 and 6, so it assumes
        // cells in a row share one height.
        var bitmap: Bitmap? = null
        var alturaView = 0
        val itemCount = adapter.getItemCount()
        val mPaint = Paint()
        val cacheSize : Int = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val quantidade = calculateNumberOfColumns(3)
        // Keys are position strings, so the drawing loop can look bitmaps up by index.
        val mLruCache = LruCache<String, Bitmap>(cacheSize / 8)
        // Holds one x offset per position, in position order, and is read by index when drawing.
        val listaLargura : ArrayList<Float> = arrayListOf()
        var coluna = 0
        for (i in 0 until itemCount) {
            val viewHolder = adapter.createViewHolder(
                findViewById<RecyclerView>(R.id.recyclerViewVendaMensal),
                adapter.getItemViewType(i)
            )
            adapter.bindViewHolder(viewHolder, i)
            if(i==0 || i == adapter.itemCount-1) {
                viewHolder.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(findViewById<RecyclerView>(R.id.recyclerViewVendaMensal).width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    )
                )
                listaLargura.add(0f)
            } else {
                // coluna wraps back to 0 after quantidade-1. With 3 columns, items 1, 2, 3, 4 get
                // columns 0, 1, 2, 0.
                if(coluna > (quantidade-1)) coluna = 0;
                viewHolder.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(findViewById<RecyclerView>(R.id.recyclerViewVendaMensal).width/quantidade, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    )
                )
                // The x offset is the column index times the cell width. A 900 px wide list with 3
                // columns gives cells 300 px wide at x = 0, 300 and 600.
                listaLargura.add(coluna * viewHolder.itemView.measuredWidth.toFloat())
                coluna++;
            }
            // Lays the view out at the origin with its measured size, so the drawing cache has
            // real bounds to draw into.
            viewHolder.itemView.layout(0, 0, viewHolder.itemView.measuredWidth,
                viewHolder.itemView.measuredHeight)
            viewHolder.itemView.isDrawingCacheEnabled = true
            viewHolder.itemView.buildDrawingCache()
            val drawingCache = viewHolder.itemView.drawingCache
            // A null cache is skipped. That position is then missing from the drawing loop and
            // does not move iHeight.
            if (drawingCache != null) {
                mLruCache.put(i.toString(), drawingCache)
            }
            if(listaLargura.lastOrNull() == 0f) {
                alturaView += viewHolder.itemView.measuredHeight
            }
        }
        // Width comes from the on-screen RecyclerView and height from the summed row heights.
        bitmap = Bitmap.createBitmap(
            findViewById<RecyclerView>(R.id.recyclerViewVendaMensal).measuredWidth,
            alturaView, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Fills the image with the background color first, so gaps between cells are not
        // transparent.
        canvas.drawColor(ContextCompat.getColor(applicationContext, R.color.colorPrimaryAtenuado))
        var iHeight = 0
        for (i in 0 until itemCount) {
            // This local bitmap hides the outer result bitmap inside the loop.
            val bitmap : Bitmap? = mLruCache[i.toString()]
            bitmap?.let {
                canvas.drawBitmap(
                    it, listaLargura.getOrNull(i) ?: 0f, iHeight.toFloat(), mPaint
                )
                // The y offset grows after the header at index 0 and after every index that is a
                // multiple of quantidade, and after the last grid item so a partial last row ends
                // before the footer. With 3 columns, grid items 1, 2 and 3 form row one, so the row
                // ends at 3, then 6, and so on. This relies on the header sitting at index 0.
                if(i == 0) {
                    iHeight += it.height
                } else if(i%quantidade==0 || i == itemCount-2) {
                    iHeight += it.height
                }
                // Each cached bitmap is freed right after it is drawn, because the composite image
                // already holds its pixels.
                it.recycle()
            }
        }
        // compartilhar recycles this bitmap after writing it to disk.
        return bitmap
    }

    /**
     * Holds the activity only through a WeakReference, so each callback does nothing once the
     * activity has been collected.
     */
    private class GeraPdfAsyncTask(actFav: ActivityVendaMensal) : AsyncTask<Any, Any, TranslateMessage?>() {
        private val ref: WeakReference<ActivityVendaMensal> = WeakReference(actFav)
        /**
         * Created in onPreExecute and dismissed and cleared in onPostExecute.
         */
        var progressDialog: ProgressDialog? = null
        /**
         * Set in doInBackground on failure and read in onPostExecute on the UI thread.
         */
        var mensagemErro : String?= null

        override fun onPreExecute() {
            ref.get()?.let {
                try {
                    progressDialog = ProgressDialog(it).apply {
                        setTitle(R.string.aguarde)
                    }
                    progressDialog?.setMessage(it.getText(R.string.gerando_pdf))
                    progressDialog?.isIndeterminate = true
                    progressDialog?.setCancelable(false)
                    progressDialog?.show()
                } catch (e: Exception) {
                    Toast.makeText(it.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            ref.get()?.let {
                try {
                    // Expects the JPEG File as the first parameter. Anything else makes the task
                    // return null.
                    val route: File? = params[0] as? File
                    if(route!=null) {
                        val nomeArquivo =
                            it.getString(R.string.venda_mensal).lowercase(Locale.getDefault()).replace(" ", "-")
                        return CompartilhaImagemPDF(it.applicationContext, route, nomeArquivo).gerarArquivo()
                    }
                } catch (e: Exception) {
                    mensagemErro = e.localizedMessage
                }
            }
            // Reached when the activity is gone, the parameter is not a File, or an exception was
            // caught.
            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            ref.get()?.let {
                // The dialog is dismissed before the result is checked, so it closes whatever the
                // outcome.
                progressDialog?.let { p ->
                    p.dismiss()
                }
                progressDialog = null
                try {
                    // Success requires code 0 and a File in obj. mensagemErro is consulted when
                    // the result succeeded without a File or when there is no result.
                    if (result != null && result.getCodigo() == 0) {
                        val arquivo = result.getObj() as? File
                        if (arquivo != null) {
                            val contentUri = FileProvider.getUriForFile(
                                it.applicationContext,
                                "br.com.norrivel.divalentini.fileprovider", arquivo
                            )
                            val share = Intent(Intent.ACTION_SEND)
                            share.putExtra(Intent.EXTRA_STREAM, contentUri)
                            // Lets the receiving app read the content URI without any storage
                            // permission of its own.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            share.type = "application/pdf"
                            it.startActivity(share)
                        } else if (!TextUtils.isEmpty(mensagemErro)) {
                            Toast.makeText(it.applicationContext, mensagemErro, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(
                                it.applicationContext,
                                R.string.erro_ao_carregar_o_pdf,
                                Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Shows the result's own message when there is a result, otherwise the
                        // caught exception message.
                        Toast.makeText(it.applicationContext, result?.getMensagem() ?: mensagemErro, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(it.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Called by the adapter and reloads using its current anoSelecionado and modoSelecionado.
     */
    override fun recarregaInformacoes() {
        carregaVendaMensal()
    }

    /**
     * Item clicks do nothing in this screen.
     */
    override fun clickItem(obj: MetaMensal?, posicao: Int) {

    }
}
