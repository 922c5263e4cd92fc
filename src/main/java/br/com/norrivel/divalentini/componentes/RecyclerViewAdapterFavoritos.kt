/*
 * Lists favourite Produto items with name, formatted price and image, and lets the user open or
 * delete each one. Data arrives through atualizaFavoritos, which swaps the produtos reference and
 * the listaSelect flag and rebinds every row; deletes then edit that same list in place. Both
 * callbacks of OnFavoritoItemClickListner report a Produto with its position. Any exception while
 * binding or updating is shown to the user as a long Toast instead of being thrown.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.Produto
import java.util.ArrayList
import java.util.Locale

class RecyclerViewAdapterFavoritos(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var ptBr = Locale("pt", "BR")
    /**
     * Kept as given by atualizaFavoritos, not copied, so removals made by the delete icon also
     * change the caller's list object.
     */
    var produtos: ArrayList<Produto> = arrayListOf()
    /**
     * True when the list is used for selection; it only controls whether the delete icon shows.
     */
    private var listaSelect:Boolean = false
    var onFavoritoItemClickListner: OnFavoritoItemClickListner? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_favoritos_list_item, parent, false)
        return FavoritosViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return produtos.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (holder is FavoritosViewHolder) {
                val favorito: Produto = produtos[position]
                // Every bound product is marked as favourite on the model object itself, not only
                // in the row.
                favorito.favorito = true
                // The name shown is titulo, else referencia, else blank, so a recycled row never
                // keeps the previous product's name.
                if (!TextUtils.isEmpty(favorito.titulo)) {
                    holder.nomeProduto.text = favorito.titulo
                } else if (!TextUtils.isEmpty(favorito.referencia)) {
                    holder.nomeProduto.text = favorito.referencia
                } else {
                    holder.nomeProduto.text = ""
                }

                holder.precoProduto.text = StringUtils.formataDinheiro(favorito.valor, ptBr)
                if(StringUtils.isEmpty(favorito.imagem)){
                    // Clearing first cancels any Glide load still bound to this recycled
                    // ImageView, so it cannot replace the fallback symbol.
                    GlideApp.with(mContext).clear(holder.imagem)
                    holder.imagem.setImageResource(R.drawable.logo_di_valentini_simbolo)
                }else{
                    GlideApp.with(mContext).load(favorito.imagem).error(AppCompatResources.getDrawable(mContext, R.drawable.no_photo)!!).into(holder.imagem)
                }


                // Na lista de seleção o ícone de excluir fica oculto.
                if (listaSelect){
                    holder.mExcluir.visibility = View.GONE
                }else{
                    holder.mExcluir.visibility = View.VISIBLE
                }

                holder.mContainer.setOnClickListener{
                    // position is the value from the last bind; after a delete,
                    // notifyItemRangeChanged below rebinds the following rows, so this captured
                    // value moves with them.
                    onFavoritoItemClickListner?.onClickItemFavorito(favorito,position)
                }

                // The callback runs before the removal, so the position still points at the deleted
                // product. The position is read from the holder at click time, so rows shifted by an
                // earlier removal use their current position, and a row already removed is ignored.
                holder.mExcluir.setOnClickListener {
                    val pos = holder.adapterPosition
                    if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                    onFavoritoItemClickListner?.onClickExcluirFavorito(produtos[pos],pos)
                    produtos.removeAt(pos)
                    notifyItemRemoved(pos)
                    notifyItemRangeChanged(pos, produtos.size)
                }
            }

        } catch (e: Exception) {
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show()
        }
    }
    /**
     * listaSelect is stored before notifyDataSetChanged so every rebind sees the new mode; the
     * cast requires the argument to already be an ArrayList at runtime.
     */
    fun atualizaFavoritos(produto:List<Produto>,listaSelect:Boolean){
        try {
            this.produtos =  produto as ArrayList<Produto>
            this.listaSelect=listaSelect
            notifyDataSetChanged()
        }catch (e:Exception){
            Toast.makeText(mContext,e.toString(), Toast.LENGTH_LONG).show()
        }

    }
    class FavoritosViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nomeProduto: TextView = itemView.findViewById(R.id.textViewNomeFavoritos)
        val tamanhoProduto: TextView = itemView.findViewById(R.id.textViewTamanhoFavoritos)
        val precoProduto: TextView = itemView.findViewById(R.id.textViewValorFavoritos)
        val imagem: AppCompatImageView =itemView. findViewById(R.id.imageViewImagemFavoritos)
        val mExcluir:AppCompatImageView = itemView.findViewById(R.id.imageViewExcluirFavoritos)
        val mContainer:View = itemView
    }


    interface OnFavoritoItemClickListner {
        fun onClickExcluirFavorito( produto: Produto, position:Int)
        fun onClickItemFavorito(produto: Produto, position:Int)
    }
}
