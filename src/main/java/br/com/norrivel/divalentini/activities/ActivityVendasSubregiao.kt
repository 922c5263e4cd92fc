/*
 * Shows sales grouped by sub-region in a scrolling list, lets the user narrow them through a
 * filter bottom sheet, and shares the list as a PDF. On creation, carregarDados starts the
 * sub-region query and, on a background thread, loads the four option lists that feed the bottom
 * sheet and preselect every option in filtros. The filtros map is the shared state: aplicarFiltro,
 * the bottom sheet delegate callback, replaces it, and carregarSubregioes reads it to query
 * VendaDAO. Sharing draws every adapter row into one JPEG, then GeraPdfAsyncTask turns that file
 * into a PDF and sends it through a share intent.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.LruCache
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterVendasSubregiao
import br.com.norrivel.divalentini.dao.EmpresaDAO
import br.com.norrivel.divalentini.dao.PessoaDao
import br.com.norrivel.divalentini.dao.VendaDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.extensions.CalendarExtensions
import br.com.norrivel.divalentini.fragments.BottomSheetFiltrosVendasSubregiao
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.RedeLoja
import br.com.norrivel.divalentini.model.Representada
import br.com.norrivel.divalentini.model.dashboard.SubRegiao
import br.com.norrivel.divalentini.reports.CompartilhaVendasSubRegiaoPDF

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Calendar

class ActivityVendasSubregiao : AppCompatActivity(), BottomSheetFiltrosVendasSubregiao.BottomSheetFiltrosDelegate{

    private var btnFiltrar: MenuItem? = null
    var clientes: ArrayList<Empresa>? = null
    var prepostos: ArrayList<Empresa>? = null
    var redeLojas: ArrayList<RedeLoja>? = null
    var representadas: ArrayList<Representada>? = null
    /**
     * The default filter is tipo_data "1", a range from one month ago until now, and no list
     * selections. Once carregarDados loads the option lists, each list entry holds a copy of every
     * loaded option.
     */
    var filtros: HashMap<String, Any?> = hashMapOf("tipo_data" to "1", "data_inicial" to CalendarExtensions.adiciona(Calendar.getInstance(), Calendar.MONTH, -1), "data_final" to Calendar.getInstance(), "representadas" to null, "prepostos" to null, "clientes" to null, "rede_lojas" to null, "ordenacao" to null)
    /**
     * True from carregarDados until all four option lists have answered; while it is set, the
     * filter button shows a wait message instead of opening the bottom sheet.
     */
    var carregandoFiltros = false
    /**
     * True while a sub-region query is in flight; it freezes vertical scrolling through the layout
     * manager and makes compartilhar refuse to export.
     */
    var carregandoSubregioes = false
    private var pagina = 1
    /**
     * Incremented by every query; each query's callback compares its own copy against this value,
     * so only the latest request may touch the adapter.
     */
    private var geracaoSubregioes = 0
    var carregouTudo = false
    lateinit var adapter: RecyclerViewAdapterVendasSubregiao

    /*LIFE CYCLE*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relatorio_venda_subregiao)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Vertical scrolling is refused while carregandoSubregioes is set, so the list cannot be
        // scrolled while the adapter is being cleared and refilled.
        val layoutManager = object: LinearLayoutManager(applicationContext,RecyclerView.VERTICAL, false){
            override fun canScrollVertically(): Boolean {
                if(carregandoSubregioes){
                    return false
                }
                return super.canScrollVertically()
            }
        }
        findViewById<RecyclerView>(R.id.recyclerViewVendasSubregiao).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewVendasSubregiao).layoutManager = layoutManager
        adapter = RecyclerViewAdapterVendasSubregiao(this)
        findViewById<RecyclerView>(R.id.recyclerViewVendasSubregiao).adapter = adapter
        // Loading starts only after the adapter is attached, because carregarSubregioes clears and
        // fills adapter.subregioes.
        carregarDados()

        // Pull to refresh reruns only the sub-region query with the current filtros; the option
        // lists are not reloaded.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            carregarSubregioes()
        }
    }

    /*MENU*/
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_compartilhar_filtrar, menu)
        if (menu != null) {
            btnFiltrar = menu.findItem(R.id.btn_filtro)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> finish()
            R.id.btn_filtro -> if (carregandoFiltros) {
                AlertDialog.Builder(this).setTitle(R.string.atencao).setMessage(R.string.aguarde_carregamento_info).setPositiveButton(R.string.entendido, null).show()
            } else {
                // The bottom sheet receives the full option lists together with the current
                // filtros map; the chosen filters come back through aplicarFiltro.
                val bottomSheet = BottomSheetFiltrosVendasSubregiao.newInstance(this, representadas,clientes,redeLojas, prepostos, filtros)
                bottomSheet.show(supportFragmentManager, bottomSheet.tag)
            }
            R.id.btn_compartilhar -> compartilhar()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        escondeTeclado()
        super.onPause()
    }

    /**
     * Hides the soft keyboard of whichever view has focus; any error is only printed.
     */
    private fun escondeTeclado() {
        val view = currentFocus
        if (view != null) {
            try {
                val inputMethodManager = application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /*FUNÇÕES*/
    private fun carregarSubregioes(){
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        // The list is cleared and redrawn empty before the new query, so old rows never sit under
        // new filters.
        adapter.subregioes.removeAll { true }
        adapter.notifyDataSetChanged()
        // Example: a refresh starts query 1, then a filter change starts query 2. If query 1
        // answers later, its geracao of 1 differs from geracaoSubregioes of 2, so its result is
        // dropped.
        val geracao = ++geracaoSubregioes
        carregandoSubregioes = true
        carregouTudo = false
        pagina = 1
        val representadas = filtros["representadas"] as? ArrayList<Representada>
        // A selection the same size as the full option list is sent as null, meaning no
        // restriction on that field. Example: with 5 representadas loaded, picking all 5 sends
        // null while picking 3 sends those 3. Before the lists load, both sizes are null, so null
        // is sent too.
        var representadasF = if(representadas?.size == this.representadas?.size){
            null
        }else{
            representadas
        }
        val clientes = filtros["clientes"] as? ArrayList<Empresa>
        var clientesF = if(clientes?.size == this.clientes?.size){
            null
        }else{
            clientes
        }
        val redeLojas = filtros["rede_lojas"] as? ArrayList<RedeLoja>
        var redeLojasF = if(redeLojas?.size == this.redeLojas?.size){
            null
        }else{
            redeLojas
        }
        val prepostos = filtros["prepostos"] as? ArrayList<Empresa>
        var prepostosF = if(prepostos?.size == this.prepostos?.size){
            null
        }else{
            prepostos
        }
        Thread{
            // These values are read on the worker thread. Missing entries fall back to tipo_data
            // "1", an empty ordering, a start date five years back and today as the end date.
            val tipoData = filtros["tipo_data"] as? String? ?: "1"
            val ordenacao = filtros["ordenacao"] as? String? ?: ""
            val dataInicial = (filtros["data_inicial"] as? Calendar? ?: CalendarExtensions.adiciona(Calendar.getInstance(), Calendar.YEAR, -5))
            val dataFinal = filtros["data_final"] as? Calendar? ?: Calendar.getInstance()

            VendaDAO.getVendasSubRegiao(applicationContext, tipoData, ordenacao, dataInicial, dataFinal,
                representadasF, prepostosF, clientesF, redeLojasF){ codigo: Int?, msg: String, subregioes: List<SubRegiao>? ->
                runOnUiThread {
                    // A superseded result returns here without touching the spinner or the scroll
                    // lock; the newer query releases them.
                    if (geracao != geracaoSubregioes) return@runOnUiThread
                    if (codigo == 0) {
                        subregioes?.let {
                            adapter.subregioes.addAll(it)
                            // An empty result marks carregouTudo. A non-zero codigo leaves the
                            // cleared list empty and shows the DAO message instead.
                            if(it.isEmpty()){
                                carregouTudo = true
                            }
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                    }

                    // Both the spinner and the scroll lock are released on success and on error
                    // alike.
                    findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                    carregandoSubregioes = false
                }
            }
        }.start()
    }

    /**
     * Sets every loading flag, starts the sub-region query, then requests the four option lists
     * from one thread. The progress bar is hidden and the filters unlocked only by whichever
     * callback finds all four flags set.
     */
    private fun carregarDados() {
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        findViewById<ProgressBar>(R.id.progressBarVendasSubregiao).visibility = View.VISIBLE
        carregandoSubregioes = true
        carregandoFiltros = true
        carregouTudo = false
        pagina = 1

        var carregouRepresentadas = false
        var carregouPrepostos = false
        var carregouClientes = false
        var carregouGrupos = false

        // This first query runs before any option list has loaded, so every list filter is null
        // and the query is unrestricted.
        carregarSubregioes()
        Log.e("LOG AQUI", "CARREGAR")

        Thread {
            PessoaDao.getRepresentadasUsuario(applicationContext) { codigo: Int?, msg: String, _representadas: List<Representada>? ->
                representadas = _representadas as? ArrayList<Representada>
                representadas?.sortBy { it.nome }
                // filtros gets a separate list holding every loaded option, so the selection
                // starts with all options selected and is a different object from the full list.
                filtros["representadas"] = ArrayList<Representada>()
                (filtros["representadas"] as? ArrayList<Representada>?)?.let { lista -> representadas?.let { lista.addAll(it) } }
                carregouRepresentadas = true
                // Each callback sets its own flag and then checks all four, so the callback that
                // completes the set is the one that unlocks the filter button.
                if(carregouRepresentadas && carregouPrepostos && carregouClientes && carregouGrupos){
                    runOnUiThread {
                        carregandoFiltros = false
                        findViewById<ProgressBar>(R.id.progressBarVendasSubregiao).visibility = View.GONE
                    }
                }
            }

            // Same pattern for prepostos, sorted by razaoSocial and stored under "prepostos".
            PessoaDao.getRepresentantePreposto(applicationContext){ codigo, msg, _prepostos: List<Empresa>? ->
                prepostos = _prepostos as? ArrayList<Empresa>
                prepostos?.sortBy { it.razaoSocial }
                filtros["prepostos"] = ArrayList<Empresa>()
                (filtros["prepostos"] as? ArrayList<Empresa>?)?.let { lista -> prepostos?.let { lista.addAll(it) } }
                carregouPrepostos = true
                if(carregouRepresentadas && carregouPrepostos && carregouClientes && carregouGrupos){
                    runOnUiThread {
                        carregandoFiltros = false
                        findViewById<ProgressBar>(R.id.progressBarVendasSubregiao).visibility = View.GONE
                    }
                }
            }
            // Same pattern for clientes, sorted by razaoSocial and stored under "clientes".
            EmpresaDAO.getClientesBasico(applicationContext){ codigo, msg, _clientes: List<Empresa>? ->
                clientes = _clientes as? ArrayList<Empresa>
                clientes?.sortBy { it.razaoSocial }
                filtros["clientes"] = ArrayList<Empresa>()
                (filtros["clientes"] as? ArrayList<Empresa>?)?.let { lista -> clientes?.let { lista.addAll(it) } }
                carregouClientes = true
                if(carregouRepresentadas && carregouPrepostos && carregouClientes && carregouGrupos){
                    runOnUiThread {
                        carregandoFiltros = false
                        findViewById<ProgressBar>(R.id.progressBarVendasSubregiao).visibility = View.GONE
                    }
                }
            }
            // Same pattern for the groups, sorted by nome and stored under "rede_lojas".
            EmpresaDAO.getGruposBasico(applicationContext){ codigo, msg, _redeLojas: List<RedeLoja>? ->
                redeLojas = _redeLojas as? ArrayList<RedeLoja>
                redeLojas?.sortBy { it.nome }
                filtros["rede_lojas"] = ArrayList<RedeLoja>()
                (filtros["rede_lojas"] as? ArrayList<RedeLoja>?)?.let { lista -> redeLojas?.let { lista.addAll(it) } }
                carregouGrupos = true
                if(carregouRepresentadas && carregouPrepostos && carregouClientes && carregouGrupos){
                    runOnUiThread {
                        carregandoFiltros = false
                        findViewById<ProgressBar>(R.id.progressBarVendasSubregiao).visibility = View.GONE
                    }
                }
            }
        }.start()

    }

    /*BTS*/
    override fun aplicarFiltro(filtros: HashMap<String, Any?>) {
        // Replaces the whole map with the one from the bottom sheet, then reruns the query so the
        // list reflects it.
        this.filtros = filtros
        carregarSubregioes()
    }

    /*COMPARTILHAR*/
    private fun compartilhar() {
        // Sharing needs both storage permissions; without them requestPermission is called and
        // nothing is shared in this call.
        val permissionCheck1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionCheck2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
            try {
                // The export draws adapter rows, so it is refused while a query may still be
                // filling them.
                if (carregandoSubregioes) {
                    AlertDialog.Builder(this).setTitle(R.string.atencao).setMessage(R.string.aguarde_terminar_de_carregar_todos_os_itens)
                            .setPositiveButton(R.string.ok, null).create().show()
                    return
                }
                val progressDialog = ProgressDialog(this)
                progressDialog.setTitle(R.string.aguarde)
                progressDialog.setMessage(applicationContext.getText(R.string.processando_img))
                progressDialog.isIndeterminate = true
                progressDialog.setCancelable(false)
                progressDialog.show()
                // The worker thread immediately posts the rendering back to the UI thread, where
                // views are created, measured and drawn; the dialog stays up until that block
                // ends.
                Thread {
                    runOnUiThread {
                        try {
                            val lv: RecyclerView = findViewById(R.id.recyclerViewVendasSubregiao)
                            val size = adapter.itemCount
                            var bitmap: Bitmap? = null
                            val paint = Paint()
                            val maxMemory = Runtime.getRuntime().maxMemory()
                            // Example: with a 256 MiB heap, 268435456 / 1024 / 8 gives 32768.
                            // LruCache counts each entry as 1 unless sizeOf is overridden, so this
                            // caps the number of row bitmaps kept.
                            val cacheSize = (maxMemory / 1024).toInt() / 8
                            val bitmaCache = LruCache<String, Bitmap>(cacheSize)
                            var height: Int = 0
                            for (i in 0 until size) {
                                // Each row gets a fresh view holder bound to position i rather
                                // than one on screen, so rows that are scrolled out of view are
                                // drawn too.
                                val viewHolder = adapter.createViewHolder(lv, adapter.getItemViewType(i))
                                adapter.onBindViewHolder(viewHolder, i)
                                // The width is fixed to the list's width and the height is left
                                // free, so each row takes its natural height.
                                viewHolder.itemView.measure(
                                    View.MeasureSpec.makeMeasureSpec(lv.width, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                                )
                                viewHolder.itemView.layout(0, 0, viewHolder.itemView.measuredWidth, viewHolder.itemView.measuredHeight)
                                viewHolder.itemView.isDrawingCacheEnabled = true
                                viewHolder.itemView.buildDrawingCache()
                                val drawingCache = viewHolder.itemView.drawingCache
                                if (drawingCache != null) {
                                    // A copy is stored because the drawing cache is destroyed a
                                    // few lines below.
                                    bitmaCache.put(i.toString(), Bitmap.createBitmap(drawingCache))
                                }
                                // The row heights add up to the height of the full image; example:
                                // rows of 120 and 80 pixels give a 200-pixel bitmap.
                                height += viewHolder.itemView.measuredHeight
                                viewHolder.itemView.isDrawingCacheEnabled = false
                                viewHolder.itemView.destroyDrawingCache()
                            }
                            bitmap = Bitmap.createBitmap(lv.measuredWidth, height, Bitmap.Config.ARGB_8888)
                            val bigCanvas = Canvas(bitmap)
                            // The white fill shows through wherever the row bitmaps are
                            // transparent, because JPEG keeps no alpha channel.
                            bigCanvas.drawColor(Color.WHITE)
                            var iHeight = 0f
                            for (i in 0 until size) {
                                val bitmapLinha = bitmaCache[i.toString()]
                                // Rows are stacked top to bottom: in the example above, row 0 is
                                // drawn at y 0 and row 1 at y 120. Each row bitmap is recycled
                                // once it is drawn.
                                bigCanvas.drawBitmap(bitmapLinha, 0f, iHeight, paint)
                                iHeight += bitmapLinha.height.toFloat()
                                bitmapLinha.recycle()
                            }
                            // The image goes to images/compartilhar.jpeg under cacheDir,
                            // overwriting any previous export.
                            val pastaImagens = File(cacheDir, "images")
                            pastaImagens.mkdirs()
                            val file = File(pastaImagens, "compartilhar.jpeg")
                            val fileOutputStream = FileOutputStream(file)
                            if (bitmap != null) {
                                // JPEG quality is 80; the stream is closed and the large bitmap
                                // recycled only when the bitmap exists.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
                                fileOutputStream.flush()
                                fileOutputStream.close()
                                bitmap.recycle()
                                System.gc()
                            }
                            // PDF generation and sharing continue in GeraPdfAsyncTask, which
                            // receives this file.
                            GeraPdfAsyncTask(this).execute(file)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(applicationContext, R.string.houve_um_erro_ao_proc_dados, Toast.LENGTH_SHORT).show()
                        }
                        // Dismissed after both success and failure, because the catch above does
                        // not rethrow.
                        progressDialog.dismiss()
                    }
                }.start()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        } else {
            requestPermission()
        }
    }

    private fun requestPermission() {
        val permissions: Array<String> = kotlin.arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        // A request is made when either permission needs no rationale. When both
        // need one, an explanation is shown first and the request follows it.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, Keys.SOLICITA_PERMISSOES)
        } else {
            explicaEPedePermissoes(R.string.no_sd_permission, permissions, Keys.SOLICITA_PERMISSOES)
        }
    }

    /**
     * Holds the activity only through a WeakReference, so each step first checks that the activity
     * still exists and does nothing if it is gone.
     */
    private class GeraPdfAsyncTask internal constructor(actFav: ActivityVendasSubregiao) : AsyncTask<Any?, Any?, TranslateMessage?>() {

        private val ref: WeakReference<ActivityVendasSubregiao> = WeakReference(actFav)
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        var progressDialog: ProgressDialog? = null
        /**
         * Carries the exception message from doInBackground over to onPostExecute.
         */
        var mensagemErro: String? = null

        override fun onPreExecute() {
            ref.get()?.let { act ->
                try {
                    progressDialog = ProgressDialog(act)
                    progressDialog!!.setTitle(R.string.aguarde)
                    progressDialog?.setMessage(act.getText(R.string.gerando_pdf))
                    progressDialog?.isIndeterminate = true
                    progressDialog?.setCancelable(false)
                    progressDialog?.show()
                } catch (e: Exception) {
                    Toast.makeText(act.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Builds the PDF off the UI thread, taking the JPEG as params[0]. Returns null when the
         * activity is gone or the build throws.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            ref.get()?.let { act ->
                try {
                    val file = params[0] as File
                    return CompartilhaVendasSubRegiaoPDF(act.applicationContext, file).gerarArquivo()
                } catch (e: Exception) {
                    mensagemErro = e.localizedMessage
                }
            }
            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            ref.get()?.let { act ->
                progressDialog?.dismiss()
                progressDialog = null
                try {
                    // Only codigo 0 counts as success, and in that case obj must be the PDF File.
                    if (result != null && result.codigo == 0) {
                        val file = result.obj as File
                        // The file is exposed through the FileProvider authority, and the
                        // read-grant flag lets the receiving app open it.
                        val fileWithinMyDir = FileProvider.getUriForFile(act.applicationContext, "br.com.norrivel.divalentini.fileprovider", file)
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.putExtra(Intent.EXTRA_STREAM, fileWithinMyDir)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.type = "application/pdf"
                        act.startActivity(intent)
                    } else {
                        // On failure the result's message is shown, or the stored exception
                        // message when there is no result.
                        Toast.makeText(act.applicationContext, result?.mensagem ?: mensagemErro, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(act.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
