/*
 * Shows the user's favourite products, either as the loose favourites list (grupoFavoritoId == -1)
 * or as one saved favourite group, and lets the user save, clear, delete and export them as a PDF.
 * All loading goes through FavoritosAsyncTask, which reads grupoFavoritoId in the background and
 * then sets the list, the subtitle and which menu items are visible. The other tasks change
 * grupoFavoritoId or the stored data and then start FavoritosAsyncTask again; each task holds the
 * activity only through a WeakReference. PDF export needs both storage permissions; when they are
 * missing, the switch choices are first stored in SharedPreferences so that
 * onRequestPermissionsResult can rerun the export with the same options.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterFavoritos
import br.com.norrivel.divalentini.dao.GrupoFavoritoDAO
import br.com.norrivel.divalentini.helper.BitmapUtils
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.GrupoFavorito
import br.com.norrivel.divalentini.model.Produto
import br.com.norrivel.divalentini.reports.GrupoFavoritoPDF
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * Implements the adapter's click listener, so row taps and delete taps from favoritosAdapter
 * arrive in onClickItemFavorito and onClickExcluirFavorito.
 */
class ActivityFavoritos : AppCompatActivity(), RecyclerViewAdapterFavoritos.OnFavoritoItemClickListner {

    /**
     * Created in onCreate; any use before that throws, because the property is lateinit.
     */
    lateinit var favoritosAdapter: RecyclerViewAdapterFavoritos
    /**
     * The menu item fields stay null until onCreateOptionsMenu runs, so every toggle of them uses
     * a safe call.
     */
    var btnApagarGruposFavoritos: MenuItem? = null
    var btnListaFavoritos: MenuItem? = null
    var btnSalvarListaFavoritos: MenuItem? = null
    var btnLimparFavoritos: MenuItem? = null
    var btnCompartilharFavoritos: MenuItem? = null

    /**
     * The product list now on screen, assigned by FavoritosAsyncTask; SalvaImgCache and
     * GeraPdfAsyncTask both read it, so the PDF always reflects the last completed load.
     */
    var produtos: ArrayList<Produto>? = null
    /**
     * Preference keys that remember the last stock and price switch choices of the PDF dialog;
     * both default to false when absent.
     */
    private val ESTOQUE_PRADAO = "MOSTRAR_ESTOQUE_PE_PREFERENCE"
    private val VALOR_PADRAO = "MOSTRAR_VALOR_PE_PREFERENCE"

    /**
     * Read from "properties_keys" in onCreateOptionsMenu and stays -1 when no user id is stored;
     * it is only passed on to the PDF generator.
     */
    var idUser = -1
    /**
     * -1 selects the loose favourites list; any other value is a saved group id. It is set from
     * the group list result, set to the new id after a save, and reset to -1 after a delete.
     */
    var grupoFavoritoId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favoritos)

        // Button voltar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val layoutManager = LinearLayoutManager(this@ActivityFavoritos)
        // The adapter gets the application context, and this activity is registered as its click
        // listener.
        favoritosAdapter = RecyclerViewAdapterFavoritos(applicationContext).apply {
            onFavoritoItemClickListner = this@ActivityFavoritos
        }
        findViewById<RecyclerView>(R.id.recyclerViewFavoritos).layoutManager = layoutManager
        // Declares that content changes do not change the RecyclerView's own size, which lets it
        // skip relayout when rows are added or removed.
        findViewById<RecyclerView>(R.id.recyclerViewFavoritos).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewFavoritos).adapter = favoritosAdapter

    }

    /**
     * Loading starts here and not in onCreate, so the menu item fields are already assigned when
     * FavoritosAsyncTask shows or hides them.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Init Menu
        menuInflater.inflate(R.menu.menu_favoritos, menu)

        // Get Itens
        btnApagarGruposFavoritos = menu.findItem(R.id.btnApagarGruposFavoritos)
        btnLimparFavoritos = menu.findItem(R.id.btnLimparFavoritos)
        btnSalvarListaFavoritos = menu.findItem(R.id.btnSalvarListaFavoritos)
        btnCompartilharFavoritos = menu.findItem(R.id.btnCompartilharFavoritos)
        btnListaFavoritos = menu.findItem(R.id.btnListaFavoritos)

        // Esconde Itens
        btnApagarGruposFavoritos?.isVisible = false
        btnLimparFavoritos?.isVisible = false
        btnSalvarListaFavoritos?.isVisible = false
        btnCompartilharFavoritos?.isVisible = false
        btnListaFavoritos?.isVisible = false

        val sProperties = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
        idUser = sProperties.getInt(Keys.USUARIO.ID_USUARIO, -1)

        // grupoFavoritoId is still -1 at this point, so the first load shows the loose favourites
        // list.
        FavoritosAsyncTask(this@ActivityFavoritos).execute()

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.btnApagarGruposFavoritos -> apagarGrupoFavorto()
            R.id.btnCompartilharFavoritos -> compartilharFavoritos()
            R.id.btnLimparFavoritos -> limpaFavoritos()
            R.id.btnListaFavoritos -> listaFavoritos()
            R.id.btnSalvarListaFavoritos -> salvaFavoritos()
        }
        // The super result is returned even for the items handled above.
        return super.onOptionsItemSelected(item)
    }

    private fun listaFavoritos(){
        try{
            val intent: Intent = Intent(applicationContext, ActivityListaFavoritos::class.java)
            // The chosen group id comes back in onActivityResult.
            startActivityForResult(intent, Keys.LISTA_FAVORITOS)
        }catch (ex: Exception){
            // Failures here and in the other menu actions are shown as a long toast carrying the
            // exception text.
            Toast.makeText(applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Offers to save the current list as a named group, but only when the adapter has rows. The
     * typed name is passed to SalvaGrupoAsyncTask as it is, and an empty name is not rejected
     * here.
     */
    private fun salvaFavoritos() {
        try {
            if (favoritosAdapter.itemCount != 0) {
                val inflater = LayoutInflater.from(this@ActivityFavoritos)
                val viewDialog =
                    inflater.inflate(R.layout.fragment_salvar_favoritos_dialog, null)
                var builder = AlertDialog.Builder(this@ActivityFavoritos)
                builder.setTitle(getString(R.string.salvar_favoritos_alert_titulo))
                builder.setMessage(getString(R.string.salvar_favoritos_alert_mensagem))
                builder.setView(viewDialog)
                builder.setPositiveButton(getString(R.string.salvar)) { arg0, arg1 ->
                    SalvaGrupoAsyncTask(this).execute(viewDialog.findViewById<EditText>(R.id.editTextNomeListaFavoritos).text.toString())
                    escondeTeclado()
                }
                builder.setNegativeButton(getString(R.string.cancelar), null)
                builder.show()
            } else {
                Toast.makeText(
                    applicationContext,
                    R.string.nenhum_favorito,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (ex: Exception) {
            Toast.makeText(applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * After confirmation, the background clear is started and the list is emptied on screen right
     * away, without waiting for the stored data to be cleared.
     */
    private fun limpaFavoritos() {
        try {
            var builder = AlertDialog.Builder(this@ActivityFavoritos)
            builder.setTitle(getString(R.string.limpar_favoritos_alert_titulo))
            builder.setMessage(getString(R.string.limpar_favoritos_alert_mensagem))
            builder.setPositiveButton(getString(R.string.sim)) { arg0, arg1 ->
                LimpaFavoritosAsyncTask(this).execute()
                // The count is taken before clear(), because notifyItemRangeRemoved needs the
                // number of removed rows. For example, with 4 rows the call becomes (0, 4); after
                // the clear the size would already be 0.
                val size = favoritosAdapter.produtos!!.size
                favoritosAdapter.produtos!!.clear()
                favoritosAdapter.notifyItemRangeRemoved(0, size)
                // Once the list has been cleared the count is 0, so this branch shows the "no
                // favourites" label.
                if (favoritosAdapter.itemCount <= 0) {
                    findViewById<TextView>(R.id.textViewNenhumFavorito).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.textViewNenhumFavorito).visibility = View.GONE
                }
            }
            builder.setNegativeButton(getString(R.string.cancelar), null)
            builder.show()
        } catch (ex: Exception) {
            Toast.makeText(applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Deletes the group identified by grupoFavoritoId. FavoritosAsyncTask makes this button
     * visible only while a group is loaded.
     */
    private fun apagarGrupoFavorto(){
        try{
            var builder = AlertDialog.Builder(this@ActivityFavoritos)
            builder.setTitle(getString(R.string.apagar_grupo_favorito))
            builder.setMessage(getString(R.string.apagar_grupo_favorito_alert_mensagem))
            builder.setPositiveButton(getString(R.string.sim)) { arg0, arg1 ->
                ApagaGrupoAsyncTask(this).execute()
            }
            builder.setNegativeButton(getString(R.string.cancelar), null)
            builder.show()
        } catch (ex: Exception) {
            Toast.makeText(applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds the PDF options dialog with both switches set from the stored preferences. On
     * confirmation it stores the new choices first and only then checks permissions, so a later
     * permission grant can reuse the same choices.
     */
    private fun compartilharFavoritos() {
        try {
            if (favoritosAdapter.itemCount != 0) {
                val sProperties =
                    getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val mostrarEstoque = sProperties.getBoolean(ESTOQUE_PRADAO, false)
                val mostrarPreco = sProperties.getBoolean(VALOR_PADRAO, false)

                val inflater = LayoutInflater.from(this@ActivityFavoritos)
                val viewDialog =
                    inflater.inflate(R.layout.fragment_modal_pdf_favoritos, null)
                viewDialog.findViewById<Switch>(R.id.switchEstoquePdf).isChecked =
                    mostrarEstoque
                viewDialog.findViewById<Switch>(R.id.switchValorPdf).isChecked = mostrarPreco

                val dialog = AlertDialog.Builder(this@ActivityFavoritos)
                dialog.setView(viewDialog)
                dialog.setPositiveButton(getString(R.string.concluido)) { arg0, arg1 ->
                    val mostrarValor =
                        viewDialog.findViewById<Switch>(R.id.switchValorPdf).isChecked
                    val mostrarEstoqueSw =
                        viewDialog.findViewById<Switch>(R.id.switchEstoquePdf).isChecked
                    // The choices must be saved before any permission request, because
                    // onRequestPermissionsResult reads them back from these keys instead of from
                    // the dialog.
                    val editor = sProperties.edit()
                    editor.putBoolean(ESTOQUE_PRADAO, mostrarEstoqueSw)
                    editor.putBoolean(VALOR_PADRAO, mostrarValor)
                    editor.apply()
                    // Verifica permissão
                    val permissionWrite = ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    val permissionRead = ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )

                    if (permissionWrite == PackageManager.PERMISSION_GRANTED && permissionRead == PackageManager.PERMISSION_GRANTED) {
                        // The argument order matters: GeraPdfAsyncTask reads params[0] as the
                        // price flag and params[1] as the stock flag.
                        GeraPdfAsyncTask(this).execute(mostrarValor, mostrarEstoqueSw)
                    } else {
                        // Without both permissions no PDF is made now; generation resumes in
                        // onRequestPermissionsResult.
                        requestPermission()
                    }
                }
                dialog.setNegativeButton(getString(R.string.cancelar), null)
                dialog.show()
            } else {
                Toast.makeText(
                    applicationContext,
                    R.string.nenhum_favorito,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (ex: Exception) {
            Toast.makeText(applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }

    private fun requestPermission() {
        // Both permissions go in a single request under Keys.SOLICITA_PERMISSOES, the only code
        // that onRequestPermissionsResult acts on.
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // The rationale toast is shown only when both permissions call for it. The system request
        // is made in every case.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) && ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            Toast.makeText(applicationContext, R.string.no_sd_permission, Toast.LENGTH_SHORT).show()
            ActivityCompat.requestPermissions(this, permissions, Keys.SOLICITA_PERMISSOES)
        } else {
            ActivityCompat.requestPermissions(this, permissions, Keys.SOLICITA_PERMISSOES)
        }
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. It does nothing when no
     * view has focus, and any failure is only printed.
     */
    private fun escondeTeclado() {
        // Check if a view has focus:
        val view = this.currentFocus
        if (view != null) {
            val inputManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                inputManager.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles three results, and only when the result is RESULT_OK; any other combination is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == Keys.FAVORITAR) {
            // After a FAVORITAR result the current mode is reloaded from storage.
            FavoritosAsyncTask(this@ActivityFavoritos).execute()
        } else if(resultCode == RESULT_OK && requestCode == Keys.LISTA_FAVORITOS){
            if (data != null) {
                // The chosen group becomes the current one before the reload. A missing extra
                // gives 0, not -1, so it is then treated as a group id.
                grupoFavoritoId = data.getIntExtra("id_grupo_favorito", 0)
                FavoritosAsyncTask(this@ActivityFavoritos).execute()
            }
        } else if(resultCode == RESULT_OK && requestCode == Keys.PRONTA_ENTREGA_DETALHES){
            if (data != null) {
                // The details screen returns the row position and the product's new favourite
                // state. A missing "favorito" extra counts as true and leaves the list unchanged.
                val position = data.getIntExtra("position", 0)
                val favorito = data.getBooleanExtra("favorito", true)
                if (!favorito) {
                    // The row is removed locally with no reload. For example, with 5 rows and
                    // position 2: row 2 is removed, and the range from 2 on is marked as changed,
                    // so the rows that shift up are bound again with their new positions.
                    favoritosAdapter.produtos!!.removeAt(position)
                    favoritosAdapter.notifyItemRemoved(position)
                    favoritosAdapter.notifyItemRangeChanged(
                        position,
                        favoritosAdapter.produtos!!.size
                    )
                    if (favoritosAdapter.itemCount <= 0) {
                        findViewById<TextView>(R.id.textViewNenhumFavorito).visibility =
                            View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.textViewNenhumFavorito).visibility =
                            View.GONE
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every result must be granted. An empty grantResults leaves permissao false.
        var permissao = grantResults.isNotEmpty()
        for (status in grantResults) {
            if (status != PackageManager.PERMISSION_GRANTED) {
                permissao = false
                break
            }
        }
        // Only the request made by requestPermission is handled. On success the PDF is generated
        // with the options that compartilharFavoritos stored before asking.
        if (requestCode == Keys.SOLICITA_PERMISSOES) {
            if (permissao) {
                val sProperties =
                    getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val mostrarEstoqueSw = sProperties.getBoolean(ESTOQUE_PRADAO, false)
                val mostrarValor = sProperties.getBoolean(VALOR_PADRAO, false)
                GeraPdfAsyncTask(this).execute(mostrarValor, mostrarEstoqueSw)
            } else {
                Toast.makeText(applicationContext, R.string.no_sd_permission, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * The position goes with the intent so that the result in onActivityResult can remove the same
     * row. A null id or value throws from the !! operators, and nothing here catches it.
     */
    override fun onClickItemFavorito(produto: Produto, position: Int) {
        val intent = Intent(applicationContext, ActivityProntaEntregaDetalhes::class.java)
        intent.putExtra("position", position)
        intent.putExtra("referencia", produto.referencia)
        intent.putExtra("idProduto", produto.id!!)
        // The price is sent as plain text, not as a number extra.
        intent.putExtra("preco", produto.valor!!.toPlainString())
        // The result comes back with the position and the new favorite state.
        startActivityForResult(intent, Keys.PRONTA_ENTREGA_DETALHES)
    }

    /**
     * The stored favourite is updated on a new thread, and the empty label is then refreshed on
     * the UI thread from the adapter's current count; this method does not remove the row from the
     * adapter itself.
     */
    override fun onClickExcluirFavorito(produto: Produto, position: Int) {
        // The try covers only creating and starting the thread; exceptions thrown inside the
        // thread body happen outside it.
        try{
            Thread{
                // The DAO sends the product's flag as it is: a removed favourite is sent as false.
                produto.isFavorito = false
                GrupoFavoritoDAO.favoritaProduto(applicationContext, produto)
                this.runOnUiThread {
                    if (favoritosAdapter.itemCount <= 0) {
                        findViewById<TextView>(R.id.textViewNenhumFavorito).visibility =
                            View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.textViewNenhumFavorito).visibility =
                            View.GONE
                    }
                }
            }.start()
        } catch (ex: Exception) {
            Toast.makeText(applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }

    // =============================Asyns===========================================================
    private class LimpaFavoritosAsyncTask(actFav: ActivityFavoritos) :
        AsyncTask<Any, Any, Any>() {
        // Weak referencies
        private val ref: WeakReference<ActivityFavoritos> = WeakReference<ActivityFavoritos>(actFav)

        /**
         * Like the other tasks, this one gets the activity from a WeakReference at each step and
         * does nothing once the activity has been collected. It returns the DAO result, a
         * TranslateMessage with code 2 on an exception, or null; this task defines no
         * onPostExecute, so the value goes nowhere.
         */
        override fun doInBackground(vararg params: Any?): Any? {
            val act = ref.get()
            act?.let {
                try {
                    return GrupoFavoritoDAO.limparProdutosFavoritos(act.applicationContext)
                } catch (ex: java.lang.Exception) {
                    return TranslateMessage(
                        2,
                        ex.localizedMessage
                    )
                }
            }
            return null
        }
    }

    /**
     * Deletes the current group in the background and, on success, switches the screen back to the
     * loose favourites list.
     */
    private class ApagaGrupoAsyncTask(actFav: ActivityFavoritos) :
        AsyncTask<Any, Any, TranslateMessage?>() {
        // Weak referencies
        private val ref: WeakReference<ActivityFavoritos> = WeakReference<ActivityFavoritos>(actFav)

        override fun onPreExecute() {
            val act = ref.get()
            act?.let {
                try{
                    // The progress bar shown here is hidden again in onPostExecute, on both
                    // success and failure.
                    act.findViewById<ProgressBar>(R.id.progressBarFavoritos).visibility = View.VISIBLE
                }catch (ex: Exception){
                    Toast.makeText(act.applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
                }
            }

        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val act = ref.get()
            act?.let {
                try {
                    // grupoFavoritoId is read when the task runs, so it is the group that was
                    // loaded when the user confirmed the deletion.
                    return GrupoFavoritoDAO.excluiGrupoFavorito(act.applicationContext, act.grupoFavoritoId)
                }catch (ex: Exception){
                    return TranslateMessage(2, ex.localizedMessage)
                }
            }
            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val act = ref.get()
            act?.let {
                try {

                    act.findViewById<ProgressBar>(R.id.progressBarFavoritos).visibility = View.GONE

                    // Code 0 means success, and the tasks here use code 2 for caught exceptions. A
                    // null result (activity gone) only hides the progress bar.
                    if(result?.codigo == 0){
                        // The id must be reset before the reload starts, because
                        // FavoritosAsyncTask reads grupoFavoritoId; otherwise it would try to load
                        // the group that was just deleted.
                        act.grupoFavoritoId = -1
                        FavoritosAsyncTask(act).execute()
                        // execute() runs FavoritosAsyncTask.onPreExecute before it returns, so
                        // this null replaces the empty subtitle that it set.
                        act.supportActionBar?.subtitle = null
                    } else if (result != null) {
                        Toast.makeText(act.applicationContext, result.mensagem, Toast.LENGTH_LONG).show()
                    }
                } catch (ex: Exception) {
                    Toast.makeText(act.applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
                }
            }

        }
    }

    /**
     * Inserts a new group titled with the text from the save dialog, then loads that group, so the
     * screen moves from the loose list to the saved group.
     */
    private class SalvaGrupoAsyncTask(actFav: ActivityFavoritos) :
        AsyncTask<Any, Any, TranslateMessage?>() {
        // Weak referencies
        private val ref: WeakReference<ActivityFavoritos> = WeakReference<ActivityFavoritos>(actFav)

        override fun onPreExecute() {
            val act = ref.get()
            act?.let {
                try {
                    act.findViewById<ProgressBar>(R.id.progressBarFavoritos).visibility =
                        View.VISIBLE
                } catch (ex: Exception) {
                    Toast.makeText(act.applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val act = ref.get()
            act?.let {
                try {
                    // The title must be the first and only String parameter; a missing or
                    // non-String value ends up in the catch as a code 2 message.
                    val titulo = params[0] as String
                    return GrupoFavoritoDAO.insereGruposFavoritos(act.applicationContext, titulo)
                } catch (ex: Exception) {
                    return TranslateMessage(2, ex.localizedMessage)
                }
            }
            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val act = ref.get()
            act?.also {
                try {

                    act.findViewById<ProgressBar>(R.id.progressBarFavoritos).visibility = View.GONE

                    if (result?.codigo == 0) {
                        // On success the message's obj holds the new group id as an Int. If obj is
                        // not an Int, the cast throws and the catch below shows it as a toast.
                        act.grupoFavoritoId = result?.obj as Int
                        FavoritosAsyncTask(act).execute()
                    } else if (result != null) {
                        Toast.makeText(act.applicationContext, result.mensagem, Toast.LENGTH_LONG)
                            .show()
                    }
                } catch (ex: Exception) {
                    Toast.makeText(act.applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
                }
            }

        }
    }

    /**
     * Loads whatever grupoFavoritoId selects. The result's obj is an ArrayList of Produto in loose
     * mode and a GrupoFavorito in group mode, and onPostExecute decides which cast to use from the
     * same field.
     */
    private class FavoritosAsyncTask(actFav: ActivityFavoritos) :
        AsyncTask<Any, Any, TranslateMessage?>() {
        // Weak referencies
        private val ref: WeakReference<ActivityFavoritos> = WeakReference<ActivityFavoritos>(actFav)
        /**
         * The action bar is captured on the calling thread when the task is created, for the
         * subtitle updates in onPreExecute and onPostExecute.
         */
        private val toolbar: ActionBar? = actFav.supportActionBar

        /**
         * While loading, the list, the empty label and every menu action are hidden, and only the
         * progress bar shows.
         */
        override fun onPreExecute() {
            val act = ref.get()
            act?.let{
                try{
                    // The subtitle is cleared here and set again only by a successful group load.
                    this.toolbar?.subtitle = ""

                    act.findViewById<ProgressBar>(R.id.progressBarFavoritos).visibility = View.VISIBLE
                    act.findViewById<TextView>(R.id.textViewNenhumFavorito).visibility = View.GONE
                    act.findViewById<RecyclerView>(R.id.recyclerViewFavoritos).visibility = View.GONE

                    act.btnApagarGruposFavoritos?.isVisible = false
                    act.btnCompartilharFavoritos?.isVisible = false
                    act.btnSalvarListaFavoritos?.isVisible = false
                    act.btnLimparFavoritos?.isVisible = false
                    act.btnListaFavoritos?.isVisible = false
                } catch (ex: Exception){
                    Toast.makeText(act.applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val act = ref.get()
            act?.let {
                try {
                    // The id is read at run time in the background, so callers must set
                    // grupoFavoritoId before calling execute().
                    return GrupoFavoritoDAO.getGrupoFavorito(act.applicationContext,act.grupoFavoritoId )
                }catch (ex: Exception){
                    return TranslateMessage(2, ex.localizedMessage)
                }
            }
            return  null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val act = ref.get()
            act?.let {
                try {

                    act.findViewById<ProgressBar>(R.id.progressBarFavoritos).visibility = View.GONE
                    act.findViewById<RecyclerView>(R.id.recyclerViewFavoritos).visibility = View.VISIBLE

                    // On a failed load the list view is shown but stays as it was, the empty label
                    // stays hidden and every menu action stays hidden.
                    if (result?.codigo == 0) {
                        act.btnListaFavoritos?.isVisible = true

                        // Loose mode: delete and share are always hidden, so PDF export is
                        // available only for a saved group. Save and clear appear only when there
                        // is at least one row.
                        if (act.grupoFavoritoId == -1) {
                            // Sem Grupo
                            act.produtos = result?.obj as java.util.ArrayList<Produto>

                            act.btnApagarGruposFavoritos?.isVisible = false
                            act.btnCompartilharFavoritos?.isVisible = false

                            act.favoritosAdapter.atualizaFavoritos(act.produtos!!, false)

                            if (act.favoritosAdapter.itemCount <= 0) {
                                act.btnSalvarListaFavoritos?.isVisible = false
                                act.btnLimparFavoritos?.isVisible = false
                            } else {
                                act.btnSalvarListaFavoritos?.isVisible = true
                                act.btnLimparFavoritos?.isVisible = true
                            }
                        } else {
                            // Com Grupo
                            val grupoFavorito = result?.obj as GrupoFavorito
                            this.toolbar?.subtitle = grupoFavorito.titulo
                            act.btnSalvarListaFavoritos?.isVisible = false
                            act.btnLimparFavoritos?.isVisible = false

                            act.produtos = grupoFavorito.produtos!! as ArrayList<Produto>
                            act.favoritosAdapter.atualizaFavoritos(grupoFavorito.produtos!!, true)
                            // Started after act.produtos is assigned, so the image cache is built
                            // for the same list the adapter shows.
                            SalvaImgCache(act).execute(act.produtos)
                            if (act.favoritosAdapter.itemCount <= 0) {
                                act.btnApagarGruposFavoritos?.isVisible = true
                                act.btnCompartilharFavoritos?.isVisible = false
                            } else {
                                act.btnApagarGruposFavoritos?.isVisible = true
                                act.btnCompartilharFavoritos?.isVisible = true
                            }
                        }

                        // The empty label follows the adapter count in both modes, for example 0
                        // rows shows it and 3 rows hides it.
                        if (act.favoritosAdapter.itemCount <= 0) {
                            act.findViewById<TextView>(R.id.textViewNenhumFavorito).visibility = View.VISIBLE
                        } else {
                            act.findViewById<TextView>(R.id.textViewNenhumFavorito).visibility = View.GONE
                        }

                        act.btnListaFavoritos?.isVisible = true

                    } else if (result != null) {
                        Toast.makeText(act.applicationContext, result.mensagem, Toast.LENGTH_LONG)
                            .show()
                    }
                } catch (ex: Exception) {
                    Toast.makeText(act.applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

    }

    /**
     * For each product in act.produtos, downloads its image, writes it as a quality-100 JPEG to a
     * new temp file in cacheDir, and sets imagensCache to a one-element list holding that file's
     * path. For example, 3 products give 3 temp files, one path per product.
     */
    private class SalvaImgCache(actFav: ActivityFavoritos) : AsyncTask<Any, Any, Any>() {
        // Weak referencies
        private val ref: WeakReference<ActivityFavoritos> = WeakReference<ActivityFavoritos>(actFav)

        override fun doInBackground(vararg params: Any?): Any? {
            val act = ref.get()
            act?.let{
                try {
                    if (act.produtos != null) {
                        for (produto in act.produtos!!) {
                            // A new list is made for each product, so each product ends up holding
                            // only its own path.
                            val uris: ArrayList<String> = ArrayList<String>()
                            val bitmap = BitmapUtils.getFromURL(produto.imagem)
                            val tempFile: File? = File.createTempFile(
                                "img_pronta_entrega_favorito_cache",
                                ".jpg",
                                act.cacheDir
                            )
                            val baos = ByteArrayOutputStream()
                            // If the download returns no bitmap, nothing is compressed and the
                            // temp file is written empty, though its path is still stored.
                            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                            val bitmapdata: ByteArray = baos.toByteArray()
                            val fos = FileOutputStream(tempFile)
                            fos.write(bitmapdata)
                            fos.flush()
                            fos.close()
                            uris.add(tempFile!!.path)
                            produto.imagensCache = uris
                        }
                    }
                } catch (e: Exception) {
                    // The catch surrounds the whole loop, so the first failure stops caching for
                    // all the products after it.
                    e.printStackTrace()
                }
            }
            return null
        }


    }

    /**
     * Generates the PDF of act.produtos in the background and opens it in ActivityPDFViewer,
     * showing a blocking progress dialog for the whole run.
     */
    private class GeraPdfAsyncTask(actFav: ActivityFavoritos) :
        AsyncTask<Any, Any, TranslateMessage?>() {
        // Weak referencies
        private val ref: WeakReference<ActivityFavoritos> = WeakReference<ActivityFavoritos>(actFav)
        /**
         * The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
         */
        var progressDialog: ProgressDialog? = null
        /**
         * Both flags stay false unless exactly two parameters are passed.
         */
        var preco: Boolean = false
        var estoque: Boolean = false
        var mensagemErro: String? = null

        override fun onPreExecute() {
            val act = ref.get()
            act?.let {
                try{
                    progressDialog = ProgressDialog(act)
                    progressDialog!!.setTitle(R.string.aguarde)
                    progressDialog!!.setMessage(act.getText(R.string.gerando_pdf))
                    progressDialog!!.isIndeterminate = true
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.show()

                    act.findViewById<TextView>(R.id.textViewNenhumFavorito).visibility = View.GONE
                } catch (ex: Exception){
                    Toast.makeText(act.applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
                }

            }
        }

        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val act = ref.get()
            act?.let {
                try {
                    // The parameter order is price first and stock second, which both callers
                    // keep.
                    if (params.size == 2) {
                        preco = params[0] as Boolean
                        estoque = params[1] as Boolean
                    }
                    if (act.produtos != null) {
                        // The PDF is titled with the current action bar subtitle, which holds the
                        // group title in group mode.
                        return GrupoFavoritoPDF(
                            act.applicationContext,
                            act.produtos!!,
                            preco,
                            estoque,
                            act.supportActionBar?.subtitle?.toString(),
                            act.idUser
                        ).gerarArquivo()
                    }
                } catch (ex: Exception) {
                    // A failure here is returned as a TranslateMessage with the error message.
                    mensagemErro = ex.localizedMessage
                    return TranslateMessage(2, ex.localizedMessage)
                }
            }
            // A null result, from a collected activity or a null produtos, reaches the else branch
            // of onPostExecute.
            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val act = ref.get()
            act?.let {
                // The dialog is closed before the try, so it goes away even if handling the result
                // throws.
                progressDialog?.dismiss()
                progressDialog = null
                try {
                    if (result?.codigo == 0) {
                        // On success, obj is the generated File, and its path is handed to the
                        // viewer under "pdfLocal".
                        val file : File = result?.obj as File

                        // Delete and share are shown again, since a PDF is only generated for a
                        // loaded group.
                        act.btnApagarGruposFavoritos?.isVisible = true
                        act.btnCompartilharFavoritos?.isVisible = true

                        val intent =
                            Intent(act.applicationContext, ActivityPDFViewer::class.java)
                        intent.putExtra("pdfLocal", file.path)
                        act.startActivity(intent)
                    } else {
                        Toast.makeText(
                            act.applicationContext,
                            result?.mensagem,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (ex: Exception) {
                    Toast.makeText(act.applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
                }
            }

        }

    }
}
