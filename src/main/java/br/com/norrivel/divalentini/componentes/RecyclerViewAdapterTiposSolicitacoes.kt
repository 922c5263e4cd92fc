/*
 * Shows request types as cards with an image, a title and an optional price, and lets
 * atualizaLista replace the list under a search filter with a DiffUtil update. mTiposSolicitacoes
 * is the backing list read by binds, getItemCount and getItemId. atualizaLista diffs it against
 * the new list by idTipoSolicitacao and by content, refills it in place and then dispatches the
 * changes. Taps hand the bound item and its position to the optional listener.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.TiposSolicitacoes
import java.math.BigDecimal
import java.util.Locale

class RecyclerViewAdapterTiposSolicitacoes(context: Context) :
    RecyclerView.Adapter<RecyclerViewAdapterTiposSolicitacoes.TipoSolicitacaoViewHolder>() {

    var onClickItemListener: itemClickListener? = null
    var mTiposSolicitacoes: ArrayList<TiposSolicitacoes> = ArrayList()
    private var mContext: Context = context
    /**
     * Prices are always formatted with Brazilian Portuguese conventions, whatever the device
     * locale is.
     */
    private val mPtBR = Locale("pt", "BR")

    private val mLayoutInflater: LayoutInflater = context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE
    ) as LayoutInflater

    class TipoSolicitacaoViewHolder(val mLayout: CardView) : RecyclerView.ViewHolder(mLayout)

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): TipoSolicitacaoViewHolder {
        return TipoSolicitacaoViewHolder(
            mLayoutInflater.inflate(
                R.layout.fragment_item_tipo_solicitacao,
                parent,
                false
            ) as CardView
        )
    }

    override fun getItemCount(): Int {
        return mTiposSolicitacoes.size
    }

    override fun onBindViewHolder(holder: TipoSolicitacaoViewHolder, posicao: Int) {
        val itemTipo = mTiposSolicitacoes[posicao]
        val imageViewTipoSolicitacao =
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTipoSolicitacao)
        // Clearing Glide cancels a pending load on this recycled view before the symbol logo is
        // set. When a URL is present, the same logo also serves as the error image.
        if (TextUtils.isEmpty(itemTipo.urlImagem)) {
            GlideApp.with(mContext).clear(imageViewTipoSolicitacao)
            imageViewTipoSolicitacao.setImageDrawable(
                AppCompatResources.getDrawable(
                    mContext,
                    R.drawable.logo_di_valentini_simbolo
                )
            )
        } else {
            GlideApp.with(mContext)
                .load(itemTipo.urlImagem)
                .placeholder(R.drawable.loading_spinner)
                .error(R.drawable.logo_di_valentini_simbolo)
                .into(imageViewTipoSolicitacao)
        }

        holder.mLayout.findViewById<TextView>(R.id.textViewTituloTipoSolicitacao).text =
            itemTipo.titulo
        // compareTo ignores scale, so both 0 and 0.00 hide the price. Both branches set visibility
        // because a recycled card may still show the previous item's state.
        if (itemTipo.valorProduto.compareTo(BigDecimal.ZERO) > 0) {
            holder.mLayout.findViewById<TextView>(R.id.textViewValorTipo).text =
                StringUtils.formataDinheiro(itemTipo.valorProduto, mPtBR)
            holder.mLayout.findViewById<TextView>(R.id.textViewValorTipo).visibility = View.VISIBLE
        } else {
            holder.mLayout.findViewById<TextView>(R.id.textViewValorTipo).visibility = View.GONE
        }

        holder.mLayout.setOnClickListener {
            onClickItemListener?.clickSelecionaTipoSolicitacao(itemTipo, posicao)
        }
    }

    /**
     * Ids come from the item's own idTipoSolicitacao, so they stay tied to the item while the list
     * is filtered or reordered.
     */
    override fun getItemId(position: Int): Long {
        return mTiposSolicitacoes[position].idTipoSolicitacao
    }

    /**
     * A null or blank busca keeps newList as given. Otherwise titles are matched as substrings
     * with case ignored, and the result is reversed. For example, titles ["Troca", "Entrega",
     * "Retroca"] with "TROCA" give ["Retroca", "Troca"].
     */
    fun atualizaLista(newList: ArrayList<TiposSolicitacoes>, busca: String?) {
        val textoBusca = busca?.trim() ?: ""
        var lista = newList
        val novaLista = ArrayList<TiposSolicitacoes>()
        if (textoBusca.isNotEmpty()) {
            // Filtra pelo título, sem diferenciar maiúsculas; os resultados ficam em ordem inversa
            newList.forEach { tipo ->
                if (tipo.titulo.contains(textoBusca, true)) {
                    novaLista.add(tipo)
                }
            }
            novaLista.reverse()
            lista = novaLista
        }
        // This is computed before the clear, since DiffCallback reads mTiposSolicitacoes directly
        // as its old list.
        val diffResult = DiffUtil.calculateDiff(DiffCallback(mTiposSolicitacoes, lista))
        mTiposSolicitacoes.clear()
        mTiposSolicitacoes.addAll(lista)
        diffResult.dispatchUpdatesTo(this)
    }

    private class DiffCallback(
        val mOldList: ArrayList<TiposSolicitacoes>,
        val mNewList: ArrayList<TiposSolicitacoes>
    ) : DiffUtil.Callback() {

        /**
         * A matching id marks the same item, so an edited type is reported as a change rather than
         * as a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = mOldList[oldItemPosition]
            val newItem = mNewList[newItemPosition]
            return oldItem.idTipoSolicitacao == newItem.idTipoSolicitacao
        }

        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        /**
         * DiffUtil calls this only for pairs that areItemsTheSame matched. valorProduto is
         * compared with equals, which for BigDecimal also compares scale, so 5.0 against 5.00
         * counts as changed and the card is rebound.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = mOldList[oldItemPosition]
            val newItem = mNewList[newItemPosition]
            return newItem.titulo == oldItem.titulo
                    && newItem.urlImagem == oldItem.urlImagem
                    && newItem.informaCliente == oldItem.informaCliente
                    && newItem.observacaoObrigatoria == oldItem.observacaoObrigatoria
                    && newItem.valorProduto == oldItem.valorProduto
                    && newItem.quantidadeMaxima == oldItem.quantidadeMaxima
                    && newItem.quantidadeMinima == oldItem.quantidadeMinima
                    && newItem.tituloObservacao == oldItem.tituloObservacao
        }
    }

    /**
     * Receives the item as it was bound and the position it had at bind time.
     */
    interface itemClickListener {
        fun clickSelecionaTipoSolicitacao(tipoSolicitacao: TiposSolicitacoes, position: Int)
    }
}
