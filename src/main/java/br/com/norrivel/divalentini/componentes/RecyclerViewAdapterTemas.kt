/*
 * Shows a list of Tema items as RecyclerView rows, each an image loaded through Glide above a text
 * view that is always hidden. The list is handed in at construction, and no method here replaces
 * it. Row taps are passed to onClickItemListener when one is set.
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
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.Tema
import java.util.ArrayList

/**
 * Keeps the caller's list itself, so later changes to it appear only after the adapter is
 * notified.
 */
class RecyclerViewAdapterTemas(context: Context, itens: ArrayList<Tema>) : RecyclerView.Adapter<RecyclerViewAdapterTemas.TemaViewHolder>() {

    private var mContext: Context
    private var mLayoutInflater: LayoutInflater

    //vars
    private var mTemas: ArrayList<Tema>
    var onClickItemListener: itemClickListener? = null

    class TemaViewHolder(ll: RelativeLayout) : RecyclerView.ViewHolder(ll) {
        val mLayout: RelativeLayout = ll
    }

    init {
        mContext = context
        mTemas = itens
        mLayoutInflater =
            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): TemaViewHolder {
        // create a new view
        val v = mLayoutInflater.inflate(R.layout.fragment_tema_item, parent, false) as RelativeLayout

        return TemaViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mTemas.size
    }

    override fun onBindViewHolder(holder: TemaViewHolder, posicao: Int) {
        val tema = mTemas.get(posicao)

        // A null or empty URL cancels any load still aimed at this recycled image view and shows
        // logo_di_valentini.
        if (TextUtils.isEmpty(tema.urlImagem)) {
            GlideApp.with(mContext).clear(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTema))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTema).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini))
        }else{
            // Unlike the empty-URL branch, no error drawable is set for a failed load.
            GlideApp.with(mContext)
                .load(tema.urlImagem)
                .placeholder(R.drawable.loading_spinner)
                .into(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewTema))
        }

        // Hidden on every bind, and no text is ever set on it.
        holder.mLayout.findViewById<TextView>(R.id.textViewTema).setVisibility(View.GONE)

        holder.mLayout.setOnClickListener {
            if (onClickItemListener != null) {
                // onClickItemListener is read when the tap happens, so a listener assigned after
                // binding still receives it.
                onClickItemListener?.clickSelecionaTema(tema)
            }
        }
    }

    interface itemClickListener {
        fun clickSelecionaTema(tema: Tema)
    }
}
