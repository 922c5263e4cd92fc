/*
 * Shows each TreinamentoCategoria in treinamentosCategorias as one row inflated from
 * fragment_titulo, with the row's title set to the category name. Tapping a row hands that
 * category to the optional click listener. Callers fill or replace the public list themselves, and
 * nothing here notifies the adapter when it changes.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.model.TreinamentoCategoria

class RecyclerViewAdapterTreinamentosCategorias(context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backs both getItemCount and binding, so any change to it needs a notify call from the caller
     * before rows reflect it.
     */
    var treinamentosCategorias = arrayListOf<TreinamentoCategoria>()
    private val mContext: Context = context
    /**
     * While this is null, taps on rows do nothing.
     */
    var onTreinamentoCategoriasClickListner: OnTreinamentoCategoriasClickListner?=null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.fragment_titulo, parent, false) as ConstraintLayout
        return TreinamentoViewHolder(
            layout
        )
    }

    override fun getItemCount(): Int {
        return treinamentosCategorias.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any exception thrown while binding, such as an index past the list's end, is printed and
        // shown as a long toast rather than propagated.
        try{
            if(holder is TreinamentoViewHolder){
                //Encontrar categoria
                val treinamentoCategoria = treinamentosCategorias[position]
                holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = treinamentoCategoria.nome
                // The click lambda is set on every bind and captures this position's category, so
                // a recycled row never reports its previous item.
                holder.mLayout.setOnClickListener {
                    // The listener is read at click time, so one assigned after binding still
                    // receives clicks.
                    onTreinamentoCategoriasClickListner?.onClickItem(treinamentoCategoria)
                }
            }

        }catch (e: Exception){
            e.printStackTrace()
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show()
        }
    }

    interface OnTreinamentoCategoriasClickListner{
        fun onClickItem(treinamentoCategoria: TreinamentoCategoria)
    }

    class TreinamentoViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout) {

    }
}
