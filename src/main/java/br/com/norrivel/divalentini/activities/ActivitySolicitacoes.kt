/*
 * Lists Solicitacao items in a vertical list with dividers and opens a detail screen for the one
 * tapped. The CarregaSolicitacoes task loads them through SolicitacaoDAO, keeps them in
 * mSolicitacoes, fills the adapter and switches the screen between the progress bar, the list and
 * an info text. Tapping an item starts ActivitySolicitacao for a result under request code 257.
 * When that screen finishes with RESULT_OK, the whole list is loaded again and any "mensagem"
 * extra it returned is shown as a toast.
 */
package br.com.norrivel.divalentini.activities

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterSolicitacoes
import br.com.norrivel.divalentini.dao.SolicitacaoDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Solicitacao

import java.lang.ref.WeakReference

class ActivitySolicitacoes : AppCompatActivity(), RecyclerViewAdapterSolicitacoes.itemClickListener {
    private lateinit var mAdapter: RecyclerViewAdapterSolicitacoes
    /**
     * Used both when opening ActivitySolicitacao and when matching its result in onActivityResult.
     */
    private val RESULT_PICK_CADASTRO_SOLICITACAO = 257

    // Lista solicitacoes
    private var mSolicitacoes: ArrayList<Solicitacao> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_solicitacoes)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<RecyclerView>(R.id.recyclerViewSolicitacoes).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewSolicitacoes).layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewSolicitacoes).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        mAdapter = RecyclerViewAdapterSolicitacoes(applicationContext)
        mAdapter.onClickItemListener = this
        findViewById<RecyclerView>(R.id.recyclerViewSolicitacoes).adapter = mAdapter

        // First load. Later loads happen only after the detail screen returns RESULT_OK.
        CarregaSolicitacoes(this).execute()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_solicitacoes, menu)
        // Items from menu_solicitacoes are not matched in onOptionsItemSelected, so they fall
        // through to the default handling.
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the Up arrow is handled, and it closes the screen without setting a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for any other request code are ignored. A detail screen that does not return
        // RESULT_OK leaves the current list unchanged.
        when (requestCode) {
            RESULT_PICK_CADASTRO_SOLICITACAO -> {
                if (resultCode == RESULT_OK){
                    // The reload hides the list and shows the progress bar again until the fresh
                    // data arrives; the toast below appears while it loads.
                    CarregaSolicitacoes(this).execute()

                    if (data != null && data.hasExtra("mensagem")) {
                        Toast.makeText(applicationContext, data.getStringExtra("mensagem"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else ->  return
        }
    }

    /**
     * Passes the tapped item to the detail screen as the "solicitacao" extra and waits for its
     * result under the shared request code.
     */
    override fun clickSelecionaSolicitacao(solicitacacao: Solicitacao, position: Int) {
        val intent = Intent(applicationContext, ActivitySolicitacao::class.java) // Abre a próxima Activity
        intent.putExtra("solicitacao", solicitacacao)
        startActivityForResult(intent, RESULT_PICK_CADASTRO_SOLICITACAO)
    }

    private class CarregaSolicitacoes(activity: ActivitySolicitacoes) : AsyncTask<Any, Void, TranslateMessage?>() {
        /**
         * The activity is held weakly so a running load does not keep a closed screen alive; each
         * callback skips its work once the activity is gone.
         */
        private val mActivityRef: WeakReference<ActivitySolicitacoes> = WeakReference(activity)

        /**
         * Before loading, this hides the info text and the list and shows the progress bar.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            mActivityRef.get()?.let {
                it.findViewById<TextView>(R.id.textViewInfoSolicitacoes).visibility = View.GONE
                it.findViewById<RecyclerView>(R.id.recyclerViewSolicitacoes).visibility = View.GONE
                it.findViewById<ProgressBar>(R.id.progressBarSolicitacoes).visibility = View.VISIBLE
            }
        }

        /**
         * Runs off the main thread; it returns null when the activity no longer exists, and
         * onPostExecute then does nothing.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            mActivityRef.get()?.let {
                return SolicitacaoDAO.getSolicitacoes(it.applicationContext)
            }

            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            mActivityRef.get()?.let {
                if (result != null) {
                    // A codigo of 0 marks success, with the list as the first parameter; any other
                    // code shows the result's mensagem instead.
                    if (result.codigo == 0) {
                        try {
                            @Suppress("UNCHECKED_CAST")
                            val solicitacoes = result.getParam(0) as ArrayList<Solicitacao>
                            // The activity keeps its own reference to the loaded list alongside
                            // the adapter's copy.
                            it.mSolicitacoes = solicitacoes
                            it.mAdapter.atualizaLista(solicitacoes, null)
                            // With no items the list stays hidden and the "none found" text is
                            // shown.
                            if (solicitacoes.size == 0) {
                                it.findViewById<TextView>(R.id.textViewInfoSolicitacoes).text = it.getText(R.string.nenhuma_solicitacao_encontrada)
                                it.findViewById<TextView>(R.id.textViewInfoSolicitacoes).visibility = View.VISIBLE
                            } else {
                                it.findViewById<RecyclerView>(R.id.recyclerViewSolicitacoes).visibility = View.VISIBLE
                            }
                        } catch (e: Exception) {
                            // If the first parameter is not the expected list, the cast fails and
                            // the exception text is shown instead.
                            it.findViewById<TextView>(R.id.textViewInfoSolicitacoes).text = e.localizedMessage
                            it.findViewById<TextView>(R.id.textViewInfoSolicitacoes).visibility = View.VISIBLE
                        }
                    } else {
                        it.findViewById<TextView>(R.id.textViewInfoSolicitacoes).text = result.mensagem
                        it.findViewById<TextView>(R.id.textViewInfoSolicitacoes).visibility = View.VISIBLE
                    }
                    // Reached only for a non-null result, so a null result leaves the progress bar
                    // showing.
                    it.findViewById<ProgressBar>(R.id.progressBarSolicitacoes).visibility = View.GONE
                }
            }
        }
    }
}
