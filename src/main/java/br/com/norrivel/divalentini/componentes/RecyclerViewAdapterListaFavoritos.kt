/*
 * Lists favorite groups by title and passes taps on a card to an optional listener, along with the
 * tapped GrupoFavorito. Data enters only through atualizaLista, which replaces the list and
 * refreshes every row. Exceptions thrown while binding or updating are caught and shown as a long
 * Toast with the exception text, not propagated.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.model.GrupoFavorito

class RecyclerViewAdapterListaFavoritos(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mContext: Context = context
    /**
     * Starts empty, so the count is 0 until atualizaLista is first called.
     */
    private var gruposFavoritos: List<GrupoFavorito> = ArrayList<GrupoFavorito>()
    var onListaFavoritoClickListner: OnListaFavoritoClickListner? = null

    /**
     * Child views are looked up once when the holder is created and reused across binds.
     */
    class ListaFavoritoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nomeLista: TextView = itemView.findViewById(R.id.textViewNomeListaFavoritos)
        val mContainer: CardView =
            itemView.findViewById<CardView>(R.id.cardListaFavoritos)
    }

    /**
     * Inflates with the parent's context rather than mContext.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_lista_favoritos, parent, false)
        return ListaFavoritoViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return gruposFavoritos.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (holder is ListaFavoritoViewHolder) {
                val grupoFavorito = gruposFavoritos[position]
                // An empty or null title writes "" explicitly, so a recycled holder never keeps
                // the previous row's title.
                if (!TextUtils.isEmpty(grupoFavorito.titulo)) {
                    holder.nomeLista.text = grupoFavorito.titulo
                } else {
                    holder.nomeLista.text = ""
                }

                // The listener is read at click time, so one assigned after binding still receives
                // clicks.
                holder.mContainer.setOnClickListener {
                    if (null != onListaFavoritoClickListner) {
                        onListaFavoritoClickListner?.onClickItemListaFavorito(grupoFavorito)
                    }
                }

            }
        } catch (ex: Exception) {
            // The exception text is shown to the user, and binding of that row stops at the point
            // of failure.
            Toast.makeText(mContext, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Stores the passed list itself rather than a copy, so later changes by the caller show up
     * only after another notify.
     */
    fun atualizaLista(gruposFavoritos: ArrayList<GrupoFavorito>) {
        try {
            this.gruposFavoritos = gruposFavoritos
            notifyDataSetChanged()
        } catch (ex: Exception) {
            Toast.makeText(mContext, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Callback receiving the GrupoFavorito bound to the tapped card.
     */
    interface OnListaFavoritoClickListner {
        fun onClickItemListaFavorito(gf: GrupoFavorito)
    }

}
