/*
 * Lists the available training categories and opens ActivityTreinamentos for the tapped one.
 * onCreate sets up the RecyclerView with this activity as the click listener and then calls
 * carregaCategorias. carregaCategorias calls TreinamentoDAO.getCategorias from a new thread and,
 * on the UI thread, fills the adapter, shows the empty-list text, or shows the returned error
 * message.
 */
package br.com.norrivel.divalentini.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterTreinamentosCategorias
import br.com.norrivel.divalentini.dao.TreinamentoDAO
import br.com.norrivel.divalentini.model.TreinamentoCategoria

/**
 * Activity que exibirá a listagem de categorias de treinamento disponíveis
 */
class ActivityTreinamentosCategorias : AppCompatActivity(), RecyclerViewAdapterTreinamentosCategorias.OnTreinamentoCategoriasClickListner {

    /**
     * Created in onCreate before carregaCategorias, because the load callback replaces its
     * treinamentosCategorias list.
     */
    lateinit var adapter: RecyclerViewAdapterTreinamentosCategorias

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_treinamentos_categorias)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        adapter = RecyclerViewAdapterTreinamentosCategorias(applicationContext)
        // Routes taps on a category to onClickItem below.
        adapter.onTreinamentoCategoriasClickListner = this
        val layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)

        // This layout reuses the recyclerViewTreinamentos, progressBarTreinamentos and
        // textViewTreinamentos ids.
        findViewById<RecyclerView>(R.id.recyclerViewTreinamentos).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewTreinamentos).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerViewTreinamentos).adapter = adapter

        carregaCategorias()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Packs the category into a Bundle under "args" and "categoria", the exact keys
     * ActivityTreinamentos.onCreate reads; if either key changes, that screen finds no category
     * and loads with id 0.
     */
    override fun onClickItem(treinamentoCategoria: TreinamentoCategoria) {
        val intent = Intent(applicationContext, ActivityTreinamentos::class.java)
        val args = Bundle()
        args.putSerializable("categoria", treinamentoCategoria)
        intent.putExtra("args", args)
        startActivity(intent)
    }

    /**
     * Shows the progress bar and hides the message first; each callback branch hides the progress
     * bar again.
     */
    private fun carregaCategorias(){
        findViewById<ProgressBar>(R.id.progressBarTreinamentos).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewTreinamentos).visibility = View.GONE

        val t = this
        Thread {
            val context = t.applicationContext
            TreinamentoDAO.getCategorias(context) { resultado, mensagem, lista ->

                t.runOnUiThread {
                    // A resultado of 0 means success; any other value shows mensagem.
                    if(resultado == 0){

                        // A null or empty list shows the same "no trainings found" string as the
                        // trainings screen.
                        if(lista != null && lista.isNotEmpty()){
                            // The list is replaced as a whole, so notifyDataSetChanged redraws
                            // every row.
                            adapter.treinamentosCategorias = lista

                            adapter.notifyDataSetChanged()
                            findViewById<ProgressBar>(R.id.progressBarTreinamentos).visibility = View.GONE
                            findViewById<TextView>(R.id.textViewTreinamentos).visibility = View.GONE
                        }else{

                            findViewById<ProgressBar>(R.id.progressBarTreinamentos).visibility = View.GONE
                            findViewById<TextView>(R.id.textViewTreinamentos).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.textViewTreinamentos).text = this.getString(R.string.nenhum_treinamento_foi_encontrado)

                        }

                    }else{

                        findViewById<ProgressBar>(R.id.progressBarTreinamentos).visibility = View.GONE
                        findViewById<TextView>(R.id.textViewTreinamentos).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textViewTreinamentos).text = mensagem

                    }
                }

            }

        }.start()
    }
}
