/*
 * Shows a list of image URL strings as picture rows, loading each through Glide with a spinner
 * placeholder and falling back to a fixed logo for empty entries. The host replaces the data
 * through atualizaLista, which diffs the old and new lists so only changed rows are updated, and
 * learns of taps through onClickItemListener.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp

class RecyclerViewAdapterGaleria (context: Context) : RecyclerView.Adapter<RecyclerViewAdapterGaleria.ImagemViewHolder>() {
    var onClickItemListener: itemClickListener? = null
    private val mContext : Context = context
    private val mLayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Backing list read by getItemCount and onBindViewHolder; atualizaLista refills this same
     * instance rather than replacing it.
     */
    var mImagens = ArrayList<String>()

    interface itemClickListener {
        fun clickSelecionaImagem(imagem: String, position: Int)
    }

    class ImagemViewHolder (val mLayout: RelativeLayout) : RecyclerView.ViewHolder(mLayout)

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): ImagemViewHolder {
        val layoutView = mLayoutInflater.inflate(R.layout.fragment_produto_item, parent, false) as RelativeLayout
        return ImagemViewHolder(layoutView)
    }

    override fun getItemCount() = mImagens.size

    override fun onBindViewHolder(holder: ImagemViewHolder, posicao: Int) {
        val imagem = mImagens[posicao]

        // For an empty string, any Glide request still bound to the recycled ImageView is cleared
        // before the logo is set, so an earlier load cannot finish later and replace it.
        if (TextUtils.isEmpty(imagem)) {
            GlideApp.with(mContext).clear(holder.mLayout.findViewById<ImageView>(R.id.imageViewTemplate))
            holder.mLayout.findViewById<ImageView>(R.id.imageViewTemplate).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini))
        } else {
            GlideApp.with(mContext).load(imagem).placeholder(R.drawable.loading_spinner).into(holder.mLayout.findViewById<ImageView>(R.id.imageViewTemplate))
        }

        // The item layout's caption is hidden for every image row.
        holder.mLayout.findViewById<TextView>(R.id.textViewTemplate).visibility = View.GONE

        holder.mLayout.setOnClickListener {
            // Reports the string and position as they were at bind time.
            onClickItemListener?.clickSelecionaImagem(imagem, posicao)
        }
    }

    fun atualizaLista(newList: ArrayList<String>) {
        // The diff must be computed while mImagens still holds the old items, before it is cleared
        // and refilled.
        val result = DiffUtil.calculateDiff(DiffCallback(mImagens, newList))
        mImagens.clear()
        mImagens.addAll(newList)
        result.dispatchUpdatesTo(this)
    }

    /**
     * Items are plain strings, so identity and content use the same equality test; a changed URL
     * shows up as a removal plus an insertion rather than a change.
     */
    private class DiffCallback (val mOldList: ArrayList<String>, val mNewList: ArrayList<String>) : DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return mOldList[oldItemPosition] == mNewList[newItemPosition]
        }

        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return mOldList[oldItemPosition] == mNewList[newItemPosition]
        }
    }
}
