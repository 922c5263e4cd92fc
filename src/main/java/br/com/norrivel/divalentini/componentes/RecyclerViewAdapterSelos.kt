/*
 * Shows Selo items as image tiles, reusing the product tile layout with its title hidden, and
 * highlights rows whose idSelo matches mSeloSelecionado. atualizaLista diffs a new list against
 * mSelos, copies it in and dispatches only the changes. mSeloSelecionado is read at bind time, so
 * after changing it the caller must rebind the old and new rows for the highlight to move. Taps go
 * to itemClickListener with the selo at the tapped row's current position.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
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
import br.com.norrivel.divalentini.model.Selo

class RecyclerViewAdapterSelos(context: Context) : RecyclerView.Adapter<RecyclerViewAdapterSelos.SeloViewHolder>() {

    private val mContext: Context = context
    private val mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    var mSelos = ArrayList<Selo>()
    /**
     * Compared by idSelo, not by reference, so a different Selo object with the same id is still
     * highlighted.
     */
    var mSeloSelecionado: Selo? = null

    var onClickItemListener: itemClickListener? = null

    interface itemClickListener {
        fun clickSelecionaSelo(selo: Selo, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): SeloViewHolder {
        val layout = mLayoutInflater.inflate(R.layout.fragment_produto_item, parent, false) as RelativeLayout
        return SeloViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return mSelos.size
    }

    override fun onBindViewHolder(holder: SeloViewHolder, posicao: Int) {
        val item = mSelos[posicao]

        // An empty urlSelo clears any pending Glide load on the recycled view and shows the logo;
        // otherwise the image loads with a spinner as placeholder.
        if (TextUtils.isEmpty(item.urlSelo)) {
            GlideApp.with(mContext).clear(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTemplate))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTemplate).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini))
        } else {
            GlideApp.with(mContext)
                    .load(item.urlSelo)
                    .placeholder(R.drawable.loading_spinner)
                    .into(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTemplate))
        }

        // The shared layout's title view is hidden because selo tiles show only the image.
        holder.mLayout.findViewById<TextView>(R.id.textViewTemplate).visibility = View.GONE
        holder.mLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBranco))

        holder.mLayout.setOnClickListener {
            val posicaoAtual = holder.adapterPosition
            if (posicaoAtual != RecyclerView.NO_POSITION) {
                // The selo is read from mSelos at click time, so after a list update the callback
                // gets the item now at that position, not the one bound earlier.
                onClickItemListener?.clickSelecionaSelo(mSelos[posicaoAtual], posicaoAtual)
            }
        }

        if (mSeloSelecionado != null && mSeloSelecionado!!.idSelo == item.idSelo) {
            holder.mLayout.setBackgroundResource(R.drawable.shape_border_accent)
        } else {
            holder.mLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBranco))
        }
    }

    class SeloViewHolder(val mLayout: RelativeLayout) : RecyclerView.ViewHolder(mLayout)

    /**
     * idSelo is widened to Long for the row id; it is also the key DiffCallback matches on.
     */
    override fun getItemId(position: Int): Long {
        return mSelos[position].idSelo.toLong()
    }

    fun atualizaLista(newList: ArrayList<Selo>) {

        // oldList is the same object as mSelos, not a copy, so the diff has to be calculated
        // before mSelos is cleared.
        val oldList = mSelos

        val diffResult = DiffUtil.calculateDiff(DiffCallback(oldList, newList))

        mSelos.clear()
        mSelos.addAll(newList)

        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Items with equal idSelo count as unchanged when urlSelo and origem match, so a change only
     * to another field does not rebind the row.
     */
    private class DiffCallback(val mOldList: ArrayList<Selo>, val mNewList: ArrayList<Selo>) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return mOldList[oldItemPosition].idSelo == mNewList[newItemPosition].idSelo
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

            return new.urlSelo == old.urlSelo && new.origem == old.origem
        }
    }
}
