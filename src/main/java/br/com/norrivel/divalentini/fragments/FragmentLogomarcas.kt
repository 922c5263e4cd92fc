/*
 * Shows the stored logos in a three-column grid and lets the user select one and delete it after
 * confirming. Loading and deletion each run in a nested AsyncTask that holds the fragment through
 * a WeakReference, calls LogoDAO in the background, and updates the views on the main thread only
 * if the fragment is still reachable. The selection lives in the adapter's mLogoSelecionado:
 * clickSelecionaLogo toggles it, and the delete button reads it. The adapter is assigned only when
 * a load succeeds, and a successful delete hides the button and reloads the whole list.
 */
package br.com.norrivel.divalentini.fragments

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterLogo
import br.com.norrivel.divalentini.dao.LogoDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Logo
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference
import java.util.Objects

/**
 * Acts as the adapter's click listener, so taps on grid cells come back to clickSelecionaLogo.
 */
class FragmentLogomarcas : Fragment(), RecyclerViewAdapterLogo.itemClickListener {

    private lateinit var recyclerViewLogomarcas: RecyclerView
    private lateinit var textViewFragLogomarcas: TextView
    private lateinit var progressBarFragLogomarcas: ProgressBar
    private lateinit var btnExcluirLogomarca: FloatingActionButton
    /**
     * A new instance replaces this on every successful load, so any selection held by the previous
     * adapter is dropped after each reload.
     */
    private lateinit var adapter: RecyclerViewAdapterLogo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_logomarcas, container, false)
        recyclerViewLogomarcas = view.findViewById(R.id.recyclerViewLogomarcas)
        textViewFragLogomarcas = view.findViewById(R.id.textViewFragLogomarcas)
        progressBarFragLogomarcas = view.findViewById(R.id.progressBarFragLogomarcas)
        btnExcluirLogomarca = view.findViewById(R.id.btnExcluirLogomarca)

        recyclerViewLogomarcas.setHasFixedSize(true)

        // Usando o layout GRID ao invés de List
        val glm = GridLayoutManager(context!!, 3)
        recyclerViewLogomarcas.layoutManager = glm

        // Deletion starts only from the dialog's positive button; the negative button just closes
        // the dialog.
        btnExcluirLogomarca.setOnClickListener {

            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(R.string.atencao)
                .setMessage(R.string.voce_deseja_excluir_logo)
                .setPositiveButton(R.string.confirmar) { dialog: DialogInterface, _ ->

                    dialog.dismiss()

                    // The selection is read when the user confirms, not when the button is
                    // pressed, so it reflects the latest click.
                    if (adapter.mLogoSelecionado != null) {
                        ExcluiLogoAsync(this).execute(adapter.mLogoSelecionado)
                    } else {
                        Toast.makeText(context!!, R.string.arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton(R.string.cancelar, null)
                .create()
                .show()
        }

        // Every view creation starts a fresh load.
        carregaImagens()
        return view
    }

    /**
     * The deletion task calls this after a successful delete, and each call starts a new task.
     */
    fun carregaImagens() {
        CarregaImagens(this).execute()
    }

    private class CarregaImagens(fragment: FragmentLogomarcas) : AsyncTask<Any, Void, TranslateMessage>() {

        /**
         * Holding the fragment weakly lets it be collected while the task runs, so every callback
         * checks the reference for null first.
         */
        private val mFragRef = WeakReference(fragment)

        /**
         * Returns null when the fragment or its context is gone, and onPostExecute then leaves the
         * views unchanged.
         */
        override fun doInBackground(vararg params: Any): TranslateMessage? {
            return mFragRef.get()?.let {
                // Skips the load when the fragment has been detached by the time the background
                // work runs.
                it.context?.let { ctx -> LogoDAO.getLogos(ctx) }
            }
        }

        /**
         * Leaves only the progress bar visible while the background work runs.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            mFragRef.get()?.let{
                it.recyclerViewLogomarcas.visibility = View.GONE
                it.textViewFragLogomarcas.visibility = View.GONE
                it.progressBarFragLogomarcas.visibility = View.VISIBLE
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {

            super.onPostExecute(result)

            val f = mFragRef.get()
            if (f != null && result != null) {

                // A positive codigo is treated as a DAO failure: its message replaces the spinner
                // and the grid stays hidden. Zero or negative counts as success, with obj holding
                // the list.
                if (result.codigo > 0) {
                    f.progressBarFragLogomarcas.visibility = View.GONE
                    f.textViewFragLogomarcas.text = result.mensagem
                    f.textViewFragLogomarcas.visibility = View.VISIBLE
                } else {
                    try {
                        // Atualiza a lista de logomarcas na memoria
                        val lista = result.obj as ArrayList<Logo>

                        // The listener is set before the adapter is attached, so taps reach this
                        // fragment from the first draw.
                        f.adapter = RecyclerViewAdapterLogo(f.context!!)
                        f.adapter.atualizaLista(lista)
                        f.adapter.onClickItemListener = f
                        f.recyclerViewLogomarcas.adapter = f.adapter
                        f.progressBarFragLogomarcas.visibility = View.GONE
                        f.recyclerViewLogomarcas.visibility    = View.VISIBLE

                        // With an empty list the grid is shown with no cells, and the "no logo"
                        // message appears alongside it.
                        if (lista.size == 0) {
                            f.textViewFragLogomarcas.setText(R.string.nenhum_logo_encontrado)
                            f.textViewFragLogomarcas.visibility = View.VISIBLE
                        }

                    } catch (e: Exception) {
                        // Any exception while building the list, such as obj not being a list,
                        // ends the spinner and shows the exception text.
                        f.progressBarFragLogomarcas.visibility = View.GONE
                        f.textViewFragLogomarcas.text = e.toString()
                        f.textViewFragLogomarcas.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Tapping the selected logo again clears the selection. Tapping another logo moves the
     * selection and redraws both cells. For example, if position 2 is selected and position 5 is
     * tapped, cells 2 and 5 are both notified.
     */
    override fun clickSelecionaLogo(logo: Logo, position: Int) {

        val logoSelecionado = adapter.mLogoSelecionado

        // Verifica se o logo clicado eh o mesmo anterior
        // Se sim, entao deseleciona o logo anteriormente selecionado

        if (logoSelecionado != null && logo.idLogo == logoSelecionado.idLogo) {
            adapter.mLogoSelecionado = null
            btnExcluirLogomarca.visibility = View.GONE
        } else {
            val lista = adapter.mLogos
            var posicaoAnterior = -1
            // Procura, a partir do fim da lista, a posicao do logo anteriormente selecionado
            val iterator = lista.listIterator(lista.size)
            while (iterator.hasPrevious()) {
                val item = iterator.previous()
                if (logoSelecionado != null && item.idLogo == logoSelecionado.idLogo) {
                    // After previous() returns the item at index i, nextIndex() equals i. For
                    // example, with four items and a match at index 1, the iterator visits 3, 2
                    // and 1, and this yields 1.
                    posicaoAnterior = iterator.nextIndex()
                    break
                }
            }

            adapter.mLogoSelecionado = logo
            // Stays -1 when nothing was selected before, so no earlier cell needs redrawing.
            if (posicaoAnterior != -1) {
                adapter.notifyItemChanged(posicaoAnterior)
            }

            // The delete button appears only when tipo equals "U". Objects.equals hides it rather
            // than throwing when tipo is null.
            btnExcluirLogomarca.visibility = if (Objects.equals(logo.tipo, "U")) View.VISIBLE else View.GONE
        }

        // The tapped cell is redrawn in both branches, so its look follows mLogoSelecionado.
        adapter.notifyItemChanged(position)
    }

        /**
         * Deletes the logo passed as the first execute argument while a modal progress dialog is
         * shown.
         */
        private class ExcluiLogoAsync(frag: FragmentLogomarcas): AsyncTask<Any, Void, TranslateMessage>() {

            private val mFragRef: WeakReference<FragmentLogomarcas> = WeakReference(frag)
            private var mDialog: ProgressDialog?= null

            override fun doInBackground(vararg params: Any): TranslateMessage?{
                val f = mFragRef.get()
                // Without the fragment or an argument this returns null, and onPostExecute then
                // only closes the dialog.
                if (f != null && params.isNotEmpty()) {
                    val logo = params[0] as Logo
                    return LogoDAO.excluiLogo(f.context!!, logo.idLogo)
                }
                return null
            }

            override fun onPreExecute() {
                super.onPreExecute()
                val f = mFragRef.get()
                if (f != null) {
                    // The dialog is created only when the fragment is present. Otherwise mDialog
                    // stays null, and the later dismiss is skipped by the safe call.
                    mDialog = ProgressDialog(f.activity!!)
                    mDialog?.isIndeterminate = true
                    mDialog?.setTitle(R.string.aguarde)
                    mDialog?.setMessage(f.getText(R.string.excluindo_logo))
                    mDialog?.show()
                }
            }

            override fun onPostExecute(result: TranslateMessage?) {
                super.onPostExecute(result)

                val f = mFragRef.get()

                // The dialog is dismissed before the result is checked, so it closes even when the
                // fragment is gone or the result is null.
                mDialog?.dismiss()
                mDialog = null
                if (f != null && result != null) {
                    // Success here requires codigo to be exactly 0. Any other value shows the DAO
                    // message in a toast and keeps the current list.
                    if (result.codigo == 0) {
                        f.btnExcluirLogomarca.visibility = View.GONE
                        // Reloading builds a new adapter, which also clears the selection.
                        f.carregaImagens()
                    } else {
                        Toast.makeText(f.context!!, result.mensagem, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        companion object {
            /**
             * Attaches an empty Bundle as the arguments.
             */
            fun newInstance(): FragmentLogomarcas {
                val fragment = FragmentLogomarcas()
                val args = Bundle()
                fragment.arguments = args
                return fragment
            }
        }
    }
