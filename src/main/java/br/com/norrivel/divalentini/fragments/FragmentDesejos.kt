/*
 * Shows the saved wish-list products in a RecyclerView, lets the user open or remove one, and lets
 * the user send the whole list as an order. Three AsyncTask subclasses run the DAO calls off the
 * main thread. CarregaDesejosAsync fills desejos, empresas and lojista. ExcluiDesejoAsync removes
 * one product, and FinalizaAsync sends the order and then reloads the list. Each task holds only
 * weak references and updates the views in its callbacks, so it must start after onCreateView has
 * assigned the lateinit views and the adapter. When more than one company is loaded, the typed
 * note waits in obs while ActivitySelecionaEmpresa runs, and onActivityResult then sends the
 * order.
 */
package br.com.norrivel.divalentini.fragments

import android.app.Activity
import android.app.AlertDialog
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
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityCompraRapidaItem
import br.com.norrivel.divalentini.activities.ActivitySelecionaEmpresa
import br.com.norrivel.divalentini.activities.ActivityTabMain
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterDesejos
import br.com.norrivel.divalentini.dao.CarrinhoDao
import br.com.norrivel.divalentini.dao.CompraRapidaDao
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Produto

import java.lang.ref.WeakReference

class FragmentDesejos : Fragment(),
    RecyclerViewAdapterDesejos.itemClickListener {

    private lateinit var recyclerViewDesejos: RecyclerView
    private lateinit var textViewDesejos: TextView
    private lateinit var progressBarDesejos: ProgressBar
    private lateinit var adapter: RecyclerViewAdapterDesejos
    /**
     * Each load replaces this list as a whole and the adapter receives it through atualizaLista,
     * while removals edit it in place.
     */
    var desejos = ArrayList<Produto>()
    /**
     * Only its size and first element are used, in finalizar, to decide whether a company must be
     * picked before sending.
     */
    var empresas = ArrayList<Empresa>()
    /**
     * Together with a non-empty desejos, this decides whether the purchase button is shown.
     */
    var lojista = false
    /**
     * Keeps the dialog's note across the trip to ActivitySelecionaEmpresa, because the dialog is
     * gone when the result arrives.
     */
    var obs = ""
    /**
     * These request codes tell the two startActivityForResult calls apart in onActivityResult.
     */
    private val RESULT_DESEJO = 255
    private val RESULT_SELECIONA_EMPRESAS = 262

    companion object {
        @JvmStatic
        fun newInstance() =
            FragmentDesejos().apply {
                arguments = Bundle()
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_desejos, container, false)

        recyclerViewDesejos = view.findViewById(R.id.recyclerViewDesejos) as RecyclerView
        textViewDesejos = view.findViewById(R.id.textViewDesejos) as TextView
        progressBarDesejos = view.findViewById(R.id.progressBarDesejos) as ProgressBar

        recyclerViewDesejos.setHasFixedSize(true)
        recyclerViewDesejos.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        adapter = RecyclerViewAdapterDesejos(requireContext())
        adapter.onClickItemListener = this
        recyclerViewDesejos.adapter = adapter

        // Loading starts only after the views and the adapter are assigned, because the task's
        // onPreExecute touches them at once.
        carregaDesejos()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button is looked up here because requireView() only succeeds after onCreateView has
        // returned its view.
        requireView().findViewById<Button>(R.id.btnComprarFavoritos).setOnClickListener {

            finalizar()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from ActivityCompraRapidaItem with RESULT_OK reloads from the DAO, and any
        // other result leaves the list as it is.
        if (requestCode == RESULT_DESEJO && resultCode == Activity.RESULT_OK) {
            carregaDesejos()
        } else if (requestCode == RESULT_SELECIONA_EMPRESAS && resultCode == Activity.RESULT_OK && data != null) {
            val act = activity
            if (act != null) {
                if (data.hasExtra("id_empresa")) {
                    // hasExtra was already checked, so the -1 default appears only if the extra is
                    // not an Int.
                    val idEmpresa = data.getIntExtra("id_empresa", -1)
                    // This sends the note saved in finalizar, with the picked company as the third
                    // task parameter.
                    FinalizaAsync(act, this).execute(obs, desejos, idEmpresa)
                } else {
                    Toast.makeText(act.applicationContext, R.string.nenhuma_empresa_selecionada, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun clickSelecionaProdutoCor(produto: Produto, position: Int) {
        val intent = Intent(requireContext(), ActivityCompraRapidaItem::class.java)
        intent.putExtra("id_produto_compra_rapida", produto.idParent)
        // The id goes as a Long, while idParent is passed unchanged.
        intent.putExtra("id_produto_compra_rapida_cor", produto.id.toLong())
        startActivityForResult(intent, RESULT_DESEJO)
    }

    override fun clickExcluirProdutoCor(produto: Produto, position: Int) {
        // The Long matches the cast in doInBackground, and an Int there would fail the cast and
        // come back as code 2.
        ExcluiDesejoAsync(this).execute(produto.id.toLong())
    }

    private fun carregaDesejos() {
        CarregaDesejosAsync(this).execute()
    }

    fun recarregaDesejos() {
        // The visible list is emptied first, and onPreExecute of the load then shows the progress
        // bar.
        desejos.clear()
        adapter.notifyDataSetChanged()

        carregaDesejos()
    }

    fun removeDesejo(idProduto: Int) {
        // removeAll drops every product with that id, and unlike ExcluiDesejoAsync it does not
        // show the empty-list message.
        desejos.removeAll { it.id == idProduto }
        adapter.atualizaLista(desejos)
    }

    private fun finalizar() {
        val dialogLayout = layoutInflater.inflate(R.layout.fragment_edittext, null)
        val edtObs = dialogLayout.findViewById<EditText>(R.id.editText)
        edtObs.setHint(R.string.digite_para_add_observacao)

        val dialog = AlertDialog.Builder(getActivity())
                .setTitle(R.string.finalizacao)
                .setMessage(R.string.descricao_finalizacao_pedido)
                .setView(dialogLayout)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.enviar) { _, _ ->
                    val activity = getActivity()
                    if (activity != null) {
                        // The case is chosen by empresas.size. With 3 companies the picker opens
                        // and the order goes out later in onActivityResult, with 1 it sends
                        // empresas[0].id, and with 0 no company is passed, so params.getOrNull(2)
                        // yields null.
                        if (empresas.size > 1) {
                            // Only this branch stores the note, because the other branches send it
                            // straight away.
                            obs = edtObs.text.toString().trim()

                            val intent = Intent(activity.applicationContext, ActivitySelecionaEmpresa::class.java)
                            intent.putExtra("multiplo", false)

                            startActivityForResult(intent, RESULT_SELECIONA_EMPRESAS)
                        } else if (empresas.size == 1) {
                            FinalizaAsync(activity, this).execute(edtObs.text.toString().trim(), desejos, empresas[0].id)
                        } else {
                            FinalizaAsync(activity, this).execute(edtObs.text.toString().trim(), desejos)
                        }
                    }
                }
                .create()

        dialog.show()
    }

    private class CarregaDesejosAsync(fragRef: FragmentDesejos) : AsyncTask<Any, Any, TranslateMessage?>() {
        private val ref = WeakReference(fragRef)

        override fun onPreExecute() {
            super.onPreExecute()

            val df = ref.get()
            if (df != null) {
                // The list and the message stay hidden while loading, so only the progress bar
                // shows.
                df.recyclerViewDesejos.visibility = View.GONE
                df.textViewDesejos.visibility = View.GONE
                df.progressBarDesejos.visibility = View.VISIBLE
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val df = ref.get()
            if (df != null && result != null) {
                // A positive codigo counts as failure, so its mensagem is shown and desejos keeps
                // its previous contents.
                if (result.codigo > 0) {
                    df.textViewDesejos.text = result.mensagem

                    df.textViewDesejos.visibility = View.VISIBLE
                } else {
                    try {
                        // If a parameter is not an ArrayList, the cast throws and the outer catch
                        // shows the exception's message.
                        df.desejos = result.getParam(0) as ArrayList<Produto>
                        df.empresas = result.getParam(1) as ArrayList<Empresa>
                        // as? gives null for anything that is not a String, so null, "0" or an Int
                        // all make lojista false.
                        df.lojista = result.getParam(2) as? String == "1"
                        df.adapter.atualizaLista(df.desejos)
                        df.recyclerViewDesejos.visibility = View.VISIBLE

                        // With no products, the empty RecyclerView stays visible under the message
                        // text.
                        if (df.desejos.size == 0) {
                            df.textViewDesejos.setText(R.string.nenhum_desejo_encontrado)

                            df.textViewDesejos.visibility = View.VISIBLE
                        }

                        // The cast fails when the host activity is not ActivityTabMain, and that
                        // exception is only printed, so the list still shows.
                        try {
                            (df.activity as ActivityTabMain).atualizaQtdDesejos(df.desejos.size)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } catch (ex: Exception) {
                        df.textViewDesejos.text = ex.localizedMessage

                        df.textViewDesejos.visibility = View.VISIBLE
                    }
                }

                // This runs after either branch, so after an error the button follows the old
                // desejos and lojista.
                if (df.desejos.size > 0 && df.lojista) {
                    df.view?.findViewById<Button>(R.id.btnComprarFavoritos)?.visibility = View.VISIBLE
                } else {
                    df.view?.findViewById<Button>(R.id.btnComprarFavoritos)?.visibility = View.GONE
                }

                // The bar is hidden only when the fragment is alive and the result is non-null, so
                // a null result leaves it spinning.
                df.progressBarDesejos.visibility = View.GONE
            }
        }

        /**
         * Returns null once the fragment has been collected, and onPostExecute then skips all view
         * updates.
         */
        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val df = ref.get()

            if (df != null) {
                return try {
                    CompraRapidaDao.getFavoritos(df.requireContext())
                } catch (ex: Exception) {
                    // Exceptions become code 2, so onPostExecute shows their message through the
                    // codigo > 0 branch.
                    TranslateMessage(2, ex.localizedMessage)
                }
            }

            return null
        }
    }

    private class ExcluiDesejoAsync(fragRef: FragmentDesejos) : AsyncTask<Any, Any, TranslateMessage?>() {
        private val ref = WeakReference(fragRef)
        private var progressDialog: ProgressDialog? = null
        /**
         * Set in doInBackground and read in onPostExecute to find which entry to drop from
         * desejos.
         */
        private var idProdutoCompraRapidaCor: Long = 0

        override fun onPreExecute() {
            super.onPreExecute()

            val df = ref.get()
            if (df != null) {
                // The !! throws if the fragment is no longer attached when the task starts.
                val act = df.activity!!
                progressDialog = ProgressDialog(act)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setIndeterminate(true)
                progressDialog?.setCancelable(false)
                progressDialog?.setMessage(df.getText(R.string.salvando_alteracoes))
                progressDialog?.show()
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val df = ref.get()
            if (df != null && result != null) {
                // The non-cancelable dialog is dismissed before any branch runs, so it cannot stay
                // on screen.
                progressDialog?.dismiss()
                progressDialog = null

                if (result.codigo > 0) {
                    df.textViewDesejos.text = result.mensagem

                    df.textViewDesejos.visibility = View.VISIBLE
                } else {
                    try {
                        var indexFound = -1
                        // Only the first product with a matching id is removed, unlike
                        // removeDesejo, which drops all matches.
                        for ((i, d) in df.desejos.withIndex()) {
                            if (d.id.toLong() == idProdutoCompraRapidaCor) {
                                indexFound = i
                                break
                            }
                        }

                        if (indexFound != -1) {
                            df.desejos.removeAt(indexFound)

                            df.adapter.atualizaLista(df.desejos)
                        }

                        if (df.desejos.size == 0) {
                            df.textViewDesejos.setText(R.string.nenhum_desejo_encontrado)

                            df.textViewDesejos.visibility = View.VISIBLE
                        }

                        try {
                            (df.activity as ActivityTabMain).atualizaQtdDesejos(df.desejos.size)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } catch (ex: Exception) {
                        df.textViewDesejos.text = ex.localizedMessage

                        df.textViewDesejos.visibility = View.VISIBLE
                    }
                }

                if (df.desejos.size > 0 && df.lojista) {
                    df.view?.findViewById<Button>(R.id.btnComprarFavoritos)?.visibility = View.VISIBLE
                } else {
                    df.view?.findViewById<Button>(R.id.btnComprarFavoritos)?.visibility = View.GONE
                }
            } else {
                // If the fragment is gone or the result is null, only the dialog is dismissed.
                progressDialog?.dismiss()
                progressDialog = null
            }
        }

        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val df = ref.get()

            if (df != null) {
                return try {
                    idProdutoCompraRapidaCor = params[0] as Long

                    CompraRapidaDao.setFavorito(df.requireContext(), idProdutoCompraRapidaCor, false)
                } catch (ex: Exception) {
                    TranslateMessage(2, ex.localizedMessage)
                }
            }

            return null
        }
    }

    /**
     * The activity is held separately so the toast still works after the fragment is gone, and the
     * reload happens only if the fragment survives.
     */
    private class FinalizaAsync(act: FragmentActivity, frag: FragmentDesejos) : AsyncTask<Any, Any, TranslateMessage?>() {
        private val ref = WeakReference(act)
        private val fragRef = WeakReference(frag)
        private var progressDialog: ProgressDialog? = null

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val act = ref.get()
            val df = fragRef.get()
            if (act != null && result != null) {
                progressDialog?.dismiss()
                progressDialog = null

                if (result.codigo == 0) {
                    // If obj is not an Int, the message shows order number 0.
                    val idPedido = result.obj as? Int ?: 0

                    val msg = act.getString(R.string.compra_d_efetivada).format(idPedido)
                    Toast.makeText(act.applicationContext, msg, Toast.LENGTH_LONG).show()

                    // A successful order reloads the list from the DAO, so the screen shows what
                    // the server now returns.
                    df?.carregaDesejos()
                } else {
                    Toast.makeText(act.applicationContext, result.mensagem, Toast.LENGTH_LONG).show()
                }
            } else {
                progressDialog?.dismiss()
                progressDialog = null
            }
        }

        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val act = ref.get()

            if (act != null) {
                return try {
                    // The parameters are the note at index 0, the product list at index 1, and an
                    // optional company id at index 2. A null note or list becomes empty.
                    val obs = params[0] as String? ?: ""
                    val produtos = params[1] as ArrayList<Produto>? ?: arrayListOf()

                    // Only the product ids are sent, so an empty list produces an empty string.
                    val produtoCompraRapida = arrayListOf<Int>()
                    for (p in produtos) {
                        produtoCompraRapida.add(p.id)
                    }

                    // A limit of -1 means no truncation, so ids 12 and 15 become "12, 15".
                    // The chosen store, when one was passed, goes as id_pessoa.
                    return CarrinhoDao.enviaCarrinhoFavoritos(act.applicationContext, obs, params.getOrNull(2) as Int?, produtoCompraRapida.joinToString(", ", "", "", -1, "..."))
                } catch (ex: Exception) {
                    TranslateMessage(2, ex.localizedMessage)
                }
            }

            return null
        }

        /**
         * Although it is declared last, this runs first on the main thread and shows the blocking
         * dialog before doInBackground.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            val act = ref.get()
            if (act != null) {
                progressDialog = ProgressDialog(act)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(act.getText(R.string.processando_informacoes))
                progressDialog?.setIndeterminate(true)
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        }
    }
}
