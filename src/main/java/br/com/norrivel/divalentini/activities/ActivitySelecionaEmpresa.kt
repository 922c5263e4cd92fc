/*
 * Shows a list of companies (Empresa) and returns the user's choice to the calling screen as an
 * activity result. onCreate reads the "multiplo" extra to set single or multiple selection, wires
 * the adapter and button, and starts CarregaEmpresaAsync. The loader fills the shared `empresas`
 * list, removes any ids passed in "exclui_empresas", and hands the list to the adapter. The search
 * box refilters that same list. A single pick returns "id_empresa" through the adapter's click
 * callback, a multiple pick returns "id_empresas" from the button, and the clear menu item returns
 * RESULT_OK with no data.
 */
package br.com.norrivel.divalentini.activities

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterEmpresas
import br.com.norrivel.divalentini.dao.EmpresaDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa

import java.lang.ref.WeakReference

class ActivitySelecionaEmpresa : AppCompatActivity(), RecyclerViewAdapterEmpresas.itemClickListener  {

    private lateinit var adapter: RecyclerViewAdapterEmpresas
    /**
     * Starts empty and is replaced by the loader; search filters against it, so typing before
     * loading ends filters an empty list.
     */
    private var empresas: ArrayList<Empresa> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seleciona_empresa)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<RecyclerView>(R.id.recyclerViewSelcEmpresa).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewSelcEmpresa).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewSelcEmpresa).addItemDecoration(DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL))

        adapter = RecyclerViewAdapterEmpresas(applicationContext)
        adapter.onClickItemListener = this
        // Defaults to false when the caller omits "multiplo"; this sets the subtitle below, and
        // the loader also reads the extra to decide whether the select button is shown.
        adapter.selecaoMultipla = intent.getBooleanExtra("multiplo", false)

        findViewById<RecyclerView>(R.id.recyclerViewSelcEmpresa).adapter = adapter


        // Hands over the adapter's current selection; the button is only made visible in multiple
        // mode.
        findViewById<Button>(R.id.btnSelecionar).setOnClickListener {
            clickSelecionaEmpresas(adapter.selecionadas)
        }

        if (adapter.selecaoMultipla) {
            supportActionBar?.setSubtitle(R.string.seleciona_uma_ou_mais_empresas)
        } else {
            supportActionBar?.setSubtitle(R.string.seleciona_uma_empresa)
        }

        CarregaEmpresaAsync(this).execute()
    }
    
    /**
     * Keeps the activity through a WeakReference, and each callback does nothing once it is gone.
     * onPreExecute shows the progress bar, doInBackground queries the DAO, then onPostExecute
     * fills the screen.
     */
    private class CarregaEmpresaAsync(activityRef: ActivitySelecionaEmpresa) : AsyncTask<Any, Any, TranslateMessage>() {

        private val mActivityRef = WeakReference(activityRef)

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            mActivityRef.get()?.run { 
                // A codigo above zero is an error. A null result, returned when the activity was
                // gone during loading, defaults to 2 and takes this path with a null message;
                // codigo 0 means success.
                if ((result?.codigo ?: 2) > 0) {
                    findViewById<TextView>(R.id.textViewInfoSelcEmpresa).text = result?.mensagem
                    findViewById<TextView>(R.id.textViewInfoSelcEmpresa).visibility = View.VISIBLE
                } else {
                    try {
                        // Parameter 0 is cast to the company list; a failed cast is caught below
                        // and its message is shown in the info text.
                        empresas = result?.getParam(0) as ArrayList<Empresa>

                        // remove da lista as empresas informadas para exclusão
                        if (intent.hasExtra("exclui_empresas")) {
                            val idsExcluidos = intent.getIntegerArrayListExtra("exclui_empresas")
                            if (!idsExcluidos.isNullOrEmpty()) {
                                for (id in idsExcluidos) {
                                    // Only the first company with each id is removed, and ids not
                                    // found are ignored. For example, excluding [3, 7] from ids
                                    // [1, 3, 5] leaves [1, 5].
                                    val idx = empresas.indexOfFirst { it.id == id }
                                    if (idx != -1) {
                                        empresas.removeAt(idx)
                                    }
                                }
                            }
                        }


                        if (empresas.size < 1) {
                            findViewById<TextView>(R.id.textViewInfoSelcEmpresa).text = getString(R.string.nenhuma_empresa_encontrada)
                            findViewById<TextView>(R.id.textViewInfoSelcEmpresa).visibility = View.VISIBLE
                        } else {
                            // A null filter shows the whole list.
                            adapter.atualizaLista(empresas, null)
                            findViewById<RecyclerView>(R.id.recyclerViewSelcEmpresa).visibility = View.VISIBLE
                        }
                        if (intent.getBooleanExtra("multiplo", false)) {
                            findViewById<Button>(R.id.btnSelecionar).visibility = View.VISIBLE
                        } else {
                            findViewById<Button>(R.id.btnSelecionar).visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        findViewById<TextView>(R.id.textViewInfoSelcEmpresa).text = e.localizedMessage
                        findViewById<TextView>(R.id.textViewInfoSelcEmpresa).visibility = View.VISIBLE
                    }
                }
                // Runs after the success, empty and error paths alike, so the spinner never stays
                // visible.
                findViewById<ProgressBar>(R.id.progressBarSelecEmpresa).visibility = View.GONE
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            mActivityRef.get()?.run {
                // The return inside the inline run leaves doInBackground itself; the null below is
                // reached only when the activity was already collected.
                return EmpresaDAO.getLojasRepresentante(applicationContext)
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            mActivityRef.get()?.run {
                findViewById<RecyclerView>(R.id.recyclerViewSelcEmpresa).visibility = View.GONE
                findViewById<TextView>(R.id.textViewInfoSelcEmpresa).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBarSelecEmpresa).visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_seleciona_empresa, menu)

        menu.findItem(R.id.btn_pesquisar)?.let {
            (it.actionView as SearchView).apply {
                queryHint = getString(R.string.procurar)

                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return false
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        // A null query becomes an empty string; each change refilters the full
                        // list, not the previous result.
                        val str = newText?.trim() ?: ""
                        adapter.atualizaLista(empresas, str)
                        return false
                    }
                })
            }
        }

        // Shows the clear item only when the caller sets "permiteLimpar"; otherwise its visibility
        // comes from the menu resource.
        if (intent?.getBooleanExtra("permiteLimpar", false) == true) {
            menu.findItem(R.id.btn_limpar).isVisible = true
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
            }

            R.id.btn_limpar -> {
                // Returns RESULT_OK without an Intent, so the caller can tell a clear from a
                // selection by the missing data.
                setResult(RESULT_OK)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The adapter calls this when an item is tapped; it returns a single id with "multiplo" false
     * and closes the screen.
     */
    override fun clickSelecionaEmpresa(loja: Empresa) {
        Intent().apply {
            putExtra("multiplo", false)
            putExtra("id_empresa", loja.id)
        }.also { 
            setResult(RESULT_OK, it)
            finish()
        }
    }

    private fun clickSelecionaEmpresas(lojas: ArrayList<Empresa>) {
        
        // An empty selection shows a toast and keeps the screen open instead of returning a
        // result.
        if (lojas.isEmpty()) {
            Toast.makeText(applicationContext, R.string.nenhuma_empresa_selecionada, Toast.LENGTH_SHORT).show()
            return
        }
        
        Intent().apply {
            putExtra("multiplo", true)
            // Ids are copied in the order of the adapter's selection list.
            putExtra("id_empresas", ArrayList<Int>().also {
                lojas.forEach { l -> it.add(l.id) }
            })
        }.also {
            setResult(RESULT_OK, it)
            finish()
        }
    }
}
