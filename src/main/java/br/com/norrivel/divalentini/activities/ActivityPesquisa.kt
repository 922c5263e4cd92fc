/*
 * Lets the user look up a product by a code, either typed into the search field or read by the
 * barcode capture screen, and in both cases opens the product screen with that code in the
 * "eanProduto" extra. Typed input goes through pesquisar, which checks for empty text before
 * launching. Scanned input arrives through onActivityResult under the Keys.BARCODE_INPUT request
 * code and is forwarded without that check. The keyboard is hidden on pause, on search, and again
 * after the warning dialog is dismissed.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.helper.Keys
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode

class ActivityPesquisa : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pesquisa)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Eventos
        findViewById<Button>(R.id.btnPesquisar).setOnClickListener { pesquisar() }
        // Searches either on the keyboard's search action or, when another action is reported with
        // a key event, on a hardware Enter key; returning false leaves the event unconsumed so the
        // editor's default handling still runs.
        findViewById<EditText>(R.id.searchEditText).setOnEditorActionListener { _, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                pesquisar()
            }
            else if(keyEvent != null) {
                if ( keyEvent.keyCode == KeyEvent.KEYCODE_ENTER )
                    pesquisar()
            }
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_barcode, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The home (up) item just closes the screen; both branches still fall through to the
        // superclass handler.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        else if (item.itemId == R.id.btn_barcode_scan) {
            val intent = Intent(applicationContext, ActivityBarcodeCapture::class.java)
            // Limits the capture screen to the ITF barcode format through the "formato_barcode"
            // extra.
            intent.putExtra("formato_barcode", FirebaseVisionBarcode.FORMAT_ITF)
            startActivityForResult(intent, Keys.BARCODE_INPUT)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {

        // Hides the soft keyboard before the activity leaves the foreground so it is not left open
        // over the next screen.
        escondeTeclado()

        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A canceled scan or missing data does nothing.
        if ( Keys.BARCODE_INPUT == requestCode ) {
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                // The scanned code is read from "codigo_de_barras" and is passed on as is,
                // including null if the capture screen did not set it.
                val codigoBarras = data.getStringExtra("codigo_de_barras")

                val intent = Intent(applicationContext, ActivityProduto::class.java)
                intent.putExtra("eanProduto", codigoBarras)
                // This request code has no branch in onActivityResult, so the product screen's result
                // is ignored here.
                startActivityForResult(intent, Keys.BUSCA_PRODUTO)
            }
        }
    }

    fun pesquisar() {

        // Focus is cleared and the keyboard hidden before either outcome below, the warning dialog
        // or the product screen.
        findViewById<EditText>(R.id.searchEditText).clearFocus()

        escondeTeclado()

        // Exibe mensagem caso não seja informado nada no campo de busca
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.searchEditText).text.toString())) {
            alert(getString(R.string.informe_um_codigo_barras))
        }
        else {

            val intent = Intent(applicationContext, ActivityProduto::class.java)
            intent.putExtra("eanProduto", findViewById<EditText>(R.id.searchEditText).text.toString())
            startActivityForResult(intent, Keys.BUSCA_PRODUTO)
        }
    }

    /**
     * Acts only when some view holds focus, because the window token comes from that view; with no
     * focused view nothing is hidden, and exceptions from the input method manager are printed and
     * swallowed.
     */
    private fun escondeTeclado() {
        val view = currentFocus
        if (view != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun alert(mensagem: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.atencao)
        builder.setMessage(mensagem)
        builder.setPositiveButton(R.string.entendido) { dialog, _ ->
            dialog?.dismiss()
            // Hides the keyboard again one second after the dialog is dismissed, posted to the
            // main looper so it runs on the UI thread.
            Handler(mainLooper).postDelayed({

                escondeTeclado()

            }, 1000)
        }

        val alerta = builder.create()
        alerta.show()

    }

}
