/*
 * Shows one customer's orders in a paged RecyclerView, fetching each page from PedidoDAO on a
 * background thread and applying the result on the UI thread. onCreateView binds the views and
 * installs a scroll listener, then calls carregaCompras to load page 1 and create the adapter.
 * When a downward scroll reaches the last loaded item while carregandoAddScroll is true,
 * carregaMaisCompras requests the next page and appends it to that same adapter. The flag is
 * cleared before every request and set back to true only after a successful result has been
 * applied, so no second page request starts while one is pending.
 */
package br.com.norrivel.divalentini.fragments

import android.content.Context
import android.content.Intent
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
import br.com.norrivel.divalentini.activities.ActivityPedidoDetalhes
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterMeusPedidos
import br.com.norrivel.divalentini.dao.PedidoDAO
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.Pedido

/**
 * Bundle key written by newInstance and read back in onCreate.
 */
private const val ARG_ID_PESSOA = "idPessoa"

class FragmentClienteCompras : Fragment() {

    /**
     * Stays null when the fragment has no arguments, and the requests then send 0 in its place.
     */
    private var paramIdPessoa: Int? = null

    private lateinit var recyclerViewClienteCompras: RecyclerView
    private lateinit var textViewFragClienteCompras: TextView
    private lateinit var progressBarFragClienteCompras: ProgressBar
    private lateinit var adapter: RecyclerViewAdapterMeusPedidos
    /**
     * Number of the last page already shown. It is reset to 1 by carregaCompras and raised only
     * after a later page loads successfully.
     */
    private var pagina = 1
    /**
     * Gate for endless scrolling, read by the scroll listener on the UI thread.
     */
    internal var carregandoAddScroll = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paramIdPessoa = it.getInt(ARG_ID_PESSOA)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_cliente_compras, container, false)
        // These two views from the inflated layout are not used here, so they are hidden.
        view.findViewById<TextView>(R.id.textViewPeriodo).visibility = View.GONE
        view.findViewById<TextView>(R.id.textViewData).visibility = View.GONE
        recyclerViewClienteCompras = view.findViewById(R.id.recyclerViewClienteCompras)
        textViewFragClienteCompras = view.findViewById(R.id.textViewFragClienteCompras)
        progressBarFragClienteCompras = view.findViewById(R.id.progressBarFragClienteCompras)
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        recyclerViewClienteCompras.setHasFixedSize(true)
        recyclerViewClienteCompras.layoutManager = layoutManager
        // The counters live in the listener object and are refreshed on each downward scroll
        // event.
        recyclerViewClienteCompras.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var pastVisiblesItems = 0
            var visibleItemCount = 0
            var totalItemCount = 0

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and layout passes with dy of zero never trigger a load.
                if (dy > 0) {
                    visibleItemCount = recyclerView.childCount
                    totalItemCount = layoutManager.getItemCount()
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()
                    if (carregandoAddScroll) {
                        // For example, with 10 items loaded, first visible position 6 and 4
                        // children on screen, 4 + 6 >= 10, so the next page is requested.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            carregaMaisCompras()
                        }
                    }
                }
            }
        })
        carregaCompras()
        return view
    }

    private fun carregaCompras() {
        // Resets paging state so a fresh load always starts at page 1, with the list and message
        // hidden behind the progress bar.
        carregandoAddScroll = false
        pagina = 1
        textViewFragClienteCompras.visibility = View.GONE
        recyclerViewClienteCompras.visibility = View.GONE
        progressBarFragClienteCompras.visibility = View.VISIBLE
        Thread{
            try {
                // Logged-in user id from shared preferences, or -1 when none is stored.
                val idUsuario = requireContext().getSharedPreferences("properties_keys", Context.MODE_PRIVATE).getInt(
                    Keys.USUARIO.ID_USUARIO, -1)
                // Blocking network or database call, which is why it runs on this thread rather
                // than the main one.
                val resposta = PedidoDAO.getPedidosClientes(requireContext() ,idUsuario, pagina, 1, intArrayOf(paramIdPessoa ?: 0),
                    IntArray(0), Keys.ID_PADRAO.LOJISTA)

                when (resposta.codigo) {

                    0 -> {

                        // A codigo of 0 is treated as success, with obj holding the page's orders.
                        val lista = resposta.obj as ArrayList<Pedido>

                        if (lista.size == 0) {
                            // The safe call skips the UI update when the fragment is no longer
                            // attached to an activity.
                            activity?.runOnUiThread {
                                textViewFragClienteCompras.setText(R.string.nenhum_pedido_encontrado)
                                textViewFragClienteCompras.visibility = View.VISIBLE
                                progressBarFragClienteCompras.visibility = View.GONE
                            }
                        } else {

                            activity?.runOnUiThread {

                                // The adapter is only created here, and carregaMaisCompras uses
                                // this instance. Because the scroll flag becomes true only below,
                                // the adapter is always assigned before a scroll can trigger an
                                // append.
                                adapter = RecyclerViewAdapterMeusPedidos(lista, context, false)
                                adapter.setItemClickListener {
                                    startActivity(Intent(context, ActivityPedidoDetalhes::class.java).apply {
                                        // The detail screen receives the tapped order's pedido
                                        // value under the key idPedido.
                                        putExtra("idPedido", it.pedido)
                                    })
                                }
                                recyclerViewClienteCompras.adapter = adapter

                                recyclerViewClienteCompras.visibility = View.VISIBLE
                                progressBarFragClienteCompras.visibility = View.GONE
                                // Enabled only after the adapter is attached, so scrolling can
                                // request page 2 from here on.
                                carregandoAddScroll = true

                            }

                        }

                    }

                    else -> {
                        activity?.runOnUiThread {
                            // Any other codigo shows the message returned by the DAO in place of
                            // the list.
                            textViewFragClienteCompras.text = resposta.mensagem
                            textViewFragClienteCompras.visibility = View.VISIBLE
                            progressBarFragClienteCompras.visibility = View.GONE
                        }
                    }

                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Exceptions from the DAO or from requireContext end in the same message view,
                // showing the exception text.
                activity?.runOnUiThread {
                    textViewFragClienteCompras.text = e.localizedMessage
                    textViewFragClienteCompras.visibility = View.VISIBLE
                    progressBarFragClienteCompras.visibility = View.GONE
                }
            }

        }.start()
    }

    internal fun carregaMaisCompras() {

        // Cleared synchronously on the UI thread before the worker starts, so later scroll events
        // cannot launch a duplicate request.
        carregandoAddScroll = false
        progressBarFragClienteCompras.visibility = View.VISIBLE

        Thread{

            try {

                val idUsuario = requireContext().getSharedPreferences("properties_keys", Context.MODE_PRIVATE).getInt(Keys.USUARIO.ID_USUARIO,
                    -1)

                // Asks for the page after the last one shown. pagina itself is not changed unless
                // the result is a success.
                val resposta = PedidoDAO.getPedidosClientes(requireContext(), idUsuario, (pagina + 1), 1,
                    intArrayOf(paramIdPessoa ?: 0), IntArray(0), Keys.ID_PADRAO.LOJISTA)

                when (resposta.codigo) {

                    0 -> {

                        val lista = resposta.obj as ArrayList<Pedido>

                        // Incremented on the worker thread before the append is posted, so a
                        // failed request leaves the same page to be requested next time.
                        pagina++
                        activity?.runOnUiThread {
                            with (adapter) {
                                // For example, with 20 orders shown and 10 received, positions 20
                                // to 29 are reported as inserted.
                                val positionInicio = pedidos.size
                                pedidos.addAll(lista)
                                notifyItemRangeInserted(positionInicio, lista.size)
                                notifyItemChanged(0)
                            }
                            progressBarFragClienteCompras.visibility = View.GONE
                            carregandoAddScroll = true
                        }

                    }

                    else -> activity?.runOnUiThread {
                        progressBarFragClienteCompras.visibility = View.GONE
                    }

                }

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                activity?.runOnUiThread {
                    progressBarFragClienteCompras.visibility = View.GONE
                }
            }

        }.start()

    }

    companion object {
        /**
         * Factory that stores the person id in the arguments, so onCreate can read it back
         * whenever the fragment is created.
         */
        fun newInstance(paramIdPessoa: Int) =
            FragmentClienteCompras().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ID_PESSOA, paramIdPessoa)
                }
            }
    }
}
