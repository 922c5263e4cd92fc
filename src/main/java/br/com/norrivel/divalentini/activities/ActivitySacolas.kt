/*
 * Lists the user's shopping bags (carrinhos), loading them from CarrinhoDao on a background task
 * and showing them in a filterable RecyclerView. Tapping a bag opens ActivitySacola; when that
 * screen returns RESULT_OK with a bag id and company id, a modal offers to duplicate the bag into
 * other companies, start a new purchase, or close. Choosing to duplicate opens
 * ActivitySelecionaEmpresa, and the chosen company ids are passed to DuplicaAsync, which copies
 * the bag and reloads the list. Any successful child result sets resultOk, so leaving the screen
 * afterwards reports RESULT_OK to the caller. A "tipo" extra of "R" changes the title and is
 * passed on to each opened bag.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCarrinhos
import br.com.norrivel.divalentini.dao.CarrinhoDao
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Carrinho
import java.lang.ref.WeakReference

class ActivitySacolas :
    AppCompatActivity(),
    RecyclerViewAdapterCarrinhos.itemClickListener
{
    // Full list from the last successful load; each change of the search text hands this list and
    // the query to the adapter.
    private var carrinhos: ArrayList<Carrinho> = arrayListOf()
    // Id of the bag offered for duplication, set from ActivitySacola's result and read later by
    // DuplicaAsync on its background thread; null, or a value below 1, means there is nothing to
    // duplicate.
    private var idCarrinhoDuplicacao: Long? = null
    private lateinit var adapter: RecyclerViewAdapterCarrinhos
    // Becomes true after a bag screen or a duplication succeeds, and makes both up navigation and
    // back press return RESULT_OK.
    private var resultOk: Boolean = false

    // The duplication-choice modal, kept so its buttons and the company-selection result can
    // dismiss it.
    private var modal: Dialog? = null

    // Request codes local to this screen, telling a returning bag screen apart from a returning
    // company selection.
    private val RESULT_SACOLA = 260
    private val RESULT_DUPLICACAO = 270

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sacolas)

        // Configure o componente Toolbar
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        // "R" mode only changes the title here; clickCarrinhoSelecao forwards the same flag to
        // each bag screen.
        if(intent.hasExtra("tipo") && intent.getStringExtra("tipo") == "R") {
            actionBar?.setTitle(R.string.pedidos_clientes)
        }

        // Configura o componente RecyclerViewSacolas
        val recyclerViewSacolas = findViewById<RecyclerView>(R.id.recyclerViewSacolas)
        recyclerViewSacolas.setHasFixedSize(true)
        recyclerViewSacolas.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        recyclerViewSacolas.addItemDecoration(DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL))

        // Item clicks come back through clickCarrinhoSelecao because this activity is registered
        // as the adapter's listener.
        adapter = RecyclerViewAdapterCarrinhos(applicationContext)
        adapter.onClickItemListener = this
        recyclerViewSacolas.adapter = adapter

        // Carrega sacolas
        carregaSacolas()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_sacolas, menu)

        // Without the search item, no filter listener is installed.
        val itemPesquisar = menu?.findItem(R.id.btn_pesquisar)
        if (itemPesquisar != null) {
            val searchView = itemPesquisar.actionView as SearchView
            searchView.queryHint = getString(R.string.procurar)
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Filters on every keystroke by handing the adapter the full list and the
                    // current text; returning false leaves the default handling in place.
                    adapter.atualizaLista(carrinhos, newText)
                    return false
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }
            })
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // With resultOk set, up navigation reports RESULT_OK with no extras; otherwise no result
        // is set here before finishing.
        if ( item.itemId == android.R.id.home ) {
            if ( resultOk )
                setResult(Activity.RESULT_OK)

            finish()
        }


        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {

        // Back press mirrors up navigation: with resultOk the result is set before finishing,
        // otherwise the default back handling runs.
        if ( resultOk ) {
            setResult(Activity.RESULT_OK)
            finish()
        }
        else
            super.onBackPressed()
    }

    override fun onPause() {

        escondeTeclado()

        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any RESULT_OK from a bag screen marks this screen as changed and reloads the list,
        // whether or not duplication data came back.
        if ( requestCode == RESULT_SACOLA ) {
            if ( resultCode == Activity.RESULT_OK ) {

                resultOk = true
                carregaSacolas()

                if ( data != null && data.hasExtra("id_carrinho") && data.hasExtra("id_empresa") ) {
                    idCarrinhoDuplicacao = data.getLongExtra("id_carrinho", 0)

                    val idEmpresa = data.getIntExtra("id_empresa", 0)

                    // An id below 1, including the 0 default of getLongExtra, clears the pending
                    // duplication and skips the modal.
                    if ( idCarrinhoDuplicacao!! < 1 ) {
                        idCarrinhoDuplicacao = null
                        return
                    }

                    // Monta a pergunta se deseja ou não duplicar os mesmos carrinhos em outras empresas

                    val view = layoutInflater.inflate(R.layout.fragment_modal_sucesso_cr, null)

                    view.findViewById<Button>(R.id.btnDuplicar).setOnClickListener {

                        val intent = Intent(applicationContext, ActivitySelecionaEmpresa::class.java)
                        intent.putExtra("multiplo", true)

                        // The bag's current company is sent in the "exclui_empresas" list, so it
                        // is left out of the selection.
                        val excluirEmpresas = arrayListOf(idEmpresa)
                        intent.putExtra("exclui_empresas", excluirEmpresas)

                        // The modal stays open here; it is dismissed only when a confirmed
                        // selection comes back in the RESULT_DUPLICACAO branch.
                        startActivityForResult(intent, RESULT_DUPLICACAO)
                    }

                    view.findViewById<Button>(R.id.btnNovaCompra).setOnClickListener {
                        // Encerra o modal
                        modal?.dismiss()
                        modal = null

                        // Returns RESULT_OK with "navega_home" even when resultOk is false; the
                        // close button below does the same with "encerrar".
                        val intentMenu = Intent()
                        intentMenu.putExtra("navega_home", true)
                        setResult(Activity.RESULT_OK, intentMenu)
                        finish()
                    }

                    view.findViewById<Button>(R.id.btnEncerrar).setOnClickListener {

                        // Encerra o modal
                        modal?.dismiss()
                        modal = null

                        val intentMenu = Intent()
                        intentMenu.putExtra("encerrar", true)
                        setResult(Activity.RESULT_OK, intentMenu)
                        finish()
                    }

                    val textoTituloMensagem: String = getString(R.string.sua_compra_x_esta_aguardando)
                    // Inicializando
                    view.findViewById<TextView>(R.id.textViewTituloMensagem).text = String.format(textoTituloMensagem, idCarrinhoDuplicacao)

                    // Constrói o modal

                    val builder = AlertDialog.Builder(this)
                            .setView(view)
                            .setCancelable(false)

                    // Not cancelable, so the modal can only be left through one of its three
                    // buttons.
                    modal = builder.create()
                    modal?.show()
                }
                else if ( data != null && data.hasExtra("mensagem") ) {
                    val mensagem = data.getStringExtra("mensagem")

                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.atencao)
                        .setMessage(mensagem)
                        .setPositiveButton(R.string.entendido, null)

                    val dialog = builder.create()
                    dialog.show()
                }

            }
        }
        else if ( requestCode == RESULT_DUPLICACAO && resultCode == Activity.RESULT_OK && data != null ) {

            // Fecha o modal anterior
            modal?.dismiss()
            modal = null

            try {
                // A missing "id_empresas" extra throws at the !! and is reported as a toast
                // instead of starting the duplication.
                val idEmpresas = data.getIntegerArrayListExtra("id_empresas")!!
                DuplicaAsync(this).execute(idEmpresas)
            }
            catch (e: Exception) {
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Opens the tapped bag under RESULT_SACOLA so its result lands in the first branch of
    // onActivityResult.
    override fun clickCarrinhoSelecao(carrinho: Carrinho) {
        // Localiza o carrinho clicado e abre
        val intent = Intent(applicationContext, ActivitySacola::class.java)
        intent.putExtra("id_carrinho", carrinho.idCarrinho)
        if ( this.intent.hasExtra("tipo") && this.intent.getStringExtra("tipo") == "R" )
            intent.putExtra("tipo", "R")
        startActivityForResult(intent, RESULT_SACOLA)
    }

    // Each call starts a new background load; the list and info text are hidden and the spinner
    // shown until it finishes.
    fun carregaSacolas() {
        CarregaSacolas(this).execute()
    }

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

    // Loads bags off the main thread, reaching the activity through a WeakReference so the task
    // does not keep it alive; if the activity is gone, the result carries code 2 with a message.
    private class CarregaSacolas(ref: ActivitySacolas): AsyncTask<Any?, Any?, TranslateMessage?>() {

        private val activityRef: WeakReference<ActivitySacolas> = WeakReference(ref)

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = activityRef.get()
            val translate = TranslateMessage()

            if ( activity != null ) {
                // Returns the DAO result unchanged; onPostExecute treats code 0 as success with
                // the list in parameter 0.
                return CarrinhoDao.getCarrinhos(activity.applicationContext)
            }
            else {
                translate.codigo = 2
                translate.mensagem = "Activity não encontrada"
            }

            return translate
        }

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = activityRef.get()

            if ( activity != null ) {
                activity.findViewById<RecyclerView>(R.id.recyclerViewSacolas).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewInfoSacolas).visibility = View.GONE

                activity.findViewById<ProgressBar>(R.id.progressBarSacolas).visibility = View.VISIBLE
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val activity = activityRef.get()

            // Nothing in the UI is updated when the activity is gone or the result is null.
            if ( activity != null && result != null ) {

                try {
                    if ( result.codigo == 0 ) {
                        // If parameter 0 is not an ArrayList, the cast throws and the catch shows
                        // the exception message in the info text.
                        activity.carrinhos = result.getParam(0) as ArrayList<Carrinho>

                        // Zero bags shows the empty-list message, while the RecyclerView stays
                        // hidden from onPreExecute.
                        if ( activity.carrinhos.size > 0 ) {
                            // Atualiza
                            activity.adapter.atualizaLista(activity.carrinhos, null)
                            activity.findViewById<RecyclerView>(R.id.recyclerViewSacolas).visibility = View.VISIBLE
                        }
                        else {
                            activity.findViewById<TextView>(R.id.textViewInfoSacolas).text = activity.getText(R.string.nenhuma_compra_encontrada)
                            activity.findViewById<TextView>(R.id.textViewInfoSacolas).visibility = View.VISIBLE
                        }
                    }
                    else {
                        // A nonzero code shows the DAO's message in place of the list.
                        activity.findViewById<TextView>(R.id.textViewInfoSacolas).text = result.mensagem
                        activity.findViewById<TextView>(R.id.textViewInfoSacolas).visibility = View.VISIBLE
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()

                    activity.findViewById<TextView>(R.id.textViewInfoSacolas).text = e.localizedMessage
                    activity.findViewById<TextView>(R.id.textViewInfoSacolas).visibility = View.VISIBLE
                }

                // The spinner is hidden after every branch above once the activity and result are
                // present.
                activity.findViewById<ProgressBar>(R.id.progressBarSacolas).visibility = View.GONE

            }
        }
    }

    // Duplicates the pending bag into the companies passed as the single execute argument; code 1
    // marks a validation failure, code 2 an exception, and any other result comes from the DAO.
    private class DuplicaAsync(activityRef: ActivitySacolas): AsyncTask<Any?, Any?, TranslateMessage?>() {

        private val ref: WeakReference<ActivitySacolas> = WeakReference(activityRef)
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Any?): TranslateMessage? {

            val activity = ref.get()

            if ( activity != null ) {
                // Read from the activity when the background work runs; a null id becomes 0 and
                // fails the check below.
                val idCarrinho = activity.idCarrinhoDuplicacao ?: 0L

                if ( idCarrinho < 1 ) {
                    return TranslateMessage(1, activity.getString(R.string.sacola_nao_encontrada))
                }

                // onActivityResult calls execute with one ArrayList, so params holds exactly that
                // list.
                if ( params.size != 1) {
                    return TranslateMessage(1, activity.getString(R.string.empresa_nao_encontrada))
                }

                // Unchecked cast of the list that came from getIntegerArrayListExtra in
                // onActivityResult.
                val idEmpresas : ArrayList<Int> = params[0] as ArrayList<Int>

                if ( idEmpresas.isEmpty() ) {
                    return TranslateMessage(1, activity.getString(R.string.nenhuma_empresa_encontrada))
                }

                try {
                    return CarrinhoDao.duplicaCarrinhos(activity.applicationContext, idCarrinho, idEmpresas)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    return TranslateMessage(2, e.localizedMessage)
                }
            }

            // Null when the activity is gone; onPostExecute then only dismisses the progress
            // dialog.
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = ref.get()

            if ( activity != null ) {
                progressDialog = ProgressDialog(activity)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(activity.getText(R.string.gerando_novas_compras))
                progressDialog?.isIndeterminate = true
                // Not cancelable, so the user waits until onPostExecute dismisses it.
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val activity = ref.get()

            if ( activity != null && result != null ) {
                progressDialog?.dismiss()
                progressDialog = null

                // On success the list is reloaded and resultOk is set so the caller later gets
                // RESULT_OK; any other code shows its message as a long toast.
                if ( result.codigo == 0 ) {
                    activity.resultOk = true
                    activity.carregaSacolas()

                    val alertDialog = AlertDialog.Builder(activity)
                        .setTitle(R.string.pronto)
                        .setMessage(R.string.carrinhos_gerados_sucesso)
                        .setPositiveButton(R.string.entendido, null)
                        .create()

                    alertDialog.show()
                }
                else {
                    Toast.makeText(activity.applicationContext, result.mensagem, Toast.LENGTH_LONG).show()
                }

            }
            else {
                progressDialog?.dismiss()
                progressDialog = null
            }
        }
    }
}
