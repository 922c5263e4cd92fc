/*
 * Shows a three-column grid of Selo items loaded in the background and lets the user pick one to
 * return to the caller. The CarregaSelos task fetches the list through SeloDAO, fills the shared
 * adapter and switches the screen between a progress bar, the grid and an info text. Taps arrive
 * in clickSelecionaSelo, which keeps a single selection in the adapter's mSeloSelecionado and
 * shows or hides the confirm button. That button sends the chosen item's id, URL and origem back
 * as extras with RESULT_OK and closes the screen.
 */
package br.com.norrivel.divalentini.activities

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterSelos
import br.com.norrivel.divalentini.dao.SeloDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Selo

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.lang.ref.WeakReference

class ActivitySelos : AppCompatActivity(), RecyclerViewAdapterSelos.itemClickListener {
    /**
     * Used by both the click callback and the loader task; it is assigned in onCreate before the
     * task starts, so onPostExecute can rely on it.
     */
    private lateinit var mAdapter: RecyclerViewAdapterSelos

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_selos)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Layout para o RecyclerView
        findViewById<RecyclerView>(R.id.recyclerViewSelos).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewSelos).layoutManager =
                GridLayoutManager(applicationContext, 3)
        // Adapter
        mAdapter = RecyclerViewAdapterSelos(applicationContext)
        mAdapter.onClickItemListener = this
        findViewById<RecyclerView>(R.id.recyclerViewSelos).adapter = mAdapter

        findViewById<FloatingActionButton>(R.id.btnSelecionarSelo).setOnClickListener {
            // The button is only visible while an item is selected, but this check still handles a
            // tap with no selection by showing a short toast.
            if (mAdapter.mSeloSelecionado != null) {
                val intent = Intent()
                intent.putExtra("id_selo", mAdapter.mSeloSelecionado?.idSelo)
                intent.putExtra("url_selo", mAdapter.mSeloSelecionado?.urlSelo)
                intent.putExtra("origem", mAdapter.mSeloSelecionado?.origem)

                setResult(RESULT_OK, intent)
                finish()
            } else {
                Toast.makeText(applicationContext, R.string.arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
            }
        }

        // The load starts only after the adapter is attached, so the results have a list to fill.
        CarregaSelos(this).execute()
    }

    /**
     * The Up arrow closes the screen without setting a result, so the caller receives the default
     * cancelled result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Acts as a toggle. Tapping the selected item clears the selection and hides the confirm
     * button. Tapping any other item moves the selection there and shows the button.
     */
    override fun clickSelecionaSelo(selo: Selo, position: Int) {
        if (mAdapter.mSeloSelecionado != null && selo.idSelo == mAdapter.mSeloSelecionado?.idSelo) {
            mAdapter.mSeloSelecionado = null
            findViewById<FloatingActionButton>(R.id.btnSelecionarSelo).visibility = View.GONE
        } else {
            // Finds the previous selection so its cell can be redrawn as unselected; index stays
            // -1 when nothing was selected before. For example, with the old selection at index 4
            // and a tap on index 1, index becomes 4, so cells 4 and 1 are both refreshed.
            var index = -1
            for (i in mAdapter.mSelos.size downTo 1){
                if (mAdapter.mSelos[i-1]!=null && mAdapter.mSeloSelecionado != null) {
                    if (mAdapter.mSelos[i - 1]
                                    .idSelo == mAdapter.mSeloSelecionado?.idSelo){
                        index = i-1
                        break
                    }
                }
            }

            mAdapter.mSeloSelecionado = selo
            if (index != -1){
                mAdapter.notifyItemChanged(index)
            }
            findViewById<FloatingActionButton>(R.id.btnSelecionarSelo).visibility = View.VISIBLE
        }
        // This runs in both branches, so the tapped cell always redraws with its new state.
        mAdapter.notifyItemChanged(position)
    }

    private class CarregaSelos(activity: ActivitySelos) : AsyncTask<Any, Void, TranslateMessage?>() {
        /**
         * The activity is held weakly so the task does not keep a closed activity in memory; each
         * callback does nothing once the activity is gone.
         */
        private val mActivityRef: WeakReference<ActivitySelos> = WeakReference(activity)

        /**
         * Before loading, this hides the info text, grid and confirm button and shows the progress
         * bar.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            mActivityRef.get()?.let {
                it.findViewById<TextView>(R.id.textViewInfoSelos).visibility = View.GONE
                it.findViewById<RecyclerView>(R.id.recyclerViewSelos).visibility = View.GONE
                it.findViewById<FloatingActionButton>(R.id.btnSelecionarSelo).visibility = View.GONE
                it.findViewById<ProgressBar>(R.id.progressBarSelos).visibility = View.VISIBLE
            }
        }

        /**
         * Runs off the main thread and returns null if the activity has already been collected.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            mActivityRef.get()?.let {
                return SeloDAO.getSelos(it.applicationContext)
            }

            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            mActivityRef.get()?.let {
                if (result != null) {
                    // A codigo of 0 means success, and the list is the first parameter; any other
                    // code shows the result's mensagem instead.
                    if (result.codigo == 0) {
                        try {
                            @Suppress("UNCHECKED_CAST")
                            val selos = result.getParam(0) as ArrayList<Selo>
                            it.mAdapter.atualizaLista(selos)
                            // An empty list leaves the grid hidden and shows the "no items" text.
                            if (selos.size == 0) {
                                it.findViewById<TextView>(R.id.textViewInfoSelos).text = it.getText(R.string.nenhum_selo_encontrado)
                                it.findViewById<TextView>(R.id.textViewInfoSelos).visibility = View.VISIBLE
                            } else {
                                it.findViewById<RecyclerView>(R.id.recyclerViewSelos).visibility = View.VISIBLE
                            }
                        } catch (e: Exception) {
                            // If the first parameter is not the expected list, the cast throws and
                            // its message is shown.
                            it.findViewById<TextView>(R.id.textViewInfoSelos).text = e.localizedMessage
                            it.findViewById<TextView>(R.id.textViewInfoSelos).visibility = View.VISIBLE
                        }
                    } else {
                        it.findViewById<TextView>(R.id.textViewInfoSelos).text = result.mensagem
                        it.findViewById<TextView>(R.id.textViewInfoSelos).visibility = View.VISIBLE
                    }
                    // The progress bar is hidden only when a result came back.
                    it.findViewById<ProgressBar>(R.id.progressBarSelos).visibility = View.GONE
                }
            }
        }
    }
}
