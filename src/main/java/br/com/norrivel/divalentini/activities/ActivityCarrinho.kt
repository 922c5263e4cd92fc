/*
 * Loads the current Carrinho in the background through CarrinhoDao, shows its produtos in a
 * RecyclerView, and lets the user edit an item, delete an item, or finalize the whole Carrinho.
 * Each network or database step runs in its own AsyncTask, which holds the activity through a
 * WeakReference and writes results back into the shared fields carrinho, idCarrinhoDuplicacao and
 * modal. Editing an item opens ActivityCompraRapidaItem and reloads everything when it returns
 * RESULT_OK. A successful finalize stores the sent Carrinho's id, clears the list and shows a
 * modal. From that modal, ActivitySelecionaEmpresa can be started, and its result drives
 * DuplicaAsync. After most changes the product count is posted on EventBus as AtualizaCarrinho.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.busevent.AtualizaCarrinho
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCarrinho
import br.com.norrivel.divalentini.dao.CarrinhoDao
import br.com.norrivel.divalentini.dao.CompraRapidaDao
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Carrinho
import br.com.norrivel.divalentini.model.Produto

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_carrinho.*

import org.greenrobot.eventbus.EventBus

/**
 * Implements the adapter's click listener, so row taps for selecting or deleting a produto come
 * back to this activity.
 */
class ActivityCarrinho : AppCompatActivity(), RecyclerViewAdapterCarrinho.itemClickListener {

    /**
     * Request code for the item edit screen; when it returns RESULT_OK, onActivityResult reloads
     * the whole Carrinho.
     */
    private val RESULT_ITEM_CARRINHO = 255
    /**
     * Request code for the empresa selection started from the success modal; when it returns
     * RESULT_OK, onActivityResult starts DuplicaAsync.
     */
    private val RESULT_DUPLICACAO = 270
    private lateinit var adapter: RecyclerViewAdapterCarrinho
    /**
     * Null until CarregaProdutosAsync succeeds, and set back to null after a successful finalize
     * or when the last produto is removed.
     */
    private var carrinho: Carrinho? = null
    /**
     * Holds the idCarrinho of the Carrinho just finalized, because carrinho itself is cleared at
     * that point. DuplicaAsync reads it, and the modal's Nova compra and Encerrar buttons and
     * DuplicaAsync's result clear it.
     */
    private var idCarrinhoDuplicacao: Long? = null
    /**
     * The success dialog shown after finalize; onActivityResult and the modal's own buttons
     * dismiss it and set it to null.
     */
    private var modal: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carrinho)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = applicationContext.getString(R.string.carrinho)

        recyclerViewCarrinho.setHasFixedSize(true)
        recyclerViewCarrinho.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        recyclerViewCarrinho.addItemDecoration(DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL))
        // The adapter gets applicationContext, while the dialogs in this class use the activity as
        // their context.
        adapter = RecyclerViewAdapterCarrinho(applicationContext)
        adapter.onClickItemListener = this
        recyclerViewCarrinho.adapter = adapter

        btnFinalizar.setOnClickListener {
            finaliza()
        }

        // The first load runs from onCreate, so the list is fetched again each time the activity
        // is created.
        carregaProdutos()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // verifica se é o botao voltar
        when (item.itemId) {
            // Finishes on the up arrow but still falls through to super, whose value is returned.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RESULT_ITEM_CARRINHO && resultCode == Activity.RESULT_OK) {
            // Reloads the Carrinho from the DAO instead of patching the edited row locally.
            CarregaProdutosAsync(this).execute()
        } else if (requestCode == RESULT_DUPLICACAO && resultCode == Activity.RESULT_OK && data != null) {

            // The success modal is closed before the duplication task starts.
            modal?.dismiss()
            modal = null

            try {
                // The !! throws when the "id_empresas" extra is missing; the catch turns that into
                // a short Toast, and no task is started.
                val listaEmpreas: ArrayList<Int> = data.getIntegerArrayListExtra("id_empresas")!!
                DuplicaAsync(this).execute(listaEmpreas)
            } catch (ex: Exception) {
                Toast.makeText(applicationContext, ex.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Opens the item screen for this produto with permite_compra false. When no Carrinho is
     * loaded, id_carrinho is sent as 0.
     */
    override fun clickSelecionaProdutoCor(produto: Produto, position: Int) {

        val intent = Intent(applicationContext, ActivityCompraRapidaItem::class.java)
        intent.putExtra("id_produto_compra_rapida", produto.idParent)
        intent.putExtra("id_produto_compra_rapida_cor", produto.id.toLong())
        intent.putExtra("id_carrinho", carrinho?.idCarrinho?:0L)
        intent.putExtra("permite_compra", false)
        intent.putExtra("preco", produto.valor.toDouble())
        startActivityForResult(intent, RESULT_ITEM_CARRINHO)
    }

    override fun clickExcluirProdutoCor(produto: Produto, position: Int) {

        // True only when the loaded Carrinho has exactly one produto; this chooses the stronger
        // warning text.
        val ultimoItem = (carrinho != null && carrinho?.produtos != null && carrinho?.produtos?.size == 1)

        val mensagem = if (ultimoItem)
            getString(R.string.voce_deseja_excluir_ultimo_item)
        else
            getString(R.string.voce_deseja_excluir_item)

        AlertDialog.Builder(this)
                .setTitle(R.string.atencao)
                .setMessage(mensagem)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.confirmar) { _, _ ->
                    ExcluiItemAsync(this@ActivityCarrinho).execute(produto.id.toLong(), carrinho?.idCarrinho)
                }
                .create().show()
    }

    fun carregaProdutos() {
        CarregaProdutosAsync(this).execute()
    }

    private fun finaliza() {
        // Inflated with no parent; the same view is read later in the positive button handler.
        val view = layoutInflater.inflate(R.layout.fragment_edittext, null)
        view.findViewById<EditText>(R.id.editText).setHint(R.string.digite_para_add_observacao)

        AlertDialog.Builder(this)
                .setTitle(R.string.finalizacao)
                .setMessage(R.string.descricao_finalizacao_pedido)
                .setView(view)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.enviar) { _, _ ->
                    carrinho?.observacaoCliente = view.findViewById<EditText>(R.id.editText).text.toString().trim()
                    carrinho?.status = "A"
                    FinalizaAsync(this@ActivityCarrinho).execute()
                }
                .create().show()
    }

    /**
     * Falls back to a new, unattached View when nothing has focus; any exception is only printed.
     */
    private fun escondeTeclado() {
        val view = currentFocus
        try {
            val inputMethodManager = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow((view ?: View(this@ActivityCarrinho)).windowToken, 0)
        } catch (x: Exception) {
            x.printStackTrace()
        }
    }


    /**
     * Reads the Carrinho off the main thread. The WeakReference lets the activity be collected
     * while the task runs; each callback does nothing once it is gone.
     */
    private class CarregaProdutosAsync(ref: ActivityCarrinho) : AsyncTask<Any?, Any?, TranslateMessage?>() {
        private val ref = WeakReference(ref)

        override fun onPreExecute() {
            super.onPreExecute()

            // Hides the list, the message and the button, and shows only the progress bar while
            // loading.
            ref.get()?.let {
                it.recyclerViewCarrinho.visibility = View.GONE
                it.textViewCarrinho.visibility = View.GONE
                it.btnFinalizar.visibility = View.GONE
                it.progressBarCarrinho.visibility = View.VISIBLE
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            ref.get()?.let {
                // A null result means the activity was gone in doInBackground; nothing is updated,
                // and the progress bar is left as it was.
                it.takeIf { result != null }?.apply {

                    // A positive codigo is shown as a message in place of the list, and the count
                    // is posted as 0.
                    if (result!!.codigo > 0) {
                        it.textViewCarrinho.text = result.mensagem
                        it.textViewCarrinho.visibility = View.VISIBLE

                        EventBus.getDefault().post(AtualizaCarrinho(0))
                    } else {
                        try {
                            // If the cast fails or obj is null, the catch shows the exception
                            // message and posts 0.
                            it.carrinho = result.obj as Carrinho
                            it.adapter.atualizaLista(it.carrinho!!)
                            it.recyclerViewCarrinho.visibility = View.VISIBLE

                            // An empty produtos list shows nenhum_produto_encontrado and leaves
                            // btnFinalizar hidden.
                            if (it.carrinho!!.produtos.size == 0) {
                                it.textViewCarrinho.setText(R.string.nenhum_produto_encontrado)
                                it.textViewCarrinho.visibility = View.VISIBLE
                            } else {
                                it.btnFinalizar.visibility = View.VISIBLE
                            }

                            // Posts the loaded size; for example, 3 produtos posts
                            // AtualizaCarrinho(3).
                            EventBus.getDefault().post(AtualizaCarrinho(it.carrinho?.produtos?.size ?: 0))
                        } catch (ex: Exception) {
                            it.textViewCarrinho.text = ex.localizedMessage
                            it.textViewCarrinho.visibility = View.VISIBLE

                            try {
                                EventBus.getDefault().post(AtualizaCarrinho(0))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    }

                    // Reached on both branches, so the progress bar hides whenever a result
                    // arrives.
                    it.progressBarCarrinho.visibility = View.GONE
                }
            }
        }

        /**
         * Any exception becomes TranslateMessage(2, message), so onPostExecute takes the
         * positive-codigo branch.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            return ref.get()?.let {
                try {
                    CarrinhoDao.getCarrinho(it.applicationContext, null)
                } catch (ex: Exception) {
                    TranslateMessage(2, ex.localizedMessage)
                }
            }
        }
    }

    /**
     * Deletes one produto through CompraRapidaDao, then removes it from the local list instead of
     * reloading.
     */
    private class ExcluiItemAsync(ref: ActivityCarrinho) : AsyncTask<Any?, Any?, TranslateMessage?>() {

        private val ref = WeakReference(ref)
        /**
         * Saved in doInBackground so onPostExecute knows which row to remove; -1 until then.
         */
        private var idProdutoCompraRapidaCor = -1L
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            return ref.get()?.let {
                try {
                    // params[0] must be a Long; a failed cast is caught and returned as codigo 2.
                    idProdutoCompraRapidaCor = params[0] as Long
                    val idCarrinho = if (params.size > 1) {
                        params[1] as Long
                    } else {
                        null
                    }

                    // This return inside let exits doInBackground directly with the DAO result.
                    return CompraRapidaDao.excluiItem(it.applicationContext, idProdutoCompraRapidaCor, idCarrinho)
                } catch (ex: Exception) {
                    return TranslateMessage(2, ex.localizedMessage)
                }
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()

            ref.get()?.let {
                // A non-cancelable, indeterminate dialog blocks the screen until onPostExecute
                // dismisses it.
                progressDialog = ProgressDialog(it)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(it.getText(R.string.excluindo_item))
                progressDialog?.let { pd ->
                    pd.isIndeterminate = true
                    pd.setCancelable(false)
                    pd.show()
                }
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            // When the activity is gone or the result is null, the elvis branch only dismisses the
            // dialog.
            ref.get()?.takeIf {
                result != null
            }?.let {
                progressDialog?.dismiss()
                progressDialog = null

                // Only codigo 0 changes the list; any other codigo shows its mensagem in a Toast.
                if (result?.codigo == 0) {
                    var indexRemover = -1

                    // guarda o primeiro item com o id excluido
                    it.carrinho?.produtos?.forEachIndexed { index, produto ->
                        if (indexRemover == -1 && produto.id.toLong() == idProdutoCompraRapidaCor) {
                            indexRemover = index
                        }
                    }

                    // If the id is not in the local list, the screen stays as it is.
                    if (indexRemover != -1) {
                        it.carrinho?.produtos?.removeAt(indexRemover)

                        // Removing the last produto clears carrinho and the adapter, hides
                        // btnFinalizar and posts 0.
                        if ((it.carrinho?.produtos?.size ?: 0) == 0) {
                            it.carrinho = null
                            it.adapter.limpaLista()

                            it.textViewCarrinho.setText(R.string.nenhum_produto_encontrado)
                            it.textViewCarrinho.visibility = View.VISIBLE
                            it.btnFinalizar.visibility = View.GONE

                            EventBus.getDefault().post(AtualizaCarrinho(0))
                        } else {
                            // Otherwise the adapter is refreshed from the shortened list, and the
                            // new size is posted.
                            it.adapter.atualizaLista(it.carrinho!!)
                            it.textViewCarrinho.visibility = View.GONE
                            it.btnFinalizar.visibility = View.VISIBLE

                            EventBus.getDefault().post(AtualizaCarrinho(it.carrinho?.produtos?.size
                                    ?: 0))
                        }
                    }
                } else {
                    Toast.makeText(it.applicationContext, result?.mensagem, Toast.LENGTH_LONG).show()
                }
            }?: also {
                progressDialog?.let {
                    it.dismiss()
                    progressDialog = null
                }
            }
        }
    }

    /**
     * Sends the edited Carrinho through CarrinhoDao.alteraCarrinho, then clears the screen and
     * shows the success modal.
     */
    private class FinalizaAsync(ref: ActivityCarrinho) : AsyncTask<Any?, Any?, TranslateMessage?>() {

        private val ref = WeakReference(ref)
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            return ref.get()?.let {
                try {
                    // When carrinho is null, the !! throws, and the catch returns codigo 2.
                    CarrinhoDao.alteraCarrinho(it.applicationContext, it.carrinho!!)
                } catch (ex: Exception) {
                    TranslateMessage(2, ex.localizedMessage)
                }
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()

            ref.get()?.let {
                progressDialog = ProgressDialog(it)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(it.getText(R.string.enviando_solicitacao))
                progressDialog?.let { pd ->
                    pd.isIndeterminate = true
                    pd.setCancelable(false)
                    pd.show()
                }
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            ref.get()?.takeIf {
                result != null
            }?.let {
                progressDialog?.dismiss()
                progressDialog = null

                // Hides the keyboard that the note EditText may have opened.
                it.escondeTeclado()

                if (result?.codigo == 0) {

                    try {
                        // Read before carrinho is cleared; 0 when there is no empresa. This
                        // empresa is excluded from the duplication choices.
                        val idEmpresa = it.carrinho?.empresa?.id?:0

                        // Kept because carrinho becomes null on the next line but is still needed
                        // for the message and for DuplicaAsync.
                        it.idCarrinhoDuplicacao = it.carrinho?.idCarrinho
                        it.carrinho = null
                        // Clears the adapter's Carrinho directly and redraws the empty list.
                        it.adapter.mCarrinho = null
                        it.adapter.notifyDataSetChanged()

                        it.btnFinalizar.visibility = View.GONE
                        it.textViewCarrinho.setText(R.string.nenhum_produto_encontrado)
                        it.textViewCarrinho.visibility = View.VISIBLE
                        // carrinho was already set to null, so this always posts 0.
                        EventBus.getDefault().post(AtualizaCarrinho(it.carrinho?.produtos?.size ?: 0))

                        val view = it.layoutInflater.inflate(R.layout.fragment_modal_sucesso_cr, null)
                        // The format string is filled below with idCarrinhoDuplicacao.
                        val msgResultado = it.getString(R.string.sua_compra_x_esta_aguardando)
                        it.modal = null

                        // Allows choosing several empresas except the current one; the list comes
                        // back through onActivityResult under RESULT_DUPLICACAO.
                        view.findViewById<Button>(R.id.btnDuplicar).setOnClickListener { _ ->
                            val intent = Intent(it.applicationContext, ActivitySelecionaEmpresa::class.java)
                            intent.putExtra("multiplo", true)
                            intent.putExtra("exclui_empresas", arrayListOf(idEmpresa))
                            it.startActivityForResult(intent, it.RESULT_DUPLICACAO)
                        }
                        // Reports RESULT_OK to the caller and closes the screen without
                        // duplicating.
                        view.findViewById<Button>(R.id.btnNovaCompra).setOnClickListener { _ ->
                            it.modal?.dismiss()
                            it.modal = null

                            it.idCarrinhoDuplicacao = null
                            it.setResult(Activity.RESULT_OK)
                            it.finish()
                        }
                        // Closes the screen without setting a result.
                        view.findViewById<Button>(R.id.btnEncerrar).setOnClickListener { _ ->
                            it.modal?.dismiss()
                            it.modal = null

                            it.idCarrinhoDuplicacao = null
                            it.finish()
                        }

                        // Uses 0 when the id is null; the formatting uses the default locale.
                        view.findViewById<TextView>(R.id.textViewTituloMensagem).text = java.lang.String.format(msgResultado, it.idCarrinhoDuplicacao
                                ?: 0L)

                        // Not cancelable, so only its three buttons or onActivityResult close it.
                        it.modal = AlertDialog.Builder(it)
                                .setView(view)
                                .setCancelable(false).create()
                        it.modal?.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(it.applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                    }

                } else {
                    Toast.makeText(it.applicationContext, result?.mensagem, Toast.LENGTH_LONG).show()
                }
            }?: also {
                progressDialog?.let {
                    it.dismiss()
                    progressDialog = null
                }
            }
        }
    }


    /**
     * Copies the finalized Carrinho to the chosen empresas through CarrinhoDao.duplicaCarrinhos,
     * after checking its inputs in order.
     */
    private class DuplicaAsync(ref: ActivityCarrinho) : AsyncTask<Any?, Any?, TranslateMessage?>() {

        private val ref = WeakReference(ref)
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            return ref.get()?.let {
                // A null id becomes 0, which the next check rejects with sacola_nao_encontrada.
                val idCarrinho = it.idCarrinhoDuplicacao?:0L

                if (idCarrinho < 1L) {
                    TranslateMessage(1, it.getString(R.string.sacola_nao_encontrada))
                } else if (params.size != 1) {
                    TranslateMessage(1, it.getString(R.string.empresa_nao_encontrada))
                } else {
                    // An unchecked cast; an empty list is rejected before the DAO is called.
                    val empresas = params[0] as ArrayList<Int>

                    if (empresas.isEmpty()) {
                        TranslateMessage(1, it.getString(R.string.nenhuma_empresa_encontrada))
                    } else {
                        try {
                            // Only a DAO exception is caught here; the earlier checks return
                            // codigo 1 without calling it.
                            CarrinhoDao.duplicaCarrinhos(it.applicationContext, idCarrinho, empresas)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            TranslateMessage(2, ex.localizedMessage)
                        }
                    }
                }
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()

            ref.get()?.let {
                progressDialog = ProgressDialog(it)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(it.getText(R.string.gerando_novas_compras))
                progressDialog?.let { pd ->
                    pd.isIndeterminate = true
                    pd.setCancelable(false)
                    pd.show()
                }
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            ref.get()?.takeIf {
                result != null
            }?.let {
                progressDialog?.dismiss()
                progressDialog = null
                // Cleared whatever the outcome, so another duplication needs a new finalize.
                it.idCarrinhoDuplicacao = null

                if (result?.codigo == 0) {

                    // Conferir opens ActivitySacolas and leaves this screen open; Entendido sets
                    // RESULT_OK and finishes.
                    AlertDialog.Builder(it)
                            .setTitle(R.string.pronto)
                            .setMessage(R.string.carrinhos_gerados_sucesso)
                            .setNeutralButton(R.string.conferir) { _, _ ->
                                it.startActivity(Intent(it.applicationContext, ActivitySacolas::class.java))
                            }
                            .setPositiveButton(R.string.entendido) { _, _ ->
                                it.setResult(Activity.RESULT_OK)
                                it.finish()
                            }
                            .create().show()
                } else {
                    Toast.makeText(it.applicationContext, result?.mensagem, Toast.LENGTH_LONG).show()
                }
            } ?: also {
                progressDialog?.let {
                    it.dismiss()
                    progressDialog = null
                }
            }
        }
    }
}
