/*
 * Shows a list of ObjetoTitulo rows, each with a period, a client count and a total value. The
 * count is tinted by row position. Taps on a row go to an optional listener. Callers fill mObjetos
 * directly, and the adapter never calls notifyDataSetChanged itself, so whoever replaces or edits
 * the list must trigger the refresh.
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
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.ObjetoTitulo

class RecyclerViewAdapterInadinplencia(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Public, mutable backing list that getItemCount and onBindViewHolder index directly by
     * adapter position.
     */
    var mObjetos: ArrayList<ObjetoTitulo> = ArrayList<ObjetoTitulo>()
    private val mContext = context
    /**
     * Obtained once from the constructor context and reused for every row inflation.
     */
    private val mLayoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Holds only the inflated root; child views are looked up with findViewById on each bind
     * rather than cached.
     */
    class ObjetoViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

    /**
     * When null, taps on rows are ignored.
     */
    var onClickItemListener: itemClickListener? = null

    interface itemClickListener {
        fun clickItem(obj: ObjetoTitulo, posicao: Int)
    }
    
    /**
     * There is a single view type, and the layout root must be a ConstraintLayout or the cast
     * throws ClassCastException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: ConstraintLayout = mLayoutInflater.inflate(
            R.layout.fragment_objeto_inadinplencia,
            parent, false
        ) as ConstraintLayout
        return ObjetoViewHolder(v)
    }

    override fun getItemCount() = mObjetos.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val objeto: ObjetoTitulo = mObjetos[position]
        val viewHolder: ObjetoViewHolder = holder as ObjetoViewHolder

        // A null periodo falls back to "0" before being formatted into the xdias string resource.
        viewHolder.mLayout.findViewById<TextView>(R.id.textViewPeriodo)!!.text =
            String.format(mContext.getString(R.string.xdias), objeto.periodo ?: "0")
        viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd)!!.text = objeto.qtdClientes.toString()

        // Counts above 999 are capped for display: 1500 shows "+999", while 999 shows "999".
        if(objeto.qtdClientes > 999){
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd)!!.text = "+999"
        }else{
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd)!!.text = objeto.qtdClientes.toString()
        }

        viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtdValor)!!.text = StringUtils.formataDinheiroClean(
            objeto.valorTotal,2)

        // The color depends on position, not on the amount. A zero count is checked first, so
        // position 1 with 0 clients gets colorAccent rather than colorLaranja, and position 5 with
        // 3 clients gets vermelhoReprovado.
        if(position == 0 || objeto.qtdClientes == 0){
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd).setTextColor(ContextCompat.getColor(mContext,
                R.color.colorAccent))
        }else if(position == 1){
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd).setTextColor(ContextCompat.getColor(mContext,
                R.color.colorLaranja))
        }else{
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtd).setTextColor(ContextCompat.getColor(mContext,
                R.color.vermelhoReprovado))
        }


        // The lambda captures objeto and position at bind time, but it reads the listener at click
        // time, so a listener set after binding still receives clicks.
        viewHolder.mLayout.setOnClickListener {
            if (onClickItemListener != null) {
                onClickItemListener!!.clickItem(objeto, position)
            }
        }

    }

}
