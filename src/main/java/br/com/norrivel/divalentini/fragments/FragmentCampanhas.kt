/*
 * Shows a vertical list of campaigns that is loaded in the background through CampanhaDAO. While
 * it loads, a progress bar shows; afterwards a text view shows either the empty-list message or an
 * error. onCreateView binds the views and starts CarregaCampanhasAsync, which holds the fragment
 * only through a weak reference, so a task that finishes after the fragment is gone changes
 * nothing. Tapping a campaign opens ActivityCampanha for a result, and an OK result makes the host
 * activity reload its cart and wish list.
 */
package br.com.norrivel.divalentini.fragments

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityCampanha
import br.com.norrivel.divalentini.activities.ActivityCompraRapida
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCampanhas
import br.com.norrivel.divalentini.dao.CampanhaDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Campanha

import java.lang.ref.WeakReference

class FragmentCampanhas : Fragment(), RecyclerViewAdapterCampanhas.OnItemClickListener {

    private lateinit var recyclerViewCampanhas: RecyclerView
    private lateinit var textViewCampanhas: TextView
    private lateinit var progressBarCampanhas: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_campanhas, container, false)
        recyclerViewCampanhas = view.findViewById(R.id.recyclerViewCampanhas)
        textViewCampanhas = view.findViewById(R.id.textViewCampanhas)
        progressBarCampanhas = view.findViewById(R.id.progressBarCampanhas)

        recyclerViewCampanhas.setHasFixedSize(true)
        // The non-null assertion throws if the fragment has no context when its view is inflated.
        recyclerViewCampanhas.layoutManager = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)

        // The load starts on every view creation, so a recreated view fetches the campaigns again.
        CarregaCampanhasAsync(this).execute()

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the campaign screen opened in onItemClick with RESULT_ITEM, and closed with
        // RESULT_OK, triggers the reload.
        if (requestCode == RESULT_ITEM && resultCode == Activity.RESULT_OK) {
            try {
                // The cast throws if the host is not ActivityCompraRapida; the catch below only
                // logs this, so no reload happens.
                val rapida = activity as ActivityCompraRapida
                rapida.carregaCarrinho()
                rapida.carregaDesejos()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onItemClick(campanha: Campanha) {
        campanha?.also {
            val intent = Intent(context!!, ActivityCampanha::class.java)
            // The campaign is passed by id under the "id_campanha" extra.
            intent.putExtra("id_campanha", it.idCampanha)
            startActivityForResult(intent, RESULT_ITEM)
        }
    }

    /**
     * Each callback first takes the fragment from the weak reference and does nothing if it has
     * been collected.
     */
    private class CarregaCampanhasAsync(fragRef: FragmentCampanhas) : AsyncTask<Any, Any, TranslateMessage>() {
        private val ref: WeakReference<FragmentCampanhas> = WeakReference(fragRef)

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            // Returns null when the fragment or its context is gone, and onPostExecute then leaves
            // the views as they are.
            ref.get()?.context?.also {
                return CampanhaDAO.getCampanhas(it)
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            ref.get()?.also {
                // Hides both the message and the list, so only the spinner shows until
                // onPostExecute runs.
                it.textViewCampanhas.visibility = View.GONE
                it.recyclerViewCampanhas.visibility = View.GONE
                it.progressBarCampanhas.visibility = View.VISIBLE
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            ref.get()?.also {
                result?.also { retorno ->
                    if (retorno.codigo == 0) {
                        try {
                            // If obj is not the expected list, the catch below shows the exception
                            // message where the list would be.
                            val campanhas = retorno.obj as ArrayList<Campanha>
                            if (campanhas.size == 0) {
                                it.textViewCampanhas.text = it.getText(R.string.nenhuma_campanha_encontrada)
                                it.textViewCampanhas.visibility = View.VISIBLE
                                it.progressBarCampanhas.visibility = View.GONE
                                // Returning here skips the adapter setup, so the list stays hidden
                                // and only the empty-list text is visible.
                                return
                            }

                            val adapter = RecyclerViewAdapterCampanhas(it.context!!, campanhas)
                            // The fragment itself receives the taps, which routes them to
                            // onItemClick.
                            adapter.setOnItemClickListener(it)
                            it.recyclerViewCampanhas.adapter = adapter
                            it.recyclerViewCampanhas.visibility = View.VISIBLE
                            it.progressBarCampanhas.visibility = View.GONE

                        } catch (e: Exception) {
                            e.printStackTrace()
                            it.textViewCampanhas.text = e.localizedMessage
                            it.textViewCampanhas.visibility = View.VISIBLE
                            it.progressBarCampanhas.visibility = View.GONE
                        }

                    } else {
                        it.textViewCampanhas.text = retorno.mensagem
                        it.textViewCampanhas.visibility = View.VISIBLE
                        it.progressBarCampanhas.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Request code shared by startActivityForResult in onItemClick and the check in
     * onActivityResult.
     */
    private val RESULT_ITEM = 255

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment FragmentCampanhas.
         */
        @JvmStatic
        fun newInstance(): FragmentCampanhas {
            return FragmentCampanhas().apply {
                // Sets an empty arguments bundle; nothing in the fragment reads from it.
                arguments = Bundle()
            }
        }
    }
}
