/*
 * Edits a post template that is drawn by a JavaScript page inside a WebView, with native tab
 * buttons and a horizontal layer list driving that page. At startup a background task reads a JSON
 * file named by the launching intent and fills the template and product list. It then configures
 * the WebView, registers a bridge object under the name "activity" and loads the bundled HTML
 * page. Native actions and results from child screens reach the page through evaluateJavascript
 * calls. The page calls back through the bridge to report selection, layer order, undo history and
 * product removal, and to hand over the finished image, which is saved as a JPEG, reported to the
 * metrics service and opened in the gallery screen.
 */
package br.com.norrivel.divalentini.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCamadas
import br.com.norrivel.divalentini.helper.FileUtils
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.ProdutoPF
import br.com.norrivel.divalentini.model.Template
import br.com.norrivel.divalentini.services.MetricsService

import im.delight.android.webview.AdvancedWebView

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_edicao_template.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the screen itself, as the WebView listener and as the click listener of the layer
 * adapter, so all three sets of callbacks share the fields declared further down.
 */
class ActivityEdicaoTemplate : AppCompatActivity(), AdvancedWebView.Listener, RecyclerViewAdapterCamadas.itemClickListener {

    /**
     * Request codes tell onActivityResult which child screen returned, so the five values must
     * stay distinct from one another.
     */
    private val RESULT_SELECT_LOGO = 255
    private val RESULT_SELECT_PRODUTO = 256
    private val RESULT_EDICAO_ITEM = 257
    private val RESULT_ADD_ITEM = 258
    private val RESULT_SELECT_SELO = 259

    /**
     * Every result goes to the WebView first so the library can handle requests of its own.
     * Dispatch then follows the request code. Any result that is not RESULT_OK or that carries no
     * data falls through every branch and is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        webViewTemplate.onActivityResult(requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RESULT_SELECT_LOGO && resultCode == Activity.RESULT_OK && data != null) {
            val urlLogo = data.getStringExtra("url_logo")
            // The chosen logo URL is embedded between single quotes as a JavaScript string
            // argument of adicionaImagem.
            webViewTemplate.evaluateJavascript("adicionaImagem('$urlLogo');",
                null
            )

        } else if (requestCode == RESULT_SELECT_PRODUTO && resultCode == Activity.RESULT_OK && data != null) {

            val produtos = data.getStringExtra("produtos")

            try {

              // The extra is spliced in unquoted, so it must be a JSON array literal. The page
              // receives it before the same text is parsed below, so a parse failure shows a toast
              // only after the page call has already run.
              webViewTemplate.evaluateJavascript("adicionaProdutos($produtos);",
                    null
                )

                val jProdutos = JSONArray(produtos)

                // When the array is empty the range is 0..-1, which runs no iterations.
                for (indiceProduto in 0..jProdutos.length() - 1) {
                    val produto = jProdutos.getJSONObject(indiceProduto)

                    // Keys absent from the JSON leave that field at the ProdutoPF default.
                    val produtoPF = ProdutoPF()

                    if (produto.has("id_produto")) {
                        produtoPF.idProduto = produto.getLong("id_produto")
                    }

                    if (produto.has("titulo")) {
                        produtoPF.titulo = produto.getString("titulo")
                    }

                    if (produto.has("url_imagem")) {
                        produtoPF.urlImagem = produto.getString("url_imagem")
                    }

                    // Appending here grows the count that adicionaItem compares against the
                    // template's product limit, so each selection reduces the remaining slots.
                    mProdutos.add(produtoPF)
                }

            } catch (e: Exception) {
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }

        } else if (requestCode == RESULT_ADD_ITEM && resultCode == Activity.RESULT_OK && data != null) {

            try {

                if (data.hasExtra("item")) {
                    val strItem = data.getStringExtra("item")

                    // An action of "D" sends the item to excluiItem instead of adicionaItem. Any
                    // other action value, or none, adds the item.
                    if (data.hasExtra("action") && data.getStringExtra("action") == "D") {

                        webViewTemplate.evaluateJavascript("excluiItem($strItem);", null)

                    } else {
                        webViewTemplate.evaluateJavascript("adicionaItem($strItem);", null)
                    }

                } else {
                    Toast.makeText(applicationContext, R.string.item_nao_encontrado, Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }

        } else if (requestCode == RESULT_EDICAO_ITEM && resultCode == Activity.RESULT_OK && data != null) {

            try {

                if (data.hasExtra("item")) {
                    val strItem = data.getStringExtra("item")

                    // Same rule as the add branch, except that a non-deletion result updates the
                    // existing item through atualizaItem.
                    if (data.hasExtra("action") && data.getStringExtra("action") == "D") {

                        webViewTemplate.evaluateJavascript("excluiItem($strItem);", null)

                    } else {
                        webViewTemplate.evaluateJavascript("atualizaItem($strItem);", null)
                    }

                } else {
                    Toast.makeText(applicationContext, R.string.item_nao_encontrado, Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }

        } else if (requestCode == RESULT_SELECT_SELO && resultCode == Activity.RESULT_OK && data != null) {

            val urlSelo = data.getStringExtra("url_selo")

            // A seal is placed on the page with the same adicionaImagem call as a logo. Only the
            // extra key differs.
            webViewTemplate.evaluateJavascript("adicionaImagem('$urlSelo');", null)

        }

    }

    /**
     * The request code is not checked and only the first grant result counts. When it is granted,
     * finalizaEdicao runs again, checks both permissions again and then asks the page to finish.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            finalizaEdicao()
        } else {
            Toast.makeText(applicationContext, R.string.no_sd_permission, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns true when the SDK is below M or both storage permissions are already held. Otherwise
     * it requests both permissions with code 1 and returns false, so the caller stops and the flow
     * resumes in onRequestPermissionsResult.
     */
    private fun permissaoEscreverEmDiscoGarantida(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, arrayOf(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE), 1)

                return false

            } else {
                return true
            }

        } else {
            return true
        }

    }

    override fun onBackPressed() {
        // Back is offered to the WebView first. When it returns false the press counts as handled
        // there and the editor stays open. Otherwise the screen closes with RESULT_OK, the same as
        // the home button.
        if (!webViewTemplate.onBackPressed()) { return; }

        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edicao_template)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)
        this.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)

        tabAddItem.setOnClickListener {
            adicionaItem()
        }

        // Edit and delete act only on the object the page last reported through
        // selecionaItemCanvas. With no selection yet, the tap does nothing.
        tabEditItem.setOnClickListener {

            mObjetoSelecionado?.let {
                editaItem(it)
            }

        }

        tabDeleteItem.setOnClickListener {

            mObjetoSelecionado?.let {
                deleteItem(it)
            }

        }

        tabDesfazer.setOnClickListener {

            desfazerOperacao()

        }

        tabRefazer.setOnClickListener {

            refazerOperacao()

        }

        recyclerViewCamadas.setHasFixedSize(true)
        recyclerViewCamadas.layoutManager = LinearLayoutManager(this.applicationContext, RecyclerView.HORIZONTAL, false)

        // The adapter must be assigned before the touch callback below can fire, because that
        // callback reads the lateinit field on every move.
        mCamadasAdapter = RecyclerViewAdapterCamadas(this.applicationContext)
        mCamadasAdapter.onClickItemListener = this
        recyclerViewCamadas.adapter = mCamadasAdapter

        // Only horizontal drag directions are enabled, matching the horizontal layer list. Swipe
        // flags are 0 and swiping is disabled, so no swipe gesture should reach onSwiped.
        val itemMovedCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.LEFT or
            ItemTouchHelper.RIGHT, 0) {

            // Records whether any move happened during the current drag. This lets clearView send
            // a single reorder to the page on drop rather than one per step.
            var houveMovimento = false

            override fun isItemViewSwipeEnabled(): Boolean {
                return false
            }

            override fun isLongPressDragEnabled(): Boolean {
                return true
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {

                val camada = mCamadasAdapter.mCamadas.get(target.adapterPosition)

                // A layer whose permite_edicao is false refuses to be a drop target. For example,
                // dragging over a locked background layer returns false and leaves the list
                // unchanged. A layer without the key counts as editable.
                if (camada.has("permite_edicao") && !camada.getBoolean("permite_edicao")) {
                    return false
                }

                val retorno = mCamadasAdapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)

                houveMovimento = true

                return retorno
            }

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                mCamadasAdapter.onItemDismiss(viewHolder.adapterPosition)
            }

            // Runs when the drag ends, whether or not anything moved.
            override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
                super.clearView(recyclerView, viewHolder)

                mCamadasAdapter.onItemRelease()

                if (houveMovimento) {
                    houveMovimento = false

                    // The adapter's current order is sent as is. atualizaCamadas fills that list
                    // in the reverse of the page's array order.
                    val camadas = JSONArray()

                    for (camada in mCamadasAdapter.mCamadas) {
                        camadas.put(camada)
                    }

                    webViewTemplate.evaluateJavascript("reordenarCamadas($camadas);",null)
                }
            }

        }

        val itemTouchHelper = ItemTouchHelper(itemMovedCallback)
        itemTouchHelper.attachToRecyclerView(recyclerViewCamadas)

        // The loading task starts last, so every view and the adapter exist by the time its
        // onPreExecute and onPostExecute touch them.
        CarregaInicioAsync(this).execute()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edicao_template, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every branch falls through to the super call, and its value is what gets returned. Home
     * closes with RESULT_OK, and btn_finalizar starts the export, which may first stop to request
     * permissions.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_OK)
                finish()
                true
            }
            R.id.btn_finalizar -> {
                finalizaEdicao()
                true
            }
            else -> {
                true
            }
        }

        return super.onOptionsItemSelected(item)

    }

    /**
     * Download, external page and page start events need no handling in this screen.
     */
    override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {}

    override fun onExternalPageRequest(url: String?) {}

    override fun onPageStarted(url: String?, favicon: Bitmap?) {}

    /**
     * Clears the loading dialog so a failed page load does not leave it on screen, then shows the
     * error description.
     */
    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {

        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }

        Toast.makeText(applicationContext, description, Toast.LENGTH_SHORT).show()
    }

    override fun onPageFinished(url: String?) {

        // The loading dialog is dismissed only in the callback, after carregaTemplate has
        // returned. It stays up until the page has run that function.
        webViewTemplate.evaluateJavascript("carregaTemplate();") {

            if (progressDialog != null) {
                progressDialog?.dismiss()
                progressDialog = null
            }

        }

    }

    /**
     * The page is asked to finish only after storage permission is confirmed. The bridge method
     * finalizaEdicao(String) is the one that receives an image string and saves it.
     */
    fun finalizaEdicao() {

        if (permissaoEscreverEmDiscoGarantida()) {
            webViewTemplate.evaluateJavascript("finaliza();",
                null
            )
        }
    }

    /**
     * Undo and redo live entirely in the page. The native tabs only trigger them and follow the
     * page's reports through atualizaHistorico and limpaHistorico.
     */
    fun desfazerOperacao() {

        webViewTemplate.evaluateJavascript("desfazer();",
            null
        )

    }

    fun refazerOperacao() {

        webViewTemplate.evaluateJavascript("refazer();",
            null
        )

    }

    /**
     * Shared by the loading task and the page callbacks. It is set to null after dismissal so that
     * later callbacks skip it.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * The object the page last reported as selected. It is written on the bridge thread and read
     * by the tab listeners on the UI thread.
     */
    private var mObjetoSelecionado: JSONObject? = null
    private lateinit var mCamadasAdapter: RecyclerViewAdapterCamadas

    /**
     * Native copy of the products on the canvas. It is replaced at startup, appended to on product
     * selection, trimmed by produtoRemovido and reported to the metrics service.
     */
    private val mProdutos: ArrayList<ProdutoPF> = ArrayList()

    /**
     * Holds default values until the loading task copies the fields from the shared file.
     */
    private var mTemplate: Template = Template()

    fun deleteItem(objetoJson: JSONObject) {

        try {

            // getString throws when "id" is missing, and that case ends in the toast below.
            val idObjeto = objetoJson.getString("id")
            webViewTemplate.evaluateJavascript("removeObjeto('$idObjeto');", null)

        } catch (e: Exception) {
            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * The object's "type" picks the editor. For example, {"type":"textbox"} opens
     * ActivityEdicaoTexto and {"type":"image"} opens ActivityEdicaoImagem, both under
     * RESULT_EDICAO_ITEM. A missing or other type only shows the not-found toast.
     */
    fun editaItem(objetoJson: JSONObject) {

        var type = ""

        if (objetoJson.has("type")) {
            type = objetoJson.getString("type")
        }

        if (type == "image") {

            val intentEdicaoImagem = Intent(this.applicationContext, ActivityEdicaoImagem::class.java)
            intentEdicaoImagem.putExtra("item", objetoJson.toString())
            startActivityForResult(intentEdicaoImagem, RESULT_EDICAO_ITEM)

        } else if (type == "textbox") {

            val intentEdicaoTexto = Intent(this.applicationContext, ActivityEdicaoTexto::class.java)
            intentEdicaoTexto.putExtra("item", objetoJson.toString())
            startActivityForResult(intentEdicaoTexto, RESULT_EDICAO_ITEM)

        } else {
            Toast.makeText(applicationContext, R.string.item_nao_encontrado, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Builds a chooser dialog with three fixed entries, plus a product entry while the template
     * still has free product slots. Each entry closes the dialog and opens its child screen with
     * its own request code.
     */
    fun adicionaItem() {

        // Declared before the listeners and assigned after them. The closures capture the
        // variable, so by tap time it already holds the created dialog.
        var alertDialogAdicionar: AlertDialog? = null

        val layoutAdicionaItem = LinearLayout(this.applicationContext)
        layoutAdicionaItem.orientation = LinearLayout.VERTICAL
        layoutAdicionaItem.setPadding(10,20,10,50)

        val itemLogo = layoutInflater.inflate(R.layout.fragment_list_item_imagem, layoutAdicionaItem, false)
        itemLogo.findViewById<TextView>(R.id.textViewItem).setText(R.string.logomarca)
        itemLogo.findViewById<AppCompatImageView>(R.id.imageViewItem).setImageDrawable(AppCompatResources.getDrawable(this.applicationContext, R.drawable.add_image))
        itemLogo.setOnClickListener {

            alertDialogAdicionar?.dismiss()

            val intentLogos = Intent(this.applicationContext, ActivityLogos::class.java)
            startActivityForResult(intentLogos, RESULT_SELECT_LOGO)

        }

        val itemSelo = layoutInflater.inflate(R.layout.fragment_list_item_imagem, layoutAdicionaItem, false)
        itemSelo.findViewById<TextView>(R.id.textViewItem).setText(R.string.selo)
        itemSelo.findViewById<AppCompatImageView>(R.id.imageViewItem).setImageDrawable(AppCompatResources.getDrawable(this.applicationContext, R.drawable.add_selo))
        itemSelo.setOnClickListener {

            alertDialogAdicionar?.dismiss()

            val intentSelos = Intent(this.applicationContext, ActivitySelos::class.java)
            startActivityForResult(intentSelos, RESULT_SELECT_SELO)

        }

        val itemTexto = layoutInflater.inflate(R.layout.fragment_list_item_imagem, layoutAdicionaItem, false)
        itemTexto.findViewById<TextView>(R.id.textViewItem).setText(R.string.texto)
        itemTexto.findViewById<AppCompatImageView>(R.id.imageViewItem).setImageDrawable(AppCompatResources.getDrawable(this.applicationContext, R.drawable.add_texto))
        itemTexto.setOnClickListener {

            alertDialogAdicionar?.dismiss()

            val intentEdicaoTexto = Intent(this.applicationContext, ActivityEdicaoTexto::class.java)
            startActivityForResult(intentEdicaoTexto, RESULT_ADD_ITEM)

        }

        layoutAdicionaItem.addView(itemLogo)
        layoutAdicionaItem.addView(itemSelo)
        layoutAdicionaItem.addView(itemTexto)

        // Example: with qtdProdutos 3 and one product present, the entry appears and passes
        // maximo_produtos 2. With three products present it is left out. With the default template
        // it appears only if qtdProdutos is above 0.
        if (mProdutos.size < mTemplate.qtdProdutos) {

            val itemProduto = layoutInflater.inflate(R.layout.fragment_list_item_imagem, layoutAdicionaItem, false)
            itemProduto.findViewById<TextView>(R.id.textViewItem).setText(R.string.produto)
            itemProduto.findViewById<AppCompatImageView>(R.id.imageViewItem).setImageDrawable(AppCompatResources.getDrawable(this.applicationContext, R.drawable.add_produto))
            itemProduto.setOnClickListener {

                alertDialogAdicionar?.dismiss()

                val intentSelecionaProduto = Intent(this.applicationContext, ActivitySelecionaProduto::class.java)
                intentSelecionaProduto.putExtra("maximo_produtos", ( mTemplate.qtdProdutos - mProdutos.size ))
                startActivityForResult(intentSelecionaProduto, RESULT_SELECT_PRODUTO)
            }

            layoutAdicionaItem.addView(itemProduto)

        }

        alertDialogAdicionar = AlertDialog.Builder(this)
            .setTitle(R.string.adicionar)
            .setView(layoutAdicionaItem)
            .setNegativeButton(R.string.cancelar, null)
            .create()


        alertDialogAdicionar?.show()

    }

    /**
     * Layers that are locked or have no id are ignored. Otherwise the page is asked to select the
     * object. Native selection state is not changed here.
     */
    override fun clickSelecionaItem(objetoJson: JSONObject, position: Int) {

        objetoJson.let {

            var idObjeto = ""

            if (it.has("id")) {
                idObjeto = it.getString("id")
            }

            if ((it.has("permite_edicao") && !it.getBoolean("permite_edicao")) || TextUtils.isEmpty(idObjeto)) {
                return
            }

            webViewTemplate.evaluateJavascript("selecionaObjeto('$idObjeto');",null)
        }

    }

    private class JavascriptEdicaoInterface internal constructor(private val mActivity: ActivityEdicaoTemplate) {

        /**
         * Parses the reported object and stores it as the selection. When the id changed, it
         * refreshes the adapter rows for the previous and new objects. It then shows or hides the
         * edit and delete tabs from the object's flags. A missing "id" throws and ends in the
         * toast.
         */
        @JavascriptInterface
        fun selecionaItemCanvas(strObjeto: String) {

            try {

                val objeto = JSONObject(strObjeto)
                val itemSelecionadoAnterior = mActivity.mObjetoSelecionado

                mActivity.mObjetoSelecionado = objeto
                mActivity.mCamadasAdapter.idItemSelecionado = objeto.getString("id")

                // With no previous selection the left side is null, which never equals a string
                // id, so the first selection always refreshes.
                if (itemSelecionadoAnterior?.getString("id") != objeto.getString("id")) {

                    mActivity.runOnUiThread {

                        if (itemSelecionadoAnterior != null) {
                            mActivity.mCamadasAdapter.atualizaItem(itemSelecionadoAnterior)
                        }

                        mActivity.mCamadasAdapter.atualizaItem(objeto)
                    }

                }

                var permiteEdicao = true
                var permiteExclusao = true

                // Both flags default to true, so an object without permite_edicao or
                // permite_exclusao shows the matching tab.
                if (mActivity.mObjetoSelecionado?.has("permite_edicao") == true) {
                    permiteEdicao = mActivity.mObjetoSelecionado?.getBoolean("permite_edicao") == true
                }

                if (permiteEdicao) {

                    mActivity.runOnUiThread {
                        mActivity.tabEditItem.visibility = View.VISIBLE
                    }

                } else{

                    mActivity.runOnUiThread {
                        mActivity.tabEditItem.visibility = View.GONE
                    }

                }

                if (mActivity.mObjetoSelecionado?.has("permite_exclusao") == true) {
                    permiteExclusao = mActivity.mObjetoSelecionado?.getBoolean("permite_exclusao") == true
                }

                if (permiteExclusao) {

                    mActivity.runOnUiThread {
                        mActivity.tabDeleteItem.visibility = View.VISIBLE
                    }

                } else{

                    mActivity.runOnUiThread {
                        mActivity.tabDeleteItem.visibility = View.GONE
                    }

                }

            } catch (e: Exception) {

                e.printStackTrace()

                mActivity.runOnUiThread {
                    Toast.makeText(mActivity.applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                }

            }
        }

        /**
         * Hides only the tabs. mObjetoSelecionado keeps the old object, but its edit and delete
         * buttons are no longer reachable.
         */
        @JavascriptInterface
        fun limpaSelecaoCanvas() {

            mActivity.runOnUiThread {
                mActivity.tabEditItem.visibility = View.GONE
                mActivity.tabDeleteItem.visibility = View.GONE
            }

        }

        /**
         * Decoding, compressing and writing run on a new thread so they do not block the bridge.
         * Results come back to the UI thread for the metrics and gallery steps.
         */
        @JavascriptInterface
        fun finalizaEdicao(strImagem: String) {

            Thread {

                try {

                    // Drops everything up to the first comma, which removes a data URL prefix. If
                    // there is no comma, indexOf gives -1, so the substring starts at 0 and keeps
                    // the whole string.
                    val strImagemInput = strImagem.substring(strImagem.indexOf(",") + 1)
                    val imageBytes = Base64.decode(strImagemInput, Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                    // The name has one-second resolution, so two exports within the same second
                    // write to the same file.
                    val imageFileName = "JPEG_" + SimpleDateFormat("ddMMyyyy_HHmmss").format(Date()) + ".jpeg"

                    val dvPostsDir = FileUtils.getDiretorio("dvposts")
                    val image = File(dvPostsDir, imageFileName)

                    val fOut = FileOutputStream(image)

                    // The stream is closed in finally even if compressing fails. The bitmap is
                    // recycled only after compress has finished with it.
                    try {
                        // 100 means no compression, the lower you go, the stronger the compression
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)
                        bitmap.recycle()
                        fOut.flush()
                    } finally {
                        fOut.close()
                    }

                    System.gc()

                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile throws and the outer catch shows the error.
                    val uriImage = FileProvider.getUriForFile(
                        mActivity, "br.com.norrivel.divalentini.fileprovider",
                        image)

                    // Switches to the UI thread to read mProdutos, start the service and open the
                    // gallery.
                    mActivity.runOnUiThread {

                        try {

                            val metricsService = Intent()
                            metricsService.setClass(mActivity.applicationContext,
                                MetricsService::class.java)

                            val mPreferences = mActivity.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                            // Parallel arrays: products with an id at or below 0 send their title
                            // as the code, and the others send null. For example,
                            // [(12,"A"),(0,"Promo")] gives ids [12,0] and codes [null,"Promo"].
                            val idsProdutos = LongArray(mActivity.mProdutos.size)
                            val codProdutos = arrayOfNulls<String>( mActivity.mProdutos.size )

                            if (mActivity.mProdutos.size > 0) {

                                for (indiceProduto in 0 .. (mActivity.mProdutos.size - 1)) {

                                    val produto = mActivity.mProdutos.get(indiceProduto)

                                    idsProdutos[indiceProduto] = mActivity.mProdutos.get(indiceProduto).idProduto

                                    if (produto.idProduto <= 0) {
                                        codProdutos[indiceProduto] = produto.titulo
                                    } else {
                                        codProdutos[indiceProduto] = null
                                    }

                                }

                            }

                            metricsService.putExtra("ACAO", "FINALIZACAO_EDICAO")
                            metricsService.putExtra("ID_TEMPLATE", mActivity.mTemplate.idTemplate)
                            metricsService.putExtra("IDS_PRODUTOS", idsProdutos)
                            metricsService.putExtra("COD_PRODUTOS", codProdutos)
                            // -1 is sent when no user id is stored in the preferences.
                            metricsService.putExtra("ID_USUARIO", mPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1))
                            metricsService.putExtra("URL_IMAGEM", image.path)
                            mActivity.startService(metricsService)

                            val intentImagemFinalizada =  Intent(mActivity.applicationContext, ActivityFullscreenImageGallery::class.java)
                            intentImagemFinalizada.putExtra("compartilhar", true)

                            val lstImagens: ArrayList<String> = ArrayList()
                            lstImagens.add(uriImage.toString())

                            intentImagemFinalizada.putExtra("imagens", lstImagens)
                            mActivity.startActivity(intentImagemFinalizada)
                            // The editor finishes after the gallery starts, so back from the
                            // gallery does not return here.
                            mActivity.finish()

                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(mActivity.applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        }

                    }


                } catch (e: Exception) {

                    e.printStackTrace()

                    mActivity.runOnUiThread {
                        Toast.makeText(mActivity.applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                    }

                }

            }.start()

        }

        /**
         * Shows the page's message as a dialog with no buttons.
         */
        @JavascriptInterface
        fun alert(titulo: String, mensagem: String) {

            mActivity.runOnUiThread {

                val dialog = AlertDialog.Builder(mActivity)
                    .setTitle(titulo)
                    .setMessage(mensagem)
                    .create()

                dialog.show()

            }

        }

        @JavascriptInterface
        fun toast(mensagem: String) {
            mActivity.runOnUiThread {
                Toast.makeText(mActivity.applicationContext, mensagem, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Uses the same keys the loading task reads, so qtdProdutos reaches the page as
         * maximo_produtos.
         */
        @JavascriptInterface
        fun getTemplate(): String {

            val template = JSONObject()

            template.put("id_template", mActivity.mTemplate.idTemplate)
            template.put("maximo_produtos", mActivity.mTemplate.qtdProdutos)
            template.put("tipo_post", mActivity.mTemplate.tipoPost)
            template.put("tipo_template", mActivity.mTemplate.tipoTemplate)
            template.put("template", mActivity.mTemplate.template)
            template.put("titulo", mActivity.mTemplate.titulo)

            return template.toString()

        }

        /**
         * Serializes the native product list with the same three keys that are parsed from
         * selection results and from the shared file.
         */
        @JavascriptInterface
        fun getProdutos(): String {

            val produtos = JSONArray()

            for (produtoPF in mActivity.mProdutos) {

                val produto = JSONObject()

                produto.put("id_produto", produtoPF.idProduto)
                produto.put("titulo", produtoPF.titulo)
                produto.put("url_imagem", produtoPF.urlImagem)

                produtos.put(produto)

            }

            return produtos.toString()

        }

        @JavascriptInterface
        fun limpaHistorico() {

            mActivity.runOnUiThread {

                mActivity.tabDesfazer.visibility = View.GONE
                mActivity.tabRefazer.visibility = View.GONE

            }

        }

        /**
         * Each tab's visibility follows its own flag, so undo and redo can be shown independently.
         */
        @JavascriptInterface
        fun atualizaHistorico(possuiDesfazer: Boolean, possuiRefazer: Boolean) {

            mActivity.runOnUiThread {

                if (possuiDesfazer) {
                    mActivity.tabDesfazer.visibility = View.VISIBLE
                } else {
                    mActivity.tabDesfazer.visibility = View.GONE
                }

                if (possuiRefazer) {
                    mActivity.tabRefazer.visibility = View.VISIBLE
                } else {
                    mActivity.tabRefazer.visibility = View.GONE
                }

            }

        }

        /**
         * Parses on the bridge thread and hands the finished list to the adapter on the UI thread.
         * A malformed string only produces a toast and leaves the list unchanged.
         */
        @JavascriptInterface
        fun atualizaCamadas(strCamadas: String) {

            try {

                val camadas = JSONArray(strCamadas)
                val listaCamadas = ArrayList<JSONObject>()

                for (indiceCamada in 0..camadas.length() - 1) {

                    val camada = camadas.getJSONObject(indiceCamada)

                    // Inserting at index 0 reverses the order: a page array [a,b,c] is shown as
                    // [c,b,a].
                    listaCamadas.add(0, camada)
                }

                mActivity.runOnUiThread {
                    mActivity.mCamadasAdapter.atualizaLista(listaCamadas)
                }

            } catch (e: Exception) {

                mActivity.runOnUiThread {
                    Toast.makeText(mActivity.applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }

            }

        }

        /**
         * Removes the first product with the matching id. The break right after the removal stops
         * iteration over the changed list. When several products share an id, such as 0, each call
         * removes only one of them.
         */
        @JavascriptInterface
        fun produtoRemovido(idProduto: Long) {

            mActivity.runOnUiThread {

                for (produtoPF in mActivity.mProdutos) {

                    if (produtoPF.idProduto == idProduto) {
                        mActivity.mProdutos.remove(produtoPF)
                        break
                    }

                }

            }

        }

    }

    /**
     * Holds the activity weakly so the task does not keep a closed screen alive. Each phase checks
     * for null and does nothing when the activity is gone.
     */
    private class CarregaInicioAsync(activity: ActivityEdicaoTemplate) : AsyncTask<Any, Void, Any>() {

        private val mActivityRef: WeakReference<ActivityEdicaoTemplate> = WeakReference(activity)

        /**
         * Starts from "{}", so without a shared file the template keeps its defaults and the
         * product list is left untouched. The file's lines are joined with a leading newline each,
         * which JSON parsing ignores.
         */
        override fun doInBackground(vararg params: Any?): Any? {

            val activity = mActivityRef.get()

            if (activity != null) {

                var conteudoArquivo = "{}"

                if (activity.intent.hasExtra("shared_file_path")) {

                    try {
                        val file = File(activity.intent.getStringExtra("shared_file_path"))

                        val fin = FileInputStream(file)
                        val reader = BufferedReader(InputStreamReader(fin))
                        //InputStreamReader is a BRIDGE from byte streams to character streams
                        val stringBuilder = java.lang.StringBuilder()

                        var line = reader.readLine()

                        while (line != null) {
                            stringBuilder.append("\n").append(line)
                            line = reader.readLine()
                        }

                        fin.close()
                        conteudoArquivo = stringBuilder.toString()

                        // The shared file is deleted after a successful read, so it is consumed
                        // only once. A failed deletion is only logged.
                        try { if (file.exists()) { file.delete() } } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()

                        // A read failure is shown but does not stop loading. Parsing then
                        // continues with whatever conteudoArquivo holds.
                        activity.runOnUiThread {
                            Toast.makeText(activity.applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                        }
                    }

                }

                val retornoJson = JSONObject(conteudoArquivo)

                if (retornoJson.has("template")) {

                    val jTemplate = retornoJson.getJSONObject("template")

                    if (jTemplate.has("id_template")) {
                        activity.mTemplate.idTemplate = jTemplate.getLong("id_template")
                    }

                    if (jTemplate.has("maximo_produtos")) {
                        activity.mTemplate.qtdProdutos = jTemplate.getInt("maximo_produtos")
                    }

                    if (jTemplate.has("tipo_post")) {
                        activity.mTemplate.tipoPost = jTemplate.getString("tipo_post")
                    }

                    if (jTemplate.has("tipo_template")) {
                        activity.mTemplate.tipoTemplate = jTemplate.getString("tipo_template")
                    }

                    if (jTemplate.has("template")) {
                        activity.mTemplate.template = jTemplate.getString("template")
                    }

                    if (jTemplate.has("titulo")) {
                        activity.mTemplate.titulo = jTemplate.getString("titulo")
                    }

                }

                // A "produtos" key replaces the whole list, and an empty array leaves it empty.
                // Without the key the list is not cleared.
                if (retornoJson.has("produtos")) {

                    val jProdutos = retornoJson.getJSONArray("produtos")
                    activity.mProdutos.clear()

                    if (jProdutos.length() > 0) {

                        for (indiceProduto in 0..jProdutos.length() - 1) {
                            val produto = jProdutos.getJSONObject(indiceProduto)

                            val produtoPF = ProdutoPF()

                            if (produto.has("id_produto")) {
                                produtoPF.idProduto = produto.getLong("id_produto")
                            }

                            if (produto.has("titulo")) {
                                produtoPF.titulo = produto.getString("titulo")
                            }

                            if (produto.has("url_imagem")) {
                                produtoPF.urlImagem = produto.getString("url_imagem")
                            }

                            activity.mProdutos.add(produtoPF)

                        }

                    }

                }

            }

            return null
        }

        /**
         * Hides the editor views and tabs while loading and shows the progress bar and a new
         * loading dialog. An earlier dialog is dismissed first so only one stays on screen.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            val activity = mActivityRef.get()

            if (activity != null) {
                activity.textViewInfoEdicaoTemplate.visibility = View.GONE
                activity.webViewTemplate.visibility = View.GONE
                activity.tabBarBotoes.visibility = View.GONE

                activity.progressBarEdicaoTemplate.visibility = View.VISIBLE

                activity.tabEditItem.visibility = View.GONE
                activity.tabDeleteItem.visibility = View.GONE
                activity.tabAddItem.visibility = View.GONE

                activity.tabDesfazer.visibility = View.GONE
                activity.tabRefazer.visibility = View.GONE

                if (activity.progressDialog != null) {
                    activity.progressDialog?.dismiss()
                }

                activity.progressDialog = ProgressDialog(activity)
                activity.progressDialog?.setTitle(R.string.aguarde)
                activity.progressDialog?.setMessage(activity.getText(R.string.carregando))
                activity.progressDialog?.show()
            }

        }

        /**
         * Configures the WebView and registers the listener and the bridge before loadUrl, since
         * the page can only reach "activity" after the interface is added and a page is loaded.
         */
        @SuppressLint("SetJavaScriptEnabled")
        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)

            val activity = mActivityRef.get()

            if (activity != null) {
                try {

                    activity.webViewTemplate.settings.apply {

                        setSupportZoom(false)
                        builtInZoomControls = false
                        setJavaScriptEnabled(true)
                        javaScriptCanOpenWindowsAutomatically = true
                        allowFileAccessFromFileURLs = true
                        allowUniversalAccessFromFileURLs = true
                        cacheMode = WebSettings.LOAD_NO_CACHE
                        useWideViewPort = true
                        loadWithOverviewMode = true

                        // setRenderPriority is called only up to API 29.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            setRenderPriority(WebSettings.RenderPriority.HIGH)
                        }

                    }

                    activity.tabBarBotoes.visibility = View.VISIBLE
                    activity.webViewTemplate.visibility = View.VISIBLE
                    activity.webViewTemplate.setInitialScale(1)

                    activity.webViewTemplate.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                    activity.webViewTemplate.isScrollbarFadingEnabled = false

                    activity.webViewTemplate.setLayerType(View.LAYER_TYPE_HARDWARE, null)

                    activity.webViewTemplate.setListener(activity, activity)
                    activity.webViewTemplate.addJavascriptInterface(JavascriptEdicaoInterface(activity),"activity")
                    activity.webViewTemplate.loadUrl("file:///android_asset/html/edicao_template.html")
                    activity.tabAddItem.visibility = View.VISIBLE

                    // Builds the same id and code arrays as at export, here under the action
                    // INICIO_EDICAO.
                    val idsProdutos = LongArray(activity.mProdutos.size)
                    val codProdutos = arrayOfNulls<String>( activity.mProdutos.size )

                    if (activity.mProdutos.size > 0) {

                        for (indiceProduto in 0 .. (activity.mProdutos.size - 1)) {

                            val produto = activity.mProdutos.get(indiceProduto)

                            idsProdutos[indiceProduto] = activity.mProdutos.get(indiceProduto).idProduto

                            if (produto.idProduto <= 0) {
                                codProdutos[indiceProduto] = produto.titulo
                            } else {
                                codProdutos[indiceProduto] = null
                            }

                        }

                    }

                    val metricsService = Intent()
                    metricsService.setClass(activity.applicationContext,
                        MetricsService::class.java)

                    val mPreferences = activity.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    metricsService.putExtra("ACAO", "INICIO_EDICAO")
                    metricsService.putExtra("ID_TEMPLATE", activity.mTemplate.idTemplate)
                    metricsService.putExtra("IDS_PRODUTOS", idsProdutos)
                    metricsService.putExtra("COD_PRODUTOS", codProdutos)
                    metricsService.putExtra("ID_USUARIO", mPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1))
                    activity.startService(metricsService)

                } catch (e: Exception) {

                    // On failure the dialog is dropped and the error text is shown in place of the
                    // editor.
                    activity.progressDialog?.dismiss()
                    activity.progressDialog = null

                    activity.textViewInfoEdicaoTemplate.text = e.localizedMessage
                    activity.textViewInfoEdicaoTemplate.visibility = View.VISIBLE
                }

                // The progress bar is hidden in both outcomes. The loading dialog stays until
                // onPageFinished or onPageError clears it.
                activity.progressBarEdicaoTemplate.visibility = View.GONE
            }

        }

    }

}
