/*
 * Shows a wish list of products as cards. Each card gets the first image, an uppercased title and
 * a price, and taps on the card or its delete button go to onClickItemListener with the product's
 * current position. atualizaLista is the update path: it diffs mProdutos against a new list by id
 * and content, copies the new items into the same mProdutos object, then sends item-level change
 * notifications.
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
import br.com.norrivel.divalentini.model.Produto
import java.math.BigDecimal
import java.util.Locale

class RecyclerViewAdapterDesejos(context: Context) : RecyclerView.Adapter<RecyclerViewAdapterDesejos.ProdutoViewHolder>() {

    /**
     * Callbacks for a card tap and for the delete button; each receives the product read from
     * mProdutos at click time and its adapter position.
     */
    interface itemClickListener {
        fun clickSelecionaProdutoCor(produto: Produto, position: Int)
        fun clickExcluirProdutoCor(produto: Produto, position: Int)
    }

    private val mContext: Context = context
    private val mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Used both to uppercase titles and to format prices, so case rules and currency format follow
     * Brazilian Portuguese.
     */
    private val ptBr = Locale("pt", "BR")
    private val bigZero = BigDecimal(0)

    var onClickItemListener: itemClickListener? = null
    /**
     * Backing list for count, bind and click handlers; atualizaLista replaces its contents in
     * place instead of assigning a new list.
     */
    var mProdutos: ArrayList<Produto> = arrayListOf()

    /**
     * Compares the list held before an update with the incoming one; rows match by id, and a
     * matched row is redrawn only when its shown content differs.
     */
    private class DiffCallback(val mOldList: ArrayList<Produto>, val mNewList: ArrayList<Produto>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return mOldList[oldItemPosition].id == mNewList[newItemPosition].id
        }

        // valor is compared with compareTo, so 10.0 and 10.00 count as equal even though
        // BigDecimal.equals would reject them for their different scale.
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldProduto: Produto = mOldList[oldItemPosition]
            val newProduto: Produto = mNewList[newItemPosition]

            // Title, description, valor, the number of images and the shown image count as content.
            return newProduto.titulo == oldProduto.titulo
                    && newProduto.descricao == oldProduto.descricao
                    && newProduto.valor.compareTo(oldProduto.valor) == 0
                    && newProduto.imagens.size == oldProduto.imagens.size
                    && newProduto.imagens.firstOrNull() == oldProduto.imagens.firstOrNull()
        }
    }

    class ProdutoViewHolder(val mLayout: CardView) : RecyclerView.ViewHolder(mLayout)

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): ProdutoViewHolder {
        val productCellLayout = mLayoutInflater
                .inflate(R.layout.fragment_item_favorito, parent, false) as CardView
        return ProdutoViewHolder(productCellLayout)
    }

    override fun getItemCount(): Int = mProdutos.size

    override fun onBindViewHolder(holder: ProdutoViewHolder, posicao: Int) {

        val produto = mProdutos[posicao]

        // A missing first image and an empty string both take the else branch, since
        // TextUtils.isEmpty treats null as empty.
        val img = produto.imagens.firstOrNull()
        if (!TextUtils.isEmpty(img)) {
            GlideApp.with(mContext).load(img)
                    .placeholder(R.drawable.loading_spinner)
                    .into(holder.mLayout.findViewById(R.id.imageViewPreviewDesejo))
        } else {
            // Clearing cancels any Glide request still attached to this recycled view, so an
            // earlier product's image can't arrive after the logo is set.
            GlideApp.with(mContext).clear(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewPreviewDesejo))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewPreviewDesejo).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini))
        }

        // The literal text "null" is treated like a missing title and falls back to the sem_nome
        // string.
        if (produto.titulo != null && !TextUtils.isEmpty(produto.titulo) && produto.titulo != "null") {
            holder.mLayout.findViewById<TextView>(R.id.textViewTituloDesejo).text = produto.titulo?.toUpperCase(ptBr)
        } else {
            holder.mLayout.findViewById<TextView>(R.id.textViewTituloDesejo).text = mContext.getString(R.string.sem_nome).toUpperCase(ptBr)
        }

        // Only a positive price is shown; zero or a negative value hides the view with GONE, so it
        // takes no space.
        if (produto.valor > bigZero) {
            holder.mLayout.findViewById<TextView>(R.id.textViewValorDesejo).text = StringUtils.formataDinheiro(produto.valor, ptBr)
            holder.mLayout.findViewById<TextView>(R.id.textViewValorDesejo).visibility = View.VISIBLE
        } else {
            holder.mLayout.findViewById<TextView>(R.id.textViewValorDesejo).visibility = View.GONE
        }

        // The listener gets the produto and position current at the time of the click.
        holder.mLayout.setOnClickListener {
            // adapterPosition is NO_POSITION after the item is removed or while the layout is
            // pending, and the tap is then ignored.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                onClickItemListener?.clickSelecionaProdutoCor(mProdutos[pos], pos)
            }
        }

        holder.mLayout.findViewById<AppCompatImageView>(R.id.btnExcluirDesejo).setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                onClickItemListener?.clickExcluirProdutoCor(mProdutos[pos], pos)
            }
        }

    }

    /**
     * Maps a position to its product id, widened to Long.
     */
    override fun getItemId(position: Int): Long {
        return mProdutos[position].id.toLong()
    }

    fun atualizaLista(newList: ArrayList<Produto>) {
        // The diff must be calculated before clear, because DiffCallback holds this same mProdutos
        // object as its old list; clearing first would compare the new items with themselves.
        val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(DiffCallback(this.mProdutos, newList))
        this.mProdutos.clear()
        this.mProdutos.addAll(newList)
        // Dispatching after the list holds the new items lets RecyclerView rebind changed or moved
        // rows from the updated data.
        diffResult.dispatchUpdatesTo(this)
    }
}
