/*
 * Shows the favourite groups from GrupoFavoritoDAO.listaGruposFavoritos and returns the chosen one
 * to the caller. onCreate sets up the list and starts ListaFavoritosAsyncTask, which shows a
 * progress bar, loads the groups in the background and, on success, creates the adapter, fills it
 * and registers the activity as its click listener. Tapping a group sets RESULT_OK with its id
 * under "id_grupo_favorito" and finishes, so the caller has to start this screen for a result.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterListaFavoritos
import br.com.norrivel.divalentini.dao.GrupoFavoritoDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.GrupoFavorito

import java.lang.ref.WeakReference

class ActivityListaFavoritos : AppCompatActivity(), RecyclerViewAdapterListaFavoritos.OnListaFavoritoClickListner {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lista_favoritos)
        try {
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)

            val layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.recyclerViewListaFavoritos).layoutManager = layoutManager
            // The items never change the RecyclerView's own size, so it can skip a full relayout
            // when the list changes.
            findViewById<RecyclerView>(R.id.recyclerViewListaFavoritos).setHasFixedSize(true)
            // The adapter is only created when the task succeeds, so until then the RecyclerView
            // has none.
            ListaFavoritosAsyncTask(this).execute()
        } catch (e: Exception) {
            Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Holds the activity through a WeakReference so a pending task does not keep a finished screen
     * alive; every callback checks it first.
     */
    private class ListaFavoritosAsyncTask(actListFav: ActivityListaFavoritos): AsyncTask<Any, Any, TranslateMessage>() {

        private val ref: WeakReference<ActivityListaFavoritos> = WeakReference(actListFav)

        override fun onPreExecute() {
            val activity = ref.get()

            if (activity != null) {
                try {
                    activity.findViewById<ProgressBar>(R.id.progressBarListaFavoritos).visibility = View.VISIBLE
                } catch (e: Exception) {
                    Toast.makeText(activity.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Returns null only when the activity is already gone; any exception is turned into a
         * failure result.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = ref.get()

            if (activity != null) {
                try {
                    return GrupoFavoritoDAO.listaGruposFavoritos(activity.applicationContext)
                } catch (e: Exception) {
                    // Code 2 is nonzero, so onPostExecute takes the failure branch and shows the
                    // exception's message.
                    return TranslateMessage(2, e.localizedMessage)
                }
            }

            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val activity = ref.get()

            if (activity != null) {
                try {
                    activity.findViewById<ProgressBar>(R.id.progressBarListaFavoritos).visibility = View.GONE
                    if (result != null && result.codigo == 0) {
                        // The success result's obj is expected to hold the list of groups; any
                        // other type throws here and the catch shows it as a toast.
                        val lista = result.obj as java.util.ArrayList<GrupoFavorito>
                        val adapter = RecyclerViewAdapterListaFavoritos(activity.applicationContext)
                        activity.findViewById<RecyclerView>(R.id.recyclerViewListaFavoritos).adapter = adapter
                        adapter.atualizaLista(lista)
                        // The empty-list text is only ever made visible here, never hidden again.
                        if (adapter.itemCount == 0) {
                            activity.findViewById<TextView>(R.id.textViewNenhumaListaFavorito).visibility = View.VISIBLE
                        }
                        // The listener is set after the list is filled; until then taps on items
                        // would find no listener.
                        adapter.onListaFavoritoClickListner = activity
                    } else {
                        // Failures show the result's mensagem, which is blank when the result is
                        // null.
                        Toast.makeText(activity.applicationContext, result?.mensagem, Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Only this path sets RESULT_OK; leaving through the home button finishes without a result,
     * which the caller receives as RESULT_CANCELED.
     */
    override fun onClickItemListaFavorito(gf: GrupoFavorito) {
        val returnIntent = Intent()
        returnIntent.putExtra("id_grupo_favorito", gf.id)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }
}
