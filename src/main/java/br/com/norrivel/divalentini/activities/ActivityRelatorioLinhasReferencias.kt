/*
 * Shows a paged report of best-selling lines and best-selling references in one grid. The
 * adapter's modo decides which list is on screen and which filter map, page counter and loading
 * flags apply. onCreate builds the grid and calls carregarDados, which starts page 1 of both lists
 * and, in parallel, loads the representadas, prepostos and clientes offered as filter options.
 * Scrolling near the end fetches the next page, pull-to-refresh reloads the current list from page
 * 1, and the filter sheet returns new filters through aplicarFiltro. Report pages are requested
 * from VendaDAO on a new Thread and applied inside runOnUiThread, and a per-list generation
 * counter drops next-page results that arrive after a reload.
 */
package br.com.norrivel.divalentini.activities

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterLinhasReferencias
import br.com.norrivel.divalentini.dao.EmpresaDAO
import br.com.norrivel.divalentini.dao.PessoaDao
import br.com.norrivel.divalentini.dao.VendaDAO
import br.com.norrivel.divalentini.extensions.CalendarExtensions.adiciona
import br.com.norrivel.divalentini.fragments.BottomSheetFiltrosLinhasReferencias
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Representada
import kotlinx.android.synthetic.main.activity_relatorio_linhas_referencias.*
import java.util.Calendar

/**
 * Implements the filter sheet's delegate; this activity is passed to the sheet, and aplicarFiltro
 * is the delegate method that receives the chosen filter map.
 */
class ActivityRelatorioLinhasReferencias : AppCompatActivity(), BottomSheetFiltrosLinhasReferencias.BottomSheetFiltrosDelegate {

    /**
     * Full option lists for the filter sheet, null until the DAO callbacks in carregarDados store
     * them sorted. Their sizes are compared with the selected lists to decide whether a filter is
     * sent to VendaDAO at all.
     */
    var representadas: ArrayList<Representada>? = null
    var clientes: ArrayList<Empresa>? = null
    var prepostos: ArrayList<Empresa>? = null
    /**
     * Assigned in onCreate before carregarDados runs; the span lookup, the scroll listener and
     * every load method read it, including its modo to choose between the two lists.
     */
    lateinit var adapter: RecyclerViewAdapterLinhasReferencias
    private var saveIndexLinhas = 0
    private var saveIndexReferencias = 0
    /**
     * Last page requested for each list, starting at 1. carregaMais* increments it before the
     * request and decrements it again if the request fails, so the failed page is requested again
     * on the next attempt.
     */
    private var paginaLinhas: Int = 1
    private var paginaRefs: Int = 1
    /**
     * Generation counters bumped by each full reload; a next-page request remembers the value it
     * started with and discards its result if the counter has moved on by the time it returns.
     */
    private var geracaoLinhas = 0
    private var geracaoRefs = 0
    /**
     * True from carregarDados until all three option lists have arrived; while it is true the
     * filter button shows a wait dialog instead of opening the sheet.
     */
    var carregandoFiltros = false
    private var btnFiltrar: MenuItem? = null
    /**
     * Set while a request for that list is in flight. They block new next-page requests, and the
     * grid's canScrollVertically refuses vertical scrolling while either list is loading.
     */
    var carregandoLinhas = false
    var carregandoRefs = false
    /**
     * Set when a successful page comes back empty, which stops further next-page requests until
     * carregarLinhas or carregarReferencias clears it.
     */
    var carregouTudoLinhas = false
    var carregouTudoRefs = false
    /**
     * Filters for the lines list: tipo_data and geral start as "1", data_inicial is the current
     * Calendar passed through adiciona(Calendar.MONTH, -1), and data_final is now. The list
     * entries stay null until carregarDados fills them with every loaded option.
     */
    var filtrosLinhas = hashMapOf<String, Any?>(
        "tipo_data" to "1",
        "geral" to "1",
        "data_inicial" to Calendar.getInstance().adiciona(Calendar.MONTH, -1),
        "data_final" to Calendar.getInstance(),
        "representadas" to null,
        "prepostos" to null,
        "clientes" to null,
        "ordenacao" to null
    )
    /**
     * Same defaults as filtrosLinhas but held in a separate map, so filters applied in one mode do
     * not change the other.
     */
    var filtrosReferencias = hashMapOf<String, Any?>(
        "tipo_data" to "1",
        "geral" to "1",
        "data_inicial" to Calendar.getInstance().adiciona(Calendar.MONTH, -1),
        "data_final" to Calendar.getInstance(),
        "representadas" to null,
        "prepostos" to null,
        "clientes" to null,
        "ordenacao" to null
    )

    /**
     * Infinite-scroll trigger that requests the next page of whichever list the adapter currently
     * shows.
     */
    private inner class OnScrollListener(
        val layoutManager: LinearLayoutManager
    ) : RecyclerView.OnScrollListener() {
        // The next page is requested once the last visible position is within 10 of the item
        // count. For example, with 31 items and position 21 visible, 31 <= 21 + 10 holds and a
        // load starts.
        val visibleThreshold: Int = 10
        var lastVisibleItem: Int = 0
        var totalItemCount: Int = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (adapter.modo == RecyclerViewAdapterLinhasReferencias.Modo.linhas) {
                // Upward scrolls and horizontal-only scrolls (dy <= 0) never load more, nor does a
                // list already known to be complete.
                if (dy <= 0 || carregouTudoLinhas) return
                totalItemCount = layoutManager.itemCount; lastVisibleItem =
                layoutManager.findLastVisibleItemPosition()
                totalItemCount = layoutManager.itemCount; lastVisibleItem =
                layoutManager.findLastVisibleItemPosition()
                // The loading check stops a second request while one is in flight;
                // carregaMaisLinhas repeats that check itself.
                if (!carregandoLinhas && !carregouTudoLinhas && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    carregaMaisLinhas()
                }
            } else {
                // Mirrors the lines branch for the references list, using its own flags.
                if (dy <= 0 || carregouTudoRefs) return
                totalItemCount = layoutManager.itemCount; lastVisibleItem =
                layoutManager.findLastVisibleItemPosition()
                totalItemCount = layoutManager.itemCount; lastVisibleItem =
                layoutManager.findLastVisibleItemPosition()
                if (!carregandoRefs && !carregouTudoRefs && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    carregaMaisReferencias()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relatorio_linhas_referencias)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Column count comes from calculateNumberOfColumns(2). Overriding canScrollVertically
        // freezes the grid while either list is loading, so the user cannot scroll past content
        // that is still being replaced.
        val layoutManager =
            object : GridLayoutManager(applicationContext, calculateNumberOfColumns(2)) {
                override fun canScrollVertically(): Boolean {
                    return !carregandoLinhas && !carregandoRefs && super.canScrollVertically()
                }
            }
        // Control rows are given the full span width and item rows one span each, so items fill
        // the columns beneath a full-width control row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItemViewType(position)) {
                    // Control rows take the whole row and items take 1 span.
                    adapter.VIEW_TYPE_CONTROL -> layoutManager.spanCount
                    adapter.VIEW_TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }

        recyclerViewLinhasReferencias.setHasFixedSize(true)
        recyclerViewLinhasReferencias.layoutManager = layoutManager
        // The listener receives this same grid manager so it can read item count and last visible
        // position.
        recyclerViewLinhasReferencias.addOnScrollListener(OnScrollListener(layoutManager))

        adapter = RecyclerViewAdapterLinhasReferencias(this)
        recyclerViewLinhasReferencias.adapter = adapter

        // Starts both report lists and the filter option lists as soon as the view exists.
        carregarDados()

        // Pull-to-refresh reloads only the list currently shown, from page 1, with that mode's
        // filters.
        refreshLayout.setOnRefreshListener {
            if (adapter.modo == RecyclerViewAdapterLinhasReferencias.Modo.linhas) carregarLinhas() else carregarReferencias()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_filtrar, menu)
        // With a null menu nothing is looked up and btnFiltrar stays null.
        if (menu == null) return super.onCreateOptionsMenu(menu)
        btnFiltrar = menu.findItem(R.id.btn_filtro)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.btn_filtro -> {
                // While the option lists are still loading, a dialog asks the user to wait.
                // Otherwise the sheet opens with the option lists and the filter map of the
                // current mode, and this activity acts as its delegate.
                if (carregandoFiltros) AlertDialog.Builder(this)
                    .setTitle(R.string.atencao)
                    .setMessage(R.string.aguarde_carregamento_info)
                    .setPositiveButton(R.string.entendido, null)
                    .show()
                else BottomSheetFiltrosLinhasReferencias.newInstance(
                    this,
                    representadas,
                    clientes,
                    prepostos,
                    if (adapter.modo == RecyclerViewAdapterLinhasReferencias.Modo.linhas) filtrosLinhas else filtrosReferencias
                ).let { it.show(supportFragmentManager, it.tag) }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The keyboard is hidden before the activity is paused, while currentFocus still points at the
     * focused view.
     */
    override fun onPause() {
        escondeTeclado()
        super.onPause()
    }

    /**
     * Does nothing when no view has focus; any exception from the input method service is printed
     * and not rethrown.
     */
    private fun escondeTeclado() {
        if (currentFocus != null) {
            try {
                (application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    currentFocus!!.windowToken, 0
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Full reload of the lines list. It empties the adapter list, resets paging to page 1, marks
     * the list incomplete and loading, then requests page 1 on a background thread.
     */
    private fun carregarLinhas() {
        refreshLayout.isRefreshing = true
        adapter.linhas.removeAll { true }
        adapter.notifyDataSetChanged()
        saveIndexLinhas = 0
        carregouTudoLinhas = false
        carregandoLinhas = true
        paginaLinhas = 1
        // Bumping the generation makes any next-page response still in flight from the old filters
        // return without touching the list.
        geracaoLinhas++
        var filtroRepresentadas = filtrosLinhas["representadas"] as? ArrayList<Representada>
        if (filtroRepresentadas?.size == representadas?.size) filtroRepresentadas = null
        var filtroClientes = filtrosLinhas["clientes"] as? ArrayList<Empresa>
        if (filtroClientes?.size == clientes?.size) filtroClientes = null
        var filtroPrepostos = filtrosLinhas["prepostos"] as? ArrayList<Empresa>
        if (filtroPrepostos?.size == prepostos?.size) filtroPrepostos = null
        Thread {
            val pag = paginaLinhas
            // Missing or mistyped filter values fall back to "1" for geral and tipo_data and to ""
            // for ordenacao.
            val geral = filtrosLinhas["geral"] as? String ?: "1"
            val ordenacao = filtrosLinhas["ordenacao"] as? String ?: ""
            val tipoData = filtrosLinhas["tipo_data"] as? String ?: "1"
            // Without a data_inicial Calendar, the start is the current time passed through
            // adiciona(Calendar.YEAR, -5); without a data_final, the end is now.
            val dataInicial = filtrosLinhas["data_inicial"] as? Calendar
                ?: Calendar.getInstance().adiciona(Calendar.YEAR, -5)
            val dataFinal = filtrosLinhas["data_final"] as? Calendar ?: Calendar.getInstance()
            VendaDAO.getLinhasMaisVendidas(
                applicationContext,
                pag,
                tipoData = tipoData,
                geral = geral,
                ordenacao = ordenacao,
                dataInicial = dataInicial,
                dataFinal = dataFinal,
                representadas = filtroRepresentadas,
                prepostos = filtroPrepostos,
                clientes = filtroClientes
            ) { cod, msg, objs ->
                runOnUiThread {
                    // cod 0 means success: the page is appended and an empty page marks the list
                    // complete. Any other cod shows msg in a toast. In both cases the spinner
                    // stops and the loading flag clears.
                    if (cod == 0) {
                        if (objs != null) {
                            adapter.linhas.addAll(objs)
                            if (objs.isEmpty()) {
                                carregouTudoLinhas = true
                            }
                        }
                        adapter.notifyDataSetChanged()
                    } else Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                    refreshLayout.isRefreshing = false
                    carregandoLinhas = false
                }
            }
        }.start()
    }

    /**
     * Same steps as carregarLinhas for the references list, using filtrosReferencias, paginaRefs,
     * geracaoRefs and the references adapter list.
     */
    private fun carregarReferencias() {
        refreshLayout.isRefreshing = true
        adapter.referencias.removeAll { true }
        adapter.notifyDataSetChanged()
        saveIndexReferencias = 0
        carregouTudoRefs = false
        carregandoRefs = true
        paginaRefs = 1
        geracaoRefs++
        var filtroRepresentadas = filtrosReferencias["representadas"] as? ArrayList<Representada>
        if (filtroRepresentadas?.size == representadas?.size) filtroRepresentadas = null
        var filtroClientes = filtrosReferencias["clientes"] as? ArrayList<Empresa>
        if (filtroClientes?.size == clientes?.size) filtroClientes = null
        var filtroPrepostos = filtrosReferencias["prepostos"] as? ArrayList<Empresa>
        if (filtroPrepostos?.size == prepostos?.size) filtroPrepostos = null
        Thread {
            val pag = paginaRefs
            val geral = filtrosReferencias["geral"] as? String ?: "1"
            val ordenacao = filtrosReferencias["ordenacao"] as? String ?: ""
            val tipoData = filtrosReferencias["tipo_data"] as? String ?: "1"
            val dataInicial = filtrosReferencias["data_inicial"] as? Calendar
                ?: Calendar.getInstance().adiciona(Calendar.YEAR, -5)
            val dataFinal = filtrosReferencias["data_final"] as? Calendar ?: Calendar.getInstance()
            VendaDAO.getReferenciasMaisVendidas(
                applicationContext,
                pag,
                tipoData = tipoData,
                geral = geral,
                ordenacao = ordenacao,
                dataInicial = dataInicial,
                dataFinal = dataFinal,
                representadas = filtroRepresentadas,
                prepostos = filtroPrepostos,
                clientes = filtroClientes
            ) { cod, msg, objs ->
                runOnUiThread {
                    if (cod == 0) {
                        if (objs != null) {
                            adapter.referencias.addAll(objs)
                            if (objs.isEmpty()) {
                                carregouTudoRefs = true
                            }
                        }
                        adapter.notifyDataSetChanged()
                    } else Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                    refreshLayout.isRefreshing = false
                    carregandoRefs = false
                }
            }
        }.start()
    }

    /**
     * Fetches the next page of lines and appends it without clearing the list. The early return
     * keeps it to one request at a time.
     */
    private fun carregaMaisLinhas() {
        if (carregandoLinhas) return
        refreshLayout.isRefreshing = true
        carregandoLinhas = true
        // The page advances before the thread reads it, so after page 1 this request asks for page
        // 2. The current generation is captured to detect a reload that happens while this request
        // is running.
        paginaLinhas++
        val geracao = geracaoLinhas
        var filtroRepresentadas = filtrosLinhas["representadas"] as? ArrayList<Representada>
        if (filtroRepresentadas?.size == representadas?.size) filtroRepresentadas = null
        var filtroClientes = filtrosLinhas["clientes"] as? ArrayList<Empresa>
        if (filtroClientes?.size == clientes?.size) filtroClientes = null
        var filtroPrepostos = filtrosLinhas["prepostos"] as? ArrayList<Empresa>
        if (filtroPrepostos?.size == prepostos?.size) filtroPrepostos = null
        Thread {
            val pag = paginaLinhas
            val geral = filtrosLinhas["geral"] as? String ?: "1"
            val ordenacao = filtrosLinhas["ordenacao"] as? String ?: ""
            val tipoData = filtrosLinhas["tipo_data"] as? String ?: "1"
            val dataInicial = filtrosLinhas["data_inicial"] as? Calendar
                ?: Calendar.getInstance().adiciona(Calendar.YEAR, -5)
            val dataFinal = filtrosLinhas["data_final"] as? Calendar ?: Calendar.getInstance()
            VendaDAO.getLinhasMaisVendidas(
                applicationContext,
                pag,
                tipoData = tipoData,
                geral = geral,
                ordenacao = ordenacao,
                dataInicial = dataInicial,
                dataFinal = dataFinal,
                representadas = filtroRepresentadas,
                prepostos = filtroPrepostos,
                clientes = filtroClientes
            ) { cod, msg, objs ->
                runOnUiThread {
                    // A reload has happened since this request began, so its page belongs to old
                    // filters and is dropped. That reload's own callback clears the spinner and
                    // the loading flag.
                    if (geracao != geracaoLinhas) return@runOnUiThread
                    if (cod == 0) {
                        if (objs != null) {
                            // The old size is captured before addAll; adapter positions are list
                            // index + 1 (the control row is position 0), so 20 items plus 10 new
                            // ones inserts positions 21 to 30. Position 0 is rebound as well.
                            val index = adapter.linhas.size; adapter.linhas.addAll(objs)
                            adapter.notifyItemRangeInserted(index + 1, objs.size); adapter.notifyItemChanged(
                                0
                            )
                            if (objs.isEmpty()) {
                                carregouTudoLinhas = true
                            }
                        }
                    } else {
                        // Undoing the increment lets the next scroll ask for the same page again
                        // instead of skipping it.
                        paginaLinhas--
                        Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                    }
                    refreshLayout.isRefreshing = false
                    carregandoLinhas = false
                }
            }
        }.start()
    }

    /**
     * Same steps as carregaMaisLinhas for the references list, with paginaRefs, geracaoRefs and
     * carregandoRefs.
     */
    private fun carregaMaisReferencias() {
        if (carregandoRefs) return
        refreshLayout.isRefreshing = true
        carregandoRefs = true
        paginaRefs++
        val geracao = geracaoRefs
        var filtroRepresentadas = filtrosReferencias["representadas"] as? ArrayList<Representada>
        if (filtroRepresentadas?.size == representadas?.size) filtroRepresentadas = null
        var filtroClientes = filtrosReferencias["clientes"] as? ArrayList<Empresa>
        if (filtroClientes?.size == clientes?.size) filtroClientes = null
        var filtroPrepostos = filtrosReferencias["prepostos"] as? ArrayList<Empresa>
        if (filtroPrepostos?.size == prepostos?.size) filtroPrepostos = null
        Thread {
            val pag = paginaRefs
            val geral = filtrosReferencias["geral"] as? String ?: "1"
            val ordenacao = filtrosReferencias["ordenacao"] as? String ?: ""
            val tipoData = filtrosReferencias["tipo_data"] as? String ?: "1"
            val dataInicial = filtrosReferencias["data_inicial"] as? Calendar
                ?: Calendar.getInstance().adiciona(Calendar.YEAR, -5)
            val dataFinal = filtrosReferencias["data_final"] as? Calendar ?: Calendar.getInstance()
            VendaDAO.getReferenciasMaisVendidas(
                applicationContext,
                pag,
                tipoData = tipoData,
                geral = geral,
                ordenacao = ordenacao,
                dataInicial = dataInicial,
                dataFinal = dataFinal,
                representadas = filtroRepresentadas,
                prepostos = filtroPrepostos,
                clientes = filtroClientes
            ) { cod, msg, objs ->
                runOnUiThread {
                    // Drops a page requested before the latest carregarReferencias, since it was
                    // built from the old filters.
                    if (geracao != geracaoRefs) return@runOnUiThread
                    if (cod == 0) {
                        if (objs != null) {
                            val index = adapter.referencias.size; adapter.referencias.addAll(objs)
                            // Positions are list index + 1 because of the control row at position
                            // 0, which is also rebound.
                            adapter.notifyItemRangeInserted(index + 1, objs.size); adapter.notifyItemChanged(
                                0
                            )
                            if (objs.isEmpty()) {
                                carregouTudoRefs = true
                            }
                        }
                    } else {
                        paginaRefs--
                        Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                    }
                    refreshLayout.isRefreshing = false
                    carregandoRefs = false
                }
            }
        }.start()
    }

    /**
     * Initial load. It starts page 1 of both report lists, then on a background thread requests
     * the three filter option lists, showing the progress bar until the last of them arrives.
     */
    private fun carregarDados() {
        refreshLayout.isRefreshing = true
        progressBarLinhasReferencias.visibility = View.VISIBLE
        carregandoFiltros = true
        // Each flag marks one option list as arrived. Only the callback that finds all three set
        // clears carregandoFiltros and hides the progress bar, on the UI thread.
        var carregouRepresentadas = false; var carregouPrepostos = false; var carregouClientes =
        false
        carregarLinhas(); carregarReferencias()
        Thread {
            PessoaDao.getRepresentadasUsuario(applicationContext) { cod, msg, objs ->
                representadas = objs as? ArrayList<Representada>
                // The callbacks ignore cod and msg. If objs is not an ArrayList, representadas
                // becomes null and both filter maps receive empty lists.
                representadas?.sortBy { it.nome }
                // Each filter map gets its own new ArrayList holding every option, so everything
                // starts selected. The size comparison in the load methods then turns this full
                // selection into null.
                filtrosReferencias["representadas"] = ArrayList<Representada>()
                (filtrosReferencias["representadas"] as? ArrayList<Representada>)?.addAll(
                    representadas ?: arrayListOf()
                )
                filtrosLinhas["representadas"] = ArrayList<Representada>()
                (filtrosLinhas["representadas"] as? ArrayList<Representada>)?.addAll(
                    representadas ?: arrayListOf()
                )
                carregouRepresentadas = true
                if (carregouRepresentadas && carregouPrepostos && carregouClientes) runOnUiThread {
                    carregandoFiltros = false
                    progressBarLinhasReferencias.visibility = View.GONE
                }
            }
            PessoaDao.getRepresentantePreposto(applicationContext) { cod, msg, objs ->
                prepostos = objs as? ArrayList<Empresa>
                // Prepostos and clientes are sorted by razaoSocial, where representadas used nome.
                prepostos?.sortBy { it.razaoSocial }
                filtrosReferencias["prepostos"] = ArrayList<Empresa>()
                (filtrosReferencias["prepostos"] as? ArrayList<Empresa>)?.addAll(
                    prepostos ?: arrayListOf()
                )
                filtrosLinhas["prepostos"] = ArrayList<Empresa>()
                (filtrosLinhas["prepostos"] as? ArrayList<Empresa>)?.addAll(
                    prepostos ?: arrayListOf()
                )
                carregouPrepostos = true
                if (carregouRepresentadas && carregouPrepostos && carregouClientes) runOnUiThread {
                    carregandoFiltros = false
                    progressBarLinhasReferencias.visibility = View.GONE
                }
            }
            EmpresaDAO.getClientesBasico(applicationContext) { cod, msg, objs ->
                clientes = objs as? ArrayList<Empresa>
                clientes?.sortBy { it.razaoSocial }
                filtrosReferencias["clientes"] = ArrayList<Empresa>()
                (filtrosReferencias["clientes"] as? ArrayList<Empresa>)?.addAll(
                    clientes ?: arrayListOf()
                )
                filtrosLinhas["clientes"] = ArrayList<Empresa>()
                (filtrosLinhas["clientes"] as? ArrayList<Empresa>)?.addAll(
                    clientes ?: arrayListOf()
                )
                carregouClientes = true
                if (carregouRepresentadas && carregouPrepostos && carregouClientes) runOnUiThread {
                    carregandoFiltros = false
                    progressBarLinhasReferencias.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Adjusts the base count by screen size and then scales it by 1.6 in landscape, truncating.
     * With base 2: xlarge gives 4 (landscape 6), large gives 3 (landscape 4), normal or undefined
     * gives 2 (landscape 3), and small gives 1 (landscape 1).
     */
    private fun calculateNumberOfColumns(base: Int): Int {
        var columns = base

        val xlargeBucket = 2

        // Adjust the column count to the screen size category
        when (getScreenSizeCategory()) {
            "xlarge" -> columns += 1 * xlargeBucket
            "large" -> columns += 1
            "small" -> if (columns > 1) columns -= 1
        }

        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return (columns * 1.6).toInt()
        }

        return columns
    }

    /**
     * Masks screenLayout down to its size bits and maps them to the names calculateNumberOfColumns
     * matches on; any other value becomes "undefined", which leaves the column count unchanged.
     */
    private fun getScreenSizeCategory(): String {
        when (this.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> return "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> return "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> return "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> return "xlarge"
            else -> return "undefined"
        }
    }

    /**
     * Replaces the filter map of the mode currently shown and fully reloads only that list; the
     * other mode keeps its own filters and items.
     */
    override fun aplicarFiltro(filtros: HashMap<String, Any?>) {
        if (adapter.modo == RecyclerViewAdapterLinhasReferencias.Modo.linhas) {
            filtrosLinhas = filtros
            carregarLinhas()
        } else {
            filtrosReferencias = filtros
            carregarReferencias()
        }
    }

}
