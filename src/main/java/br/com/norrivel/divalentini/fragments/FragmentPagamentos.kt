/*
 * Lists a customer's overdue titles and, when one is tapped, downloads its bill as a PDF and opens
 * it in a viewer. The customer id travels in the arguments that newInstance builds and is read
 * back in onCreateView. onViewCreated wires the RecyclerView to the adapter, with this fragment as
 * its click listener, and then calls carregaTitulos. That method fetches on a background thread
 * and applies the result on the UI thread. A tap first passes the storage permission check, then
 * runs BoletoDAO.geraPDF on another thread behind a non-cancelable progress dialog.
 */
package br.com.norrivel.divalentini.fragments

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityPDFViewer
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterTitulosAtrasados
import br.com.norrivel.divalentini.dao.BoletoDAO
import br.com.norrivel.divalentini.dao.TituloDAO
import br.com.norrivel.divalentini.model.Titulo

/**
 * Top-level key shared by newInstance, which writes the id, and onCreateView, which reads it.
 */
val ARG_ID_CLIENTE = "ARG_ID_CLIENTE"

class FragmentPagamentos : Fragment(),
        RecyclerViewAdapterTitulosAtrasados.itemClickListener {

    private lateinit var adapter : RecyclerViewAdapterTitulosAtrasados
    /**
     * Stays null when the fragment has no arguments; carregaTitulos then passes the text "null" as
     * the id, since it converts the value with toString.
     */
    private var idCliente: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        arguments?.let {
            // Bundle.getInt yields 0 when the key is absent, so a bundle without this key gives id
            // 0 rather than null.
            idCliente = it.getInt(ARG_ID_CLIENTE)
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pagamentos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recyclerViewPagamentos).setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(
            context, RecyclerView.VERTICAL, false
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerViewPagamentos).layoutManager =
            layoutManager

        // The adapter must exist before carregaTitulos runs, because its UI callback assigns to
        // it; touching the lateinit field earlier throws.
        adapter = RecyclerViewAdapterTitulosAtrasados(context!!)
        adapter.onClickItemListener = this@FragmentPagamentos
        requireView().findViewById<RecyclerView>(R.id.recyclerViewPagamentos).adapter = adapter

        carregaTitulos()
    }

    private fun carregaTitulos() {

        requireView().findViewById<ProgressBar>(R.id.progressBarPagamentos).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewPagamentos).visibility = View.GONE

        // The DAO call runs off the main thread, and its result returns through runOnUiThread
        // because views may only be changed there.
        Thread {
            val tituloDAO = TituloDAO()
            val result = tituloDAO.getTitulosAtrasados(this.context, idCliente.toString(), "0", "999999")

            activity?.runOnUiThread {
                // The view may already be destroyed when the result arrives, and requireView would
                // then throw, so the update is skipped.
                if (view == null) return@runOnUiThread
                // Only a non-null result with codigo 0 fills the list. Anything else shows
                // result's mensagem instead, which is null when result itself is null.
                if (result != null && result.codigo == 0) {
                    // A null payload becomes an empty list, so the "all up to date" text is shown
                    // instead of the list.
                    adapter.mTitulos = (result.getObj() as ArrayList<Titulo>?) ?: ArrayList()
                    adapter.notifyDataSetChanged()

                    if (adapter.mTitulos.isEmpty()) {
                        requireView().findViewById<TextView>(R.id.textViewPagamentos).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.textViewPagamentos).text = context?.getString(R.string.tudo_em_dia_cliente)
                    } else {
                        requireView().findViewById<TextView>(R.id.textViewPagamentos).visibility = View.GONE
                    }
                    requireView().findViewById<ProgressBar>(R.id.progressBarPagamentos).visibility = View.GONE
                } else {
                    requireView().findViewById<ProgressBar>(R.id.progressBarPagamentos).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.textViewPagamentos).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.textViewPagamentos).text = result?.mensagem
                }
            }
        }.start()
    }

    /**
     * && binds tighter than ||, so this reads SDK < 23 || (write granted && read granted). If that
     * fails, it requests both permissions with request code 1 and returns false. The tap is then
     * dropped, and the user must tap again once permission is granted.
     */
    private fun permissaoEscreverEmDiscoGarantida(): Boolean {
        // Para todas as versões maiores ou iguais a API 23 do Android é necessário pedir por permissão
        // do usuário para poder gravar arquivos no disco. Para melhor entendimento favor procurar
        // na documentação do Android.

        val hasPermission =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M || requireContext().checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED && requireContext().checkSelfPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED


        if (!hasPermission) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), 1
            )
            return false
        }
        return true
    }

    override fun clickSelecionaItem(titulo: Titulo) {

        if (permissaoEscreverEmDiscoGarantida()) {

            val pd = ProgressDialog(requireActivity())
            pd.setTitle(getString(R.string.carregando))
            pd.setMessage(getString(R.string.baixando_arquivo_aguarde))
            pd.setCancelable(false)
            pd.show()

            // The activity is captured on the main thread, so the background callback never needs
            // requireActivity, which throws once the fragment is detached.
            val atividade = requireActivity()
            Thread {
                BoletoDAO.geraPDF(atividade, titulo.id) { code, mensagem, file ->
                    atividade.runOnUiThread {
                        // Dismissed before the isAdded check, so the dialog closes even if the
                        // fragment has gone.
                        pd.dismiss()
                        if (!isAdded) return@runOnUiThread

                        // A positive code is shown as a toast with the message. Any other code
                        // opens ActivityPDFViewer with the file path, which is null when file is
                        // null, and sharing enabled.
                        if (code > 0) {
                            Toast.makeText(requireContext(), mensagem, Toast.LENGTH_LONG).show()
                        } else {
                            val i = Intent(requireActivity(), ActivityPDFViewer::class.java)
                            i.putExtra("pdfLocal", file?.path)
                            i.putExtra("compartilhar", true)
                            startActivity(i)
                        }
                    }
                }
            }.start()
        }

    }

    companion object {

        /**
         * JvmStatic lets Java callers use FragmentPagamentos.newInstance(id) directly.
         */
        @JvmStatic
        fun newInstance(idCliente: Int) =
            FragmentPagamentos().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ID_CLIENTE, idCliente)
                }
            }
    }
}
