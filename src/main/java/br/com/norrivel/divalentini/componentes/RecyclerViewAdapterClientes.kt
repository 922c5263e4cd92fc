/*
 * Shows either client companies or store-network groups as cards in a RecyclerView, depending on a
 * mode held in mModoSelect. Callers feed data through atualizaLista or atualizaListaGrupos: each
 * sets the mode from a string, filters the given list, copies the result into mClientes or mGrupos
 * and calls notifyDataSetChanged. The item count, view type, layout choice and binding all read
 * the same mode, so the list that matches the current mode is the one displayed. Card clicks go to
 * the optional itemClickListener.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.RedeLoja
import java.text.SimpleDateFormat
import java.util.Locale

class RecyclerViewAdapterClientes(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var VIEW_TYPE_CLIENTES = 0
    private val VIEW_TYPE_GRUPOS = 1

    var mClientes: ArrayList<Empresa> = ArrayList()
    var mGrupos = ArrayList<RedeLoja>()

    private val mContext: Context
    /**
     * Starts in clientes mode and changes only inside the two update methods; every adapter
     * callback branches on it.
     */
    private var mModoSelect = Modo.clientes
    /**
     * May stay null, in which case card clicks do nothing.
     */
    var onClickItemListener: itemClickListener? = null
    private val mLayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val mLocale = Locale("pt", "BR")
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", mLocale)

    private enum class Modo {
        clientes, grupos
    }

    init {
        mContext = context
    }

    /**
     * The view-type argument is ignored and the mode picks the layout. Both layouts are cast to
     * CardView, so a layout whose root is not a CardView fails here with a ClassCastException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): RecyclerView.ViewHolder {
        return if (mModoSelect == Modo.clientes) {
            // Abre um layout de Cliente.
            val layout = mLayoutInflater.inflate(R.layout.fragment_cliente_item, parent, false)
            ClienteViewHolder(layout as CardView)
        } else {
            // Abre um layout de Grupo.
            val layout = mLayoutInflater.inflate(R.layout.fragment_rede_loja_item, parent, false)
            GrupoViewHolder(layout as CardView)
        }
    }

    override fun getItemCount(): Int {
        // Counts only the list for the current mode; for example, in grupos mode with 5 groups and
        // 20 clients, 5 items are shown.
        return if (mModoSelect == Modo.clientes) mClientes.size else mGrupos.size
    }

    override fun getItemViewType(position: Int): Int {
        // Every position gets the same type, so the adapter never mixes client and group holders
        // within one mode.
        return if (mModoSelect == Modo.clientes) VIEW_TYPE_CLIENTES else VIEW_TYPE_GRUPOS
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, posicao: Int) {
        // The holder casts in each branch assume the holder was created under the same mode. That
        // holds because both update methods call notifyDataSetChanged after changing the mode.
        if (getItemViewType(posicao) == VIEW_TYPE_CLIENTES) {

            val clienteHolder = holder as ClienteViewHolder
            val empresa = mClientes[posicao]

            // The listener field is read when the card is clicked, not when it is bound, so a
            // listener set later still takes effect. Each bind replaces the click handler, so a
            // recycled card reports its current company.
            clienteHolder.mLayout.setOnClickListener {
                if (onClickItemListener != null) {
                    onClickItemListener!!.clickItemCliente(empresa)
                }
            }

            clienteHolder.textViewTituloCliente.text = empresa.razaoSocial
            clienteHolder.textViewNomeFantasia.text = empresa.nomeFantasia
            clienteHolder.textViewSubtituloCliente.text = empresa.cnpj
            clienteHolder.textViewCidadeCliente.text = empresa.descricaoCidade

            // For example, 3 pending titles give the formatted "pendentes" text on a red tint,
            // while 0 gives "tudo em dia" on the colorValor tint. Both branches set text and tint
            // so a recycled card keeps neither from a previous item.
            if (empresa.titulosPendentes > 0) {
                clienteHolder.textViewTagTitulos.text = String.format(mContext.getString(R.string.pendentes), empresa.titulosPendentes)
                clienteHolder.textViewTagTitulos.backgroundTintList = ContextCompat.getColorStateList(mContext, R.color.vermelhoReprovado)
            } else {
                clienteHolder.textViewTagTitulos.text = mContext.getString(R.string.tudo_em_dia)
                clienteHolder.textViewTagTitulos.backgroundTintList = ContextCompat.getColorStateList(mContext, R.color.colorValor)
            }

            // Visibility is set in both branches because holders are reused across items.
            if (empresa.isPreposto) {
                clienteHolder.textViewTagPreposto.visibility = View.VISIBLE
            } else {
                clienteHolder.textViewTagPreposto.visibility = View.GONE
            }

            // The period is passed as a zero-padded string ("03", "06", "12") into one shared
            // format that also takes the sales count.
            clienteHolder.textViewUltimos3Meses.text = String.format(mContext.getString(R.string.ultimos_s_meses_d), "03", empresa.qtdVendas3Meses)
            clienteHolder.textViewUltimos6Meses.text = String.format(mContext.getString(R.string.ultimos_s_meses_d), "06", empresa.qtdVendas6Meses)
            clienteHolder.textViewUltimos12Meses.text = String.format(mContext.getString(R.string.ultimos_s_meses_d), "12", empresa.qtdVendas12Meses)

            // A value of zero or less hides the line. The else branch must make it visible again,
            // since a reused card may have been hidden earlier.
            if (empresa.diasSemComprar < 1) {
                clienteHolder.textViewDiasSemComprar.visibility = View.GONE
            } else {
                clienteHolder.textViewDiasSemComprar.text = String.format(mContext.getString(R.string.dias_sem_comprar_d), empresa.diasSemComprar)
                clienteHolder.textViewDiasSemComprar.visibility = View.VISIBLE
            }

        } else {
            val grupoHolder = holder as GrupoViewHolder
            val loja = mGrupos[posicao]

            // For example, codigo 12 and nome "Centro" give "12 - Centro". A null nome is rendered
            // as the text "null" by the string template.
            grupoHolder.textViewItem.text = "${loja.codigo} - ${loja.nome}"
            grupoHolder.textViewUltimos3Meses.text = String.format(mContext.getString(R.string.ultimos_s_meses_d), "03", loja.qtdVendas3Meses)
            grupoHolder.textViewUltimos6Meses.text = String.format(mContext.getString(R.string.ultimos_s_meses_d), "06", loja.qtdVendas6Meses)
            grupoHolder.textViewUltimos12Meses.text = String.format(mContext.getString(R.string.ultimos_s_meses_d), "12", loja.qtdVendas12Meses)

            if (loja.diasSemComprar < 1) {
                grupoHolder.textViewDiasSemComprar.visibility = View.GONE
            } else {
                grupoHolder.textViewDiasSemComprar.text = String.format(mContext.getString(R.string.dias_sem_comprar_d), loja.diasSemComprar)
                grupoHolder.textViewDiasSemComprar.visibility = View.VISIBLE
            }

            grupoHolder.itemView.setOnClickListener {
                if (onClickItemListener != null) {
                    onClickItemListener!!.clickItemGrupo(loja)
                }
            }
        }
    }

    /**
     * The mode string matches "GRUPOS" ignoring case, and any other value selects clientes. The
     * idRedeLoja default of -1 means no network filter.
     */
    fun atualizaLista(newList: ArrayList<Empresa>, busca: String?, modoSelecionado: String, idRedeLoja: Int = -1) {
        mModoSelect = if (modoSelecionado.equals("GRUPOS", ignoreCase = true)) Modo.grupos else Modo.clientes

        Log.e("ERRO", idRedeLoja.toString())
        val textoBusca = busca?.trim() ?: ""
        var listaFiltrada = newList

        // With no search text and no network id, the whole input list is copied unchanged.
        if (!textoBusca.isEmpty() || idRedeLoja != -1) {

            val novaListaFiltrada = ArrayList<Empresa>()

            // A network id takes precedence, so any search text is ignored when an id is given.
            if (idRedeLoja != -1) {
                for (empresa in newList) {
                    if (idRedeLoja == empresa.idRedeLoja) {
                        novaListaFiltrada.add(empresa)
                    }
                }
            } else {
                for (empresa in newList) {
                    // Matches a razaoSocial substring ignoring case, or a cnpj exactly equal to
                    // the trimmed text. For example, "acme" matches "ACME LTDA", but a partial
                    // cnpj matches nothing. A null razaoSocial counts as no match.
                    if (empresa.razaoSocial?.contains(textoBusca, ignoreCase = true) == true || empresa.cnpj == textoBusca) {
                        novaListaFiltrada.add(empresa)
                    }
                }
            }

            listaFiltrada = novaListaFiltrada
        }

        // The list is cleared and refilled in place, so mClientes keeps the same object instead of
        // being replaced.
        mClientes.clear()
        mClientes.addAll(listaFiltrada)
        notifyDataSetChanged()
    }

    /**
     * Uses the same mode rule as atualizaLista but filters only by search text, and refreshes
     * mGrupos instead.
     */
    fun atualizaListaGrupos(newList: ArrayList<RedeLoja>, busca: String?, modoSelecionado: String) {
        mModoSelect = if (modoSelecionado.equals("GRUPOS", ignoreCase = true)) Modo.grupos else Modo.clientes
        val textoBusca = busca?.trim() ?: ""
        var listaFiltrada = newList

        if (!textoBusca.isEmpty()) {

            val novaListaFiltrada = ArrayList<RedeLoja>()

            for (loja in newList) {
                // Text such as "12a" is not a number and gives null from toIntOrNull, so only the
                // name test can match it. Text "12" can match either a name containing "12" or
                // codigo 12.
                val encontrou = loja.nome?.contains(textoBusca, ignoreCase = true) == true ||
                        loja.codigo == textoBusca.toIntOrNull()
                if (encontrou) {
                    novaListaFiltrada.add(loja)
                }
            }
            listaFiltrada = novaListaFiltrada
        }

        mGrupos.clear()
        mGrupos.addAll(listaFiltrada)
        notifyDataSetChanged()
    }

    /**
     * Looks up the views once when the holder is created, so later binds reuse the references
     * without calling findViewById again.
     */
    class GrupoViewHolder(grupo: CardView) : RecyclerView.ViewHolder(grupo) {
        val mLayout = grupo
        val textViewItem = grupo.findViewById<TextView>(R.id.textViewItemGrupo)
        val textViewUltimos3Meses = grupo.findViewById<TextView>(R.id.textViewUltimos3mesesGrupo)
        val textViewUltimos6Meses = grupo.findViewById<TextView>(R.id.textViewUltimos6mesesGrupo)
        val textViewUltimos12Meses = grupo.findViewById<TextView>(R.id.textViewUltimos12mesesGrupo)
        val textViewDiasSemComprar = grupo.findViewById<TextView>(R.id.textViewDiasSemComprarGrupo)
    }

    class ClienteViewHolder(cliente: CardView) : RecyclerView.ViewHolder(cliente) {
        val mLayout = cliente
        val textViewTituloCliente = cliente.findViewById<TextView>(R.id.textViewTituloCliente)
        val textViewNomeFantasia = cliente.findViewById<TextView>(R.id.textViewNomeFantasia)
        val textViewSubtituloCliente = cliente.findViewById<TextView>(R.id.textViewSubtituloCliente)
        val textViewCidadeCliente = cliente.findViewById<TextView>(R.id.textViewCidadeCliente)
        val textViewTagPreposto = cliente.findViewById<TextView>(R.id.textViewTagPreposto)
        val textViewTagTitulos = cliente.findViewById<TextView>(R.id.textViewTagTitulos)
        val textViewUltimos3Meses = cliente.findViewById<TextView>(R.id.textViewUltimos3meses)
        val textViewUltimos6Meses = cliente.findViewById<TextView>(R.id.textViewUltimos6meses)
        val textViewUltimos12Meses = cliente.findViewById<TextView>(R.id.textViewUltimos12meses)
        val textViewDiasSemComprar = cliente.findViewById<TextView>(R.id.textViewDiasSemComprar)
    }

    /**
     * There is one callback per mode. Client cards call clickItemCliente and group cards call
     * clickItemGrupo.
     */
    interface itemClickListener {
        fun clickItemCliente(loja: Empresa)
        fun clickItemGrupo(grupo: RedeLoja)
    }
}
