/*
 * Drives a RecyclerView that compares monthly quantities from two years: a header row with two
 * mode buttons and two year spinners, twelve month rows, and a footer of totals. Both lists are
 * filled from outside and only read here; each month row looks up the entry whose mes equals its
 * adapter position. Mode buttons and spinners only update modoSelecionado, anoAzul or anoVermelho
 * and then call recarregaInformacoes on the listener, so refilling the lists and notifying the
 * adapter is left to that listener.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListPopupWindow
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.BigDecimalExtensions.parseString
import br.com.norrivel.divalentini.model.MetaMensal
import java.lang.reflect.Field
import java.math.BigDecimal
import java.util.Calendar

/**
 * Registers itself as the OnItemSelectedListener of both header spinners, telling them apart by
 * the tag set on each spinner during binding.
 */
class RecyclerViewAdapterComparativoAnual(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AdapterView.OnItemSelectedListener {

    private var mContext: Context = context
    private var mLayoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Shown in the left column and in the textViewMeta total; an entry with mes 1 fills the
     * January row.
     */
    var mMetasAzul = ArrayList<MetaMensal>()
    /**
     * Shown in the right column and in the textViewQtd total, matched to rows by mes the same way.
     */
    var mMetasVermelho = ArrayList<MetaMensal>()
    /**
     * View type codes returned by getItemViewType and dispatched on in onCreateViewHolder.
     */
    val TYPE_HEADER = 0
    val TYPE_OBJETO = 1
    val TYPE_FOOTER = 2
    /**
     * Starts as the current year, with anoVermelho one year earlier, until a spinner changes them.
     */
    var anoAzul = Calendar.getInstance().get(Calendar.YEAR)
    var anoVermelho = Calendar.getInstance().get(Calendar.YEAR) - 1
    /**
     * 1 selects btnEmissao and 2 selects btnFaturamento; it is rebound into the header each time
     * the header is bound.
     */
    var modoSelecionado = 1
    /**
     * Spinner position p holds year 1900 + p, so 2024 sits at index 124; a year outside this range
     * is not found by indexOf and leaves the spinner where it was.
     */
    var years: List<Int> = (1900..2999).toCollection(ArrayList())
    /**
     * Indexed with position - 1 because position 0 is the header.
     */
    var months = arrayListOf<String>("Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez")

    var onClickItemListener: RecyclerViewAdapterComparativoAnual.itemClickListener? = null

    class HeaderViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

    class FooterViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

    class ObjetoViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

    /**
     * Any viewType other than header or footer inflates the month-row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        var mViewHolder: RecyclerView.ViewHolder

        if(viewType == TYPE_HEADER) {
            val view = mLayoutInflater.inflate(R.layout.fragment_header_comparativo_anual, parent, false) as ConstraintLayout
            mViewHolder = HeaderViewHolder(view)
        } else if (viewType == TYPE_FOOTER) {
            val view = mLayoutInflater.inflate(R.layout.fragment_footer_objeto_venda, parent, false) as ConstraintLayout
            mViewHolder = FooterViewHolder(view)
        } else {
            val view = mLayoutInflater.inflate(R.layout.fragment_objeto_venda, parent, false) as ConstraintLayout
            mViewHolder = ObjetoViewHolder(view)
        }

        return mViewHolder

    }

    /**
     * With both lists empty only the header is shown; otherwise 12 months plus header and footer
     * give 14 rows, even if just one list has data.
     */
    override fun getItemCount(): Int {
        if(mMetasAzul.isEmpty() && mMetasVermelho.isEmpty()) {
            return 1
        } else {
            return months.size + 2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if(holder is HeaderViewHolder) {
            // Recycled headers carry stale selection state, so both buttons are set explicitly on
            // every bind.
            if(modoSelecionado == 1) {
                holder.mLayout.findViewById<Button>(R.id.btnEmissao).isSelected = true
                holder.mLayout.findViewById<Button>(R.id.btnFaturamento).isSelected = false
            } else {
                holder.mLayout.findViewById<Button>(R.id.btnEmissao).isSelected = false
                holder.mLayout.findViewById<Button>(R.id.btnFaturamento).isSelected = true
            }

            // Button state is updated right away; the data refresh is delegated to the listener.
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

            // A new ArrayAdapter is built on every header bind, so each notifyItemChanged(0)
            // rebuilds both spinners.
            var adapterAzul = ArrayAdapter<Int>(mContext, R.layout.spinner_dropdown_item_azul, years)
            adapterAzul.setDropDownViewResource(R.layout.spinner_dropdown_item_azul)
            holder.mLayout.findViewById<Spinner>(R.id.btnAzul).adapter = adapterAzul
            holder.mLayout.findViewById<Spinner>(R.id.btnAzul).tag = "A"
            holder.mLayout.findViewById<Spinner>(R.id.btnAzul).onItemSelectedListener = this
            // setSelection can trigger onItemSelected; the equality check there keeps an unchanged
            // year from notifying again.
            val mPositionAzul = years.indexOf(anoAzul)
            if(mPositionAzul != -1) {
                holder.mLayout.findViewById<Spinner>(R.id.btnAzul).setSelection(mPositionAzul)
            }

            var adapterVermelho = ArrayAdapter<Int>(mContext, R.layout.spinner_dropdown_item_vermelho, years)
            adapterVermelho.setDropDownViewResource(R.layout.spinner_dropdown_item_vermelho)
            holder.mLayout.findViewById<Spinner>(R.id.btnVermelho).adapter = adapterVermelho
            holder.mLayout.findViewById<Spinner>(R.id.btnVermelho).tag = "V"
            holder.mLayout.findViewById<Spinner>(R.id.btnVermelho).onItemSelectedListener = this
            val mPositionVermelho = years.indexOf(anoVermelho)
            if(mPositionVermelho != -1) {
                holder.mLayout.findViewById<Spinner>(R.id.btnVermelho).setSelection(mPositionVermelho)
            }

            try {
                // Reads the Spinner's private mPopup field through reflection; any exception
                // leaves the dropdown at its default height.
                val popup: Field = Spinner::class.java.getDeclaredField("mPopup")
                popup.isAccessible = true

                // Get private mPopup member variable and try cast to ListPopupWindow
                val popupWindow = popup.get(holder.mLayout.findViewById<Spinner>(R.id.btnAzul)) as? ListPopupWindow

                // Set popupWindow height to 800px
                popupWindow?.height = 800

                // Get private mPopup member variable and try cast to ListPopupWindow
                val popupWindow2 = popup.get(holder.mLayout.findViewById<Spinner>(R.id.btnVermelho)) as? ListPopupWindow

                // Set popupWindow height to 800px
                popupWindow2?.height = 800
            }
            catch (e: Exception)
            {
                //silently fail...
            }

        } else if(holder is FooterViewHolder) {

            holder.mLayout.findViewById<TextView>(R.id.textViewPeriodo).text = mContext.getString(R.string.total)
            // Sums every entry in the list whatever its mes; each qtd must be non-null, or the !!
            // throws.
            var valorTotal = BigDecimal.valueOf(0)
            for (meta in mMetasAzul) {
                valorTotal += meta.qtd!!
            }
            holder.mLayout.findViewById<TextView>(R.id.textViewMeta).text = valorTotal.parseString(',', 2, true)
            holder.mLayout.findViewById<TextView>(R.id.textViewMeta).setTextColor(ContextCompat.getColor(mContext, R.color.azulConcluido))

            var valorTotal2 = BigDecimal.valueOf(0)
            for (meta in mMetasVermelho) {
                valorTotal2 += meta.qtd!!
            }
            holder.mLayout.findViewById<TextView>(R.id.textViewQtd).text = valorTotal2.parseString(',', 2, true)
            holder.mLayout.findViewById<TextView>(R.id.textViewQtd).setTextColor(ContextCompat.getColor(mContext, R.color.vermelhoReprovado))

        } else {

            // Every position that is neither header nor footer is a month row.
            holder as ObjetoViewHolder

            // firstOrNull means a duplicate mes shows only the first match; position 3 matches mes
            // 3 and shows months[2], "Mar".
            var metaAzul: MetaMensal? = mMetasAzul.firstOrNull { it.mes == (position) }
            var metaVermelho: MetaMensal? = mMetasVermelho.firstOrNull { it.mes == (position) }

            holder.mLayout.findViewById<TextView>(R.id.textViewPeriodo).text = months[position - 1]

            // Both text and colour are set on every path because a recycled row may still show
            // another month's values.
            var loaded = false

            if(metaAzul != null && metaAzul.qtd != null) {
                loaded = true

                holder.mLayout.findViewById<TextView>(R.id.textViewMeta).text = metaAzul.qtd!!.parseString(',', 2, true)
                holder.mLayout.findViewById<TextView>(R.id.textViewMeta).setTextColor(ContextCompat.getColor(mContext, R.color.azulConcluido))
            }

            if(!loaded) {
                holder.mLayout.findViewById<TextView>(R.id.textViewMeta).text = mContext.getString(R.string.sem_dados)
                holder.mLayout.findViewById<TextView>(R.id.textViewMeta).setTextColor(ContextCompat.getColor(mContext, R.color.cinzaFraco))
            }

            // Reset so the right column's fallback does not depend on the left column's result.
            loaded = false

            if(metaVermelho != null && metaVermelho.qtd != null) {
                loaded = true

                holder.mLayout.findViewById<TextView>(R.id.textViewQtd).text = metaVermelho.qtd!!.parseString(',', 2, true)
                holder.mLayout.findViewById<TextView>(R.id.textViewQtd).setTextColor(ContextCompat.getColor(mContext, R.color.vermelhoReprovado))
            }

            if(!loaded) {
                holder.mLayout.findViewById<TextView>(R.id.textViewQtd).text = mContext.getString(R.string.sem_dados)
                holder.mLayout.findViewById<TextView>(R.id.textViewQtd).setTextColor(ContextCompat.getColor(mContext, R.color.cinzaFraco))
            }
        }

    }

    /**
     * Position 0 is tested first, so when itemCount is 1 the only row is the header rather than
     * the footer.
     */
    override fun getItemViewType(position: Int): Int {

        return if (position == 0) {
            TYPE_HEADER
        } else if (position == itemCount - 1) {
            TYPE_FOOTER
        } else {
            TYPE_OBJETO
        }

    }

    /**
     * recarregaInformacoes is called after each change of mode or of either year.
     */
    interface itemClickListener {
        fun clickItem(obj: MetaMensal, posicao: Int)
        fun recarregaInformacoes()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only a real change of year updates state, rebinds the header and asks for a reload;
        // re-selecting the current year does nothing.
        if(parent?.tag == "A" && anoAzul != years[position]) {
            anoAzul = years[position]
            notifyItemChanged(0)
            onClickItemListener?.recarregaInformacoes()
        } else if(parent?.tag == "V" && anoVermelho != years[position]) {
            anoVermelho = years[position]
            notifyItemChanged(0)
            onClickItemListener?.recarregaInformacoes()
        }
    }

    /**
     * Nothing to do: the year stays as it was when no spinner item is selected.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

}
