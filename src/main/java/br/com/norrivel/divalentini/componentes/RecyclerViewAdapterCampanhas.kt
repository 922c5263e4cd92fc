/*
 * Displays a fixed list of campaigns, one row each showing the campaign image and title. Every row
 * uses the same RelativeLayout-based holder, and tapping a row hands its campaign to the listener
 * set through setOnItemClickListener.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.Campanha

class RecyclerViewAdapterCampanhas(private val context: Context, private val campanhas: List<Campanha>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until set, and while null taps are ignored.
     */
    private var itemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.fragment_campanha_item,parent,false) as RelativeLayout
        return ViewHolderImagem(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // No header here, so adapter positions map straight onto list indices.
        val campanha = campanhas[position]
        val imagem = holder as ViewHolderImagem

        if (TextUtils.isEmpty(campanha.urlImagem)) {
            val icon = AppCompatResources.getDrawable(context, R.drawable.logo_di_valentini_simbolo)
            // Cancels any pending Glide load on the recycled view so it cannot overwrite the
            // fallback symbol.
            GlideApp.with(context).clear(imagem.imageViewDestaque)
            imagem.imageViewDestaque.setImageDrawable(icon)
        } else {
            GlideApp.with(context).load(campanha.urlImagem)
                .placeholder(R.drawable.loading_tiny)
                .error(R.drawable.logo_di_valentini_simbolo)
                .into(imagem.imageViewDestaque)
        }

        imagem.textViewTempo.text = campanha.titulo
        // The click handler is reassigned on each bind and captures the campaign bound to this
        // row.
        imagem.rl.setOnClickListener {
            itemClickListener?.onItemClick(campanha)
        }
    }

    override fun getItemCount(): Int {
        return campanhas.size
    }

    /**
     * Passing null stops delivering clicks.
     */
    fun setOnItemClickListener(clickListener: OnItemClickListener?) {
        itemClickListener = clickListener
    }

    interface OnItemClickListener {
        fun onItemClick(campanha: Campanha)
    }

    /**
     * Looks up the image and title views once at construction so binding does not search the
     * layout each time.
     */
    protected class ViewHolderImagem(rl: RelativeLayout) : RecyclerView.ViewHolder(rl) {

        var rl: RelativeLayout = rl
        var imageViewDestaque: ImageView
        var textViewTempo: TextView

        init {
            imageViewDestaque = rl.findViewById(R.id.imageViewDestaque)
            textViewTempo = this.rl.findViewById(R.id.textViewTempo)
        }
    }
}
