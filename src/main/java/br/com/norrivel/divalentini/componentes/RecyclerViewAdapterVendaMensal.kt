/*
 * Renders one year of monthly targets as a table: a header row with mode buttons and a year
 * stepper, twelve month rows, and a footer with totals. Position 0 is the header, positions 1 to
 * 12 are the months, and the last position is the footer. The header buttons change
 * modoSelecionado or anoSelecionado and then call recarregaInformacoes, leaving the reloading of
 * mMetas and the refresh to the listener. When mMetas is empty, only the header is shown.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.BigDecimalExtensions
import br.com.norrivel.divalentini.model.MetaMensal
import java.math.BigDecimal
import java.util.Calendar

class RecyclerViewAdapterVendaMensal(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private val mContext = context
    private val mLayoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Entries are matched to rows by their mes value, so mes 1 lands on position 1 (January);
     * order in the list does not matter.
     */
    var mMetas = arrayListOf<MetaMensal>()
    var onClickItemListener: itemClickListener?=null
    val TYPE_HEADER = 0
    val TYPE_OBJETO = 1
    val TYPE_FOOTER = 2
    /**
     * Starts at the current calendar year and is changed only by the header's arrow buttons.
     */
    var anoSelecionado = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * Set by the header buttons. In this class it only decides which of the two buttons is drawn
     * as selected.
     */
    var modoSelecionado = 1
    /**
     * Row labels indexed by position minus one; its size also fixes how many month rows appear.
     */
    var months = arrayListOf("Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez")

    /**
     * recarregaInformacoes follows every mode or year change in the header. clickItem receives
     * null when the tapped month has no entry in mMetas.
     */
    interface itemClickListener{
        fun recarregaInformacoes()
        fun clickItem(obj: MetaMensal?, posicao: Int)
    }

    class HeaderViewHolder(val mLayout: ConstraintLayout) :
        RecyclerView.ViewHolder(mLayout) {
    }

    class FooterViewHolder(val mLayout: ConstraintLayout) :
        RecyclerView.ViewHolder(mLayout) {
    }

    class ObjetoViewHolder(val mLayout: ConstraintLayout) :
        RecyclerView.ViewHolder(mLayout) {

    }

    //Define layout
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Any view type other than header or footer gets the month-row layout.
        return if(viewType == TYPE_HEADER){
            val layout = mLayoutInflater.inflate(R.layout.fragment_header_venda_mensal, parent, false) as ConstraintLayout
            HeaderViewHolder(layout)
        }else if(viewType == TYPE_FOOTER){
            val layout = mLayoutInflater.inflate(R.layout.fragment_footer_objeto_venda, parent, false) as ConstraintLayout
            FooterViewHolder(layout)
        }else{
            val layout = mLayoutInflater.inflate(R.layout.fragment_objeto_venda, parent, false) as ConstraintLayout
            ObjetoViewHolder(layout)
        }

    }

    //Define quantidade de itens
    override fun getItemCount(): Int {
        // Empty gives a single row, which is the header because getItemViewType tests position 0
        // before the footer check. Otherwise the count is 12 + 2 = 14: header at 0, months at 1 to
        // 12, footer at 13.
        return if(mMetas.isEmpty()){
            1
        }else{
            months.size + 2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is HeaderViewHolder){

            // 1 = emissão, 2 = faturamento
            if (modoSelecionado == 1) {
                holder.mLayout.findViewById<Button>(R.id.btnEmissao).isSelected = true
                holder.mLayout.findViewById<Button>(R.id.btnFaturamento).isSelected = false
            } else {
                holder.mLayout.findViewById<Button>(R.id.btnEmissao).isSelected = false
                holder.mLayout.findViewById<Button>(R.id.btnFaturamento).isSelected = true
            }

            // The listeners update button selection on the view directly instead of rebinding the
            // row, then ask the listener to reload.
            holder.mLayout.findViewById<Button>(R.id.btnEmissao).setOnClickListener {
                modoSelecionado = 1
                holder.mLayout.findViewById<Button>(R.id.btnEmissao).isSelected = true
                holder.mLayout.findViewById<Button>(R.id.btnFaturamento).isSelected = false
                onClickItemListener?.recarregaInformacoes()
            }

            holder.mLayout.findViewById<Button>(R.id.btnFaturamento).setOnClickListener {
                modoSelecionado = 2
                holder.mLayout.findViewById<Button>(R.id.btnEmissao).isSelected = false
                holder.mLayout.findViewById<Button>(R.id.btnFaturamento).isSelected = true
                onClickItemListener?.recarregaInformacoes()
            }

            holder.mLayout.findViewById<TextView>(R.id.textViewAno).text = anoSelecionado.toString()

            // The year moves by one with no bounds, and the label updates at once, before any
            // reload.
            holder.mLayout.findViewById<AppCompatImageView>(R.id.btnLeft).setOnClickListener {
                anoSelecionado -= 1
                holder.mLayout.findViewById<TextView>(R.id.textViewAno).text =
                    anoSelecionado.toString()
                onClickItemListener?.recarregaInformacoes()
            }

            holder.mLayout.findViewById<AppCompatImageView>(R.id.btnRight).setOnClickListener {
                anoSelecionado += 1
                holder.mLayout.findViewById<TextView>(R.id.textViewAno).text =
                    anoSelecionado.toString()
                onClickItemListener?.recarregaInformacoes()
            }

        }else if(holder is FooterViewHolder){
            holder.mLayout.findViewById<TextView>(R.id.textViewPeriodo).text = mContext.getString(R.string.total)

            // The totals sum every entry in mMetas whatever its mes, so duplicate or out-of-range
            // months are counted too.
            var metaTotal = BigDecimal.ZERO
            mMetas.forEach {
                metaTotal = metaTotal.add(it.meta)
            }

            var qtdTotal = BigDecimal.ZERO
            mMetas.forEach {
                qtdTotal = qtdTotal.add(it.qtd)
            }

            holder.mLayout.findViewById<TextView>(R.id.textViewMeta).text =
                BigDecimalExtensions.parseString(metaTotal, ',', casasDecimais = 2, fillZeroDecimal = true)
            holder.mLayout.findViewById<TextView>(R.id.textViewMeta).setTextColor(ContextCompat.getColor(mContext, R.color.azulConcluido))

            holder.mLayout.findViewById<TextView>(R.id.textViewQtd).text =
                BigDecimalExtensions.parseString(qtdTotal, ',', casasDecimais = 2, fillZeroDecimal = true)
            // The total is red when it is below the target or zero. For example, meta 100 and qtd
            // 100 gives colorValor, while qtd 0 with meta 0 gives red.
            holder.mLayout.findViewById<TextView>(R.id.textViewQtd).setTextColor(
                ContextCompat.getColor(mContext, if(qtdTotal < metaTotal || qtdTotal.compareTo(BigDecimal.ZERO) == 0) R.color.vermelhoReprovado else R.color.colorValor)
            )

        }else {
            // Any holder that is neither header nor footer is taken as a month row.
            holder as ObjetoViewHolder
            // Takes the first entry whose mes equals the position. Position 3 looks for mes 3.
            val objetoMeta = mMetas.find { it.mes == position }
            // Position 3 gives months[2], which is "Mar".
            holder.mLayout.findViewById<TextView>(R.id.textViewPeriodo).text = months[position - 1]
            // A missing entry shows zero for both target and quantity.
            holder.mLayout.findViewById<TextView>(R.id.textViewMeta).text =
                BigDecimalExtensions.parseString(objetoMeta?.meta ?: BigDecimal.ZERO, ',', casasDecimais = 2, fillZeroDecimal = true)
            holder.mLayout.findViewById<TextView>(R.id.textViewQtd).text =
                BigDecimalExtensions.parseString(objetoMeta?.qtd ?: BigDecimal.ZERO, ',', casasDecimais = 2, fillZeroDecimal = true)
            // With no entry for the month, qtd shows zero and takes the below-target colour.
            if (objetoMeta != null) {
                // Same colour rule as the footer, applied to this month's values.
                holder.mLayout.findViewById<TextView>(R.id.textViewQtd).setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        if (objetoMeta.qtd < objetoMeta.meta || objetoMeta.qtd.compareTo(BigDecimal.ZERO) == 0) R.color.vermelhoReprovado else R.color.colorValor
                    )
                )
            } else {
                holder.mLayout.findViewById<TextView>(R.id.textViewQtd).setTextColor(
                    ContextCompat.getColor(mContext, R.color.vermelhoReprovado)
                )
            }

            // The position passed equals the month number from 1 to 12, and the entry may be null.
            holder.mLayout.setOnClickListener {
                onClickItemListener?.clickItem(objetoMeta, position)
            }
        }
    }

    /**
     * With 14 rows, position 13 becomes the footer. With one row, position 0 is still the header.
     */
    override fun getItemViewType(position: Int): Int {
        return if(position == 0){
            TYPE_HEADER
        } else if(position == itemCount - 1){
            TYPE_FOOTER
        } else{
            TYPE_OBJETO
        }
    }


}
