/*
 * Lets an administrator choose a user and returns that user's id to the caller under
 * "id_usuario_target" with RESULT_OK. carregaUsuarios fetches the users from UsuarioDAO on a plain
 * background Thread, stores them in mUsuarios and posts every view change back with runOnUiThread.
 * The search box calls buscaUsuarios, which filters mUsuarios locally and gives the subset to the
 * adapter without altering mUsuarios. A user is returned either by tapping a row or through the
 * change-user menu item, which looks up an id saved in shared preferences. The progress bar's
 * visibility doubles as the "loading" flag that blocks filtering.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewSelecaoUsuarioAdmAdapter
import br.com.norrivel.divalentini.dao.UsuarioDAO
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.Usuario

class ActivitySelecaoUsuarioAdm : AppCompatActivity(), RecyclerViewSelecaoUsuarioAdmAdapter.ItemClickListener {

    /**
     * Null until a load succeeds; it is written on the background thread and read on the UI thread
     * by search and the menu.
     */
    private var mUsuarios : List<Usuario>? = null
    private lateinit var mAdapter: RecyclerViewSelecaoUsuarioAdmAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selecao_usuario_adm)

        findViewById<RecyclerView>(R.id.recyclerViewUsrAdm).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewUsrAdm).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewUsrAdm).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // No click listener is set here; it is attached only after a non-empty load, inside
        // carregaUsuarios.
        mAdapter = RecyclerViewSelecaoUsuarioAdmAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerViewUsrAdm).adapter = mAdapter

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        carregaUsuarios()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_selecao_usuario_adm, menu)

        val item = menu?.findItem(R.id.btn_pesquisar)
        item?.let {
            val searchView = it.actionView as SearchView
            searchView.queryHint = getString(R.string.procurar)
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }
                override fun onQueryTextChange(newText: String?): Boolean {
                    buscaUsuarios(newText)
                    return false
                }
            })
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.btn_change_user -> {
                // Reads the stored admin user id from "properties_keys", defaulting to 0. The id
                // is returned only if that user is in the loaded list; if mUsuarios is still null
                // or lacks the id, a toast is shown and the screen stays open.
                val pref = getSharedPreferences("properties_keys", MODE_PRIVATE)
                val idUsuarioEscolhido = pref.getInt(Keys.USUARIO.ID_USUARIO_ADM, 0)
                val usuario : Usuario? = mUsuarios?.firstOrNull { it.id == idUsuarioEscolhido }
                if(usuario != null) {
                    val retorno = Intent()
                    retorno.putExtra("id_usuario_target", usuario.id)
                    setResult(Activity.RESULT_OK, retorno)
                    finish()
                } else {
                    Toast.makeText(applicationContext, getString(R.string.usuario_nao_encontrado), Toast.LENGTH_SHORT).show()
                }
            }
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(usuario: Usuario) {
        val retorno = Intent()
        retorno.putExtra("id_usuario_target", usuario.id)
        setResult(Activity.RESULT_OK, retorno)
        finish()
    }

    /**
     * Hides list and message and shows the progress bar before the thread starts; buscaUsuarios
     * relies on that visible bar to ignore searches during the load.
     */
    private fun carregaUsuarios() {
        findViewById<RecyclerView>(R.id.recyclerViewUsrAdm).visibility = View.GONE
        findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressBarSelecaoUsuarioAdm).visibility = View.VISIBLE
        val activity = this
        val bgThread = Thread(Runnable {
            val retorno = UsuarioDAO.getSelecaoUsuariosAdmin(activity.applicationContext)
            // A codigo above zero is an error: its message is shown and mUsuarios stays null.
            if(retorno.codigo > 0) {
                this@ActivitySelecaoUsuarioAdm.runOnUiThread {
                    findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).text = retorno.mensagem
                    findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBarSelecaoUsuarioAdm).visibility = View.GONE
                }
            } else {
                try {
                    // Unchecked cast; a wrongly typed param throws and is reported by the catch
                    // below with its message.
                    mUsuarios = retorno.getParam(0) as List<Usuario>
                    // Empty result: the message is shown and the RecyclerView stays hidden.
                    if (mUsuarios!!.size == 0) {
                        this@ActivitySelecaoUsuarioAdm.runOnUiThread {
                            findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).text = getString(R.string.nenhum_usuario_encontrado)
                            findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).visibility = View.VISIBLE
                            findViewById<ProgressBar>(R.id.progressBarSelecaoUsuarioAdm).visibility = View.GONE
                        }
                    } else {
                        mUsuarios?.let { usuarios->
                            this@ActivitySelecaoUsuarioAdm.runOnUiThread {
                                findViewById<RecyclerView>(R.id.recyclerViewUsrAdm).visibility = View.VISIBLE
                                findViewById<ProgressBar>(R.id.progressBarSelecaoUsuarioAdm).visibility = View.GONE
                                mAdapter.setUsuarios(usuarios)
                                // activity is this screen, so row taps reach onClick below.
                                mAdapter.itemClickListener = activity
                            }
                        }
                    }
                } catch (e:Exception) {
                    e.printStackTrace()
                    this@ActivitySelecaoUsuarioAdm.runOnUiThread {
                        findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).text = e.localizedMessage
                        findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.progressBarSelecaoUsuarioAdm).visibility = View.GONE
                    }
                }
            }
        })
        bgThread.start()
    }

    private fun buscaUsuarios(palavraChave: String?) {

        // While loading, typed text is ignored outright; the query is not applied later, only on
        // the next text change.
        if(findViewById<ProgressBar>(R.id.progressBarSelecaoUsuarioAdm).visibility == View.VISIBLE) {
            return //Esta dando load em outra operacao nao permite filtrar
        }

        // Null or whitespace-only input counts as "no filter" and restores the complete list.
        val palavra : String = (palavraChave ?: "").trim()
        val todos : Boolean = palavra.isEmpty()
        if(todos) {
            //sem filtro, volta a lista completa
            val lista = mUsuarios ?: arrayListOf()
            if (lista.isEmpty()) {
                findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).text = getString(R.string.nenhum_usuario_encontrado)
                findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).visibility = View.VISIBLE
            } else if(findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).visibility != View.GONE) {
                findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).visibility = View.GONE
            }
            mAdapter.setUsuarios(lista)
            return
        }

        // With mUsuarios null (failed load), a non-empty query changes nothing on screen.
        mUsuarios?. let {
            val result : MutableList<Usuario> = mutableListOf()
            for(usuario in it) {
                val nome = usuario.run {nome}
                // A user without a profile is matched on an empty profile name.
                val perfil = usuario.run { perfilUsuario}?.nome ?: ""
                val email = usuario.run { email }
                // Case-insensitive substring match on any of the three fields; for example "ana"
                // matches a nome "Mariana" or an email "ANA@…".
                if(nome.contains(palavra, true) || perfil.contains(palavra, true) ||
                    email.contains(palavra, true)) {
                    result.add(usuario)
                }
            }
            if (result.isEmpty()) {
                findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).text = getString(R.string.nenhum_usuario_encontrado)
                findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).visibility = View.VISIBLE
            } else if(findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).visibility != View.GONE) {
                findViewById<TextView>(R.id.textViewSelecaoUsuarioAdm).visibility = View.GONE
            }
            // Only the adapter gets the subset; mUsuarios keeps the full list, so clearing the
            // query brings every user back.
            mAdapter.setUsuarios(result)
        }
    }
}
