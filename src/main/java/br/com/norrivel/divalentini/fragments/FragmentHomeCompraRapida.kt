/*
 * Shows quick-buy products and slides in a two-column grid and lets the user filter and sort the
 * products without reloading them. When the view is created, a background task loads the products
 * and slides through the DAO, holding the fragment only weakly, and stores the unfiltered product
 * list in the fragment. Taps on the grid are routed through the adapter's listener to item, filter
 * and sort screens. Each screen is started with its own request code. onActivityResult applies
 * their results to the cached full list and hands the new list to the adapter, with the filter
 * fields and the last ordering kept between calls.
 */
package br.com.norrivel.divalentini.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityCompraRapida
import br.com.norrivel.divalentini.activities.ActivityCompraRapidaItem
import br.com.norrivel.divalentini.activities.ActivityFiltrosCompraRapida
import br.com.norrivel.divalentini.activities.ActivityOrdenacaoCompraRapida
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCompraRapida
import br.com.norrivel.divalentini.dao.CompraRapidaDao
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.CompraRapidaItem
import br.com.norrivel.divalentini.model.Slide
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The fragment is also the adapter's click listener, so the item, filter and sort taps come back
 * here and start the matching activities.
 */
class FragmentHomeCompraRapida : Fragment(), RecyclerViewAdapterCompraRapida.itemClickListener {
    private lateinit var recyclerViewProdutosCompraRapida: RecyclerView
    private lateinit var textViewProdutosCompraRapida: TextView
    private lateinit var progressBarProdCompraRapida: ProgressBar
    private lateinit var adapter: RecyclerViewAdapterCompraRapida
    /**
     * These request codes tell onActivityResult which screen is returning, so they must stay
     * distinct from each other.
     */
    private val RESULT_ITEM = 255
    private val RESULT_ORDENACAO = 258
    private val RESULT_FILTRO = 259
    /**
     * A null value, or any value the sort switch does not know, means the default order by
     * sequencia.
     */
    private var filtroOrdenacao: String? = null
    /**
     * A value of -1 in this field and the two price fields means no filter. The price range is
     * applied only when both bounds are set and the maximum is at least the minimum.
     */
    private var filtroIdCampanha: Long = -1L
    private var filtroMenorValor: Float = -1F
    private var filtroMaiorValor: Float = -1F
    private var filtroPesquisaTexto: String? = null
    /**
     * Category ids are kept as Long but travel to and from the filter screen as an Int list.
     */
    private var filtroCategorias: ArrayList<Long> = ArrayList()

    /**
     * This fixed locale is used to upper-case both the title and the search text, so the text
     * match ignores case the same way on every device.
     */
    private val ptBr = Locale("pt", "BR")

    /**
     * This is the full list from the last load. Filtering and sorting always start from it and
     * never write their results back here.
     */
    private var itensCompraRapida: ArrayList<CompraRapidaItem> = ArrayList()
    private var slidesCompraRapida: ArrayList<Slide> = ArrayList()

    companion object {
        @JvmStatic
        fun newInstance(): FragmentHomeCompraRapida{
            val frag = FragmentHomeCompraRapida()
            frag.arguments = Bundle()
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view:View = inflater.inflate(R.layout.fragment_home_compra_rapida, container,false)
        recyclerViewProdutosCompraRapida = view.findViewById(R.id.recyclerViewProdutosCompraRapida)
        textViewProdutosCompraRapida = view.findViewById(R.id.textViewProdutosCompraRapida)
        progressBarProdCompraRapida = view.findViewById(R.id.progressBarProdCompraRapida)

        val contexto = requireContext()

        adapter = RecyclerViewAdapterCompraRapida(contexto)
        adapter.onClickItemListener = this

        // The grid has two columns, so a span of 2 fills a whole row.
        val layoutManager = GridLayoutManager(contexto,2).apply {
            orientation = RecyclerView.VERTICAL
            // Slides span both columns, products take one column each
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
                override fun getSpanSize(position: Int): Int {
                    val viewType = adapter.getItemViewType(position)
                    return when(viewType){
                        adapter.VIEW_TYPE_SLIDE -> 2
                        adapter.VIEW_TYPE_PRODUTOS -> 1
                        else -> -1
                    }
                }
            }
        }

        recyclerViewProdutosCompraRapida.apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            this.adapter = this@FragmentHomeCompraRapida.adapter
        }

        // A new load starts every time the view is created. Its results are delivered through the
        // weakly held fragment reference.
        CarregaProdutos(this).execute()

        return view
    }


    /**
     * The task keeps only a weak reference, so a pending load does not keep a destroyed fragment
     * alive. Each callback fetches the fragment again and does nothing to it if the fragment is
     * gone.
     */
    private class CarregaProdutos(ref: FragmentHomeCompraRapida): AsyncTask<Any, Any, TranslateMessage>(){

        private var fragRef: WeakReference<FragmentHomeCompraRapida> = WeakReference(ref)

        /**
         * On a worker thread, the task returns the DAO's message directly. If the fragment or its
         * context is gone, it returns code 2 with a fixed message instead.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage {
            val fragHome = fragRef.get()
            val msg = TranslateMessage()

            if (fragHome != null && fragHome.context != null){
                return CompraRapidaDao.getProdutos(fragHome.requireContext(), null)
            }else{
                msg.codigo = 2
                msg.mensagem = "Fragment não encontrado ou fora de contexto"
            }

            return msg
        }
        /**
         * This runs on the UI thread before the load starts. It hides the list and the status text
         * so that only the progress bar shows.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val fragHome = fragRef.get()

            if (fragHome != null ){
                fragHome.recyclerViewProdutosCompraRapida.visibility = View.GONE
                fragHome.textViewProdutosCompraRapida.visibility = View.GONE
                fragHome.progressBarProdCompraRapida.visibility = View.VISIBLE
            }
        }

        /**
         * Code 0 means success, with the product list in param 0 and the slides in param 1. Any
         * other code shows the message as text. A failed cast is caught and its message shown, and
         * the progress bar is hidden in every case once the fragment is still attached.
         */
        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val fragHome = fragRef.get()

            if (fragHome != null && fragHome.context != null && result != null) {
                try {
                    if (result.codigo == 0) {
                        fragHome.itensCompraRapida = result.getParam(0) as ArrayList<CompraRapidaItem>
                        fragHome.slidesCompraRapida = result.getParam(1) as ArrayList<Slide>

                        // The grid shows if either list has entries. For example, 0 products and 3
                        // slides still show the grid with only slides.
                        if (fragHome.itensCompraRapida.size > 0 || fragHome.slidesCompraRapida.size > 0) {
                            fragHome.adapter.atualizaLista(fragHome.itensCompraRapida, fragHome.slidesCompraRapida)
                            fragHome.recyclerViewProdutosCompraRapida.visibility = View.VISIBLE
                        } else {
                            fragHome.textViewProdutosCompraRapida.text = fragHome.getText(R.string.nenhum_produto_encontrado)
                            fragHome.textViewProdutosCompraRapida.visibility = View.VISIBLE
                        }
                    } else {
                        fragHome.textViewProdutosCompraRapida.text = result.mensagem
                        fragHome.textViewProdutosCompraRapida.visibility = View.VISIBLE
                    }
                }catch (e: Exception){
                    e.printStackTrace()

                    fragHome.textViewProdutosCompraRapida.text = e.localizedMessage
                    fragHome.textViewProdutosCompraRapida.visibility = View.VISIBLE
                }

                fragHome.progressBarProdCompraRapida.visibility = View.GONE
            }
        }
    }


    /**
     * Only the item id is passed. When that screen returns RESULT_OK, the host reloads its cart
     * and wishlist in onActivityResult.
     */
    override fun clickSelecionaItemCompraRapida(item: CompraRapidaItem, position: Int) {
        val contexto = requireContext()
        val intent = Intent(contexto, ActivityCompraRapidaItem::class.java)
        intent.putExtra("id_produto_compra_rapida", item.idCompraRapidaItem)

        startActivityForResult(intent, RESULT_ITEM)
    }

    /**
     * Only the filters that are set are sent, so the filter screen can prefill them. A price pair
     * of min 10 and max 5 is not sent at all.
     */
    override fun clickFiltrarCompraRapida() {
        val contexto = requireContext()
        val intent = Intent(contexto, ActivityFiltrosCompraRapida::class.java)


        if (!TextUtils.isEmpty(filtroPesquisaTexto)){
            intent.putExtra("texto_pesquisa", filtroPesquisaTexto)
        }

        if (filtroIdCampanha != -1L){
            intent.putExtra("id_campanha", filtroIdCampanha)
        }

        if (filtroMaiorValor != -1F && filtroMenorValor != -1F){
            if (filtroMaiorValor >= filtroMenorValor){
                intent.putExtra("maior_preco",filtroMaiorValor)
                intent.putExtra("menor_preco",filtroMenorValor)
            }
        }

        if (filtroCategorias.isNotEmpty()){
            // The categories are converted to Int because the FILTRAR result reads an integer list
            // back and turns it into Long again.
            val listcategorias: ArrayList<Int> = ArrayList(filtroCategorias.map { it.toInt() })
            intent.putExtra("categorias", listcategorias)
        }

        startActivityForResult(intent, RESULT_FILTRO)
    }

    /**
     * The current ordering is sent, if there is one, so the sort screen can show it as selected.
     */
    override fun clickOrdenarCompraRapida() {
        val intent = Intent(context, ActivityOrdenacaoCompraRapida::class.java)

        if (!TextUtils.isEmpty(filtroOrdenacao))
            intent.putExtra("ordenacao", filtroOrdenacao)

        startActivityForResult(intent, RESULT_ORDENACAO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The soft keyboard is hidden first, whichever screen returned and whatever its result.
        escondeTeclado()

        if (requestCode == RESULT_ITEM){
            if (resultCode == Activity.RESULT_OK){
                try {
                    // The cast only works when the host is ActivityCompraRapida. With any other
                    // host, the exception is printed and the reload is skipped.
                    val act = activity as ActivityCompraRapida
                    act.carregaCarrinho()
                    act.carregaDesejos()
                }catch (e: Exception){
                    e.printStackTrace()
                }

                if (data != null && data.hasExtra("mensagem")){
                    Toast.makeText(context, data.getStringExtra("mensagem"), Toast.LENGTH_SHORT).show()
                }
            }
        }else if (requestCode == RESULT_ORDENACAO){
            if (resultCode == Activity.RESULT_OK){
                if (data != null && data.hasExtra("ordenacao")){
                    // Changing the order reapplies the current filters to the full list before
                    // sorting. A missing value becomes "PADRAO", which falls into the default
                    // sequencia order.
                    adapter.atualizaLista(ordenacaCompraRapida(data.getStringExtra("ordenacao") ?: "PADRAO", filtraCompraRapida(itensCompraRapida)), slidesCompraRapida)
                }
            }
        }else if (requestCode == RESULT_FILTRO){
            if (resultCode == Activity.RESULT_OK){
                if (data != null && data.hasExtra("acao")){
                    when(data.getStringExtra("acao")){
                        "LIMPAR" -> {
                            filtroIdCampanha = -1L
                            filtroMenorValor = -1F
                            filtroMaiorValor = -1F
                            filtroPesquisaTexto = null
                            filtroCategorias.clear()

                            adapter.atualizaLista(ordenacaCompraRapida(filtroOrdenacao, itensCompraRapida), slidesCompraRapida)

                            if (itensCompraRapida.isEmpty()){
                                textViewProdutosCompraRapida.setText(R.string.nenhum_produto_encontrado)
                                textViewProdutosCompraRapida.visibility = View.VISIBLE
                            }else{
                                textViewProdutosCompraRapida.visibility = View.GONE
                            }
                        }
                        "FILTRAR" -> {
                            // Missing extras default to -1, which turns that filter off. The
                            // search text is trimmed, so input made only of spaces disables the
                            // text filter.
                            filtroIdCampanha = data.getLongExtra("id_campanha", -1L)
                            filtroMenorValor = data.getFloatExtra("menor_preco", -1F)
                            filtroMaiorValor = data.getFloatExtra("maior_preco", -1F)
                            filtroPesquisaTexto = data.getStringExtra("texto_pesquisa")?.trim()

                            if (data.hasExtra("categorias")) {
                                val cat: ArrayList<Int>? = data.getIntegerArrayListExtra("categorias")
                                filtroCategorias = ArrayList(cat!!.map { it.toLong() })
                            } else {
                                filtroCategorias.clear()
                            }

                            // The filter chain starts from a copy of the full list, so narrowing
                            // it never changes the cached data.
                            var listaFilter: List<CompraRapidaItem> = ArrayList(itensCompraRapida)

                            if (filtroIdCampanha != -1L) {
                                listaFilter = listaFilter.filter { it.idCampanha == filtroIdCampanha }
                            }

                            if (filtroMenorValor != -1F && filtroMaiorValor != -1F) {
                                if (filtroMaiorValor >= filtroMenorValor){
                                    // Both ends of the range are included. With min 10 and max 20,
                                    // an item priced 20.0 is kept and one priced 20.01 is dropped.
                                    listaFilter = listaFilter.filter { it.preco.toFloat() in filtroMenorValor..filtroMaiorValor }
                                }
                            }

                            if (!TextUtils.isEmpty(filtroPesquisaTexto)) {
                                // This is a case-insensitive substring match on the title. Items
                                // with a null title never match.
                                listaFilter = listaFilter.filter { it.titulo?.uppercase(ptBr)?.contains(filtroPesquisaTexto!!.uppercase(ptBr)) == true }
                            }

                            if (!filtroCategorias.isEmpty()){
                                listaFilter = listaFilter.filter { it.idCategoria in filtroCategorias }
                            }

                            // The filtered list is sorted by the current ordering, which also
                            // stores that same ordering again.
                            adapter.atualizaLista(ordenacaCompraRapida(filtroOrdenacao, listaFilter), slidesCompraRapida)

                            if (listaFilter.isEmpty()){
                                textViewProdutosCompraRapida.setText(R.string.nenhum_produto_encontrado)
                                textViewProdutosCompraRapida.visibility = View.VISIBLE
                            }else{
                                textViewProdutosCompraRapida.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The same rules as the FILTRAR branch are applied to the stored filter fields, so a new sort
     * order keeps whatever filters are active.
     */
    private fun filtraCompraRapida(itens: List<CompraRapidaItem>): List<CompraRapidaItem> {
        var lista = itens
        if (filtroIdCampanha != -1L) lista = lista.filter { it.idCampanha == filtroIdCampanha }
        if (filtroMenorValor != -1F && filtroMaiorValor != -1F && filtroMaiorValor >= filtroMenorValor)
            lista = lista.filter { it.preco.toFloat() in filtroMenorValor..filtroMaiorValor }
        val texto = filtroPesquisaTexto
        if (!TextUtils.isEmpty(texto)) lista = lista.filter { it.titulo?.uppercase(ptBr)?.contains(texto!!.uppercase(ptBr)) == true }
        if (filtroCategorias.isNotEmpty()) lista = lista.filter { it.idCategoria in filtroCategorias }
        return lista
    }

    /**
     * Storing the ordering here is a side effect that later filter passes rely on. The result is
     * always a new ArrayList.
     */
    private fun ordenacaCompraRapida(ordenacao: String?, itens: List<CompraRapidaItem>): ArrayList<CompraRapidaItem> {
        filtroOrdenacao = ordenacao

        // The descending orders sort ascending and then reverse, so items with equal values also
        // come out in reverse of their input order. A null title sorts first by name and last in
        // the reversed name order. Items with no insertion time come last in the most recent
        // order.
        return when(ordenacao) {
            "MAIS_RECENTES" -> ArrayList(itens.sortedByDescending { it.dataInsercao?.time?.time })
            "MAIOR_PRECO" -> ArrayList(itens.sortedBy { it.preco.toDouble() }.reversed())
            "MENOR_PRECO" -> ArrayList(itens.sortedBy { it.preco.toDouble() })
            "MAIS_VENDIDOS" -> ArrayList(itens.sortedByDescending { it.qtdVendas })
            "NOME_CRESCENTE" -> ArrayList(itens.sortedBy { it.titulo })
            "NOME_DECRESCENTE" -> ArrayList(itens.sortedBy { it.titulo }.reversed())
            else -> ArrayList(itens.sortedBy { it.sequencia })
        }
    }

    /**
     * Nothing happens unless some view in the activity has focus. Any error from the input manager
     * is printed and ignored.
     */
    private fun escondeTeclado() {
        val focus = activity?.currentFocus

        focus?.let {
            val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
