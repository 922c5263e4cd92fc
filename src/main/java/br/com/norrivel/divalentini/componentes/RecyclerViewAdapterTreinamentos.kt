/*
 * Lists Treinamento entries in rows of the fragment_titulo layout, each showing the name and an
 * icon picked from the tipo code. onCreateViewHolder inflates with the parent's context, while the
 * icons and the error Toast use the context given to the constructor. Binding runs inside a try
 * block, so any exception there is printed and shown as a long Toast instead of escaping. A tap
 * anywhere on the row passes its Treinamento to onTreinamentoClickListner.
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.model.Treinamento
import java.util.ArrayList

class RecyclerViewAdapterTreinamentos(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mContext: Context = context
    var treinamentos: ArrayList<Treinamento> = ArrayList()
    var onTreinamentoClickListner: OnTreinamentoClickListner? = null

    interface OnTreinamentoClickListner {
        fun onClickItem(treinamento: Treinamento)
    }

    class TreinamentoViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout: ConstraintLayout = layout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return TreinamentoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_titulo, parent, false) as ConstraintLayout)
    }

    override fun getItemCount(): Int {
        return treinamentos.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (holder is TreinamentoViewHolder) {
                val treinamento = treinamentos[position]
                holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = treinamento.nome
                // Set visible on every bind, whatever tipo holds.
                holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewAcessory).visibility = View.VISIBLE
                // Matches only the exact one-letter codes S, P, V, N and Y. Any other value,
                // including a different case, sets no drawable, so the row keeps whatever image
                // the layout or a previously bound, recycled row left.
                when (treinamento.tipo) {
                    "S" -> holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewAcessory).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_image))
                    "P" -> holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewAcessory).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_pdf_document))
                    "V" -> holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewAcessory).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_video))
                    "N" -> holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewAcessory).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_news))
                    "Y" -> holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewAcessory).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_youtube))
                }
                // The whole row is clickable; each bind replaces the listener so it reports the
                // current Treinamento, and the listener field is read only at click time.
                holder.mLayout.setOnClickListener {
                    this.onTreinamentoClickListner?.onClickItem(treinamento)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Shows the exception's class and message to the user; views set before the failure
            // keep their new values, so the row may be left partly filled.
            Toast.makeText(mContext, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }
}
