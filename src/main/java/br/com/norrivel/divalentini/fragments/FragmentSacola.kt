/*
 * Shows the products of a Carrinho in a list and lets the user open, delete, finalize and
 * duplicate it, with each server call run in its own AsyncTask. onCreateView wires the views and
 * starts CarregaProdutosAsync. Item clicks either open ActivityCompraRapidaItem for a result,
 * which triggers a reload, or confirm and run ExcluiItemAsync, which edits the local list.
 * finaliza collects an observation and runs FinalizaAsync, which clears the screen and shows a
 * modal whose duplicate button opens ActivitySelecionaEmpresa; that result reaches
 * onActivityResult, which runs DuplicaAsync. The tasks share carrinho, modal and
 * idCarrinhoDuplicacao with the fragment, and each holds it only through a WeakReference. Where
 * the host is cast to ActivityCompraRapida to update the bag count, a failed cast is caught and
 * only printed.
 */
package br.com.norrivel.divalentini.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityCompraRapida
import br.com.norrivel.divalentini.activities.ActivityCompraRapidaItem
import br.com.norrivel.divalentini.activities.ActivitySacolas
import br.com.norrivel.divalentini.activities.ActivitySelecionaEmpresa
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCarrinho
import br.com.norrivel.divalentini.dao.CarrinhoDao
import br.com.norrivel.divalentini.dao.CompraRapidaDao
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Carrinho
import br.com.norrivel.divalentini.model.Produto
import java.lang.ref.WeakReference

/**
 * Implements the adapter's itemClickListener, so the adapter calls clickSelecionaProdutoCor and
 * clickExcluirProdutoCor on this fragment.
 */
class FragmentSacola : Fragment(), RecyclerViewAdapterCarrinho.itemClickListener {

    private lateinit var recyclerViewSacola: RecyclerView
    private lateinit var textViewSacola: TextView
    private lateinit var btnFinalizar: Button
    private lateinit var progressBarSacola: ProgressBar
    private lateinit var adapter: RecyclerViewAdapterCarrinho

    /**
     * Null until CarregaProdutosAsync succeeds, and set back to null after the last item is
     * deleted or after a successful finalization; ExcluiItemAsync removes entries from its
     * produtos list in place.
     */
    private var carrinho: Carrinho? = null
    /**
     * Holds the success dialog built by FinalizaAsync so its buttons and onActivityResult can
     * dismiss it.
     */
    private var modal: Dialog? = null
    /**
     * Id of the Carrinho that was just finalized, copied before carrinho is cleared; DuplicaAsync
     * reads it, and it is reset by the modal's new-purchase and close buttons and after
     * DuplicaAsync finishes.
     */
    private var idCarrinhoDuplicacao: Long? = null

    /**
     * Request codes for startActivityForResult; they must differ so onActivityResult can tell
     * which screen returned.
     */
    private val RESULT_ITEM_CARRINHO = 255
    private val RESULT_DUPLICACAO = 270

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_sacola, container, false)

        recyclerViewSacola = view.findViewById(R.id.recyclerViewSacola)
        textViewSacola = view.findViewById(R.id.textViewSacola)
        btnFinalizar = view.findViewById(R.id.btnFinalizar)
        progressBarSacola = view.findViewById(R.id.progressBarSacola)

        recyclerViewSacola.setHasFixedSize(true)
        recyclerViewSacola.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerViewSacola.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

        // The listener is set before the adapter is attached, so clicks are routed here from the
        // first bind.
        adapter = RecyclerViewAdapterCarrinho(requireContext())
        adapter.onClickItemListener = this
        recyclerViewSacola.adapter = adapter

        this.btnFinalizar.setOnClickListener { finaliza() }

        // The load runs every time the view is created, so a recreated view always refetches the
        // Carrinho.
        carregaProdutos()

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK from the item screen reloads; a cancelled item screen leaves the list
        // untouched.
        if(requestCode == RESULT_ITEM_CARRINHO && resultCode == android.app.Activity.RESULT_OK) {
            CarregaProdutosAsync(this).execute()
        } else if(requestCode == RESULT_DUPLICACAO && resultCode == android.app.Activity.RESULT_OK && data != null) {
            // The success modal is closed before DuplicaAsync shows its own non-cancelable
            // progress dialog.
            modal?.dismiss()
            modal = null

            try {
                // If the "id_empresas" extra is missing, the null result fails the cast to a
                // non-null ArrayList and the catch below shows the exception as a Toast.
                val idsEmpresas: ArrayList<Int> = data.getIntegerArrayListExtra("id_empresas") as ArrayList<Int>
                val duplica = DuplicaAsync(this)
                // The whole list is passed as a single vararg element, which is why DuplicaAsync
                // requires exactly one argument.
                duplica.execute(idsEmpresas)
            } catch (e: Exception) {
                Toast.makeText(requireContext(), e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Opens the item screen for the tapped product with buying disabled; with no loaded carrinho
     * the id_carrinho extra falls back to 0L.
     */
    override fun clickSelecionaProdutoCor(produto: Produto, position: Int) {
        val intent = Intent(requireContext(), ActivityCompraRapidaItem::class.java)
        intent.putExtra("id_produto_compra_rapida", produto.idParent)
        intent.putExtra("id_produto_compra_rapida_cor", produto.id.toLong())
        intent.putExtra("id_carrinho", this.carrinho?.idCarrinho ?: 0L)
        intent.putExtra("permite_compra", false)
        intent.putExtra("preco", produto.valor.toDouble())
        startActivityForResult(intent, RESULT_ITEM_CARRINHO)
    }

    override fun clickExcluirProdutoCor(produto: Produto, position: Int) {
        var excluirTudo = false

        // excluirTudo only chooses the confirmation text for the case of a single remaining
        // product; the deletion path is the same either way.
        if (carrinho?.produtos?.size == 1)
            excluirTudo = true

        val mensagem =
            if (excluirTudo) getString(R.string.voce_deseja_excluir_ultimo_item)
            else getString(R.string.voce_deseja_excluir_item)

        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.atencao)
            .setMessage(mensagem)
            .setNegativeButton(R.string.cancelar, null)
            .setPositiveButton(R.string.confirmar) { _, _ ->
                val excluiItem = ExcluiItemAsync(this)
                // Two arguments are always passed; if carrinho is null the second is null, the
                // Long cast in doInBackground throws, and that becomes a codigo 2 result shown as
                // a Toast.
                excluiItem.execute(produto.id.toLong(), carrinho?.idCarrinho)
            }
            .create()
            .show()
    }

    /**
     * Loads the Carrinho off the main thread; the WeakReference lets the fragment be collected
     * while the task runs, and each phase does nothing when it is gone.
     */
    private class CarregaProdutosAsync(fragRef: FragmentSacola): AsyncTask<Any?, Any?, TranslateMessage?>() {
        private val ref = WeakReference(fragRef)

        override fun onPreExecute() {
            super.onPreExecute()

            // Hides everything but the progress bar; onPostExecute then reveals only the views
            // that apply to the result.
            ref.get()?.let { frag ->
                frag.recyclerViewSacola.visibility = View.GONE
                frag.textViewSacola.visibility = View.GONE
                frag.btnFinalizar.visibility = View.GONE
                frag.progressBarSacola.visibility = View.VISIBLE
            }
        }

        override fun doInBackground(vararg p0: Any?): TranslateMessage? {
            return ref.get()?.let {
                try {
                    // The DAO's TranslateMessage is returned as is; a codigo of 0 is read below as
                    // success with the Carrinho in obj.
                    CarrinhoDao.getCarrinho(it.requireContext(), null)
                } catch (e: Exception) {
                    // Exceptions are turned into a codigo 2 message so onPostExecute can display
                    // them instead of crashing the task.
                    TranslateMessage(2, e.localizedMessage)
                }
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val frag = ref.get()

            frag?.let {
                // A null result means the fragment was gone during doInBackground; this return
                // leaves onPostExecute entirely.
                if(result == null) return

                // A positive codigo is an error: its message is shown and the bag count is set to
                // 0, while any previously loaded carrinho is kept.
                if(result.codigo > 0) {
                    it.textViewSacola.text = result.mensagem
                    it.textViewSacola.visibility = View.VISIBLE
                    try {
                        (it.requireActivity() as ActivityCompraRapida).atualizaQtdSacola(0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        // A wrong or null obj throws here and is handled by the outer catch, which
                        // shows the exception message.
                        it.carrinho = (result.obj as Carrinho)
                        it.adapter.atualizaLista(it.carrinho!!)
                        it.recyclerViewSacola.visibility = View.VISIBLE

                        // An empty Carrinho shows the "no product" text and keeps the finalize
                        // button hidden; otherwise the button is shown.
                        if(it.carrinho!!.produtos.size == 0) {
                            it.textViewSacola.setText(R.string.nenhum_produto_encontrado)
                            it.textViewSacola.visibility = View.VISIBLE
                        } else {
                            it.btnFinalizar.visibility = View.VISIBLE
                        }
                        // The host's bag count follows the number of produtos, for example 3
                        // products give atualizaQtdSacola(3).
                        try {
                            (it.requireActivity() as ActivityCompraRapida).atualizaQtdSacola(it.carrinho?.produtos?.size ?: 0)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        it.textViewSacola.setText(e.localizedMessage)
                        it.textViewSacola.visibility = View.VISIBLE

                        try {
                            (it.requireActivity() as ActivityCompraRapida).atualizaQtdSacola(0)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Reached by both the error and success branches, so the progress bar is always
                // hidden once a result arrives.
                it.progressBarSacola.visibility = View.GONE
            }
        }
    }

    /**
     * Deletes one product on the server; params are the product id as Long and, optionally, the
     * carrinho id as Long.
     */
    private class ExcluiItemAsync(fragRef: FragmentSacola): AsyncTask<Any?, Any?, TranslateMessage?>() {
        private val ref = WeakReference(fragRef)
        private var progressDialog: ProgressDialog? = null
        /**
         * Kept as a field so onPostExecute can find the deleted row; stays -1 if doInBackground
         * never reaches the assignment.
         */
        private var idProdutoCompraRapidaCor: Long = -1

        override fun onPreExecute() {
            super.onPreExecute()

            ref.get()?.let {
                // The dialog is non-cancelable, so the user cannot interact until onPostExecute
                // dismisses it.
                progressDialog = ProgressDialog(it.requireActivity())
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(it.getText(R.string.excluindo_item))
                progressDialog?.isIndeterminate = true
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        }

        override fun doInBackground(vararg p0: Any?): TranslateMessage? {
            return ref.get()?.let {
                try {
                    idProdutoCompraRapidaCor = p0[0] as Long

                    var idCarrinho: Long? = null
                    // The carrinho id is optional and is only read when a second argument was
                    // passed.
                    if(p0.size > 1)
                        idCarrinho = p0[1] as Long

                    CompraRapidaDao.excluiItem(it.requireContext(), idProdutoCompraRapidaCor, idCarrinho)
                } catch (e: Exception) {
                    TranslateMessage(2, e.localizedMessage)
                }
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            // The progress dialog is dismissed on every outcome: null result, server result, or
            // fragment gone.
            ref.get()?.let { frag ->
                if(result == null) {
                    progressDialog?.dismiss()
                    progressDialog = null
                    return
                }

                progressDialog?.dismiss()
                progressDialog = null

                if(result.codigo == 0) {
                    // The list is updated locally instead of reloading; for produtos with ids [5,
                    // 8, 9] and id 8, posicao is 1, the list becomes [5, 9], and the badge becomes
                    // 2. If the id is not found, the screen is left unchanged.
                    val posicao = frag.carrinho?.produtos?.indexOfFirst { it.id.toLong() == idProdutoCompraRapidaCor } ?: -1
                    if(posicao == -1) return

                    frag.carrinho?.produtos?.removeAt(posicao)

                    // Removing the last product drops carrinho to null and clears the adapter, so
                    // the list and button disappear.
                    if(frag.carrinho?.produtos?.size == 0) {
                        frag.carrinho = null
                        frag.adapter.limpaLista()
                        frag.textViewSacola.setText(R.string.nenhum_produto_encontrado)
                        frag.textViewSacola.visibility = View.VISIBLE
                        frag.btnFinalizar.visibility = View.GONE

                        try {
                            (frag.requireActivity() as ActivityCompraRapida).atualizaQtdSacola(0)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        frag.adapter.atualizaLista(frag.carrinho!!)
                        frag.textViewSacola.visibility = View.GONE
                        frag.btnFinalizar.visibility = View.VISIBLE

                        try {
                            (frag.requireActivity() as ActivityCompraRapida).atualizaQtdSacola(frag.carrinho!!.produtos.size)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // On failure the list is left as it was and only the server message is shown.
                    Toast.makeText(frag.context, result.mensagem, Toast.LENGTH_LONG).show()
                }
            } ?: kotlin.run {
                progressDialog?.dismiss()
                progressDialog = null
            }
        }
    }

    /**
     * Sends the carrinho that finaliza has already updated with observacaoCliente and status, then
     * shows the success modal.
     */
    private class FinalizaAsync(fragRef: FragmentSacola): AsyncTask<Any?, Any?, TranslateMessage?>() {
        private val ref = WeakReference(fragRef)
        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()

            ref.get()?.let {
                progressDialog = ProgressDialog(it.requireActivity())
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(it.getText(R.string.enviando_solicitacao))
                progressDialog?.isIndeterminate = true
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        }

        override fun doInBackground(vararg p0: Any?): TranslateMessage? {
            return ref.get()?.let {
                try {
                    // A null carrinho throws here and is reported through the codigo 2 message.
                    CarrinhoDao.alteraCarrinho(it.requireContext(), it.carrinho!!)
                } catch (e: Exception) {
                    TranslateMessage(2, e.localizedMessage)
                }
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            ref.get()?.let { frag ->
                if(result == null) {
                    progressDialog?.dismiss()
                    progressDialog = null
                    return
                }

                progressDialog?.dismiss()
                progressDialog = null
                // Hides the keyboard left open by the observation EditText.
                frag.escondeTeclado()

                if(result.codigo == 0) {
                    try {
                        // The company id is read before carrinho is cleared, so it can be excluded
                        // from the company picker; 0 if there is none.
                        val idEmpresa = frag.carrinho?.empresa?.id ?: 0
                        // The id is copied before carrinho is nulled, because the modal title and
                        // a later DuplicaAsync both need it.
                        frag.idCarrinhoDuplicacao = frag.carrinho?.idCarrinho

                        // From here carrinho is null, so the badge update below always receives 0.
                        frag.carrinho = null
                        frag.adapter.mCarrinho = null
                        frag.adapter.notifyDataSetChanged()
                        frag.btnFinalizar.visibility = View.GONE
                        frag.textViewSacola.setText(R.string.nenhum_produto_encontrado)
                        frag.textViewSacola.visibility = View.VISIBLE
                        (frag.requireActivity() as ActivityCompraRapida).atualizaQtdSacola(frag.carrinho?.produtos?.size ?: 0)

                        val view = frag.layoutInflater.inflate(R.layout.fragment_modal_sucesso_cr, null)
                        // String.format fills the resource's placeholder with
                        // idCarrinhoDuplicacao, or with 0 if it is null.
                        val mensagem = frag.getString(R.string.sua_compra_x_esta_aguardando)
                        frag.modal = null

                        // Opens the multi-select company picker, excluding the finalized company;
                        // the modal stays open until onActivityResult closes it.
                        view.findViewById<Button>(R.id.btnDuplicar).setOnClickListener {
                            val intent = Intent(frag.requireContext(), ActivitySelecionaEmpresa::class.java)
                            intent.putExtra("multiplo", true)

                            val excluiEmpresas = ArrayList<Int>()
                            excluiEmpresas.add(idEmpresa)
                            intent.putExtra("exclui_empresas", excluiEmpresas)

                            frag.startActivityForResult(intent, frag.RESULT_DUPLICACAO)
                        }

                        // Starting a new purchase clears idCarrinhoDuplicacao so no later
                        // duplication can use the finalized id.
                        view.findViewById<Button>(R.id.btnNovaCompra).setOnClickListener {
                            frag.modal?.dismiss()
                            frag.modal = null
                            frag.idCarrinhoDuplicacao = null

                            try {
                                (frag.requireActivity() as ActivityCompraRapida).navegaHome()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(frag.context, e.localizedMessage, Toast.LENGTH_SHORT).show()
                            }
                        }

                        // Closing finishes the host activity after clearing the modal and the
                        // duplication id.
                        view.findViewById<Button>(R.id.btnEncerrar).setOnClickListener {
                            frag.modal?.dismiss()
                            frag.modal = null
                            frag.idCarrinhoDuplicacao = null
                            frag.activity?.finish()
                        }

                        view.findViewById<TextView>(R.id.textViewTituloMensagem).text =
                            String.format( mensagem, frag.idCarrinhoDuplicacao ?: 0L)

                        // setCancelable(false) means only the three buttons can close the modal.
                        frag.modal = AlertDialog.Builder(frag.requireActivity())
                            .setView(view)
                            .setCancelable(false)
                            .create()

                        frag.modal?.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(frag.requireContext(), e.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                } else {
                    // On failure the local carrinho keeps its status and observation, so pressing
                    // finalize again sends it again.
                    Toast.makeText(frag.requireContext(), result.mensagem, Toast.LENGTH_LONG).show()
                }
            } ?: kotlin.run {
                progressDialog?.dismiss()
                progressDialog = null
            }
        }
    }

    /**
     * Copies the finalized Carrinho to each selected company id, validating its inputs before
     * calling the DAO.
     */
    private class DuplicaAsync(fragRef: FragmentSacola): AsyncTask<Any?, Any?, TranslateMessage?>() {
        private val ref = WeakReference(fragRef)
        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()

            ref.get()?.let {
                progressDialog = ProgressDialog(it.requireActivity())
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(it.getText(R.string.gerando_novas_compras))
                progressDialog?.isIndeterminate = true
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        }

        override fun doInBackground(vararg p0: Any?): TranslateMessage? {
            return ref.get()?.let { frag ->
                if((frag.idCarrinhoDuplicacao ?: 0L) < 1) {
                    TranslateMessage(1, frag.getString(R.string.sacola_nao_encontrada))
                } else if(p0.size != 1) {
                    TranslateMessage(1, frag.getString(R.string.empresa_nao_encontrada))
                } else {
                    val idsEmpresa = p0[0] as ArrayList<Int>
                    if(idsEmpresa.isEmpty()) {
                        TranslateMessage(1, frag.getString(R.string.nenhuma_empresa_encontrada))
                    } else {
                        try {
                            // Any exception from the DAO becomes a codigo 2 message for
                            // onPostExecute.
                            CarrinhoDao.duplicaCarrinhos(frag.requireContext(), frag.idCarrinhoDuplicacao ?: 1, idsEmpresa)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            TranslateMessage(2, e.localizedMessage)
                        }
                    }
                }
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            ref.get()?.let { frag ->
                if(result == null) {
                    progressDialog?.dismiss()
                    progressDialog = null
                    return
                }

                progressDialog?.dismiss()
                progressDialog = null
                // The id is cleared on success and on failure alike, so a new duplication needs
                // another finalization.
                frag.idCarrinhoDuplicacao = null

                if(result.codigo == 0) {
                    // The host navigates home first; the dialog that follows offers to open
                    // ActivitySacolas.
                    try {
                        (frag.requireActivity() as ActivityCompraRapida).navegaHome()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(frag.context, e.localizedMessage, Toast.LENGTH_SHORT).show()
                    }

                    AlertDialog.Builder(frag.requireActivity())
                        .setTitle(R.string.pronto)
                        .setMessage(R.string.carrinhos_gerados_sucesso)
                        .setNeutralButton(R.string.conferir) { _, _ ->
                            frag.startActivity(Intent(frag.requireContext(), ActivitySacolas::class.java))
                        }
                        .setPositiveButton(R.string.entendido, null)
                        .create()
                        .show()
                } else {
                    Toast.makeText(frag.requireContext(), result.mensagem, Toast.LENGTH_LONG).show()
                }
            } ?: kotlin.run {
                progressDialog?.dismiss()
                progressDialog = null
            }
        }
    }

    /**
     * Public entry point that starts a fresh load task.
     */
    fun carregaProdutos() {
        CarregaProdutosAsync(this).execute()
    }

    /**
     * Asks for an optional observation in an EditText dialog, then finalizes through
     * FinalizaAsync.
     */
    private fun finaliza() {
        val view = layoutInflater.inflate(R.layout.fragment_edittext, null)
        view.findViewById<EditText>(R.id.editText).setHint(R.string.digite_para_add_observacao)

        AlertDialog
            .Builder(requireActivity())
            .setTitle(R.string.finalizacao)
            .setMessage(R.string.descricao_finalizacao_pedido)
            .setView(view)
            .setNegativeButton(R.string.cancelar, null)
            .setPositiveButton(R.string.enviar) { _, _ ->
                carrinho?.observacaoCliente = view.findViewById<EditText>(R.id.editText).text.toString().trim()
                // Status and the trimmed observation are set on the local carrinho before sending;
                // with no carrinho the safe calls skip them and FinalizaAsync reports the failure.
                carrinho?.status = "A"

                val finaliza = FinalizaAsync(this)
                finaliza.execute()
            }
            .create()
            .show()
    }

    /**
     * Delegates to the host activity; if the host is not ActivityCompraRapida, the cast failure is
     * caught and printed.
     */
    private fun escondeTeclado() {
        try {
            (requireActivity() as ActivityCompraRapida).escondeTeclado()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance() =
            FragmentSacola().apply {
                // An empty arguments Bundle is attached, and the fragment reads nothing from it.
                arguments = Bundle()
            }
    }
}
