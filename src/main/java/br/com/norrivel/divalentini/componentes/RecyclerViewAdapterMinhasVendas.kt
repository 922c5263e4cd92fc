/*
 * Lists ObjetoVenda sales rows, each showing a period, a goal and the quantity sold, and passes
 * taps on a row to an optional listener along with the object and its bound position. The quantity
 * is colored to show whether the goal was met.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.BigDecimalExtensions.parseString
import br.com.norrivel.divalentini.model.ObjetoVenda
import java.math.BigDecimal

class RecyclerViewAdapterMinhasVendas(context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onClickItemListener: itemClickListener? = null
    var mObjetos: ArrayList<ObjetoVenda> = ArrayList()
    var syncImage = false

    private val mContext = context
    private val mLayoutInflater: LayoutInflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutRoot = mLayoutInflater.inflate(
                R.layout.fragment_objeto_venda,
                parent,
                false
        ) as ConstraintLayout
        return ObjetoViewHolder(layoutRoot)
    }

    override fun getItemCount(): Int {
        return mObjetos.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val objeto = mObjetos.get(position)
        val holder = (holder as ObjetoViewHolder)

        // periodo goes through toString, so a null periodo shows as the text "null" instead of
        // failing.
        holder.mLayout
            .findViewById<TextView>(R.id.textViewPeriodo)
                .text = objeto.periodo.toString().trim()

        holder.mLayout.findViewById<TextView>(R.id.textViewMeta)
            .text = objeto.qtdMeta!!.parseString(',', 2, true)

        // Both tests below use BigDecimal compareTo, which ignores scale: sold 10.00 against a
        // goal of 10 counts as reached, while sold 0 against a goal of 0 stays red because nothing
        // was sold.
        holder.mLayout.findViewById<TextView>(R.id.textViewQtd)
            .text = objeto.qtdVendida!!.parseString(',', 2, true)

        // Goal reached (and something sold) shows the quantity in the value color, otherwise in red
        holder.mLayout.findViewById<TextView>(R.id.textViewQtd).setTextColor(
            ContextCompat.getColor(
                mContext, if (objeto.qtdVendida!! >= objeto.qtdMeta!! && objeto.qtdVendida!!.compareTo(BigDecimal.ZERO) != 0 ) R.color.colorValor else R.color.vermelhoReprovado
            )
        )

        holder.mLayout.setOnClickListener {
            // position is fixed when the row binds, so it can be stale if the list changes without
            // a rebind.
            onClickItemListener?.clickItem(objeto, position)
        }
    }

    class ObjetoViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    interface itemClickListener {
        fun clickItem(obj: ObjetoVenda, posicao: Int)
    }
}
