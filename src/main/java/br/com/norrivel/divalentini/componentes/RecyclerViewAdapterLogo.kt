/*
 * Shows a list of Logo items as image tiles and reports taps to an optional listener. Each row
 * loads urlLogo with Glide or falls back to a bundled drawable, hides the row's text and draws an
 * accent border on the row whose idLogo matches mLogoSelecionado. Callers replace the data through
 * atualizaLista, which diffs against the current list so RecyclerView updates only the rows that
 * changed. mLogoSelecionado is read only while binding, so after changing it the caller needs a
 * rebind for the border to move.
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
import br.com.norrivel.divalentini.model.Logo

class RecyclerViewAdapterLogo(context: Context) : RecyclerView.Adapter<RecyclerViewAdapterLogo.ProdutoViewHolder>() {

    var onClickItemListener: itemClickListener? = null
    var mLogos: ArrayList<Logo> = ArrayList()
    /**
     * The selection is compared only by idLogo, so a different Logo instance with the same id
     * still counts as selected.
     */
    var mLogoSelecionado: Logo? = null
    private val mContext = context
    private val mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): ProdutoViewHolder {
        val layoutRoot = mLayoutInflater.inflate(R.layout.fragment_produto_item, parent, false) as RelativeLayout
        return ProdutoViewHolder(layoutRoot)
    }

    override fun getItemCount(): Int {
        return mLogos.size
    }

    override fun onBindViewHolder(holder: ProdutoViewHolder, posicao: Int) {
        val objeto = mLogos.get(posicao)

        if (TextUtils.isEmpty(objeto.urlLogo)) {
             // Clearing cancels any Glide request still tied to this recycled view, so an image
             // from a row shown earlier cannot land after the default logo is set.
             GlideApp.with(mContext).clear(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTemplate))
             holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTemplate).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini))
        } else {
            GlideApp
                    .with(mContext)
                    .load(objeto.urlLogo)
                    .placeholder(R.drawable.loading_spinner)
                    .into(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTemplate))
        }
        holder.mLayout.findViewById<TextView>(R.id.textViewTemplate).setVisibility(View.GONE)
        // White is reset on every bind because a recycled holder may still carry the border of a
        // selected row; the check below may replace it.
        holder.mLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBranco))
        // The position is read from the holder at click time, so it follows diff-driven moves.
        holder.mLayout.setOnClickListener{ val pos = holder.adapterPosition; if (pos != RecyclerView.NO_POSITION) onClickItemListener?.clickSelecionaLogo(objeto, pos) }
        // Highlights the currently selected logo
        if (mLogoSelecionado != null && mLogoSelecionado?.idLogo!!.equals(objeto.idLogo)) {
            // For example, with mLogoSelecionado.idLogo 7, only the row whose logo has idLogo 7
            // gets the border.
            holder.mLayout.setBackgroundResource(R.drawable.shape_border_accent)
        } else {
            holder.mLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBranco))
        }
    }

    /**
     * Returns idLogo as the row id, so two rows with the same idLogo yield the same id.
     */
    override fun getItemId(position: Int): Long {
        return mLogos.get(position).idLogo
    }

    class ProdutoViewHolder(val mLayout: RelativeLayout) : RecyclerView.ViewHolder(mLayout)

    interface itemClickListener {
        fun clickSelecionaLogo(logo: Logo, position: Int)
    }

    fun atualizaLista(newList: ArrayList<Logo>) {
        // The diff must be computed before the clear, since DiffCallback holds mLogos itself as
        // its old list; clearing first would make it compare the new contents against themselves.
        // For old ids [1, 2] and new ids [2, 3], the result removes 1, keeps 2 and inserts 3.
        val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(DiffCallback(mLogos, newList))
        mLogos.clear()
        mLogos.addAll(newList)
        diffResult.dispatchUpdatesTo(this)
    }

    private class DiffCallback(val mOldList: ArrayList<Logo>, val mNewList: ArrayList<Logo>) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return mOldList[oldItemPosition].idLogo.equals(mNewList[newItemPosition].idLogo)
        }

        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldLogo = mOldList.get(oldItemPosition)
            val newLogo = mNewList.get(newItemPosition)
            // Only urlLogo and tipo decide whether a kept row is redrawn; a change in any other
            // field of a Logo with the same idLogo causes no rebind.
            return newLogo.urlLogo == oldLogo.urlLogo
                    && newLogo.tipo == oldLogo.tipo
        }
    }

}
