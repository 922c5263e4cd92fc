/*
 * Shows the quick-purchase products in a two-column grid, optionally limited to the category
 * passed in the launching intent. onCreate configures the adapter, then starts CarregaProdutos,
 * which loads every item through CompraRapidaDao in the background, filters them by
 * filtroCategorias on the UI thread and switches between list, message and progress views. The
 * menu carries a cart badge whose count is read on a plain thread and posted back with
 * runOnUiThread. The badge is refreshed when the menu is built and on each resume after that.
 * Tapping an item or the badge opens another screen for result.
 */
package br.com.norrivel.divalentini.activities

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCompraRapidaProdutos
import br.com.norrivel.divalentini.dao.CarrinhoDao
import br.com.norrivel.divalentini.dao.CompraRapidaDao
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.CompraRapidaItem
import kotlinx.android.synthetic.main.activity_compra_rapida_produtos.*
import java.lang.ref.WeakReference

class ActivityCompraRapidaProdutos : AppCompatActivity(), RecyclerViewAdapterCompraRapidaProdutos.itemClickListener {
    // Identificadores para resultados de activity
    private val RESULT_ITEM = 255
    private val RESULT_CARRINHO = 234
    /**
     * Category ids to keep; empty means no filtering. Only onCreate fills it, with at most one id.
     */
    private var filtroCategorias: ArrayList<Long> = ArrayList()
    /**
     * Unfiltered list from the last successful load; the adapter may get a filtered copy instead.
     */
    private var itensCompraRapida: ArrayList<CompraRapidaItem> = ArrayList()
    private lateinit var adapter: RecyclerViewAdapterCompraRapidaProdutos
    /**
     * Assigned in onCreateOptionsMenu, which can run after onResume, so onResume checks
     * isInitialized before touching the badge.
     */
    private lateinit var btnCarrinho: MenuItem
    private lateinit var textCartItemCount: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compra_rapida_produtos)
        val actionBar = supportActionBar
        actionBar?.title = intent.getStringExtra("nome_categoria") ?: applicationContext.getString(R.string.produtos)
        // Adiciona a flag de retorno na activity
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        // With the extra present its id becomes the only filter; otherwise the list stays empty
        // and every loaded item is shown.
        if (intent.hasExtra("id_categoria")) {
            filtroCategorias.add(intent.getLongExtra("id_categoria", -1L))
        } else {
            filtroCategorias.clear()
        }
        adapter = RecyclerViewAdapterCompraRapidaProdutos(applicationContext)
        adapter.onClickItemListener = this
        val manager = GridLayoutManager(applicationContext, 2)
        manager.orientation = GridLayoutManager.VERTICAL
        recyclerViewCompraRapidaProdutos.setHasFixedSize(true)
        recyclerViewCompraRapidaProdutos.layoutManager = manager
        recyclerViewCompraRapidaProdutos.adapter = adapter
        // Started after the adapter is assigned because onPostExecute writes act.adapter.mItens.
        CarregaProdutos(this).execute()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_compra_rapida_produtos, menu)
        if (menu != null) {
            // Badge com a quantidade de itens do carrinho
            btnCarrinho = menu.findItem(R.id.btn_carrinho)
            val rootView = btnCarrinho.actionView
            // The badge lives inside the item's custom action view, so clicks are handled by the
            // listener below rather than onOptionsItemSelected.
            textCartItemCount = rootView?.findViewById<TextView>(R.id.cart_badge) as TextView
            rootView.setOnClickListener {
                val carrinho = Intent(applicationContext, ActivityCarrinho::class.java)
                startActivityForResult(carrinho, RESULT_CARRINHO)
            }
            // First badge load, once textCartItemCount exists.
            carregaTotalCarrinho()
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Botão home ou voltar
        if (item.itemId == android.R.id.home) {
            // The home arrow closes this screen instead of navigating up.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        if (this::btnCarrinho.isInitialized) {
            carregaTotalCarrinho()
        }
    }

    private fun carregaTotalCarrinho() {
        Thread {
            // The DAO query runs off the main thread. A positive codigo is logged and leaves the
            // badge as it was.
            val tm = CarrinhoDao.getTotalCarrinho(applicationContext, null)
            if (tm.codigo > 0) {
                Log.e("[ERRO_TOTAL_CARRINHO]", tm.mensagem)
            } else {
                // A null count is shown as zero, which hides the badge.
                val qtd = tm.obj as Int?
                runOnUiThread {
                    atualizaQtdSacola(qtd ?: 0)
                }
            }
        }.start()
    }

    private fun atualizaQtdSacola(qtd: Int) {
        if (qtd > 0) {
            // Carrinho com itens
            textCartItemCount.text = qtd.coerceAtMost(99).toString()
            textCartItemCount.visibility = View.VISIBLE
        } else {
            // Carrinho sem itens
            textCartItemCount.visibility = View.GONE
        }
    }

    override fun clickSelecionaItemCompraRapida(item: CompraRapidaItem, position: Int) {
        val intent = Intent(applicationContext, ActivityCompraRapidaItem::class.java)
        // Only the item's id is passed; the next screen is opened with request code RESULT_ITEM.
        intent.putExtra("id_produto_compra_rapida", item.idCompraRapidaItem)
        startActivityForResult(intent, RESULT_ITEM)
    }

    // Tarefa assíncrona para carregar os produtos da compra rápida
    private class CarregaProdutos(ref: ActivityCompraRapidaProdutos) : AsyncTask<Any, Any, TranslateMessage>() {
        /**
         * A weak reference lets the activity be collected while the task runs; each callback
         * re-reads it and does nothing if it is gone.
         */
        private val actRef: WeakReference<ActivityCompraRapidaProdutos> = WeakReference(ref)

        override fun onPreExecute() {
            super.onPreExecute()
            val act = actRef.get()
            if (act != null) {
                act.recyclerViewCompraRapidaProdutos.visibility = View.GONE
                act.textViewCompraRapidaProdutos.visibility = View.GONE
                // Only the progress bar is visible until onPostExecute decides between the list
                // and the message.
                act.progressBarCompraRapidaProd.visibility = View.VISIBLE
            }
        }

        override fun doInBackground(vararg params: Any): TranslateMessage {
            val act = actRef.get()
            val tm = TranslateMessage()
            if (act != null && act.applicationContext != null) {
                // Carrega produtos
                return CompraRapidaDao.getProdutos(act.applicationContext, null)
            } else {
                // Code 2 marks a load attempted after the activity was lost.
                tm.codigo = 2
                tm.mensagem = "Fragment não encontrado ou fora de contexto"
            }
            return tm
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val act = actRef.get()
            if (act != null && act.applicationContext != null && result != null) {
                try {
                    if (result.codigo == 0) {
                        // Parameter 0 must be an ArrayList of items; a failing cast is caught
                        // below and its message shown.
                        act.itensCompraRapida = result.getParam(0) as ArrayList<CompraRapidaItem>
                        act.adapter.mItens = if (act.filtroCategorias.isNotEmpty()) {
                            val lista = ArrayList<CompraRapidaItem>()
                            act.itensCompraRapida.forEach {
                                // Example: with filter [5] and items in categories 5, 7, 5, the
                                // adapter gets the two category-5 items.
                                if (act.filtroCategorias.contains(it.idCategoria)) lista.add(it)
                            }
                            lista
                        } else {
                            act.itensCompraRapida
                        }
                        if (act.adapter.mItens.size > 0) {
                            act.recyclerViewCompraRapidaProdutos.visibility = View.VISIBLE
                        } else {
                            // No items after filtering shows the empty-result text instead of a
                            // blank grid.
                            act.textViewCompraRapidaProdutos.text = act.getText(R.string.nenhum_produto_encontrado)
                            act.textViewCompraRapidaProdutos.visibility = View.VISIBLE
                        }
                    } else {
                        // A failed load shows the DAO's message.
                        act.textViewCompraRapidaProdutos.text = result.mensagem
                        act.textViewCompraRapidaProdutos.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any exception while applying the result is printed and its message shown to
                    // the user.
                    act.textViewCompraRapidaProdutos.text = e.localizedMessage
                    act.textViewCompraRapidaProdutos.visibility = View.VISIBLE
                }
                // Reached on every branch while the activity is alive, so the spinner never stays
                // visible after a result.
                act.progressBarCompraRapidaProd.visibility = View.GONE
            }
        }
    }

}
