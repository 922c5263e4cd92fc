/*
 * Lists overdue titles for a day range taken from the launching intent, and lets the user open one
 * title's boleto PDF or share the whole list as a PDF. onCreate reads the range, attaches the
 * adapter with this activity as its click listener, and calls carregaTitulos. carregaTitulos
 * queries TituloDAO on a worker thread and posts the result back to the UI thread. Sharing renders
 * every adapter row off-screen into one tall bitmap, writes it as a JPEG in the cache directory on
 * a worker thread, then hands that file to GeraPdfAsyncTask to build and send the PDF. Both PDF
 * actions first check storage permission; if it is missing they request it and return without
 * doing the work.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.LruCache
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterTitulosAtrasados
import br.com.norrivel.divalentini.dao.BoletoDAO
import br.com.norrivel.divalentini.dao.TituloDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Titulo
import br.com.norrivel.divalentini.reports.CompartilhaImagemPDF

import kotlinx.android.synthetic.main.activity_titulos_atrasados.*

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Implements the adapter's item click listener, so a tapped row arrives at clickSelecionaItem.
 */
class ActivityTitulosAtrasados : AppCompatActivity(), RecyclerViewAdapterTitulosAtrasados.itemClickListener {
    private lateinit var adapter: RecyclerViewAdapterTitulosAtrasados
    private lateinit var mRecyclerViewTitulosAtrasados: RecyclerView
    /**
     * Both bounds are kept as strings and passed unchanged to the DAO; these defaults apply when
     * the intent carries no extras.
     */
    private var periodoMin: String = "0"
    private var periodoMax: String = "999999"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titulos_atrasados)

        mRecyclerViewTitulosAtrasados = findViewById(R.id.recyclerViewTitulosAtrasados)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Only the minimum appears in the title, so a periodo_min of "30" gives "<title> - 30
        // dias".
        periodoMin = intent.getStringExtra("periodo_min") ?: "0"
        periodoMax = intent.getStringExtra("periodo_max") ?: "999999"
        supportActionBar?.title = "${getString(R.string.titulos_atrasdos)} - $periodoMin dias"

        // The synthetic property resolves the same id that findViewById used above, so both names
        // refer to one RecyclerView.
        recyclerViewTitulosAtrasados.setHasFixedSize(true)
        recyclerViewTitulosAtrasados.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        adapter = RecyclerViewAdapterTitulosAtrasados(applicationContext)
        adapter.onClickItemListener = this
        recyclerViewTitulosAtrasados.adapter = adapter
        // Runs once per creation, so a recreated activity queries the titles again.
        carregaTitulos()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_titulos_atrasados, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.btn_compartilhar -> gerarPDF()
        }
        // The superclass result is returned even when home or share was handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the progress bar and hides the message view until the background query answers.
     */
    private fun carregaTitulos() {
        progressBarTitulosAtrasados.visibility = View.VISIBLE
        textViewTitulosAtrasados.visibility = View.GONE

        // Keeps a reference to the activity so the thread lambda can reach its adapter and views.
        val atrasados = this
        Thread{
            // The DAO call runs off the main thread; the UI is touched only inside runOnUiThread.
            val resultado = TituloDAO().getTitulosAtrasados(applicationContext, "", periodoMin, periodoMax)
            atrasados.runOnUiThread{
                // A codigo of 0 means success; a null resultado fails this test and falls to the
                // else branch, where the message text becomes null.
                if (resultado?.codigo == 0) {
                    // A null obj becomes an empty list, which then shows the "all up to date"
                    // text.
                    atrasados.adapter.mTitulos = resultado?.obj as ArrayList<Titulo>? ?: ArrayList()
                    atrasados.adapter.notifyDataSetChanged()
                    if (atrasados.adapter.mTitulos.isEmpty()) {
                        atrasados.textViewTitulosAtrasados.visibility = View.VISIBLE
                        atrasados.textViewTitulosAtrasados.text = atrasados.getString(R.string.tudo_em_dia_neste_perido)
                    } else {
                        atrasados.textViewTitulosAtrasados.visibility = View.GONE
                    }
                    atrasados.progressBarTitulosAtrasados.visibility = View.GONE
                } else {
                    atrasados.progressBarTitulosAtrasados .visibility = View.GONE
                    atrasados.textViewTitulosAtrasados.visibility = View.VISIBLE
                    atrasados.textViewTitulosAtrasados.text = resultado?.mensagem
                }
            }
        }.start()
    }

    /**
     * Uses request code 2, while row taps use 1.
     */
    private fun gerarPDF() {
        if (permissaoEscreverEmDiscoGarantida(2)) {
            try {
                val mRecyclerView = mRecyclerViewTitulosAtrasados
                val adapter = this.adapter
                val size = adapter.itemCount
                val height = 0
                val paddPx: Int = 5
                // LruCache counts entries when sizeOf is not overridden, so this limit is a count
                // of bitmaps; a 256 MB heap gives 262144 / 8 = 32768 entries.
                val pics = LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024).toInt() / 8)
                val paint = Paint()
                var iHeight = height
                for (i in 0 until size) {
                    // Each row gets a fresh view holder bound through the adapter, independent of
                    // what is currently on screen.
                    val mViewHolder = adapter.createViewHolder(mRecyclerView, adapter.getItemViewType(i)) as RecyclerViewAdapterTitulosAtrasados.PagamentoViewHolder
                    adapter.onBindViewHolder(mViewHolder, i)
                    // Width is fixed to the RecyclerView's width and height is unspecified, so
                    // each row takes its natural content height.
                    mViewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(mRecyclerView.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                    mViewHolder.itemView.layout(0, 0, mViewHolder.itemView.measuredWidth, mViewHolder.itemView.measuredHeight)
                    mViewHolder.itemView.isDrawingCacheEnabled = true
                    mViewHolder.itemView.buildDrawingCache()
                    val drawingCache = mViewHolder.itemView.drawingCache
                    if (drawingCache != null) {
                        // createBitmap copies the cache, so the copy survives destroyDrawingCache
                        // below.
                        pics.put(i.toString(), Bitmap.createBitmap(drawingCache))
                    }
                    // Heights add up to the canvas height; rows of 120 and 80 px give a 200 px
                    // image.
                    iHeight += mViewHolder.itemView.measuredHeight
                    mViewHolder.itemView.isDrawingCacheEnabled = false
                    mViewHolder.itemView.destroyDrawingCache()
                }
                val bigBitmap = Bitmap.createBitmap(mRecyclerView.measuredWidth, iHeight, Bitmap.Config.ARGB_8888)
                val bigCanvas = Canvas(bigBitmap)
                // A white fill gives the JPEG a solid background, since JPEG has no alpha.
                bigCanvas.drawColor(Color.WHITE)
                var iHeight2 = height
                bigCanvas.drawBitmap(bigBitmap, 0F, iHeight2 + paddPx.toFloat(), paint)
                // Rows are stacked top to bottom at a running offset, and each row bitmap is
                // recycled once drawn.
                for (i in 0 until size) {
                    val bmp = pics[i.toString()]
                    bigCanvas.drawBitmap(bmp!!, 0F, iHeight2.toFloat(), paint)
                    iHeight2 += bmp.height
                    bmp.recycle()
                }

                val atrasados = this
                // Compression and the file write run on a worker thread, at JPEG quality 90.
                Thread{
                    try {
                        // The fixed name in cacheDir means each share overwrites the previous
                        // image.
                        val imageFile = File(cacheDir, "compartilhar.jpeg")
                        val out = FileOutputStream(imageFile)
                        bigBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                        out.flush()
                        out.close()
                        bigBitmap.recycle()
                        System.gc()

                        atrasados.runOnUiThread{
                            // The AsyncTask is started from the UI thread through runOnUiThread.
                            GeraPdfAsyncTask(atrasados).execute(imageFile)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        atrasados.runOnUiThread {
                            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()

            } catch (e: Exception) {
                // Failures while rendering the rows end here and are shown as a long toast.
                e.printStackTrace()
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Returns true on API 23+ only when both read and write are granted; otherwise it requests
     * both under the given code and returns false.
     */
    private fun permissaoEscreverEmDiscoGarantida(requestCode: Int): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Verificando se tem permissão para escrever no cartão SD
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Sem permissão. Se for API 23 ou superior precisa checar em tempo de execução
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                false
            } else true // Já tem permissão!
        } else {
            // Sempre com permissão. Em APIs abaixo da versão 23 as "permissions" não são runtime e sim no manifest apenas.
            true
        }
    }

    /**
     * Shows a non-cancelable dialog, then generates the selected title's boleto PDF by its id on a
     * worker thread.
     */
    override fun clickSelecionaItem(titulo: Titulo) {
        if (permissaoEscreverEmDiscoGarantida(1)) {
            val progressDialog = ProgressDialog(this)
            progressDialog.setTitle(getString(R.string.carregando))
            progressDialog.setMessage(getString(R.string.baixando_arquivo_aguarde))
            progressDialog.setCancelable(false)
            progressDialog.show()
            val atrasados = this
            Thread{
                // A codigo above zero is an error shown as a toast; otherwise the viewer opens the
                // file path with sharing enabled, and a null file yields a null path extra.
                BoletoDAO.geraPDF(atrasados, titulo.id) { codigo, mensagem, file ->
                    atrasados.runOnUiThread{
                        progressDialog.dismiss()
                        if (codigo > 0) {
                            Toast.makeText(atrasados, mensagem, Toast.LENGTH_LONG).show()
                        } else {
                            val intent = Intent(atrasados, ActivityPDFViewer::class.java)
                            intent.putExtra("pdfLocal", file?.path)
                            intent.putExtra("compartilhar", true)
                            atrasados.startActivity(intent)
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * Holds the activity weakly, and every phase does nothing when the activity has already been
     * collected.
     */
    private class GeraPdfAsyncTask(actFav: ActivityTitulosAtrasados) : AsyncTask<Any, Any, TranslateMessage?>() {
        /**
         * Set in doInBackground and read in onPostExecute as the fallback error text.
         */
        var mensagemErro: String? = null
        var progressDialog: ProgressDialog? = null

        private val ref = WeakReference(actFav)

        override fun onPreExecute() {
            val act = ref.get()
            if (act != null) {
                try {
                    // Any failure while building the dialog is reported as a toast instead of
                    // stopping the task.
                    progressDialog = ProgressDialog(act)
                    progressDialog?.setTitle(R.string.aguarde)
                    progressDialog?.setMessage(act.getText(R.string.gerando_pdf))
                    progressDialog?.isIndeterminate = true
                    progressDialog?.setCancelable(false)
                    progressDialog?.show()
                } catch (e: Exception) {
                    Toast.makeText(act.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val act = ref.get()
            if (act != null) {
                try {
                    // params[0] is expected to be the JPEG File; any other type makes the task
                    // return null.
                    val imageFile = params[0] as? File
                    if (imageFile != null) {
                        // The PDF name comes from a string resource, lowercased with spaces turned
                        // into hyphens, so "Titulos Atrasados" becomes "titulos-atrasados".
                        val nomeArquivo = act.getString(R.string.titulos_atrasdos).lowercase(Locale.getDefault()).replace(" ", "-")
                        return CompartilhaImagemPDF(act.applicationContext, imageFile, nomeArquivo).gerarArquivo()
                    }
                } catch (e: Exception) {
                    mensagemErro = e.localizedMessage
                }
            }
            // Null is returned when the activity is gone, the parameter is not a File, or
            // generation threw.
            return null
        }

        override fun onPostExecute(resultado: TranslateMessage?) {
            val act = ref.get()
            if (act != null) {
                // The dialog is dismissed before any branch, so it closes whether the PDF was
                // produced or not.
                progressDialog?.dismiss()
                progressDialog = null
                try {
                    if (resultado?.codigo == 0) {
                        val mFile = resultado?.obj as? File
                        if (mFile != null) {
                            // The authority string must match the FileProvider declared for the
                            // app, or getUriForFile throws and the catch below shows the error.
                            val URIPDF = FileProvider.getUriForFile(act.applicationContext, "br.com.norrivel.divalentini.fileprovider", mFile)
                            val share = Intent(Intent.ACTION_SEND)
                            share.putExtra(Intent.EXTRA_STREAM, URIPDF)
                            // Grants the receiving app read access to the content URI.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            share.type = "application/pdf"
                            act.startActivity(share)
                        } else if (!TextUtils.isEmpty(mensagemErro)) {
                            Toast.makeText(act.applicationContext, mensagemErro, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(act.applicationContext, R.string.erro_ao_carregar_o_pdf, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // The message falls back from the result's text, to the caught exception
                        // message, to the generic error string.
                        Toast.makeText(act.applicationContext, resultado?.mensagem ?: mensagemErro ?: act.getString(R.string.erro_ao_carregar_o_pdf), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(act.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
