/*
 * An Android screen for editing one text item through a local HTML preview shown in a web view.
 * onCreate wires each control, configures the web view, registers a JavaScript bridge named
 * "activity" and starts a background font load; only when the fonts arrive is the HTML page
 * loaded. When the page finishes, controls are filled from the "item" JSON extra and carregaItem
 * is run, or defaults are set and carregaNovo is run. The flag inicioCarregado turns true only in
 * that script's callback, so control changes made before it are not forwarded to the page. Saving
 * or deleting runs the page's salva() or exclui(), and the bridge methods of the same name return
 * the item JSON with action "U" or "D" as the result.
 */
package br.com.norrivel.divalentini.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.widget.AdapterView
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.AdapterFontes
import br.com.norrivel.divalentini.dao.FonteDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Fonte

import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener

import im.delight.android.webview.AdvancedWebView

import kotlinx.android.synthetic.main.activity_edicao_texto.*

import java.lang.ref.WeakReference
import java.util.Locale

import org.json.JSONObject

@Suppress("DEPRECATED_IDENTITY_EQUALS")
class ActivityEdicaoTexto: AppCompatActivity(), AdvancedWebView.Listener, ColorPickerDialogListener {

    /**
     * Gate checked by every control listener; false until the page's load script (carregaItem or
     * carregaNovo) has returned, so the values set programmatically in onPageFinished are not
     * echoed back as edits.
     */
    private var inicioCarregado: Boolean = false
    /**
     * Starting color for the picker; "#3C3C3C" is also the fallback used in onPageFinished when
     * the item has an empty fill.
     */
    private var currentTextColor = Color.parseColor("#3C3C3C")
    /**
     * Range 0.0 to 1.0, derived from the seek bar progress divided by 100.
     */
    private var currentOpacity = 1.00f

    /**
     * The font selection handlers treat spinner position 0 as no font and position n as fontes[n -
     * 1].
     */
    private var fontes: ArrayList<Fonte> = ArrayList()

    /**
     * Loads the font list off the UI thread; the activity is held through a weak reference so a
     * pending task does not keep a destroyed screen alive.
     */
    private class CarregaFontes(activity: ActivityEdicaoTexto) : AsyncTask<Any, Void, TranslateMessage> (){

        private var progressDialog: ProgressDialog? = null
        private val mActivityRef: WeakReference<ActivityEdicaoTexto> = WeakReference(activity)

        // can use UI thread here
        override fun onPreExecute() {
            super.onPreExecute()
            // Null when the activity has already been collected, in which case no dialog is shown.
            val activity= mActivityRef.get()
            if (activity != null) {
                progressDialog= ProgressDialog(activity)
                progressDialog!!.setIndeterminate(true)
                progressDialog!!.setTitle(R.string.atencao)
                progressDialog!!.setMessage(activity.getText(R.string.carregando))
                progressDialog!!.show()
            }
        }

        // automatically done on worker thread (separate from UI thread)
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity= mActivityRef.get()
            if (activity != null) {
                // Returning null here makes onPostExecute skip all work.
                return FonteDAO.getFontes(activity.applicationContext)
            }
            return null
        }

        // can use UI thread here
        @SuppressLint("SetJavaScriptEnabled")
        override fun onPostExecute(msg: TranslateMessage?) {
            super.onPostExecute(msg)
            val activity= mActivityRef.get()
            if (activity != null) {
                if (msg != null) {
                    progressDialog?.dismiss()
                    // Code 0 means success, with the font list expected as parameter 0; any other
                    // code shows the message text instead.
                    if(msg.codigo==0) {
                        try {
                            activity.fontes = msg.getParam(0) as ArrayList<Fonte>
                            val fonteAdapter=AdapterFontes(activity.applicationContext, activity.fontes)
                            activity.spinerFonte.adapter=fonteAdapter


                            // The listener is attached and the page loaded only after the fonts
                            // are in place, so onPageFinished can map a stored id_fonte to a
                            // spinner position.
                            activity.webViewVisualizacao.setListener(activity, activity)
                            activity.webViewVisualizacao.loadUrl("file:///android_asset/html/edicao_texto.html")

                        } catch (ex: Exception) {
                            // A failed cast or adapter error is reported as a toast and the page
                            // is then never loaded.
                            Toast.makeText(activity.applicationContext, ex.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        Toast.makeText(activity.applicationContext, msg.mensagem, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edicao_texto)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        textViewCor.setOnClickListener {
            // The picker opens only after the page is ready; the chosen color arrives in
            // onColorSelected.
            if (inicioCarregado) {
                ColorPickerDialog.newBuilder()
                    .setColor(currentTextColor)
                    .setDialogTitle(R.string.escolha_uma_cor)
                    .setShowAlphaSlider(false)
                    .setAllowPresets(false)
                    .setAllowCustom(true)
                    .setSelectedButtonText(R.string.selecionar)
                    .setPresetsButtonText(R.string.cores)
                    .setCustomButtonText(R.string.customizar)
                    .show(this@ActivityEdicaoTexto)
            }
        }

        seekBarOpacidade.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!inicioCarregado) return
                // Progress 45 gives 0.45, which is passed to the page's alteraOpacidade.
                currentOpacity = 0.01f * progress
                webViewVisualizacao.evaluateJavascript("alteraOpacidade($currentOpacity);", null)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        switchSombra.setOnCheckedChangeListener { button, isChecked ->
            if(!inicioCarregado) return@setOnCheckedChangeListener
            // The Boolean is written straight into the script, so the call becomes
            // alteraSombra(true) or alteraSombra(false).
            webViewVisualizacao.evaluateJavascript("alteraSombra($isChecked);", null)
        }

        spinerFonte.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!inicioCarregado) return
                // An empty list or position 0 both send id_fonte 0, meaning no custom font;
                // position 3 would send the data of fontes[2].
                if (fontes.size > 0) {
                    if (position == 0) {
                        webViewVisualizacao.evaluateJavascript("alteraFonte({id_fonte:0});", null)
                        return
                    }
                    val fonte = fontes[position - 1]
                    val json = JSONObject()
                    json.put("id_fonte", fonte.idFonte)
                    json.put("url_fonte", fonte.urlFonte)
                    json.put("descricao", fonte.descricao)
                    // JSONObject's string form is a valid JavaScript object literal, so it can be
                    // passed directly as the argument.
                    webViewVisualizacao.evaluateJavascript("alteraFonte($json);", null)
                } else {
                    webViewVisualizacao.evaluateJavascript("alteraFonte({id_fonte:0});", null)
                }
            }

        }
        editTextTexto.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (!inicioCarregado) return
                val txt=s.toString()
                // quoted as a JS string literal so quotes and line breaks in the text are kept intact
                webViewVisualizacao.evaluateJavascript("alteraTexto(${JSONObject.quote(txt)});", null)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        spinerAlinhamento.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!inicioCarregado) return
                // This position order must match the spinner entries and the reverse mapping in
                // onPageFinished.
                val alinhamento=when(position){
                    0->"center"
                    1->"right"
                    2->"left"
                    3->"justify"
                    else->""
                }
                webViewVisualizacao.evaluateJavascript("alteraAlinhamento('$alinhamento');", null)
            }
        }
        webViewVisualizacao.settings.setSupportZoom(false)
        webViewVisualizacao.settings.builtInZoomControls = false
        // JavaScript must be on for every evaluateJavascript call and for the "activity" bridge to
        // work.
        webViewVisualizacao.settings.javaScriptEnabled = true
        webViewVisualizacao.settings.javaScriptCanOpenWindowsAutomatically = true
        // These let the page loaded from a file URL fetch other file or remote resources, such as
        // a font URL passed to alteraFonte.
        webViewVisualizacao.settings.allowFileAccessFromFileURLs = true
        webViewVisualizacao.settings.allowUniversalAccessFromFileURLs = true
        webViewVisualizacao.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webViewVisualizacao.settings.useWideViewPort = true
        webViewVisualizacao.settings.loadWithOverviewMode = true
        // The render priority setting is applied only on Android 10 and lower.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {
            webViewVisualizacao.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        }
        webViewVisualizacao.visibility = View.VISIBLE
        // With wide viewport and overview mode, a scale of 1 lets the page fit to the view width.
        webViewVisualizacao.setInitialScale(1)
        webViewVisualizacao.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webViewVisualizacao.isScrollbarFadingEnabled = false
        webViewVisualizacao.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // The page reaches alert, toast, salva and exclui through this name.
        webViewVisualizacao.addJavascriptInterface(JavascriptEdicaoInterface(this), "activity")
        val carregaFontes=CarregaFontes(this)
        carregaFontes.execute()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edicao_texto, menu)
        // Without an "item" extra the screen creates a new text, so deleting is hidden and the
        // title changes.
        if (!intent.hasExtra("item")) {
            val item = menu?.findItem(R.id.btn_excluir)
            item?.isVisible = false
            supportActionBar?.setTitle(R.string.novo_texto)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up navigation returns RESULT_OK with no data, unlike save or delete.
                setResult(Activity.RESULT_OK)
                finish()
            }
            R.id.btn_excluir -> exclui()
            R.id.btn_salvar -> salvar()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The activity handles the back press only when the web view's onBackPressed returns true.
        if (!webViewVisualizacao.onBackPressed()) { return }
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The web view receives the result first, then the activity.
        webViewVisualizacao.onActivityResult(requestCode, resultCode, intent)
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onPause() {
        webViewVisualizacao.onPause()
        super.onPause()
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {

    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        Toast.makeText(applicationContext, description, Toast.LENGTH_SHORT).show()
    }

    override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {

    }

    override fun onExternalPageRequest(url: String?) {

    }

    override fun onResume() {
        webViewVisualizacao.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        webViewVisualizacao.onDestroy()
        super.onDestroy()
    }

    override fun onColorSelected(dialogId: Int, color: Int) {
        currentTextColor = color
        // Alpha is dropped: 0xFF3C3C3C becomes "ff3c3c3c", then "3c3c3c", then "#3C3C3C", which is
        // shown on the label and sent to the page.
        val stringColor="#"+Integer.toHexString(color).substring(2).uppercase(Locale.getDefault())
        textViewCor!!.text = stringColor
        webViewVisualizacao.evaluateJavascript("alteraCorTexto('$stringColor');", null)
    }

    override fun onDialogDismissed(dialogId: Int) {

    }

    /**
     * Runs after the HTML asset has loaded; because the fonts were loaded first, the id_fonte
     * lookup below can find its spinner position.
     */
    override fun onPageFinished(url: String?) {
        if (intent.hasExtra("item")) {
            val item = JSONObject(intent.getStringExtra("item"))
            if (item.has("opacity")) {
                // An opacity of 0.45 sets progress 45; the listener fires but sends nothing yet,
                // since the flag is still false.
                seekBarOpacidade.progress = Math.round(item.getDouble("opacity") * 100).toInt()
            }
            if (item.has("fill")) {
                val strColor = item.getString("fill").uppercase(Locale.getDefault())
                // An empty fill falls back to the default color for both the picker and the label.
                currentTextColor =
                    Color.parseColor(if (!TextUtils.isEmpty(strColor)) strColor else "#3C3C3C")
                textViewCor.text = if (!TextUtils.isEmpty(strColor)) strColor else "#3C3C3C"
            }
            if (item.has("textAlign")) {
                when (item.getString("textAlign")) {
                    "center" -> spinerAlinhamento.setSelection(0)
                    "right" -> spinerAlinhamento.setSelection(1)
                    "left" -> spinerAlinhamento.setSelection(2)
                    "justify" -> spinerAlinhamento.setSelection(3)
                }
            }
            if (item.has("text")) {
                editTextTexto.setText(item.getString("text"))
            }
            if (item.has("shadow")) {
                try {
                    val shadow = item.getJSONObject("shadow").toString()
                    // An empty or null shadow object unchecks the switch; if the value is not a
                    // JSON object, getJSONObject throws and the catch unchecks it.
                    switchSombra.isChecked = !(shadow == "null" || shadow == "{}")
                } catch (e: Exception) {
                    switchSombra.isChecked = false
                }
            } else {
                switchSombra.isChecked = false
            }
            if (item.has("id_fonte")) {
                val id_fonte = item.getString("id_fonte")
                if (id_fonte != null) {
                    if (id_fonte != "null") {
                        if (id_fonte != "0") {
                            // The match is by id, and the +1 skips position 0, which means no
                            // font; an id that is not found leaves the spinner unchanged.
                            val posicaoFonte=fontes.indexOfFirst { it.idFonte==id_fonte.toLong() }
                            if (posicaoFonte!=-1) {
                                spinerFonte.setSelection(posicaoFonte + 1)
                            }
                        }
                    }
                }
            }
            // The flag turns on only in this callback, after the page has applied the stored item,
            // so later control changes become real edits.
            webViewVisualizacao.evaluateJavascript("carregaItem($item);") {
                inicioCarregado = true
            }
        } else {
            // The defaults match the initial field values: full opacity, "#3C3C3C", no shadow and
            // centered text.
            seekBarOpacidade.progress=100
            textViewCor.text="#3C3C3C"
            switchSombra.isChecked=false
            spinerAlinhamento.setSelection(0)
            webViewVisualizacao.evaluateJavascript("carregaNovo();") {
                inicioCarregado=true
            }
        }
    }

    private fun salvar() {
        // An empty or whitespace-only text is rejected here before the page is asked to save.
        if (TextUtils.isEmpty(editTextTexto.text?.trim())) {
            Toast.makeText(applicationContext, R.string.texto_obrigatorio, Toast.LENGTH_SHORT).show()
            return
        }

        webViewVisualizacao.evaluateJavascript("salva();", null)
    }

    private fun exclui() {
        webViewVisualizacao.evaluateJavascript("exclui();", null)
    }

    /**
     * The web view calls these methods on a background thread, so each one moves its UI work onto
     * the main thread with runOnUiThread.
     */
    private class JavascriptEdicaoInterface(activity: ActivityEdicaoTexto){

        private val mActivity: ActivityEdicaoTexto = activity

        @JavascriptInterface
        fun alert(titulo: String, mensagem: String) {
            mActivity.runOnUiThread {
                val alerta = AlertDialog.Builder(mActivity)
                alerta.setTitle(titulo)
                alerta.setMessage(mensagem)
                val alertDialog = alerta.create()
                alertDialog.show()
            }
        }

        @JavascriptInterface
        fun toast(mensagem: String) {
            mActivity.runOnUiThread {
                val toast = Toast.makeText(mActivity.applicationContext, mensagem, Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        @JavascriptInterface
        fun salva(item: String) {
            mActivity.runOnUiThread {
                // An empty, blank or "null" payload from the page keeps the screen open and shows
                // a toast.
                if (TextUtils.isEmpty(item) || item == "null" || item.trim() == "") {
                    Toast.makeText(mActivity.applicationContext, R.string.objeto_nao_encontrado_salvamento, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val retorno = Intent()
                // Action "U" returns the page's serialized item as an update and closes the
                // screen.
                retorno.putExtra("action", "U")
                retorno.putExtra("item", item)
                mActivity.setResult(Activity.RESULT_OK, retorno)
                mActivity.finish()
            }
        }

        @JavascriptInterface
        fun exclui(item: String) {
            mActivity.runOnUiThread {
                if (TextUtils.isEmpty(item) || item == "null" || item.trim() == "") {
                    Toast.makeText(mActivity.applicationContext, R.string.objeto_nao_encontrado_exclusao, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val retorno = Intent()
                // Action "D" returns the item for deletion, using the same result shape as salva.
                retorno.putExtra("action", "D")
                retorno.putExtra("item", item)
                mActivity.setResult(Activity.RESULT_OK, retorno)
                mActivity.finish()
            }
        }

    }

}
