/*
 * Shows a list of Pedido orders as cards in a RecyclerView, one card per entry of mPedidos.
 * onCreateViewHolder inflates the card layout and wraps it in PedidoViewHolder. onBindViewHolder
 * then fills that card's text views from the Pedido at the bound position. The adapter holds no
 * selection or click state, and its only shared state is the public mPedidos list.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.CalendarExtensions.toString
import br.com.norrivel.divalentini.extensions.StringExtensions.formatCpfCnpj
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.Pedido

class RecyclerViewAdapterPosicaoPedido(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mContext: Context = context
    private val mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Item count and binding read this list directly, and nothing in the adapter notifies the
     * RecyclerView, so code that edits or replaces the list must call a notify method afterwards
     * or the rows go stale.
     */
    var mPedidos = ArrayList<Pedido>()

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): RecyclerView.ViewHolder {
        val layout = mLayoutInflater.inflate(R.layout.fragment_item_posicao_pedido, parent, false) as CardView
        return PedidoViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return mPedidos.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, posicao: Int) {

        if (holder is PedidoViewHolder) {
            val item = mPedidos[posicao]
            val pedido = item.pedido

            holder.mLayout.findViewById<TextView>(R.id.textViewNumeroPedido).text = pedido
            holder.mLayout.findViewById<TextView>(R.id.textViewCpfCnpj).text = item.empresa.cnpj.formatCpfCnpj
            holder.mLayout.findViewById<TextView>(R.id.textViewCliente).text = item.empresa.razaoSocial
            // The emission, forecast and last-update dates all use the same
            // day/month/four-digit-year pattern, so a format change here should be matched on the
            // other two lines.
            holder.mLayout.findViewById<TextView>(R.id.textViewEmissao).text = item.dataEmissao.toString("dd/MM/yyyy")
            holder.mLayout.findViewById<TextView>(R.id.textViewPrevisaoEntrega).text = item.dataPrevisao.toString("dd/MM/yyyy")
            holder.mLayout.findViewById<TextView>(R.id.textViewQuantidade).text = item.qtdPares.toString()
            // The net value is prefixed with "R$ " and formatted by
            // StringUtils.formataDinheiroClean, which is passed 2 as its second argument.
            holder.mLayout.findViewById<TextView>(R.id.textViewValorLiquido).text = "R$ ".plus(StringUtils.formataDinheiroClean(item.valorPares, 2))
            holder.mLayout.findViewById<TextView>(R.id.textViewUltimaAtualizacao).text = item.dataAtualizacao.toString("dd/MM/yyyy")
            holder.mLayout.findViewById<TextView>(R.id.textViewFasePedido).text = item.fasePedido
        }
    }

    class PedidoViewHolder(val mLayout: CardView) : RecyclerView.ViewHolder(mLayout)
}
