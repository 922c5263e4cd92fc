/*
 * Shows the user's selos in a three-column grid, loaded on a background thread. onCreateView binds
 * the grid, message text and progress bar, then calls carregaImagens. That starts a task which
 * shows only the progress bar, fetches from SeloDAO with the fragment's context, and back on the
 * main thread shows either a message or a new adapter filled with the list. The task holds the
 * fragment only weakly, so each step does nothing once the fragment has been collected.
 */
package br.com.norrivel.divalentini.fragments

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterSelos
import br.com.norrivel.divalentini.dao.SeloDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Selo
import java.lang.ref.WeakReference

class FragmentSelos : Fragment() {
    private lateinit var adapter: RecyclerViewAdapterSelos
    private lateinit var recyclerViewSelos: RecyclerView
    private lateinit var textViewFragSelos: TextView
    private lateinit var progressBarFragSelos: ProgressBar

    @SuppressLint("NotifyDataSetChanged")
    @Suppress("DEPRECATION")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_selos, container, false)
        recyclerViewSelos = view.findViewById(R.id.recyclerViewSelos)
        textViewFragSelos = view.findViewById(R.id.textViewFragSelos)
        progressBarFragSelos = view.findViewById(R.id.progressBarFragSelos)

        recyclerViewSelos.setHasFixedSize(true)
        // The second argument sets three columns, so seven selos fill two full rows and one item
        // of a third row.
        recyclerViewSelos.layoutManager = GridLayoutManager(requireContext(), 3)

        // The views must be bound before this call, because onPreExecute changes their visibility
        // as soon as the task starts.
        carregaImagens()

        return view
    }

    @SuppressLint("StaticFieldLeak")
    private class CarregaImagens(fragment: FragmentSelos) : AsyncTask<Any, Void, TranslateMessage>() {
        /**
         * A weak reference lets the fragment be garbage-collected while the task runs, so every
         * callback checks get() for null first.
         */
        private val mFragRef: WeakReference<FragmentSelos> = WeakReference(fragment)

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            // This yields null when the fragment or its context is gone, and a null result leaves
            // every view unchanged.
            return mFragRef.get()?.context?.let { SeloDAO.getSelos(it) }
        }

        override fun onPreExecute() {
            super.onPreExecute()

            mFragRef.get()?.let {
                it.recyclerViewSelos.visibility = View.GONE
                it.textViewFragSelos.visibility = View.GONE
                it.progressBarFragSelos.visibility = View.VISIBLE
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        @Suppress("UNCHECKED_CAST")
        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            mFragRef.get()?.let {
                result?.let { mensagem ->
                    if (mensagem.codigo > 0) {
                        it.progressBarFragSelos.visibility = View.GONE
                        it.textViewFragSelos.text = mensagem.mensagem
                        it.textViewFragSelos.visibility = View.VISIBLE
                    } else {
                        try {
                            // If obj is not a list, the cast throws and the catch below shows the
                            // exception text instead of the grid.
                            val selos = mensagem.obj as ArrayList<Selo>
                            it.adapter = RecyclerViewAdapterSelos(it.requireContext())
                            it.adapter.atualizaLista(selos)
                            it.recyclerViewSelos.adapter = it.adapter

                            it.progressBarFragSelos.visibility = View.GONE
                            it.recyclerViewSelos.visibility = View.VISIBLE

                            // An empty list still shows the grid, with the "no selos found" text
                            // shown alongside it.
                            if (selos.size == 0) {
                                it.textViewFragSelos.setText(R.string.nenhum_selo_encontrado)
                                it.textViewFragSelos.visibility = View.VISIBLE
                            }
                        } catch (e: Exception) {
                            it.progressBarFragSelos.visibility = View.GONE
                            it.textViewFragSelos.text = e.toString()
                            it.textViewFragSelos.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    fun carregaImagens() {
        val assynkTask = CarregaImagens(this)
        assynkTask.execute()
    }

    companion object {
        /**
         * The fragment receives an empty Bundle of arguments.
         */
        fun newInstance(): FragmentSelos = FragmentSelos().apply { arguments = Bundle() }
    }
}
