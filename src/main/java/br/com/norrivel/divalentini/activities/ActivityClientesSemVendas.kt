package br.com.norrivel.divalentini.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterClientesSemVendas
import br.com.norrivel.divalentini.dao.PessoaDao
import br.com.norrivel.divalentini.model.ObjetoSemVenda

/**
 * Clients without sales, grouped by how many days since their last order ("30 dias", "60 dias", ...
 * "+N dias"). Tapping a group opens the clients of that range.
 */
class ActivityClientesSemVendas : AppCompatActivity(), RecyclerViewAdapterClientesSemVendas.itemClickListener {

    private lateinit var adapter: RecyclerViewAdapterClientesSemVendas

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clientes_sem_vendas)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        adapter = RecyclerViewAdapterClientesSemVendas(this)
        adapter.onClickItemListener = this
        findViewById<RecyclerView>(R.id.recyclerViewClientesSemVendas).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerViewClientesSemVendas).layoutManager = GridLayoutManager(this, 2)
        carregaPeriodos()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun carregaPeriodos() {
        findViewById<ProgressBar>(R.id.progressBarClientesSemVendas).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewClientesSemVendas).visibility = View.GONE

        Thread {
            val resultado = PessoaDao.getClientesSemVenda(applicationContext)
            runOnUiThread {
                findViewById<ProgressBar>(R.id.progressBarClientesSemVendas).visibility = View.GONE
                val texto = findViewById<TextView>(R.id.textViewClientesSemVendas)
                if (resultado.codigo == 0) {
                    @Suppress("UNCHECKED_CAST")
                    adapter.mObjetos = resultado.obj as? ArrayList<ObjetoSemVenda> ?: arrayListOf()
                    adapter.notifyDataSetChanged()
                    if (adapter.mObjetos.isEmpty()) {
                        texto.visibility = View.VISIBLE
                        texto.text = getString(R.string.nenhum_registro_encontrado)
                    }
                } else {
                    texto.visibility = View.VISIBLE
                    texto.text = resultado.mensagem
                }
            }
        }.start()
    }

    /**
     * Opens the clients whose days without buying fall from this group's periodo up to the next
     * group's (no upper limit for the last group).
     */
    override fun clickItem(obj: ObjetoSemVenda, posicao: Int) {
        val intent = Intent(this, ActivityClientes::class.java)
        intent.putExtra("min_periodo", obj.periodo)
        intent.putExtra("max_periodo", adapter.mObjetos.getOrNull(posicao + 1)?.periodo ?: 999999)
        startActivity(intent)
    }
}
