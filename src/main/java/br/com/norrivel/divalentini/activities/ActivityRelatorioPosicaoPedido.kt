/*
 * Shows a paged list of order positions fetched through PedidoDAO, with text search, a filter
 * bottom sheet and pull-to-refresh. onCreate sets up the list and calls carregarDados, which loads
 * the first page through carregaPedidos and then requests four option lists on a background
 * thread; each callback fills both the option field and the matching filtros entry. carregaPedidos
 * restarts from page 1 and replaces the adapter's rows, while the scroll listener calls
 * carregaMaisPedidos to append the next page. The flags carregandoPedidos, carregandoFiltros and
 * carregouTudo, plus the counters pagina and geracaoPedidos, are shared by these paths. Results
 * are applied inside runOnUiThread.
 */
package br.com.norrivel.divalentini.activities

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterPosicaoPedido
import br.com.norrivel.divalentini.dao.EmpresaDAO
import br.com.norrivel.divalentini.dao.PedidoDAO
import br.com.norrivel.divalentini.dao.PessoaDao
import br.com.norrivel.divalentini.extensions.CalendarExtensions.adiciona
import br.com.norrivel.divalentini.fragments.BottomSheetFiltrosPosicaoPedidos
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Pedido
import br.com.norrivel.divalentini.model.RedeLoja
import br.com.norrivel.divalentini.model.Representada
import java.util.Calendar

/**
 * Relatório de posição de pedidos, com busca, filtros e carregamento paginado.
 */
class ActivityRelatorioPosicaoPedido : AppCompatActivity(),
    BottomSheetFiltrosPosicaoPedidos.BottomSheetFiltrosDelegate {

    /**
     * Assigned in onCreate before carregarDados runs, so carregaPedidos can already clear mPedidos
     * on the first load.
     */
    lateinit var adapter: RecyclerViewAdapterPosicaoPedido

    /**
     * Page number sent to getPosicaoPedidos. A full reload sets it to 1, each extra page
     * increments it, and it is decremented again when that page fails.
     */
    private var pagina = 1
    /**
     * Increased on every full reload. carregaMaisPedidos records it and drops its result if a
     * reload happened in the meantime, so an old page is never appended to a fresh list.
     */
    private var geracaoPedidos = 0
    private var btnFiltrar: MenuItem? = null
    private var btnProcurar: MenuItem? = null

    private var searchView: SearchView? = null
    /**
     * Updated trimmed on every keystroke, not only on submit, and read by every load. Whatever
     * text is in the box is therefore used by the next reload or page.
     */
    private var searchText: String? = null

    /**
     * True while a page request is pending. It blocks vertical scrolling through the layout
     * manager and stops the scroll listener from starting another page.
     */
    var carregandoPedidos: Boolean = false
    /**
     * Stays true until all four option lookups in carregarDados have answered; until then the
     * filter button shows a wait dialog instead of the sheet.
     */
    var carregandoFiltros: Boolean = false

    /**
     * Set when a page comes back empty, which tells the scroll listener to stop asking. Only a
     * full reload clears it.
     */
    var carregouTudo: Boolean = false

    /**
     * Full option lists from the lookups, sorted by name. They are passed to the filter sheet and
     * also serve as the reference size: a selection in filtros with the same size is sent to the
     * server as null.
     */
    var representadas: ArrayList<Representada>? = null
    var prepostos: ArrayList<Empresa>? = null
    var clientes: ArrayList<Empresa>? = null
    var redeLojas: ArrayList<RedeLoja>? = null

    /**
     * Read by both loaders. tipo_data starts as "1" and the range runs from one month before
     * creation to creation time. The list entries stay null until the lookups fill each one with
     * every option. If a date is missing when a load runs, the loaders fall back to five years
     * back and now.
     */
    var filtros: HashMap<String, Any?> = hashMapOf(
        "tipo_data" to "1",
        "data_inicial" to Calendar.getInstance().adiciona(Calendar.MONTH, -1),
        "data_final" to Calendar.getInstance(),
        "representadas" to null,
        "prepostos" to null,
        "clientes" to null,
        "rede_lojas" to null
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relatorio_posicao_pedido)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Returning false while a page is loading stops the user from dragging the list, and
        // onScrolled gets no further downward deltas until the load ends.
        val layoutManager = object : LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false) {
            override fun canScrollVertically(): Boolean {
                if (carregandoPedidos) {
                    return false
                }
                return super.canScrollVertically()
            }
        }
        findViewById<RecyclerView>(R.id.recyclerViewPosicaoPedido).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewPosicaoPedido).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerViewPosicaoPedido).addOnScrollListener(OnScrollListener(layoutManager));

        adapter = RecyclerViewAdapterPosicaoPedido(this);
        findViewById<RecyclerView>(R.id.recyclerViewPosicaoPedido).adapter = this.adapter

        // Runs before the refresh listener is set; it starts the first page load and the filter
        // lookups together.
        carregarDados()

        // Pull-to-refresh reloads only the orders from page 1; the filter option lists are not
        // requested again.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            carregaPedidos()
        }

    }

    /**
     * Scroll para carregamento remoto (paginação).
     */
    private inner class OnScrollListener(val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
        /**
         * With 40 rows (positions 0–39), the next page is requested once the last visible position
         * reaches 30, because 40 <= 30 + 10.
         */
        val visibleThreshold = 10
        var lastVisibleItem: Int = 0
        var totalItemCount: Int = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Only downward scrolls can trigger paging; upward scrolls and layout passes with dy 0
            // are ignored.
            if (dy > 0) {
                if (!carregouTudo) {
                    totalItemCount = layoutManager.itemCount
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                } else {
                    return
                }
                totalItemCount = layoutManager.itemCount
                lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                // A page is requested only when none is pending and the last page did not come
                // back empty.
                if (!carregandoPedidos) {
                    if (!carregouTudo) {
                        if (totalItemCount <= lastVisibleItem + visibleThreshold) {
                            carregaMaisPedidos()
                        }
                    }
                }

            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_posicao_pedidos, menu)
        if (menu == null) {
            return super.onCreateOptionsMenu(menu)
        }
        btnProcurar = menu.findItem(R.id.btn_procurar)
        btnFiltrar = menu.findItem(R.id.btn_filtro)

        // The search item's action view must be a SearchView; the cast is not guarded.
        searchView = btnProcurar?.actionView as SearchView

        // When search opens, the last text is put back into the box and the filter button is
        // hidden until the close listener shows it again.
        searchView?.setOnSearchClickListener {
            searchView?.setQuery(searchText, false)
            btnFiltrar?.isVisible = false
        }

        // Reloads with the current searchText. Returning false lets SearchView run its default
        // collapse.
        searchView?.setOnCloseListener {
            Log.e("ERRO", "ERRO4")
            carregaPedidos()
            btnFiltrar?.isVisible = true
            false
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submit stores the trimmed query and reloads from page 1. Returning false keeps
            // SearchView's default submit handling.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchText = query?.trim()
                Log.e("ERRO", "ERRO5")
                carregaPedidos()
                return false
            }
            // Typing only records the text; no request is made until submit or close.
            override fun onQueryTextChange(newText: String?): Boolean {
                searchText = newText?.trim()
                return false
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.btn_filtro -> {
                // The sheet needs the four option lists, so it is not opened while they are still
                // loading.
                if (carregandoFiltros) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.atencao)
                        .setMessage(R.string.aguarde_carregamento_info)
                        .setPositiveButton(R.string.entendido, null)
                        .show()
                } else {
                    // The activity is passed as the delegate, so the sheet returns its choices
                    // through aplicarFiltro; it also receives the current filtros map.
                    val bottomSheetFiltros = BottomSheetFiltrosPosicaoPedidos.newInstance(this, representadas, clientes, redeLojas, prepostos, filtros)
                    bottomSheetFiltros.show(supportFragmentManager, bottomSheetFiltros.tag)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Hides the soft keyboard before the activity leaves the foreground.
        escondeTeclado()
        super.onPause()
    }

    private fun escondeTeclado() {
        val view = currentFocus
        view?.let {
            try {
                // The input method service is fetched from the application context. Any exception
                // is printed and otherwise ignored.
                val inputMethodManager = application?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Full reload. The rows are cleared and redrawn before the request, so stale rows vanish at
     * once. The generation is bumped so any pending carregaMaisPedidos result is discarded, and
     * paging state goes back to page 1.
     */
    private fun carregaPedidos() {
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        adapter.mPedidos.removeAll { true }
        adapter.notifyDataSetChanged()
        geracaoPedidos++
        carregandoPedidos = true
        carregouTudo = false
        pagina = 1

        // A selection as large as the full list is sent as null, meaning no restriction. With 3
        // representadas loaded, picking all 3 sends null and picking 2 sends those 2. While the
        // lookups are still pending, both sizes are null, so null is sent as well.
        var representadas: ArrayList<Representada>? = filtros["representadas"] as? ArrayList<Representada>
        if (representadas?.size == this.representadas?.size) {
            representadas = null
        }
        var clientes: ArrayList<Empresa>? = filtros["clientes"] as? ArrayList<Empresa>
        if (clientes?.size == this.clientes?.size) {
            clientes = null
        }
        var redeLojas: ArrayList<RedeLoja>? = filtros["rede_lojas"] as? ArrayList<RedeLoja>
        if (redeLojas?.size == this.redeLojas?.size) {
            redeLojas = null
        }
        var prepostos: ArrayList<Empresa>? = filtros["prepostos"] as? ArrayList<Empresa>
        if (prepostos?.size == this.prepostos?.size) {
            prepostos = null
        }

        // The DAO call runs off the main thread, and its callback posts back with runOnUiThread
        // before touching the adapter or the flags.
        Thread(Runnable {
            val tipo_data = filtros["tipo_data"] as? String ?: "1"
            val inicio = filtros["data_inicial"] as? Calendar ?: Calendar.getInstance().adiciona(Calendar.YEAR, -5)
            val fim = filtros["data_final"] as? Calendar ?: Calendar.getInstance()
            PedidoDAO.getPosicaoPedidos(applicationContext, pagina, searchText, tipo_data, inicio, fim, representadas, prepostos, clientes, redeLojas) { status: Int, mensagem: String, data: List<Pedido>? ->
                runOnUiThread {
                    if (status == 0) {
                        data?.let {
                            // Replaces rather than appends, so after this callback the list holds
                            // exactly the rows of this response.
                            adapter.mPedidos.removeAll { true }
                            adapter.mPedidos.addAll(it)
                            // An empty first page marks the list as complete, so scrolling will
                            // not ask for page 2.
                            if (it.isEmpty()) {
                                carregouTudo = true
                            }
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        Toast.makeText(applicationContext, mensagem, Toast.LENGTH_LONG).show()
                    }
                    findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                    carregandoPedidos = false
                }
            }
        }).start()
    }

    /**
     * Requests the next page with the same filter reduction as carregaPedidos. pagina is advanced
     * before the thread starts, and the current generation is captured for the staleness check.
     */
    private fun carregaMaisPedidos() {
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        carregandoPedidos = true
        pagina++
        val geracao = geracaoPedidos

        var representadas: ArrayList<Representada>? = filtros["representadas"] as? ArrayList<Representada>
        if (representadas?.size == this.representadas?.size) {
            representadas = null
        }
        var clientes: ArrayList<Empresa>? = filtros["clientes"] as? ArrayList<Empresa>
        if (clientes?.size == this.clientes?.size) {
            clientes = null
        }
        var redeLojas: ArrayList<RedeLoja>? = filtros["rede_lojas"] as? ArrayList<RedeLoja>
        if (redeLojas?.size == this.redeLojas?.size) {
            redeLojas = null
        }
        var prepostos: ArrayList<Empresa>? = filtros["prepostos"] as? ArrayList<Empresa>
        if (prepostos?.size == this.prepostos?.size) {
            prepostos = null
        }

        Thread(Runnable {
            // Later pages ask with the same query as page 1 (searchText).
            val query = searchText
            val tipo_data = filtros["tipo_data"] as? String ?: "1"
            val inicio = filtros["data_inicial"] as? Calendar ?: Calendar.getInstance().adiciona(Calendar.YEAR, -5)
            val fim = filtros["data_final"] as? Calendar ?: Calendar.getInstance()
            PedidoDAO.getPosicaoPedidos(applicationContext, pagina, query, tipo_data, inicio, fim, representadas, prepostos, clientes, redeLojas) { status: Int, mensagem: String, data: List<Pedido>? ->
                runOnUiThread {
                    // A reload started after this request owns the flags and refresh spinner now,
                    // so they are left for its callback to reset.
                    if (geracao != geracaoPedidos) {
                        return@runOnUiThread
                    }
                    if (status == 0) {
                        data?.let {
                            // The new rows start at the current size. With 20 rows and a page of
                            // 20, positions 20–39 are reported as inserted.
                            val tamAdapter = adapter.mPedidos.size
                            this@ActivityRelatorioPosicaoPedido.adapter.mPedidos.addAll(it)
                            this@ActivityRelatorioPosicaoPedido.adapter.notifyItemRangeInserted(tamAdapter, it.size)
                            this@ActivityRelatorioPosicaoPedido.adapter.notifyItemChanged(0)
                            if (it.isEmpty()) {
                                carregouTudo = true
                            }
                        }
                    } else {
                        // Rolls the page back so the next scroll asks for the same page again.
                        pagina--
                        Toast.makeText(applicationContext, mensagem, Toast.LENGTH_LONG).show()
                    }
                    findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                    carregandoPedidos = false
                }
            }
        }).start()
    }

    /**
     * Initial load: it raises both loading flags and the progress bar, starts the first page, then
     * requests the four filter lists in sequence on one background thread. The four local flags
     * are captured by the callbacks, and the progress bar goes away once all four are set.
     */
    private fun carregarDados() {
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        findViewById<ProgressBar>(R.id.progressBarPosicaoPedidos).visibility = View.VISIBLE
        carregandoPedidos = true
        carregandoFiltros = true
        carregouTudo = false
        pagina = 1

        var carregouSvrRepresentada = false
        var carregouSvrPreposto = false
        var carregouSvrCliente = false
        var carregouSvrGrupo = false

        Log.e("ERRO", "ERRO1")
        // Runs before any lookup answers, so the first page is requested with every list filter
        // null.
        carregaPedidos()

        Thread(Runnable {

            // If data is null or not an ArrayList, representadas becomes null and the filter below
            // ends up as an empty list.
            PessoaDao.getRepresentadasUsuario(applicationContext) { status: Int?, mensagem: String, data: List<Representada>? ->
                representadas = data as? ArrayList<Representada>
                representadas?.sortBy { it.nome }

                // The filter gets its own list holding every option. filtros and the option list
                // are then separate objects of equal size, which the loaders read as no
                // restriction.
                filtros["representadas"] = ArrayList<Representada>()
                (filtros["representadas"] as? ArrayList<Representada>)?.let {
                    representadas?.let { it1 -> it.addAll(it1) }
                }
                carregouSvrRepresentada = true

                // The same check is repeated in each of the four callbacks, so whichever one runs
                // with all four flags set hides the progress bar and unblocks the filter button.
                if (carregouSvrRepresentada && carregouSvrPreposto && carregouSvrCliente && carregouSvrGrupo) {
                    runOnUiThread {
                        carregandoFiltros = false
                        findViewById<ProgressBar>(R.id.progressBarPosicaoPedidos).visibility = View.GONE
                    }
                }
            }

            // Same pattern for prepostos, sorted by razaoSocial.
            PessoaDao.getRepresentantePreposto(applicationContext) { status: Int?, mensagem: String, data: List<Empresa>? ->
                prepostos = data as? ArrayList<Empresa>
                prepostos?.sortBy { it.razaoSocial }

                filtros["prepostos"] = ArrayList<Empresa>()
                (filtros["prepostos"] as? ArrayList<Empresa>)?.let {
                    prepostos?.let { it1 -> it.addAll(it1) }
                }
                carregouSvrPreposto = true

                if (carregouSvrRepresentada && carregouSvrPreposto && carregouSvrCliente && carregouSvrGrupo) {
                    runOnUiThread {
                        carregandoFiltros = false
                        findViewById<ProgressBar>(R.id.progressBarPosicaoPedidos).visibility = View.GONE
                    }
                }
            }

            // Same pattern for clients, sorted by razaoSocial.
            EmpresaDAO.getClientesBasico(applicationContext) { status: Int?, mensagem: String, data: List<Empresa>? ->
                clientes = data as? ArrayList<Empresa>
                clientes?.sortBy { it.razaoSocial }

                filtros["clientes"] = ArrayList<Empresa>()
                (filtros["clientes"] as? ArrayList<Empresa>)?.let {
                    clientes?.let { it1 -> it.addAll(it1) }
                }
                carregouSvrCliente = true

                if (carregouSvrRepresentada && carregouSvrPreposto && carregouSvrCliente && carregouSvrGrupo) {
                    runOnUiThread {
                        carregandoFiltros = false
                        findViewById<ProgressBar>(R.id.progressBarPosicaoPedidos).visibility = View.GONE
                    }
                }
            }

            // Same pattern for store networks, sorted by nome; this callback's status is a
            // non-null Int, unlike the other three.
            EmpresaDAO.getGruposBasico(applicationContext) { status: Int, mensagem: String, data: List<RedeLoja>? ->
                redeLojas = data as? ArrayList<RedeLoja>
                redeLojas?.sortBy { it.nome }

                filtros["rede_lojas"] = ArrayList<RedeLoja>()
                (filtros["rede_lojas"] as? ArrayList<RedeLoja>)?.let {
                    redeLojas?.let { it1 -> it.addAll(it1) }
                }
                carregouSvrGrupo = true

                if (carregouSvrRepresentada && carregouSvrPreposto && carregouSvrCliente && carregouSvrGrupo) {
                    runOnUiThread {
                        carregandoFiltros = false
                        findViewById<ProgressBar>(R.id.progressBarPosicaoPedidos).visibility = View.GONE
                    }
                }
            }
        }).start()
    }

    /**
     * Called by the filter sheet. It replaces the whole map with the one it returns and then
     * reloads from page 1 with the current searchText.
     */
    override fun aplicarFiltro(filtros: HashMap<String, Any?>) {
        this.filtros = filtros
        Log.e("ERRO", "ERRO2")
        carregaPedidos()
    }
}
