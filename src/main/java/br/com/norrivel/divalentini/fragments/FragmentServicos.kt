/*
 * Shows a grid of service buttons loaded for the stored user, and opens the screen that matches a
 * tapped button. onViewCreated builds the adapter and a GridLayoutManager whose column count
 * depends on screen size and orientation, then calls carregaBotoes. carregaBotoes fetches the
 * buttons from DestaqueDAO on a background thread and applies the result on the UI thread. The
 * loaded list is kept in objetosMenu, where atualizaServicos later edits counts by index. After
 * every load the host is cast to ActivityTabMain, so hosting this fragment in any other activity
 * throws a ClassCastException.
 */
package br.com.norrivel.divalentini.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityAgenda
import br.com.norrivel.divalentini.activities.ActivityCategoriasSolicitacoes
import br.com.norrivel.divalentini.activities.ActivityClientes
import br.com.norrivel.divalentini.activities.ActivityClientesSemVendas
import br.com.norrivel.divalentini.activities.ActivityComparativoAnual
import br.com.norrivel.divalentini.activities.ActivityCompraRapida
import br.com.norrivel.divalentini.activities.ActivityContatos
import br.com.norrivel.divalentini.activities.ActivityConversas
import br.com.norrivel.divalentini.activities.ActivityDashboard
import br.com.norrivel.divalentini.activities.ActivityGerenciarUsuarios
import br.com.norrivel.divalentini.activities.ActivityInadinplencia
import br.com.norrivel.divalentini.activities.ActivityMetasEstatisticas
import br.com.norrivel.divalentini.activities.ActivityMeusPedidos
import br.com.norrivel.divalentini.activities.ActivityMinhasImagens
import br.com.norrivel.divalentini.activities.ActivityMinhasVendas
import br.com.norrivel.divalentini.activities.ActivityProntaEntrega
import br.com.norrivel.divalentini.activities.ActivityRankingVendas
import br.com.norrivel.divalentini.activities.ActivityRelatorioLinhasReferencias
import br.com.norrivel.divalentini.activities.ActivityRelatorioPosicaoPedido
import br.com.norrivel.divalentini.activities.ActivitySacolas
import br.com.norrivel.divalentini.activities.ActivityTabMain
import br.com.norrivel.divalentini.activities.ActivityTemas
import br.com.norrivel.divalentini.activities.ActivityTitulosAPagar
import br.com.norrivel.divalentini.activities.ActivityTreinamentosCategorias
import br.com.norrivel.divalentini.activities.ActivityVendaAnual
import br.com.norrivel.divalentini.activities.ActivityVendaDiaria
import br.com.norrivel.divalentini.activities.ActivityVendaMensal
import br.com.norrivel.divalentini.activities.ActivityVendasSubregiao
import br.com.norrivel.divalentini.activities.ActivityVitrines
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterServicos
import br.com.norrivel.divalentini.dao.DestaqueDAO
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.Atualizacoes
import br.com.norrivel.divalentini.model.ObjetoMenu

import kotlin.jvm.JvmStatic

/**
 * Registers itself as the adapter's click listener, so button taps arrive in clickItem.
 */
class FragmentServicos : Fragment(),
    RecyclerViewAdapterServicos.itemClickListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var textView: TextView
    private lateinit var adapter: RecyclerViewAdapterServicos
    private lateinit var progressBar: ProgressBar
    /**
     * Stays null until a load succeeds; atualizaServicos and recarregaBotoes do nothing to the
     * list while it is null.
     */
    private var objetosMenu: ArrayList<ObjetoMenu>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_servicos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerViewServicos)
        progressBar = view.findViewById(R.id.progressBarServicos)
        textView = view.findViewById(R.id.textViewServicos)
        // The view exists only while the fragment is attached, so context is non-null at this
        // point.
        adapter = RecyclerViewAdapterServicos(context!!)
        adapter.onClickItemListener = this
        // With a base of 3, a normal screen gives 3 columns in portrait and (3 * 1.6).toInt() = 4
        // in landscape.
        val columns = calculateNumberOfColumns(3)
        val manager = GridLayoutManager(context!!, columns)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = manager
        // The load starts only after the adapter and layout manager are set, so the UI-thread
        // callback always has an adapter to notify.
        carregaBotoes()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun carregaBotoes() {

        // Skips loading when the fragment is already detached.
        if (context == null) {
            return
        }

        val thread = Thread {

            // Context is read again inside the thread, because the fragment may detach between
            // start() and the moment the thread runs.
            val ctx = context ?: return@Thread
            val prefs = ctx.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
            // When no user id is stored, -1 is passed to the DAO unchanged.
            val idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

            val retorno =
                DestaqueDAO.getBotoesServicos(ctx, idUsuario)

            // If the activity is gone by the time the result arrives, the result is dropped.
            // Otherwise the host's verificaFuncionalidades runs after both the error and the
            // success branch.
            activity?.runOnUiThread {
                if (activity == null) return@runOnUiThread
                // A positive codigo is treated as an error: its message is toasted and the current
                // list is left as it was.
                if (retorno.codigo > 0) {
                    Toast.makeText(context, retorno.mensagem, Toast.LENGTH_SHORT).show()
                } else {
                    // If obj is null, the adapter gets an empty list while objetosMenu stays null.
                    objetosMenu = retorno.obj as ArrayList<ObjetoMenu>?
                    adapter.mObjetos = objetosMenu ?: ArrayList()
                    adapter.notifyDataSetChanged()
                }
                (activity as ActivityTabMain).verificaFuncionalidades()
            }
        }
        // A plain Thread is started on each call, so calling this twice runs two loads, and
        // whichever finishes last sets the list.
        thread.start()
    }

    /**
     * The list is cleared and the grid redrawn before the reload, so old buttons vanish while the
     * new ones load.
     */
    fun recarregaBotoes(){
        objetosMenu?.clear()
        adapter.notifyDataSetChanged()
        carregaBotoes()
    }

    // Adjusts the column count to the screen size; landscape gets 60% more columns
    private fun calculateNumberOfColumns(base: Int): Int {
        // An "undefined" category matches no branch and keeps the base count.
        val type = getScreenSizeCategory()
        var columns = base
        when (type) {
            "small" -> {
                // Small screens lose one column but never drop below 1: base 3 gives 2, base 1
                // stays 1. Large gives 4 and xlarge gives 5, which becomes (5 * 1.6).toInt() = 8
                // in landscape.
                if (columns > 1) columns--
            }
            "normal" -> {
            }
            "large" -> columns++
            "xlarge" -> {
                columns += 2
            }
        }
        // toInt truncates, so the landscape bonus on small counts is smaller than 60%: 2 columns
        // become 3, not 3.2.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) (columns * 1.6).toInt() else columns
    }

    private fun getScreenSizeCategory(): String {
        // The mask keeps only the size bits of screenLayout and drops the other layout flags it
        // shares.
        val screenSize =
            resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return when (screenSize) {
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> "undefined"
        }
    }

    /**
     * Picks the screen to open from the button's idObjeto. An id that matches no branch does
     * nothing.
     */
    override fun clickItem(
        obj: ObjetoMenu,
        posicao: Int
    ) {
        // Taps that arrive after the fragment has detached are ignored.
        if (activity != null && context != null) {
            // The ids come from the DAO's menu objects and are matched exactly, including case.
            when (obj.idObjeto) {
                "TITULOS_ATRASADOS" -> activity?.startActivity(Intent(context, ActivityInadinplencia::class.java))
                "MINHAS_VENDAS" -> activity?.startActivity(Intent(context, ActivityMinhasVendas::class.java))
                "VITRINES" -> activity?.startActivity(Intent(context, ActivityVitrines::class.java))
                "DASHBOARD_REP" -> activity?.startActivity(Intent(context, ActivityDashboard::class.java))
                "LINHAS_REFERENCIAS_VENDIDAS" -> activity?.startActivity(
                    Intent(
                        context,
                        ActivityRelatorioLinhasReferencias::class.java
                    )
                )
                "POSICAO_PEDIDOS" -> activity?.startActivity(
                    Intent(
                        context,
                        ActivityRelatorioPosicaoPedido::class.java
                    )
                )
                "POSTE_MAIS" -> activity?.startActivity(Intent(context, ActivityTemas::class.java))
                "SEM_VENDA" -> activity?.startActivity(Intent(context, ActivityClientesSemVendas::class.java))
                "VENDA_ANUAL" -> activity?.startActivity(Intent(context, ActivityVendaAnual::class.java))
                "COMPRA_RAPIDA_REP" -> {
                    val intent = Intent(context, ActivitySacolas::class.java)
                    // The lowercase "tipo" extra set to "R" is how ActivitySacolas tells this
                    // entry apart from other ways of opening it.
                    intent.putExtra("tipo", "R")
                    activity?.startActivity(intent)
                }
                "PRONTA_ENTREGA" -> activity?.startActivity(
                    Intent(
                        context,
                        ActivityProntaEntrega::class.java
                    )
                )
                "TREINAMENTOS" -> activity?.startActivity(
                    Intent(
                        context,
                        ActivityTreinamentosCategorias::class.java
                    )
                )
                "COMPRA_RAPIDA" -> activity?.startActivity(
                    Intent(
                        context,
                        ActivityCompraRapida::class.java
                    )
                )
                "TITULOS_A_PAGAR" -> activity?.startActivity(
                    Intent(
                        context,
                        ActivityTitulosAPagar::class.java
                    )
                )
                "VENDA_DIARIA" -> activity?.startActivity(Intent(context, ActivityVendaDiaria::class.java))
                "VENDA_MENSAL" -> activity?.startActivity(Intent(context, ActivityVendaMensal::class.java))
                "SOLICITACOES" -> activity?.startActivity(
                    Intent(
                        context,
                        ActivityCategoriasSolicitacoes::class.java
                    )
                )
                "GALERIA" -> activity?.startActivity(Intent(context, ActivityMinhasImagens::class.java))
                "MEUS_PEDIDOS" -> activity?.startActivity(Intent(context, ActivityMeusPedidos::class.java))
                "VENDAS_SUBREGIOES" -> activity?.startActivity(Intent(context, ActivityVendasSubregiao::class.java))
                "RANK_VENDAS_EMISSAO" -> {
                    val intent = Intent(context, ActivityRankingVendas::class.java)
                    // Both ranking entries open ActivityRankingVendas, which tells them apart by
                    // the uppercase "TIPO" extra: "EMISSAO" here and "PREV_FATURAMENTO" below.
                    intent.putExtra("TIPO", "EMISSAO")
                    activity?.startActivity(intent)
                }
                "METAS_ESTATISTICAS" -> activity?.startActivity(
                    Intent(
                        context,
                        ActivityMetasEstatisticas::class.java
                    )
                )
                "FALE_CONOSCO"-> activity?.startActivity(Intent(context, ActivityConversas::class.java))
                "CONTATOS" -> activity?.startActivity(Intent(context, ActivityContatos::class.java))
                "RANK_VENDAS_PREV_FATURAMENTO" -> {
                    val intent = Intent(context, ActivityRankingVendas::class.java)
                    // Same activity as the emission ranking; only the TIPO value differs.
                    intent.putExtra("TIPO", "PREV_FATURAMENTO")
                    activity?.startActivity(intent)
                }
                "CLIENTES" -> activity?.startActivity(Intent(context, ActivityClientes::class.java))
                "AGENDA" -> activity?.startActivity(Intent(context, ActivityAgenda::class.java))
                "GERENCIAR_USUARIOS" -> activity?.startActivity(Intent(context, ActivityGerenciarUsuarios::class.java))
                "COMPARATIVO_ANUAL" -> activity?.startActivity(Intent(context, ActivityComparativoAnual::class.java))
            }
        }
    }

    /**
     * Applies badge counts to the buttons already loaded. An update whose tipo matches no idObjeto
     * is skipped. If button 2 has qtd 3, an update with qtd 5 sets it to 5 and redraws only row 2.
     * A second update with qtd 5 changes nothing. An update with qtd 0 is ignored, so a count is
     * never lowered to zero here.
     */
    fun atualizaServicos(atualizacoes: List<Atualizacoes>) {
        for (atualizacao in atualizacoes) {
            // The index is -1 when nothing is loaded yet or no button has this tipo. Only the
            // first matching button is updated.
            val indice = objetosMenu?.indexOfFirst { it.idObjeto == atualizacao.tipo } ?: -1
            if (atualizacao.qtd > 0) {
                // The row is redrawn only when the count actually differs, which avoids needless
                // rebinds on repeated updates.
                if (indice != -1 && objetosMenu?.get(indice)?.qtd?.compareTo(atualizacao.qtd) != 0) {
                    objetosMenu?.get(indice)?.qtd = atualizacao.qtd
                    adapter.notifyItemChanged(indice)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): FragmentServicos {
            return FragmentServicos()
        }
    }
}
