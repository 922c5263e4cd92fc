/*
 * Shows quick-buy categories as menu tiles, each with an image loaded by Glide and a title; the
 * thumb label is always hidden. Callers fill categorias directly, since the adapter has no update
 * method of its own. A tap on a tile is passed to itemClickListener with the category and its
 * bind-time position.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.CategoriaCompraRapida

class RecyclerViewAdapterCategorias(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(categoria: CategoriaCompraRapida, position: Int)
    }

    /**
     * Public list read by getItemCount and onBindViewHolder. Whoever replaces it must also notify
     * the adapter.
     */
    var categorias: ArrayList<CategoriaCompraRapida> = ArrayList()
    var itemClickListener: OnItemClickListener? = null
    val mContext: Context = context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflates with the parent's context. The cast requires the layout root to be a
        // ConstraintLayout.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.fragment_objeto_menu, parent, false) as ConstraintLayout
        return CategoriaViewHolder(itemView)
    }


    override fun getItemCount(): Int {
        return categorias.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any exception while binding is shown as a toast with the exception text instead of
        // propagating.
        try {
            // onCreateViewHolder only ever creates CategoriaViewHolder, so this check holds for
            // every holder this adapter creates.
            if (holder is CategoriaViewHolder) {
                val catCompraRapida: CategoriaCompraRapida = categorias[position]

                // If the image link fails to load, Glide shows no_photo in its place.
                GlideApp.with(mContext).load(catCompraRapida.linkImagem).error(
                    R.drawable.no_photo
                ).into(holder.imageView)
                holder.btn.text = catCompraRapida.titulo
                holder.thumb.visibility = View.GONE

                // The position is captured at bind time and passed to the listener together with
                // the category.
                holder.mContainer.setOnClickListener {
                    if (itemClickListener != null) {
                        itemClickListener!!.onItemClick(catCompraRapida, position)
                    }
                }
            }
        } catch (ex: Exception) {
            Toast.makeText(mContext, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Child views are looked up once, when the holder is created, rather than on every bind.
     */
    class CategoriaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.imageViewBtn)
        val btn: TextView = itemView.findViewById(R.id.textViewBtn)
        val thumb: TextView = itemView.findViewById(R.id.textViewThumbBtn)
        val guideline: Guideline = itemView.findViewById(R.id.guideline)
        val mContainer: View = itemView
    }
}
