/*
 * Shows one campaign's items in a two-column grid. The campaign id comes from the "id_campanha"
 * extra. onCreate wires the adapter and grid, then starts CarregaCampanhaAsync, which switches
 * between the progress bar, the list and the info text on the UI thread. Tapping an item opens
 * ActivityCompraRapidaItem for a result. After any such screen returns RESULT_OK, leaving by back
 * or up reports RESULT_OK to this screen's caller.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCampanha
import br.com.norrivel.divalentini.dao.CampanhaDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Campanha
import br.com.norrivel.divalentini.model.CompraRapidaItem
import java.lang.ref.WeakReference

class ActivityCampanha : AppCompatActivity(), RecyclerViewAdapterCampanha.itemClickListener {

    private lateinit var adapter: RecyclerViewAdapterCampanha
    /**
     * Request code for the item screen; onActivityResult only reacts to results carrying this
     * code.
     */
    private val RESULT_ITEM = 255
    /**
     * Set once an item screen returns RESULT_OK and never reset, so one successful purchase screen
     * is enough to report success on exit.
     */
    private var retornoOk: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_campanha)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        adapter = RecyclerViewAdapterCampanha(applicationContext)

        adapter.onClickItemListener = this

        val gridLayoutManager = GridLayoutManager(applicationContext, 2)

        gridLayoutManager.orientation = GridLayoutManager.VERTICAL

        // Header spans the full width, products take one column each
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With a span count of 2, the header returns 2 and fills a whole row, while each
            // product returns 1, so two products sit side by side.
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == adapter.VIEW_TYPE_CABECALHO) {
                    2
                } else {
                    if (adapter.getItemViewType(position) == adapter.VIEW_TYPE_PRODUTOS) {
                        1
                    } else {
                        -1
                    }
                }
            }
        }

        // Tells RecyclerView that adapter content changes do not resize the view itself, so it can
        // skip a full layout pass on updates.
        findViewById<RecyclerView>(R.id.recyclerViewCampanha).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewCampanha).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.recyclerViewCampanha).adapter = adapter

        // A missing extra yields id 0, which is still passed on to the loader.
        CarregaCampanhaAsync(this).execute(intent.getLongExtra("id_campanha", 0))

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The result must be set before finish() so the caller receives RESULT_OK; otherwise
            // the caller keeps the default cancelled result.
            if (retornoOk) setResult(Activity.RESULT_OK)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RESULT_ITEM && resultCode == Activity.RESULT_OK) {
            retornoOk = true
        }

    }

    /**
     * Only overrides back when an item screen succeeded; otherwise the default back handling
     * applies with no result set.
     */
    override fun onBackPressed() {
        if (retornoOk) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun clickSelecionaItemCompraRapida(item: CompraRapidaItem, position: Int) {
        val intent = Intent(applicationContext, ActivityCompraRapidaItem::class.java)
        intent.putExtra("id_produto_compra_rapida", item.idCompraRapidaItem)
        startActivityForResult(intent, RESULT_ITEM)
    }

    /**
     * Holds the activity only weakly, so a running load does not keep a closed screen alive; every
     * step does nothing once the activity is gone.
     */
    private class CarregaCampanhaAsync(context: ActivityCampanha) : AsyncTask<Any, Any, TranslateMessage>() {

        private val ref: WeakReference<ActivityCampanha> = WeakReference(context)

        /**
         * A null result means the activity was gone during the background step, so nothing is
         * shown. Codigo 0 means obj holds a Campanha. A failing cast or a failing list update is
         * caught and its message shown instead. Any other codigo shows the server's mensagem.
         */
        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = ref.get()
            if (activity != null && result != null) {
                if (result.codigo == 0) {
                    try {
                        val campanha = result.obj as Campanha
                        activity.findViewById<RecyclerView>(R.id.recyclerViewCampanha).visibility = View.VISIBLE
                        activity.findViewById<ProgressBar>(R.id.progressBarCampanha).visibility = View.GONE
                        activity.adapter.atualizaLista(campanha)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        activity.findViewById<TextView>(R.id.textViewInfoCampanha).text = e.localizedMessage
                        activity.findViewById<TextView>(R.id.textViewInfoCampanha).visibility = View.VISIBLE
                        activity.findViewById<ProgressBar>(R.id.progressBarCampanha).visibility = View.GONE
                    }

                } else {
                    activity.findViewById<TextView>(R.id.textViewInfoCampanha).text = result.mensagem
                    activity.findViewById<TextView>(R.id.textViewInfoCampanha).visibility = View.VISIBLE
                    activity.findViewById<ProgressBar>(R.id.progressBarCampanha).visibility = View.GONE
                }
            }
        }

        /**
         * The first parameter must be the Long campaign id. Any exception, including a wrong
         * parameter type, becomes a TranslateMessage with codigo 2 so onPostExecute shows its
         * text.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = ref.get()
            if (activity != null) {
                try {
                    val idCampanha = params.get(0) as Long
                    return CampanhaDAO.getCampanha(activity.applicationContext, idCampanha)
                } catch (e: Exception) {
                    e.printStackTrace()
                    val excecao = e.localizedMessage
                    return TranslateMessage(2, excecao)
                }

            } else {
                return null
            }
        }

        /**
         * Runs on the UI thread before loading: hides the info text and the list, and shows the
         * progress bar until onPostExecute swaps them back.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity = ref.get()
            if (activity != null) {
                activity.findViewById<TextView>(R.id.textViewInfoCampanha).visibility = View.GONE
                activity.findViewById<RecyclerView>(R.id.recyclerViewCampanha).visibility = View.GONE
                activity.findViewById<ProgressBar>(R.id.progressBarCampanha).visibility = View.VISIBLE
            }
        }

    }

}
