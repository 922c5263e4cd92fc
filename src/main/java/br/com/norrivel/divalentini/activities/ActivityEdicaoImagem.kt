/*
 * Hosts an image editor that runs as an HTML page from the app assets inside an AdvancedWebView,
 * with native sliders and switches around it that drive the page. onCreate sets up the web view,
 * gives the controls their neutral positions and attaches listeners; each listener turns a control
 * value into a call to a page function through evaluateJavascript. When the page finishes loading,
 * onPageFinished reads the JSON item passed in the "item" extra, moves the controls to match it,
 * then hands the item to the page's carregaItem. The inicioCarregado flag stays false until that
 * call completes, so moving the controls while restoring the item sends nothing to the page.
 * Saving and deleting call page functions; the result intent with an action code and the item JSON
 * is set only by the JavaScript interface methods salva and exclui.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import br.com.norrivel.divalentini.R

import im.delight.android.webview.AdvancedWebView
import im.delight.android.webview.AdvancedWebView.Listener

import org.json.JSONObject

class ActivityEdicaoImagem : AppCompatActivity(), Listener {

    // =========================================================================
    // Propriedades da classe
    // =========================================================================
    private var inicioCarregado = false // indica quando o item foi carregado no webview

    // =========================================================================
    // Métodos Padrões do Android
    // =========================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Connecting code with layout resource
        setContentView(R.layout.activity_edicao_imagem)

        // Actionbar
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)

        // The settings are read once here, but the view itself is looked up by id again at each
        // use throughout the class.
        val webSettings = findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).settings

        // Prevent WebView zoom
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false

        // Enable JavaScript support
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true

        // Enable access to files in both ways
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true

        // Don't use the cache
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Full screen
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true

        // Prioritize rendering for API 29 and lower
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        }

        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).visibility = View.VISIBLE
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).setInitialScale(1)
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).isScrollbarFadingEnabled = false
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).setBackgroundColor(Color.TRANSPARENT)
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Set a JavaScript interface
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).addJavascriptInterface(JavascriptEdicaoInterface(this), "activity")

        // Set a listener
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).setListener(this, this)

        // Load a web page
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).loadUrl("file:///android_asset/html/edicao_imagem.html")

        // Neutral starting points: 100 maps to opacity 1.0 and to a zero offset for brightness,
        // contrast and saturation, blur 10 maps to 0.1, and hue 200 maps to zero rotation. They
        // are set before any listener is attached.
        this.findViewById<SeekBar>(R.id.seekBarOpacidade).progress = 100
        this.findViewById<SeekBar>(R.id.seekBarBrilho).progress = 100
        this.findViewById<SeekBar>(R.id.seekBarConstrate).progress = 100
        this.findViewById<SeekBar>(R.id.seekBarSaturacao).progress = 100
        this.findViewById<SeekBar>(R.id.seekBarBlur).progress = 10
        this.findViewById<SeekBar>(R.id.seekBarHUE).progress = 200

        this.findViewById<SeekBar>(R.id.seekBarOpacidade).setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!inicioCarregado) {
                    return
                }
                // Progress scales by 0.01, so 75 sends alteraOpacidade(0.75); the Float is
                // concatenated with its Kotlin toString form.
                findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("alteraOpacidade(" + (progress.toFloat() * 0.01f) + ");", null)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        this.findViewById<Switch>(R.id.switchSombra).setOnCheckedChangeListener { _, isChecked ->
            if (!inicioCarregado) {
                return@setOnCheckedChangeListener
            }
            // The Boolean becomes the JavaScript literal true or false; every switch below follows
            // the same pattern with its own page function.
            findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("alteraSombra(" + isChecked + ");", null)
        }

        this.findViewById<Switch>(R.id.switchVintage).setOnCheckedChangeListener { _, isChecked ->
            if (!inicioCarregado) {
                return@setOnCheckedChangeListener
            }
            findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("filtroVintage(" + isChecked + ");", null)
        }
        this.findViewById<Switch>(R.id.switchSepia).setOnCheckedChangeListener { _, isChecked ->
            if (!inicioCarregado) {
                return@setOnCheckedChangeListener
            }
            findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("filtroSepia(" + isChecked + ");", null)
        }
        this.findViewById<Switch>(R.id.switchPretoPolaroid).setOnCheckedChangeListener { _, isChecked ->
            if (!inicioCarregado) {
                return@setOnCheckedChangeListener
            }
            findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("filtroPolaroid(" + isChecked + ");", null)
        }
        this.findViewById<Switch>(R.id.switchPretoBranco).setOnCheckedChangeListener { _, isChecked ->
            if (!inicioCarregado) {
                return@setOnCheckedChangeListener
            }
            findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("filtroPretoEBranco(" + isChecked + ");", null)
        }
        this.findViewById<Switch>(R.id.switchPretoInverter).setOnCheckedChangeListener { _, isChecked ->
            if (!inicioCarregado) {
                return@setOnCheckedChangeListener
            }
            findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("filtroInverter(" + isChecked + ");", null)
        }
        this.findViewById<Switch>(R.id.switchBrownie).setOnCheckedChangeListener { _, isChecked ->
            if (!inicioCarregado) {
                return@setOnCheckedChangeListener
            }
            findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("filtroBrownie(" + isChecked + ");", null)
        }

        this.findViewById<SeekBar>(R.id.seekBarBrilho).setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!inicioCarregado) {
                    return
                }
                // The slider is centred on 100: progress 150 sends 0.5, progress 40 sends -0.6,
                // and exactly 100 falls into the else branch and sends -0.0. Contrast and
                // saturation below use the same mapping.
                val nprogress = if (progress > 100) { // brilho a mais
                    (progress - 100).toFloat() * 0.01f
                } else {
                    -((100 - progress).toFloat() * 0.01f)
                }
                findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("alteraBrilho(" + nprogress + ");", null)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        this.findViewById<SeekBar>(R.id.seekBarConstrate).setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!inicioCarregado) {
                    return
                }
                val nprogress = if (progress > 100) { // contraste a mais
                    (progress - 100).toFloat() * 0.01f
                } else {
                    -((100 - progress).toFloat() * 0.01f)
                }
                findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("alteraContraste(" + nprogress + ");", null)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        this.findViewById<SeekBar>(R.id.seekBarSaturacao).setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!inicioCarregado) {
                    return
                }
                val nprogress = if (progress > 100) { // saturação a mais
                    (progress - 100).toFloat() * 0.01f
                } else {
                    -((100 - progress).toFloat() * 0.01f)
                }
                findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("alteraSaturacao(" + nprogress + ");", null)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Blur has no centre: progress 10 sends 0.1 and 0 sends 0.0.
        this.findViewById<SeekBar>(R.id.seekBarBlur).setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!inicioCarregado) {
                    return
                }
                findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("alteraBorrar(" + (progress.toFloat() * 0.01f) + ");", null)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        this.findViewById<SeekBar>(R.id.seekBarHUE).setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!inicioCarregado) {
                    return
                }
                // Centred on 200 instead of 100: progress 350 sends 1.5, progress 50 sends -1.5.
                val nprogress = if (progress > 200) { // rotação positiva do matiz
                    (progress - 200).toFloat() * 0.01f
                } else {
                    -((200 - progress).toFloat() * 0.01f)
                }
                findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("alteraHUE(" + nprogress + ");", null)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_edicao_imagem, menu)

        // Without an "item" extra the delete action is hidden and the title shows the new image
        // text; onPageFinished will still close the activity once the page loads in that case.
        if (!intent.hasExtra("item")) {
            val itemExcluir = menu?.findItem(R.id.btn_excluir)
            itemExcluir?.isVisible = false

            // Title
            val ab = supportActionBar
            ab?.setTitle(R.string.nova_imagem)
        }

        return super.onCreateOptionsMenu(menu)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Set RESULT_OK
                setResult(RESULT_OK)
                finish()
            }
            // Both actions only ask the page to act; the result is set later, when the interface's
            // exclui or salva is invoked.
            R.id.btn_excluir -> exclui()
            R.id.btn_salvar -> salvar()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        val advWebView = findViewById<AdvancedWebView>(R.id.advancedWebViewImagem)
        // The activity closes only when the web view's onBackPressed returns true; on false the
        // press is consumed here.
        if (!advWebView.onBackPressed()) return
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        (findViewById<View>(R.id.advancedWebViewImagem) as AdvancedWebView).onActivityResult(requestCode, resultCode, intent)
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onPause() {
        // Lifecycle events are passed to the web view before the activity's own handling, here and
        // in onResume and onDestroy.
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).onPause()
        super.onPause()
    }

    override fun onResume() {
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).onResume()
        super.onResume()
    }

    override fun onDestroy() {
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).onDestroy()
        super.onDestroy()
    }

    override fun onPageFinished(url: String) {
        // An item is required for editing: without the extra the page is left unused and the
        // activity ends with a short message.
        if (!intent.hasExtra("item")) {
            Toast.makeText(applicationContext, R.string.item_nao_encontrado, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // The extra is the item as a JSON string; the parsed object is used to restore the
        // controls and is later passed to the page as a literal.
        val item = JSONObject(intent.getStringExtra("item")!!)
        // carrega a opacidade
        if (item.has("opacity")) {
            val op = item.getDouble("opacity")
            // Stored as a fraction: 0.75 becomes progress 75; Math.round on a Double gives a Long,
            // hence toInt.
            findViewById<SeekBar>(R.id.seekBarOpacidade).progress = Math.round(op * 100).toInt()
        }
        if (item.has("shadow")) {
            try {
                val sh = item.getJSONObject("shadow")
                val shSt = sh.toString()
                // Shadow is on when the value is an object whose text is neither "null" nor "{}";
                // a value that is not a JSON object makes getJSONObject throw, and the catch turns
                // the switch off.
                findViewById<Switch>(R.id.switchSombra).isChecked = shSt != "null" && shSt != "{}"
            } catch (ex: Exception) {
                findViewById<Switch>(R.id.switchSombra).isChecked = false
            }
        } else {
            findViewById<Switch>(R.id.switchSombra).isChecked = false
        }
        if (item.has("filters")) {
            try {
                val jsonArr = item.getJSONArray("filters")
                // Each filter is matched by its "type"; entries without a type and unknown types
                // are skipped. Filter switches are only ever turned on here, never off.
                for (i in 0..jsonArr.length() - 1) {
                    val filter = jsonArr.getJSONObject(i)
                    if (!filter.has("type")) {
                        continue
                    }
                    if (filter.getString("type") == "Vintage") {
                        findViewById<Switch>(R.id.switchVintage).isChecked = true
                    } else if (filter.getString("type") == "Sepia") {
                        findViewById<Switch>(R.id.switchSepia).isChecked = true
                    } else if (filter.getString("type") == "Polaroid") {
                        findViewById<Switch>(R.id.switchPretoPolaroid).isChecked = true
                    } else if (filter.getString("type") == "BlackWhite") {
                        findViewById<Switch>(R.id.switchPretoBranco).isChecked = true
                    } else if (filter.getString("type") == "Invert") {
                        findViewById<Switch>(R.id.switchPretoInverter).isChecked = true
                    } else if (filter.getString("type") == "Brownie") {
                        findViewById<Switch>(R.id.switchBrownie).isChecked = true
                    } else if (filter.getString("type") == "Brightness") {
                        val b = filter.getDouble("brightness")
                        // Inverse of the slider mapping centred on 100: -0.3 becomes 100 - 30 = 70
                        // and 0.5 becomes 150. toInt truncates, so 0.257 gives 25.
                        val brilho = if (b < 0) {
                            100 - (b * -1.0 * 100.0).toInt()
                        } else {
                            100 + (b * 100.0).toInt()
                        }
                        findViewById<SeekBar>(R.id.seekBarBrilho).progress = brilho
                    } else if (filter.getString("type") == "Contrast") {
                        val b = filter.getDouble("contrast")
                        val contraste = if (b < 0) {
                            100 - (b * -1.0 * 100.0).toInt()
                        } else {
                            100 + (b * 100.0).toInt()
                        }
                        findViewById<SeekBar>(R.id.seekBarConstrate).progress = contraste
                    } else if (filter.getString("type") == "Saturation") {
                        val b = filter.getDouble("saturation")
                        val saturacao = if (b < 0) {
                            100 - (b * -1.0 * 100.0).toInt()
                        } else {
                            100 + (b * 100.0).toInt()
                        }
                        findViewById<SeekBar>(R.id.seekBarSaturacao).progress = saturacao
                    } else if (filter.getString("type") == "Blur") {
                        val b = filter.getDouble("blur")
                        // Blur 0.1 becomes progress 10.
                        findViewById<SeekBar>(R.id.seekBarBlur).progress = (b * 100.0).toInt()
                    } else if (filter.getString("type") == "HueRotation") {
                        val b = filter.getDouble("rotation")
                        val hue = if (b < 0) {
                            // Centred on 200: rotation -1.5 becomes 50 and 0.4 becomes 240.
                            200 - (b * -1.0 * 100.0).toInt()
                        } else {
                            200 + (b * 100.0).toInt()
                        }
                        findViewById<SeekBar>(R.id.seekBarHUE).progress = hue
                    }
                }
            } catch (err: Exception) {
                // Any exception ends the filter loop; controls set before it keep their values and
                // carregaItem below still runs.
                Toast.makeText(applicationContext, err.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
        // The JSONObject's toString is inserted as a JavaScript object literal. The callback runs
        // after evaluation finishes, so every control change above happened while the flag was
        // still false.
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("carregaItem(" + item + ");") { inicioCarregado = true }
    }

    override fun onPageStarted(url: String, favicon: Bitmap?) {}

    /**
     * Only the description is shown; the activity stays open.
     */
    override fun onPageError(errorCode: Int, description: String, failingUrl: String) {
        Toast.makeText(applicationContext, description, Toast.LENGTH_SHORT).show()
    }

    override fun onDownloadRequested(url: String, suggestedFilename: String, mimeType: String, contentLength: Long, contentDisposition: String, userAgent: String) {}

    override fun onExternalPageRequest(url: String) {}

    // =========================================================================
    // Métodos Privados
    // =========================================================================
    private class JavascriptEdicaoInterface(private val mActivity: ActivityEdicaoImagem) {

        // =========================================================================
        // Métodos públicos JAVASCRIPT
        // =========================================================================
        @JavascriptInterface
        fun alert(titulo: String, mensagem: String) {
            // Methods called from JavaScript run on a WebView thread rather than the main thread,
            // so UI work is posted with runOnUiThread.
            mActivity.runOnUiThread {
                val dialog = AlertDialog.Builder(mActivity)
                dialog.setTitle(titulo).setMessage(mensagem).create().show()
            }
        }

        @JavascriptInterface
        fun toast(mensagem: String) {
            // The text from the page is shown as given, using the application context.
            mActivity.runOnUiThread { Toast.makeText(mActivity.applicationContext, mensagem, Toast.LENGTH_SHORT).show() }
        }

        @JavascriptInterface
        fun salva(item: String) {
            mActivity.runOnUiThread {
                // An empty string, whitespace only, or the literal text "null" counts as no item
                // and leaves the activity open.
                if (TextUtils.isEmpty(item) || item == "null" || item.trim() == "") {
                    Toast.makeText(mActivity.applicationContext, R.string.objeto_nao_encontrado_salvamento, Toast.LENGTH_SHORT).show()
                } else {
                    val data = Intent()
                    // "U" marks an update. The caller receives RESULT_OK with the action code and
                    // the item JSON exactly as the page sent it.
                    data.putExtra("action", "U")
                    data.putExtra("item", item)
                    mActivity.setResult(Activity.RESULT_OK, data)
                    mActivity.finish()
                }
            }
        }

        @JavascriptInterface
        fun exclui(item: String) {
            mActivity.runOnUiThread {
                if (TextUtils.isEmpty(item) || item == "null" || item.trim() == "") {
                    Toast.makeText(mActivity.applicationContext, R.string.objeto_nao_encontrado_exclusao, Toast.LENGTH_SHORT).show()
                } else {
                    // return the result intent
                    val data = Intent()
                    // "D" marks a deletion, returned with the same RESULT_OK and "item" layout as
                    // salva.
                    data.putExtra("action", "D")
                    data.putExtra("item", item)
                    mActivity.setResult(Activity.RESULT_OK, data)
                    mActivity.finish()
                }
            }
        }
    }

    private fun salvar() {
        // Only calls the page's salva(); no result is set here, and the activity stays open unless
        // the interface's salva accepts an item.
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("salva();", null)
    }

    private fun exclui() {
        // Only calls the page's exclui(); the result and finish come from the interface's exclui
        // when it receives a non-empty item.
        findViewById<AdvancedWebView>(R.id.advancedWebViewImagem).evaluateJavascript("exclui();", null)
    }

}
