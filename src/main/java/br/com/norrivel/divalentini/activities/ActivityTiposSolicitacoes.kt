/*
 * Shows a two-column grid of request types for one category, lets the user filter it from a search
 * box in the app bar, and returns the tapped item to the caller as an activity result. onCreate
 * reads the category id and an optional subtitle from the launching intent, wires the adapter,
 * then starts a background task that loads the list through TipoSolicitacaoDAO. While it runs the
 * task shows only the progress bar, and when it finishes it stores the list in the activity field
 * the search listener filters from. The task holds the activity weakly, so a destroyed activity
 * gets no load and no UI update.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterTiposSolicitacoes
import br.com.norrivel.divalentini.dao.TipoSolicitacaoDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.TiposSolicitacoes

import java.lang.ref.WeakReference

class ActivityTiposSolicitacoes : AppCompatActivity(),
        RecyclerViewAdapterTiposSolicitacoes.itemClickListener {

    private lateinit var mAdapter: RecyclerViewAdapterTiposSolicitacoes
    /**
     * Falls back to 0 when the intent lacks "id_categoria_tipo_solicitacao", and that 0 reaches
     * the DAO unchanged.
     */
    private var mIdCategoria: Long = 0
    /**
     * Full unfiltered list that every search change filters from, so narrowing a query never
     * shrinks the source. It starts empty, so typing before the load ends shows nothing.
     */
    private var mTiposSolicitacoes: ArrayList<TiposSolicitacoes> = ArrayList()
    /**
     * Used only to fill the empty-list message.
     */
    private var titulo: String = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tipos_solicitacoes)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setSubtitle(R.string.selecione_um_item)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        mIdCategoria = intent.getLongExtra("id_categoria_tipo_solicitacao", 0)
        if (intent.hasExtra("subtitulo")) {
            actionBar?.subtitle = intent.getStringExtra("subtitulo")
            titulo = intent.getStringExtra("subtitulo") ?: ""
        }
        // Covers both a missing extra and one that held null or an empty string.
        if (TextUtils.isEmpty(titulo)) {
            titulo = this.getString(R.string.esta_solicitacao)
        }
        findViewById<RecyclerView>(R.id.recyclerViewTiposSolicitacoes).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewTiposSolicitacoes).layoutManager = GridLayoutManager(applicationContext, 2)
        mAdapter = RecyclerViewAdapterTiposSolicitacoes(applicationContext)
        mAdapter.onClickItemListener = this
        findViewById<RecyclerView>(R.id.recyclerViewTiposSolicitacoes).adapter = mAdapter

        // Started after the adapter is assigned, because onPostExecute hands the loaded list to
        // mAdapter.
        CarregaTiposSolicitacoes(this).execute()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen without setResult, so the caller receives a cancelled result.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_tipos_solicitacoes, menu)
        val menuItem: MenuItem? = menu?.findItem(R.id.btn_procurar)
        if (menuItem != null) {
            val searchView: SearchView = menuItem.actionView as SearchView
            searchView.queryHint = this.getString(R.string.procurar)
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Each change refilters from the full list with trimmed text, and a null query
                    // becomes an empty string; returning false keeps the search view's default
                    // handling.
                    mAdapter.atualizaLista(mTiposSolicitacoes, newText?.trim() ?: "")
                    return false
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }
            })
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The chosen item goes back under the key "tipo_solicitacao"; position is not used.
     */
    override fun clickSelecionaTipoSolicitacao(tipoSolicitacao: TiposSolicitacoes, position: Int) {
        val it = Intent()
        it.putExtra("tipo_solicitacao", tipoSolicitacao)
        setResult(Activity.RESULT_OK, it)
        finish()
    }

    private class CarregaTiposSolicitacoes(activity: ActivityTiposSolicitacoes)
        : AsyncTask<Any, Void, TranslateMessage?>() {
        private val mActivityRef: WeakReference<ActivityTiposSolicitacoes> =
                WeakReference(activity)

        /**
         * Runs off the main thread and returns null when the activity is already gone.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity: ActivityTiposSolicitacoes? = mActivityRef.get()
            return activity?.run {
                TipoSolicitacaoDAO.getTiposSolicitacoes(this.applicationContext, mIdCategoria)
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val activity: ActivityTiposSolicitacoes? = mActivityRef.get()
            activity?.run {
                findViewById<TextView>(R.id.textViewInfoTiposSolicitacoes).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerViewTiposSolicitacoes).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBarTiposSolicitacoes).visibility = View.VISIBLE
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity: ActivityTiposSolicitacoes? = mActivityRef.get()
            if (activity != null && result != null) {
                // A codigo of 0 takes the success path; any other value shows result.mensagem in
                // the info text.
                if (result.codigo == 0) {
                    try {
                        // If parameter 0 is not an ArrayList the cast throws, and the catch below
                        // shows the exception message instead of the grid.
                        activity.mTiposSolicitacoes = result.getParam(0) as ArrayList<TiposSolicitacoes>
                        // A null filter shows the whole list.
                        activity.mAdapter.atualizaLista(activity.mTiposSolicitacoes, null)
                        // With no items the message is formatted with the upper-cased title, so a
                        // subtitle "abc" appears as "ABC".
                        if (activity.mTiposSolicitacoes.size == 0) {
                            activity.findViewById<TextView>(R.id.textViewInfoTiposSolicitacoes).text =
                                    String.format(activity.getString(R.string.nenhum_item_encontrado),
                                            activity.titulo.toUpperCase())
                            activity.findViewById<TextView>(R.id.textViewInfoTiposSolicitacoes).visibility = View.VISIBLE
                        } else {
                            activity.findViewById<RecyclerView>(R.id.recyclerViewTiposSolicitacoes).visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        activity.findViewById<TextView>(R.id.textViewInfoTiposSolicitacoes).text = e.localizedMessage
                        activity.findViewById<TextView>(R.id.textViewInfoTiposSolicitacoes).visibility = View.VISIBLE
                    }
                } else {
                    activity.findViewById<TextView>(R.id.textViewInfoTiposSolicitacoes).text = result.mensagem
                    activity.findViewById<TextView>(R.id.textViewInfoTiposSolicitacoes).visibility = View.VISIBLE
                }
                // Reached on every branch once both the activity and the result exist; a null
                // result leaves the progress bar visible.
                activity.findViewById<ProgressBar>(R.id.progressBarTiposSolicitacoes).visibility = View.GONE
            }
        }
    }

}
