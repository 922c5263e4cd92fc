/*
 * Shows request categories in a RecyclerView, each row with an icon loaded through Glide, a title
 * and a hidden counter, plus one trailing row for the user's own requests. Clicks go to an
 * optional listener: category rows pass the bound object and its position, and the trailing row
 * calls a separate method. The list is a public mutable field, and nothing here calls notify, so
 * callers must notify the adapter after changing it.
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
import br.com.norrivel.divalentini.model.CategoriasTiposSolicitacoes

class RecyclerViewAdapterCategoriasSolicitacoes(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mContext: Context = context
    private val mLayoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Both the item count and the trailing row's position come from this list's size.
     */
    var mCatSolicitacoes = ArrayList<CategoriasTiposSolicitacoes>()
    /**
     * While null, clicks do nothing, because every call on it is a safe call.
     */
    var onClickItemListener: itemClickListener? = null

    class ObjetoViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout){

    }

    interface itemClickListener {
        fun clickItem(obj: CategoriasTiposSolicitacoes, posicao: Int)
        fun clickMinhasSolicitacoes()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = mLayoutInflater.inflate(R.layout.fragment_objeto_menu, parent, false) as ConstraintLayout

        return ObjetoViewHolder(v)
    }

    // One extra item at the end for "minhas solicitações"
    override fun getItemCount(): Int {
        return mCatSolicitacoes.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only builds ObjetoViewHolder.
        val objetoHolder = holder as ObjetoViewHolder

        // With 3 categories the count is 4, so positions 0 to 2 are categories and position 3 is
        // the trailing row.
        if (position == mCatSolicitacoes.size) {
            GlideApp.with(mContext)
                .load("http://lojistas-server.example:8080/WSLojistas/imagens/minhas_solicitacoes.png")
                .error(R.drawable.logo_di_valentini_simbolo)
                .into(objetoHolder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewBtn))

            objetoHolder.mLayout.findViewById<TextView>(R.id.textViewBtn).text = mContext.getString(R.string.minhas_solicitacoes).toUpperCase()

            // Holders are recycled, so each bind replaces whatever click listener the layout had
            // before.
            objetoHolder.mLayout.setOnClickListener(View.OnClickListener {
                onClickItemListener?.clickMinhasSolicitacoes()
            })

        } else {
            val solicitacoes = mCatSolicitacoes[position]

            GlideApp.with(mContext)
                .load(solicitacoes.icone)
                .error(R.drawable.logo_di_valentini_simbolo)
                .into(objetoHolder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewBtn))

            objetoHolder.mLayout.findViewById<TextView>(R.id.textViewBtn).text = solicitacoes.titulo

            objetoHolder.mLayout.setOnClickListener(View.OnClickListener {
                // The position is fixed at bind time, so it stays stale if items move without a
                // rebind.
                onClickItemListener?.clickItem(solicitacoes, position)
            })
        }

        // This runs for every row, so recycled views never keep a count or visibility from an
        // earlier bind.
        objetoHolder.mLayout.findViewById<TextView>(R.id.textViewThumbBtn).text = "0"
        objetoHolder.mLayout.findViewById<TextView>(R.id.textViewThumbBtn).visibility = View.GONE
    }

}
