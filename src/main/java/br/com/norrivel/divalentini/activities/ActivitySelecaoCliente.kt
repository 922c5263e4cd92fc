/*
 * Lets the user pick a client (Empresa) from a searchable list and hands the choice back to the
 * calling screen as an activity result. onCreate wires the RecyclerView and an adapter whose click
 * callback is this activity, then starts CarregaClientesAsync. That task loads the list in the
 * background through EmpresaDAO, stores it in clientes and fills the adapter. Search text is
 * applied by handing clientes plus the query to the adapter, while the menu and item clicks decide
 * which result code and extras are returned.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewSelecaoClientesAdapter
import br.com.norrivel.divalentini.dao.EmpresaDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import java.lang.ref.WeakReference

class ActivitySelecaoCliente : AppCompatActivity(),
    RecyclerViewSelecaoClientesAdapter.itemClickListener {

    private lateinit var adapter: RecyclerViewSelecaoClientesAdapter
    /**
     * Full, unfiltered client list; it stays empty until the background load succeeds, so typing
     * in the search box before that hands the adapter an empty list.
     */
    private var clientes: ArrayList<Empresa> = arrayListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selecao_cliente)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<RecyclerView>(R.id.recyclerViewSelecaoCliente).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewSelecaoCliente).setHasFixedSize(true)

        adapter = RecyclerViewSelecaoClientesAdapter(applicationContext)
        adapter.onClickItemListener = this
        findViewById<RecyclerView>(R.id.recyclerViewSelecaoCliente).adapter = adapter

        // Started only after the adapter is assigned, because onPostExecute reads it.adapter.
        CarregaClientesAsync(this).execute()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_selecao_cliente, menu)

        menu.findItem(R.id.btn_pesquisar)?.let { item->
            val searchView = item.actionView as SearchView
            searchView.queryHint = getString(R.string.procurar)
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextChange(newText: String?): Boolean {
                    // A null query becomes an empty string; the adapter always receives the
                    // complete clientes list, so each keystroke filters from scratch rather than
                    // narrowing the previous result.
                    val texto = newText?.trim() ?: ""
                    adapter.atualizaLista(clientes, texto)
                    return false
                }
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }
            })
        }
        // The clear button becomes visible only when the caller passed permiteLimpar = true;
        // otherwise it keeps the visibility from the menu resource.
        intent?.let {
            if(it.getBooleanExtra("permiteLimpar", false))
                menu.findItem(R.id.btn_limpar).setVisible(true)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.btn_limpar -> {
                // RESULT_OK with no data Intent, so the caller can tell "clear" apart from a
                // selection by the missing extras.
                setResult(Activity.RESULT_OK)
                finish()
            }
            android.R.id.home ->{
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Holds the activity through a WeakReference so the pending task does not keep it alive; each
     * callback checks get() and does nothing once the activity is gone.
     */
    private class CarregaClientesAsync(activityRef: ActivitySelecaoCliente) : AsyncTask<Any, Any, TranslateMessage?>() {

        private val mActivityRef = WeakReference(activityRef)
        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity : ActivitySelecaoCliente? = mActivityRef.get()
            activity?.let {
                // A codigo of zero or below counts as success. A null result (activity gone during
                // doInBackground) defaults to 2, falls into the else branch and shows a null
                // message.
                if((result?.codigo ?: 2) <= 0) {
                    try {
                        // If param 0 is missing or not an ArrayList, the cast or the list!! below
                        // throws, and the catch shows the exception message instead of the list.
                        val list : ArrayList<Empresa>? = result?.getParam(0) as ArrayList<Empresa>
                        activity!!.clientes = list!!
                        // On an empty list the RecyclerView stays hidden from onPreExecute and
                        // only the message is shown.
                        if(it.clientes.size <= 0) {
                            it.findViewById<TextView>(R.id.textViewInfoSelecaoCliente).text = it.getString(R.string.nenhum_cliente_encontrado)
                            it.findViewById<TextView>(R.id.textViewInfoSelecaoCliente).visibility = View.VISIBLE
                        } else {

                            // A null filter text asks the adapter for the full list.
                            it.adapter.atualizaLista(it.clientes, null)
                            it.findViewById<RecyclerView>(R.id.recyclerViewSelecaoCliente).visibility = View.VISIBLE
                        }
                    } catch (e : Exception){
                        it.findViewById<TextView>(R.id.textViewInfoSelecaoCliente).text = e.localizedMessage
                        it.findViewById<TextView>(R.id.textViewInfoSelecaoCliente).visibility = View.VISIBLE
                    }
                } else {
                    it.findViewById<TextView>(R.id.textViewInfoSelecaoCliente).text = result?.mensagem
                    it.findViewById<TextView>(R.id.textViewInfoSelecaoCliente).visibility = View.VISIBLE
                }

                // Runs after every branch, so the spinner never stays on once the task finishes.
                it.findViewById<ProgressBar>(R.id.progressBarSelecaoCliente).visibility = View.GONE
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = mActivityRef.get()
            activity?.let {
                return EmpresaDAO.getLojasRepresentante(activity.applicationContext)
            }
            return null
        }
        /**
         * Runs on the UI thread before doInBackground, hiding list and message so only the
         * progress bar shows while loading.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity : ActivitySelecaoCliente? = mActivityRef.get()
            activity?.let {
                //esconde a lista e exibe o carregamento
                it.findViewById<RecyclerView>(R.id.recyclerViewSelecaoCliente).visibility = View.GONE
                it.findViewById<TextView>(R.id.textViewInfoSelecaoCliente).visibility = View.GONE
                it.findViewById<ProgressBar>(R.id.progressBarSelecaoCliente).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returns the chosen client's fields as extras with RESULT_OK and closes the screen.
     */
    override fun clickClienteSelecao(cliente: Empresa) {
        val result = Intent()
        result.putExtra("idCliente", cliente.id)
        result.putExtra("razaoSocial", cliente.razaoSocial)
        result.putExtra("cnpj", cliente.cnpj)
        result.putExtra("nomeFantasia", cliente.nomeFantasia)
        result.putExtra("logo", cliente.logo)
        setResult(RESULT_OK, result)
        finish()
    }

}
