/*
 * Shows two lists in one RecyclerView with a single adapter: clients (Empresa) and groups
 * (RedeLoja), switched by two buttons that set modoSelecionado. Both lists load at startup on
 * background threads through EmpresaDAO, and the callbacks touch views only inside runOnUiThread.
 * Clients are paged by a scroll listener, and a generation counter drops extra pages that arrive
 * after a fresh load has started. The search view, a group tap and the prospect wizard's result
 * all feed new filters into these loaders. The shared flags carregandoClientes and
 * carregandoGrupos decide when the progress bar may hide.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterClientes
import br.com.norrivel.divalentini.dao.EmpresaDAO
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.RedeLoja

import kotlinx.android.synthetic.main.activity_clientes.*

import java.util.Locale

class ActivityClientes : AppCompatActivity(), RecyclerViewAdapterClientes.itemClickListener {

    /**
     * The adapter gets the upper-cased constant name as its label, so "CLIENTES" or "GRUPOS";
     * renaming a constant changes what the adapter receives.
     */
    enum class Modo {
        clientes, grupos
    }

    lateinit var adapter: RecyclerViewAdapterClientes

    /**
     * A first-page load replaces this list, and each later page is appended to it and to
     * adapter.mClientes together.
     */
    var mClientes = arrayListOf<Empresa>()
    var mGrupos = arrayListOf<RedeLoja>()
    var carregandoClientes = false
    var carregandoGrupos = false
    /**
     * Set when a further page comes back empty, which stops scroll paging; only carregarClientes
     * clears it.
     */
    var carregouTudo = false
    var modoSelecionado = Modo.clientes

    // filtro por de dias sem comprar
    var periodoMin = 0;
    /**
     * 0 and 999999 are the no-filter defaults, and carregarGrupos compares against exactly these
     * values to decide whether to sort.
     */
    var periodoMax = 999999

    private lateinit var searchView: SearchView
    private lateinit var btnProcurar: MenuItem
    /**
     * The search terms are kept per mode; null means unfiltered.
     */
    private var searchGrupos: String? = null
    private var searchClientes: String? = null
    /**
     * Once a group is tapped, its codigo goes into every later client load, including searches and
     * further pages.
     */
    private var grupoSelecionado: RedeLoja? = null
    private var pagina = 1
    /**
     * Bumped by each fresh client load; a page request made under an older value is ignored when
     * it returns.
     */
    private var geracaoClientes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clientes)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // This manager is also handed to the scroll listener as a fallback for when the view's own
        // manager isn't a LinearLayoutManager.
        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerViewClientes.setHasFixedSize(true)
        recyclerViewClientes.layoutManager = manager

        adapter = RecyclerViewAdapterClientes(this)
        adapter.onClickItemListener = this
        recyclerViewClientes.adapter = adapter
        recyclerViewClientes.addOnScrollListener(OnScrollListener(manager))

        // A missing extra falls back to the no-filter defaults.
        periodoMax = intent.getIntExtra("max_periodo", 999999)
        periodoMin = intent.getIntExtra("min_periodo", 0)

        // Both loads run at once, and the progress bar stays until whichever finishes last.
        carregarClientes()
        carregarGrupos()

        floatingActionButtonAddProspectos.setOnClickListener {
            startActivityForResult(Intent(applicationContext, ActivityWizardProspectos::class.java), Keys.ADD_PROSPECTOS)
        }

        btnClientes.isSelected = modoSelecionado == Modo.clientes
        btnGrupos.isSelected = modoSelecionado == Modo.grupos
        btnClientes.setOnClickListener {
            // Tapping the active mode again does nothing, so its list and scroll state are kept.
            if (modoSelecionado == Modo.clientes) return@setOnClickListener
            modoSelecionado = ActivityClientes.Modo.clientes
            btnClientes.isSelected = true
            btnGrupos.isSelected = false

            // The same adapter is re-attached with a fresh layout manager, so the list starts
            // again from its first row; the scroll listener reads recyclerView.layoutManager, so
            // it follows the new manager.
            recyclerViewClientes.swapAdapter(adapter, false)
            recyclerViewClientes.layoutManager = LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false)
            // The cached list is shown without a reload.
            adapter.atualizaLista(mClientes, null, modoSelecionado.name.toUpperCase(Locale.ROOT))
            // While a load is running, both views stay hidden and the load's callback reveals the
            // right one.
            if (carregandoClientes) {
                textViewClientes.visibility = View.GONE
                recyclerViewClientes.visibility = View.GONE
            } else if (mClientes.isEmpty()) {
                textViewClientes.text = getString(R.string.nenhum_cliente_encontrado)
                textViewClientes.visibility  = View.VISIBLE
                recyclerViewClientes.visibility = View.GONE
            } else {
                textViewClientes.visibility  = View.GONE
                recyclerViewClientes.visibility = View.VISIBLE
            }
        }

        btnGrupos.setOnClickListener {
            if (modoSelecionado == Modo.grupos) return@setOnClickListener
            modoSelecionado = ActivityClientes.Modo.grupos
            btnClientes.isSelected = false
            btnGrupos.isSelected = true

            recyclerViewClientes.swapAdapter(adapter, false)
            recyclerViewClientes.layoutManager = LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false)
            // This mirrors the clients branch, using the cached groups list and groups loading
            // flag.
            adapter.atualizaListaGrupos(mGrupos, null, modoSelecionado.name.toUpperCase(Locale.ROOT))
            if (carregandoGrupos) {
                textViewClientes.visibility = View.GONE
                recyclerViewClientes.visibility = View.GONE
            } else if (mGrupos.isEmpty()) {
                textViewClientes.text = getString(R.string.nenhum_grupo_encontrado)
                textViewClientes.visibility  = View.VISIBLE
                recyclerViewClientes.visibility = View.GONE
            } else {
                textViewClientes.visibility  = View.GONE
                recyclerViewClientes.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_clientes, menu)
        if (menu != null) {
            // searchView is lateinit and first set here, so clickItemGrupo relies on the menu
            // having been created.
            btnProcurar = menu.findItem(R.id.btn_procurar)
            searchView = btnProcurar.actionView as SearchView
            val txtProcurar: String = getString(R.string.procurar)

            searchView.queryHint = txtProcurar
            searchView.isIconified = false
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // A submit saves the term for the current mode only and reloads that mode;
                // returning false lets SearchView's default handling run too.
                override fun onQueryTextSubmit(s: String?): Boolean {
                    if (modoSelecionado == Modo.clientes) {
                        searchClientes = s
                        carregarClientes()
                    } else {
                        searchGrupos = s
                        carregarGrupos()
                    }
                    return false
                }

                override fun onQueryTextChange(s: String?): Boolean {
                    // Only clearing the text triggers a reload that drops the filter; typing alone
                    // loads nothing.
                    if (s == null || s.isEmpty()) {
                        if (modoSelecionado == Modo.clientes) {
                            searchClientes = null
                            carregarClientes()
                        } else {
                            searchGrupos = null
                            carregarGrupos()
                        }
                    }
                    return false
                }
            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        escondeTeclado()
        super.onPause()
    }

    /**
     * Prospects open the wizard for a result, so an OK return reloads clients; other entries open
     * the client screen with no result expected.
     */
    override fun clickItemCliente(loja: Empresa) {
        if (loja.isPreposto){
            val intent = Intent(this.applicationContext, ActivityWizardProspectos::class.java)
            intent.putExtra("idPessoa", loja.id)
            startActivityForResult(intent, Keys.ADD_PROSPECTOS)
        } else {
            val intent = Intent(this.applicationContext, ActivityCliente::class.java)
            intent.putExtra("idPessoa", loja.id)
            startActivity(intent)
        }
    }

    /**
     * This switches to clients mode and loads the tapped group's clients; the search term kept in
     * searchClientes still applies.
     */
    override fun clickItemGrupo(grupo: RedeLoja) {
        modoSelecionado = ActivityClientes.Modo.clientes
        btnClientes.isSelected = true
        btnGrupos.isSelected = false
        searchView.isIconified = false
        grupoSelecionado = grupo
        escondeTeclado()
        carregarClientes()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result from the wizard restarts the client list from page 1.
        if (resultCode == Activity.RESULT_OK && requestCode == Keys.ADD_PROSPECTOS) carregarClientes()
    }

    /**
     * With no focused view there is no window token, so nothing is hidden; failures are only
     * printed.
     */
    private fun escondeTeclado() {
        val view = this.currentFocus
        if (view != null) {
            try {
                val imm = application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private inner class OnScrollListener(val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
        val visibleThreshold = 10
        var lastVisibleItem = 0
        var totalItemCount = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Paging is checked only on downward scrolls and while more pages may exist.
            if (dy > 0 && !carregouTudo) {//dy > 0 é para verificar se é scroll para baixo
                val gerenciador = recyclerView.layoutManager as? LinearLayoutManager ?: layoutManager
                totalItemCount = gerenciador.itemCount
                lastVisibleItem = gerenciador.findLastVisibleItemPosition()
                // With threshold 10, 40 items and the last visible at position 30, 40 <= 40 fires
                // the next page. Groups are never paged, and the loading flag prevents overlapping
                // requests.
                if (!carregandoClientes && modoSelecionado == Modo.clientes &&  totalItemCount <= lastVisibleItem + visibleThreshold)
                    carregarMaisClientes()
            }
        }
    }

    /**
     * Fresh client load. It hides the views only in clients mode, so a group list on screen isn't
     * blanked, but it always shows the progress bar.
     */
    private fun carregarClientes()  {
        if (modoSelecionado == Modo.clientes) {
            textViewClientes.visibility = View.GONE
            recyclerViewClientes.visibility = View.GONE
        }
        progressBarClientes.visibility = View.VISIBLE
        // Any fresh search, group pick or wizard result restarts from the first page, with paging
        // open again; only carregarMaisClientes advances pagina.
        pagina = 1
        carregouTudo = false
        // This invalidates any page request still running from the previous query.
        geracaoClientes++
        carregandoClientes = true
        // The DAO runs off the main thread; the results are applied inside runOnUiThread because
        // they change views and adapter state.
        Thread(Runnable {
            EmpresaDAO.getClientes(applicationContext, searchClientes, grupoSelecionado?.codigo, pagina, periodoMax, periodoMin) { resultado, msg, objetos ->
                runOnUiThread {
                    // A resultado of 0 means success; anything else shows the returned msg in
                    // place of the list.
                    if (resultado == 0) {
                        try {
                            // A result that isn't an ArrayList leaves the previous list in place.
                            val clientes = objetos as? ArrayList<Empresa>
                            if (clientes != null) this.mClientes = clientes
                            adapter.atualizaLista(mClientes, null, modoSelecionado.name.toUpperCase(Locale.ROOT))
                            if (modoSelecionado == Modo.clientes) {
                                if (mClientes.isEmpty()) {
                                    textViewClientes.text = applicationContext.getString(R.string.nenhum_cliente_encontrado)
                                    textViewClientes.visibility = View.VISIBLE
                                } else
                                    recyclerViewClientes.visibility = View.VISIBLE
                            }
                        } catch (e: Exception) {
                            // A processing error is shown in the empty-state text, but only while
                            // clients mode is visible.
                            if (modoSelecionado == Modo.clientes) {
                                textViewClientes.text = e.localizedMessage
                                textViewClientes.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        if (modoSelecionado == Modo.clientes) {
                            textViewClientes.text = msg
                            textViewClientes.visibility = View.VISIBLE
                        }
                    }
                    // After this, the bar hides only if groups aren't still loading.
                    carregandoClientes = false
                    if (!carregandoClientes && !carregandoGrupos) progressBarClientes.visibility = View.GONE
                }
            }
        }).start()
    }

    /**
     * Next page. pagina is raised before the thread starts, so the request asks for the
     * incremented page.
     */
    private fun carregarMaisClientes() {
        progressBarClientes.visibility = View.VISIBLE
        pagina++
        carregandoClientes = true
        // The generation is captured now and compared when the result arrives: if a search moved
        // it from 3 to 4 meanwhile, this page is discarded.
        val geracao = geracaoClientes
        Thread(Runnable {
            EmpresaDAO.getClientes(applicationContext, searchClientes, grupoSelecionado?.codigo, pagina, periodoMax, periodoMin) { resultado, msg, objetos ->
                runOnUiThread {
                    if (geracao != geracaoClientes) return@runOnUiThread
                    if (resultado == 0) {
                        try {
                            val clientes = objetos as? ArrayList<Empresa>
                            if (clientes != null) {
                                // An empty page means the server has no more, so paging stops.
                                if (clientes.isEmpty()) {
                                    carregouTudo = true
                                } else {
                                    // The insert position is the old size: with 20 rows and 10 new
                                    // ones, rows 20 to 29 are announced as inserted, so existing
                                    // rows aren't rebound.
                                    val posicaoPrimeiroItemNovo = mClientes.size
                                    adapter.mClientes.addAll(clientes)
                                    this.mClientes.addAll(clientes)
                                    adapter.notifyItemRangeInserted(posicaoPrimeiroItemNovo,clientes.size)
                                }
                            }
                        } catch (e: Exception) {
                            // Paging errors show a toast and keep the rows already loaded.
                            e.printStackTrace()
                            Toast.makeText(applicationContext, R.string.erro_processar_dados_servidor, Toast.LENGTH_SHORT).show()
                        }
                    } else
                        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()

                    carregandoClientes = false
                    if (!carregandoClientes && !carregandoGrupos) progressBarClientes.visibility = View.GONE
                }
            }
        }).start()
    }

    /**
     * Groups load. It hides both views whatever the mode, and its callback reveals them only in
     * groups mode.
     */
    private fun carregarGrupos()  {
        textViewClientes.visibility = View.GONE
        recyclerViewClientes.visibility = View.GONE
        progressBarClientes.visibility = View.VISIBLE
        carregandoGrupos = true
        Thread(Runnable {
            EmpresaDAO.getGrupos(applicationContext, searchGrupos, periodoMax, periodoMin) { resultado, msg, objetos ->
                runOnUiThread {
                    if (resultado == 0) {
                        try {
                            val grupos = objetos as? ArrayList<RedeLoja>
                            if (grupos != null) {
                                // Sorting happens only when a period filter differs from the
                                // defaults: ascending by diasSemComprar and then reversed, so 5,
                                // 30, 12 becomes 30, 12, 5.
                                if (periodoMin != 0 || periodoMax != 999999) {
                                    if (grupos.size > 1) {
                                        grupos.sortBy {
                                            it.diasSemComprar
                                        }
                                    }
                                    grupos.reverse()
                                }
                                this.mGrupos = grupos
                            }
                            // The adapter receives the group list even in clients mode; only the
                            // visibility changes below depend on the mode.
                            adapter.atualizaListaGrupos(mGrupos, null, modoSelecionado.name.toUpperCase(Locale.ROOT))
                            if (modoSelecionado == Modo.grupos) {
                                if (mGrupos.isEmpty()) {
                                    textViewClientes.text = applicationContext.getString(R.string.nenhum_grupo_encontrado)
                                    textViewClientes.visibility = View.VISIBLE
                                } else
                                    recyclerViewClientes.visibility = View.VISIBLE
                            }
                        } catch (e: Exception) {
                            // Errors are shown only while groups mode is visible.
                            if (modoSelecionado == Modo.grupos) {
                                if (modoSelecionado == Modo.grupos) {
                                    textViewClientes.text = e.localizedMessage
                                    textViewClientes.visibility = View.VISIBLE
                                }
                            }
                        }
                    } else {
                        if (modoSelecionado == Modo.grupos) {
                            textViewClientes.text = msg
                            textViewClientes.visibility = View.VISIBLE
                        }
                    }
                    // After this, the bar hides only if clients aren't still loading.
                    carregandoGrupos = false
                    if (!carregandoClientes && !carregandoGrupos) progressBarClientes.visibility = View.GONE
                }
            }
        }).start()
    }

}
