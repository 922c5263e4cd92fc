/*
 * Shows ProdutoPF products as image-and-title tiles, highlights those found in
 * mProdutosSelecionados, and reports taps through itemClickListener. atualizaLista filters a new
 * list by search text, diffs it against the current mProdutos with DiffCallback, refills mProdutos
 * and dispatches only the changed rows, so new data should go through it rather than by replacing
 * mProdutos. Binding reads mProdutos and mProdutosSelecionados at bind time, so a selection change
 * shows only after the affected rows are rebound.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.ProdutoPF

class RecyclerViewAdapterProdutos(context: Context) : RecyclerView.Adapter<RecyclerViewAdapterProdutos.ProdutoViewHolder>() {

    private val mContext: Context = context
    private val mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    var mProdutos = ArrayList<ProdutoPF>()
    /**
     * Membership is tested with contains, so highlighting depends on how ProdutoPF defines
     * equality; the adapter never changes this list itself.
     */
    var mProdutosSelecionados = ArrayList<ProdutoPF>()

    var onClickItemListener: itemClickListener? = null

    interface itemClickListener {
        fun clickSelecionaProduto(produto: ProdutoPF, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): ProdutoViewHolder {
        val layout = mLayoutInflater.inflate(R.layout.fragment_produto_item, parent, false) as RelativeLayout
        return ProdutoViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return mProdutos.size
    }

    override fun onBindViewHolder(holder: ProdutoViewHolder, posicao: Int) {
        val item = mProdutos[posicao]

        // Clearing Glide's request on the recycled image view first stops an earlier load for that
        // row from later replacing the fallback logo.
        if (TextUtils.isEmpty(item.urlImagem)) {
            GlideApp.with(mContext).clear(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTemplate))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTemplate).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini))
        } else {
            GlideApp.with(mContext)
                    .load(item.urlImagem)
                    .placeholder(R.drawable.loading_spinner)
                    .into(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTemplate))
        }

        // A title stored as the literal text "null" is treated like a missing one and shows the
        // upper-cased sem_nome string instead.
        if (item.titulo.isNullOrEmpty() || item.titulo == "null") {
            holder.mLayout.findViewById<TextView>(R.id.textViewTemplate).text = mContext.getString(R.string.sem_nome).toUpperCase()
        } else {
            holder.mLayout.findViewById<TextView>(R.id.textViewTemplate).text = item.titulo!!.toUpperCase()
        }

        if (mProdutosSelecionados.contains(item)) {
            holder.mLayout.setBackgroundResource(R.drawable.shape_border_accent)
        } else {
            holder.mLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBranco))
        }

        // The listener receives the item bound to this row and its current adapter position.
        holder.mLayout.setOnClickListener {
            val posicaoAtual = holder.adapterPosition
            if (posicaoAtual != RecyclerView.NO_POSITION)
                onClickItemListener?.clickSelecionaProduto(item, posicaoAtual)
        }
    }

    class ProdutoViewHolder(val mLayout: RelativeLayout) : RecyclerView.ViewHolder(mLayout)

    /**
     * Row ids come from idProduto, the same key DiffCallback uses to match old and new items.
     */
    override fun getItemId(position: Int): Long {
        return mProdutos[position].idProduto
    }

    /**
     * With a null or blank busca, the new list is used as is. Otherwise only products whose titulo
     * contains the trimmed text, ignoring case, are kept, and the matches are reversed: matches A,
     * B, C in newList appear as C, B, A. Products with a null titulo never match a search.
     */
    fun atualizaLista(newList: ArrayList<ProdutoPF>, busca: String?) {

        var textoBusca = busca ?: ""
        textoBusca = textoBusca.trim()

        var resultadoBusca = arrayListOf<ProdutoPF>()

        if (textoBusca.isEmpty())
            resultadoBusca = newList
        else {
            for (item in newList.iterator()) {
                if (item.titulo?.contains(textoBusca, true) == true)
                    resultadoBusca.add(item)
            }
            resultadoBusca.reverse()
        }

        // The diff must run before mProdutos is cleared.
        val diffResult = DiffUtil.calculateDiff(DiffCallback(mProdutos, resultadoBusca))

        // mProdutos keeps the same list object, and only its contents are replaced.
        mProdutos.clear()
        mProdutos.addAll(resultadoBusca)

        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Matches items by idProduto and treats them as unchanged when titulo, urlImagem and idTema
     * are equal, so a change only to another field does not rebind the row.
     */
    private class DiffCallback(val mOldList: ArrayList<ProdutoPF>, val mNewList: ArrayList<ProdutoPF>) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return mOldList[oldItemPosition].idProduto == mNewList[newItemPosition].idProduto
        }

        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = mOldList[oldItemPosition]
            val new = mNewList[newItemPosition]

            return new.titulo == old.titulo && new.urlImagem == old.urlImagem && new.idTema == old.idTema
        }
    }
}
