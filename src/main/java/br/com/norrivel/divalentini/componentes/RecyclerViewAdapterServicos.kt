/*
 * Shows a list of ObjetoMenu entries as tiles in a RecyclerView, with one ConstraintLayout tile
 * per entry. Callers fill the public mObjetos list and set onClickItemListener. The adapter reads
 * both only when a tile is bound, so a changed list appears only after RecyclerView is notified.
 * Binding loads the image through Glide, falling back to no_photo, sets the title and the count
 * badge, and passes taps on with the item and its position.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.ObjetoMenu

class RecyclerViewAdapterServicos(context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mContext: Context
    private val mLayoutInflater: LayoutInflater

    var mObjetos: ArrayList<ObjetoMenu> = ArrayList()

    init {
        mContext = context
        // The inflater is fetched once here and reused for every tile that onCreateViewHolder
        // creates.
        mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Nullable, so taps on tiles do nothing while no listener is set.
     */
    var onClickItemListener: itemClickListener? = null

    class ObjetoViewHolder(layout: ConstraintLayout): RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

    interface itemClickListener {
        fun clickItem(obj: ObjetoMenu, posicao: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = mLayoutInflater.inflate(R.layout.fragment_objeto_menu, parent, false)
        // Needs the root of fragment_objeto_menu to be a ConstraintLayout; any other root throws
        // ClassCastException.
        val layout = view as ConstraintLayout

        return ObjetoViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return mObjetos.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val obj = mObjetos[position]
        // The cast holds because onCreateViewHolder creates only ObjetoViewHolder.
        holder as ObjetoViewHolder

        GlideApp.with(mContext)
            .load(obj.imagem)
            .error(R.drawable.no_photo)
            .into(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewBtn))

        holder.mLayout.findViewById<TextView>(R.id.textViewBtn).text = obj.titulo

        // The quantity badge is only shown when there is at least one item
        if(obj.qtd ?: 0 > 0) {
            holder.mLayout.findViewById<TextView>(R.id.textViewThumbBtn).text = obj.qtd.toString()
            holder.mLayout.findViewById<TextView>(R.id.textViewThumbBtn).visibility = View.VISIBLE
        } else {
            // Recycled holders keep the previous item's badge, so the text is reset and the badge
            // hidden.
            holder.mLayout.findViewById<TextView>(R.id.textViewThumbBtn).text = "0"
            holder.mLayout.findViewById<TextView>(R.id.textViewThumbBtn).visibility = View.GONE
        }

        // Each bind replaces the holder's click listener, capturing this bind's obj and position.
        holder.mLayout.setOnClickListener {
            onClickItemListener?.clickItem(obj, position)
        }
    }
}
