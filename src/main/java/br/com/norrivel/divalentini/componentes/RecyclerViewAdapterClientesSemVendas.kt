/*
 * Shows ObjetoSemVenda entries in a RecyclerView, one row per entry with a period in days and a
 * client count. Each row is inflated as a ConstraintLayout, filled from mObjetos at bind time,
 * coloured by position and count, and taps are passed to onClickItemListener. Assigning or
 * changing mObjetos does not refresh the list, so callers must notify the adapter themselves.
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
import br.com.norrivel.divalentini.model.ObjetoSemVenda

class RecyclerViewAdapterClientesSemVendas(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mLayoutInflater =
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * The adapter only reads this list; getItemCount returns its size, so it shows nothing until
     * entries are added.
     */
    var mObjetos = ArrayList<ObjetoSemVenda>()
    var onClickItemListener: itemClickListener? = null

    interface itemClickListener {
        fun clickItem(obj: ObjetoSemVenda, posicao: Int)
    }

    class ObjetoViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = mLayoutInflater.inflate(R.layout.fragment_objeto_sem_venda, parent, false)
        return ObjetoViewHolder(v as ConstraintLayout)
    }

    override fun getItemCount(): Int {
        return mObjetos.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val objeto = mObjetos[position]
        val viewHolder = holder as ObjetoViewHolder

        // The last item is shown as an open-ended range ("+N dias")
        var periodo = if (mObjetos.size == (position + 1)) "+${objeto.periodo - 1}" else "${objeto.periodo}"
        // For example, periodo 90 on the last of four rows shows "+89 dias", while 30 on any other
        // row shows "30 dias".
        viewHolder.mLayout.findViewById<TextView>(R.id.textViewPeriodo).text = "$periodo dias"
        // A count of 1000 or more shows as "+999", and 999 or less shows exactly.
        if (objeto.qtdClientes > 999) {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd).text = "+999"
        } else {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd).text =
                objeto.qtdClientes.toString()
        }

        // A zero count takes colorAccent even on the third row, because this check runs before the
        // position 2 branch.
        if (position in arrayOf(0, 1) || objeto.qtdClientes == 0) {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd)
                .setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
        } else if (position == 2) {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd)
                .setTextColor(ContextCompat.getColor(mContext, R.color.colorLaranja))
        } else {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd)
                .setTextColor(ContextCompat.getColor(mContext, R.color.vermelhoReprovado))
        }

        // The click listener is set again on each bind and keeps that bind's objeto and position;
        // if onClickItemListener is null, a tap does nothing.
        viewHolder.mLayout.setOnClickListener {
            onClickItemListener?.clickItem(objeto, position)
        }
    }
}
