/*
 * Shows one shopping cart (Carrinho) and lets the user open an item for editing, delete items,
 * finalize or attend the order, or duplicate the cart for other companies. Each server call runs
 * in a nested AsyncTask that holds the activity through a WeakReference and returns a
 * TranslateMessage, where codigo 0 means success and exceptions come back as codigo 2.
 * CarregaProdutosAsync fills the shared carrinho field; finalizar, atender and ExcluiItemAsync
 * then read or change that same object. The load starts from onCreateOptionsMenu, and its result
 * decides which buttons and menu items are shown. Child activities report back through
 * onActivityResult, which picks its path by request code.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCarrinho
import br.com.norrivel.divalentini.dao.CarrinhoDao
import br.com.norrivel.divalentini.dao.CompraRapidaDao
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Carrinho
import br.com.norrivel.divalentini.model.Produto
import kotlinx.android.synthetic.main.activity_sacola.*
import java.lang.ref.WeakReference

/**
 * The adapter calls back into clickSelecionaProdutoCor and clickExcluirProdutoCor through this
 * listener interface.
 */
class ActivitySacola : AppCompatActivity(), RecyclerViewAdapterCarrinho.itemClickListener {
    private lateinit var adapter: RecyclerViewAdapterCarrinho
    /**
     * Null until CarregaProdutosAsync succeeds, so every use goes through a safe call or a
     * default; finalizar, atender and item deletion change this object in place.
     */
    private var carrinho: Carrinho? = null
    /**
     * Assigned only once the options menu exists; stays hidden until the load result allows
     * duplication.
     */
    private var btnDuplicar: MenuItem? = null
    /**
     * Becomes true only after a successful duplication; up and back navigation then report
     * RESULT_OK to the caller.
     */
    private var resultOk = false
    /**
     * Request codes that tell onActivityResult whether the item editor or the company picker
     * returned.
     */
    private val RESULT_ITEM_CARRINHO = 255
    private val RESULT_DUPLICACAO = 270

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sacola)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)
        recyclerViewSacola.setHasFixedSize(true)
        recyclerViewSacola.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        recyclerViewSacola.addItemDecoration(DividerItemDecoration(applicationContext, LinearLayoutManager.VERTICAL))
        // The adapter gets the application context, not the activity.
        adapter = RecyclerViewAdapterCarrinho(applicationContext)
        adapter.onClickItemListener = this
        recyclerViewSacola.adapter = adapter
        // Both action buttons stay hidden until CarregaProdutosAsync has checked the cart status.
        btnFinalizar.visibility = View.GONE
        btnAtender.visibility = View.GONE
        btnFinalizar.setOnClickListener {
            finalizar()
        }
        btnAtender.setOnClickListener {
            atender()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_sacola, menu)
        btnDuplicar = menu?.findItem(R.id.btn_duplicar)
        btnDuplicar?.isVisible = false
        // Starting the load here means btnDuplicar is already assigned when CarregaProdutosAsync
        // may reveal it; before the menu exists, the safe call would skip it. Each time the menu
        // is created, the cart loads again.
        carregaProdutos()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // Without a duplication, no result is set here, so the caller gets whatever result
                // was set earlier.
                if (resultOk) setResult(RESULT_OK)
                finish()
            }
            R.id.btn_duplicar -> {
                informeDuplicacao()
            }
        }
        // Every item, handled or not, still goes through super, and its return value is used.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Mirrors the up-button rule: RESULT_OK only after duplication, otherwise the default back
        // behaviour.
        if (resultOk) {
            setResult(RESULT_OK)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An edited item that returns RESULT_OK triggers a full reload of the cart rather than a
        // local update.
        if ((requestCode == RESULT_ITEM_CARRINHO) && (resultCode == RESULT_OK)) {
            CarregaProdutosAsync(this).execute()
        } else if ((requestCode == RESULT_DUPLICACAO) && (resultCode == RESULT_OK)) {
            if (data != null) {
                try {
                    // If the extra is missing, the cast of null to ArrayList throws, and the catch
                    // shows the error as a toast.
                    val empresas = data.getIntegerArrayListExtra("id_empresas") as ArrayList<Int>
                    DuplicaAsync(this).execute(empresas)
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Passes idParent as the product and id as the colour variant; the cart id falls back to 0
     * when nothing has loaded, and permite_compra is false.
     */
    override fun clickSelecionaProdutoCor(produto: Produto, position: Int) {
        val intent = Intent(applicationContext, ActivityCompraRapidaItem::class.java)
        intent.putExtra("id_produto_compra_rapida", produto.idParent)
        intent.putExtra("id_produto_compra_rapida_cor", produto.id.toLong())
        intent.putExtra("id_carrinho", carrinho?.idCarrinho ?: 0L)
        intent.putExtra("permite_compra", false)
        intent.putExtra("preco", produto.valor.toDouble())
        startActivityForResult(intent, RESULT_ITEM_CARRINHO)
    }

    override fun clickExcluirProdutoCor(produto: Produto, position: Int) {
        // True only when the list holds exactly one product; a null cart or list gives false.
        val ultimoItem = carrinho?.produtos?.size == 1
        val descricao = when {
            ultimoItem -> {
                getString(R.string.voce_deseja_excluir_ultimo_item)
            }
            else -> {
                getString(R.string.voce_deseja_excluir_item)
            }
        }
        // On confirm, passes the product id as Long, the product's index in produtos (-1 if it is
        // absent or the cart is null) and the cart id, in the order ExcluiItemAsync reads them.
        val alerta = AlertDialog.Builder(this)
                .setTitle(R.string.atencao)
                .setMessage(descricao)
                .setNegativeButton(R.string.cancelar,null)
                .setPositiveButton(R.string.confirmar) { _, _ ->
                    ExcluiItemAsync(this).execute(produto.id.toLong(), carrinho?.produtos?.indexOf(produto) ?: -1, carrinho?.idCarrinho)
                }.create()
        alerta.show()
    }

    fun carregaProdutos() {
        // Public entry that reloads the cart from the server.
        CarregaProdutosAsync(this).execute()
    }

    /* private methods */
    private fun finalizar() {
        // Asks for a client note, then marks the cart as sent. Status and note are written to the
        // in-memory cart before saving, so they stay changed locally even if the save fails.
        val view = layoutInflater.inflate(R.layout.fragment_edittext, null)
        view.findViewById<EditText>(R.id.editText).setHint(R.string.digite_para_add_observacao)
        val alerta = AlertDialog.Builder(this)
                .setTitle(R.string.finalizacao)
                .setMessage(R.string.descricao_finalizacao_pedido)
                .setView(view)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.enviar) { _, _ ->
                    carrinho?.observacaoCliente = view.findViewById<EditText>(R.id.editText).text.toString().trim()
                    // Status "A" makes FinalizaAsync return the cart and company ids instead of a
                    // confirmation message.
                    carrinho?.status = "A"
                    FinalizaAsync(this).execute()
                }
        alerta.create().show()
    }

    private fun informeDuplicacao() {
        // After confirmation, opens the company picker in multi-select mode; the chosen ids come
        // back under RESULT_DUPLICACAO.
        val alerta = AlertDialog.Builder(this)
                .setTitle(R.string.duplicacao)
                .setMessage(R.string.deseja_duplicar_a_sacola)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.duplicar) { _, _ ->
                    val intent = Intent(applicationContext, ActivitySelecionaEmpresa::class.java)
                    intent.putExtra("multiplo", true)
                    startActivityForResult(intent, RESULT_DUPLICACAO)
                }
        alerta.create().show()
    }

    private fun atender() {
        // Same dialog as finalizar, but it stores a representative note and sets status "E", which
        // makes FinalizaAsync return a confirmation message.
        val view = layoutInflater.inflate(R.layout.fragment_edittext, null)
        view.findViewById<EditText>(R.id.editText).setHint(R.string.digite_para_add_observacao)
        val alerta = AlertDialog.Builder(this)
                .setTitle(R.string.atendimento)
                .setMessage(R.string.descricao_atendimento_pedido)
                .setView(view)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.atender) { _, _ ->
                    carrinho?.observacaoRepresentante = view.findViewById<EditText>(R.id.editText).text.toString().trim()
                    carrinho?.status = "E"
                    FinalizaAsync(this).execute()
                }
        alerta.create().show()
    }

    /* async */
    private class CarregaProdutosAsync(activityRef: ActivitySacola) : AsyncTask<Any, Any, TranslateMessage?>() {
        /**
         * Weak reference, so the task does not keep a finished activity alive; every callback
         * checks for null and does nothing when the activity is gone.
         */
        private val ref: WeakReference<ActivitySacola> = WeakReference(activityRef)

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = ref.get()
            if (activity != null) {
                try {
                    // Missing extra gives null, and an explicit -1 is also turned into null; for
                    // example, an extra of 42 passes 42 to getCarrinho, while an absent extra or
                    // -1 passes null.
                    val idCarrinho = if (activity.intent.hasExtra("id_carrinho")) activity.intent.getLongExtra("id_carrinho", -1) else null
                    return CarrinhoDao.getCarrinho(activity.applicationContext, if ((idCarrinho == null) || (idCarrinho != -1L)) idCarrinho else null)
                } catch (e: Exception) {
                    return TranslateMessage(2, e.localizedMessage)
                }
            }
            // A null result makes onPostExecute skip all UI work.
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = ref.get()
            if (activity != null) {
                // Hides the list, message and buttons, leaving only the progress bar until the
                // result arrives.
                activity.recyclerViewSacola.visibility = View.GONE
                activity.textViewSacola.visibility = View.GONE
                activity.btnFinalizar.visibility = View.GONE
                activity.btnAtender.visibility = View.GONE
                activity.progressBarSacola.visibility = View.VISIBLE
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = ref.get()
            if (activity != null) {
                if (result != null) {
                    // A positive code carries a message to display; zero or below is expected to
                    // carry the Carrinho in obj.
                    if (result.codigo > 0) {
                        activity.textViewSacola.text = result.mensagem
                        activity.textViewSacola.visibility = View.VISIBLE
                    } else {
                        try {
                            // If obj is null or not a Carrinho, the cast throws and the catch
                            // below shows the message.
                            val carrinho = result.obj as Carrinho
                            activity.carrinho = carrinho
                            activity.adapter.atualizaLista(carrinho)
                            activity.recyclerViewSacola.visibility = View.VISIBLE
                            // An empty cart still shows the (empty) list, plus the no-products
                            // text, and never shows btnFinalizar.
                            if (carrinho.produtos.size == 0) {
                                activity.textViewSacola.setText(R.string.nenhum_produto_encontrado)
                                activity.textViewSacola.visibility = View.VISIBLE
                            } else {
                                // Finalizing is offered only for a non-empty cart in status "D",
                                // case-insensitive.
                                if (carrinho.status?.equals("D", true) == true)
                                    activity.btnFinalizar.visibility = View.VISIBLE
                            }
                            // Attending is offered only for status "A" when the launching intent
                            // has tipo "R".
                            if ((carrinho.status?.equals("A", true) == true) && (activity.intent.hasExtra("tipo"))) {
                                if (activity.intent.getStringExtra("tipo")?.equals("R", true) == true)
                                    activity.btnAtender.visibility = View.VISIBLE
                            }
                            // Duplication needs a non-null status other than "D" and either no
                            // tipo extra or a tipo other than "R". Examples: status "A" with no
                            // tipo shows it, status "A" with tipo "R" hides it, and a null status
                            // hides it.
                            if ((carrinho.status?.equals("D", true) == false) && ((!activity.intent.hasExtra("tipo")) || (activity.intent.getStringExtra("tipo")?.equals("R", true) == false))) {
                                activity.btnDuplicar?.isVisible = true
                            }
                        } catch (e: Exception) {
                            activity.textViewSacola.text = e.localizedMessage
                            activity.textViewSacola.visibility = View.VISIBLE
                        }
                    }
                    // The progress bar is hidden whether the load succeeded or failed.
                    activity.progressBarSacola.visibility = View.GONE
                }
            }
        }
    }

    private class ExcluiItemAsync(activityRef: ActivitySacola) : AsyncTask<Any, Any, TranslateMessage?>() {
        private val ref: WeakReference<ActivitySacola> = WeakReference(activityRef)
        private var progressDialog: ProgressDialog? = null
        /**
         * Written in doInBackground from params[1] and read in onPostExecute; -1 means no local
         * removal.
         */
        private var mPosicao = -1

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = ref.get()
            if (activity != null) {
                try {
                    val idProduto = params[0] as Long
                    // Expected params: product id (Long), its index in produtos (Int) and cart id
                    // (Long).
                    if (params.size > 1) mPosicao = params[1] as Int
                    val idCarrinho = if (params.size > 2) params[2] as Long else null
                    return CompraRapidaDao.excluiItem(activity.applicationContext, idProduto, idCarrinho)
                } catch (e: Exception) {
                    return TranslateMessage(2, e.localizedMessage)
                }
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = ref.get()
            if (activity != null) {
                progressDialog = ProgressDialog(activity)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(activity.getText(R.string.excluindo_item))
                progressDialog?.isIndeterminate = true
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = ref.get()
            // The dialog is dismissed in both branches, so it also closes when the activity is
            // gone or the result is null.
            if ((activity != null) && (result != null)) {
                progressDialog?.dismiss()
                progressDialog = null
                if (result.codigo == 0) {
                    // The deleted row is removed from the local list instead of reloading the
                    // cart; mPosicao is the product's index in produtos (not the adapter row).
                    if (mPosicao != -1) activity.carrinho?.produtos?.removeAt(mPosicao)
                    // Once the last item is deleted, the activity closes with RESULT_OK instead of
                    // showing an empty list.
                    if ((activity.carrinho != null) && ((activity.carrinho?.produtos != null)) && (activity.carrinho?.produtos?.size == 0)) {
                        activity.btnFinalizar.visibility = View.GONE
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    } else {
                        // With items left, the adapter is refreshed from the shortened local list,
                        // with no server reload.
                        activity.adapter.atualizaLista(activity.carrinho!!)
                        activity.btnFinalizar.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(activity.applicationContext, result.mensagem, Toast.LENGTH_LONG).show()
                }
            } else {
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                    progressDialog = null
                }
            }
        }
    }

    private class FinalizaAsync(activityRef: ActivitySacola) : AsyncTask<Any, Any, TranslateMessage?>() {
        /**
         * Saves the whole current cart, including the status and note set by finalizar or atender.
         */
        private val ref: WeakReference<ActivitySacola> = WeakReference(activityRef)
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = ref.get()
            if (activity != null) {
                try {
                    // If no cart has loaded, the !! throws and the failure is returned as code 2,
                    // shown as a toast.
                    return CarrinhoDao.alteraCarrinho(activity.applicationContext, activity.carrinho!!)
                } catch (e: Exception) {
                    return TranslateMessage(2, e.localizedMessage)
                }
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = ref.get()
            if (activity != null) {
                progressDialog = ProgressDialog(activity)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(activity.getText(R.string.processando_informacoes))
                progressDialog?.isIndeterminate = true
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = ref.get()
            if ((activity != null) && (result != null)) {
                progressDialog?.dismiss()
                progressDialog = null
                if (result.codigo == 0) {
                    // Status "A" (from finalizar) returns the cart and company ids, each
                    // defaulting to 0; any other status, such as "E" from atender, returns a
                    // confirmation text.
                    if (activity.carrinho?.status?.equals("A", true) == true) {
                        val intent = Intent()
                        intent.putExtra("id_carrinho", activity.carrinho?.idCarrinho ?: 0L)
                        intent.putExtra("id_empresa", activity.carrinho?.empresa?.id ?: 0)
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    } else {
                        val intent = Intent()
                        // Builds the confirmation text by placing the cart id into the
                        // compra_d_efetivada string.
                        val mensagem = String.format(activity.getString(R.string.compra_d_efetivada), activity.carrinho?.idCarrinho)
                        intent.putExtra("mensagem", mensagem)
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    }
                } else {
                    Toast.makeText(activity.applicationContext, result.mensagem, Toast.LENGTH_LONG).show()
                }
            } else {
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                    progressDialog = null
                }
            }
        }

    }

    private class DuplicaAsync(activityRef: ActivitySacola) : AsyncTask<Any, Any, TranslateMessage?>() {
        private val ref: WeakReference<ActivitySacola> = WeakReference(activityRef)
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = ref.get()
            if (activity != null) {
                // Checks the input before calling the server, each failing with code 1: no loaded
                // cart (id below 1, e.g. 0 when carrinho is null), anything other than exactly one
                // parameter, or an empty company list.
                val idCarrinho = activity.carrinho?.idCarrinho ?: 0L
                if (idCarrinho < 1) return TranslateMessage(1, activity.getString(R.string.sacola_nao_encontrada))
                if (params.size != 1) return TranslateMessage(1, activity.getString(R.string.empresa_nao_encontrada))
                val l = params[0] as ArrayList<Int>
                if (l.isEmpty()) return TranslateMessage(1, activity.getString(R.string.nenhuma_empresa_encontrada))
                try {
                    // One request duplicates the cart id into every company in the list.
                    return CarrinhoDao.duplicaCarrinhos(activity.applicationContext, idCarrinho, l)
                } catch (e: Exception) {
                    // The only task here that also prints the stack trace.
                    e.printStackTrace()
                    return TranslateMessage(2, e.localizedMessage)
                }
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = ref.get()
            if (activity != null) {
                progressDialog = ProgressDialog(activity)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(activity.getText(R.string.gerando_novas_compras))
                progressDialog?.isIndeterminate = true
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = ref.get()
            if ((activity != null) && (result != null)) {
                progressDialog?.dismiss()
                progressDialog = null
                if (result.codigo == 0) {
                    // The activity closes only when the user presses the button; dismissing the
                    // dialog another way leaves resultOk false and keeps the activity open.
                    val alerta = AlertDialog.Builder(activity)
                            .setTitle(R.string.pronto)
                            .setMessage(R.string.carrinhos_gerados_sucesso)
                            .setPositiveButton(R.string.entendido) { _, _ ->
                                activity.resultOk = true
                                activity.setResult(Activity.RESULT_OK)
                                activity.finish()
                            }
                    alerta.create().show()
                } else {
                    Toast.makeText(activity.applicationContext, result.mensagem, Toast.LENGTH_LONG).show()
                }
            } else {
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                    progressDialog = null
                }
            }
        }

    }
}
