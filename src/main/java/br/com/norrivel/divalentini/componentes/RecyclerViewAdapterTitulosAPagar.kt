/*
 * Binds a list of Titulo records into rows of the fragment_titulo_a_pagar_item layout for a
 * RecyclerView, showing title, company name, formatted CNPJ, amount and the due date split into
 * day, month and year. onCreateViewHolder inflates a row and wraps its ConstraintLayout root.
 * onBindViewHolder then looks up each child view by id on every bind and fills it from titulos at
 * the given position. The amount, currency sign and status bar are tinted colorLaranja when the
 * due date lies before dataAtual, and verdeEscuro otherwise. Tapping btnMais passes the bound
 * Titulo to itemClickListener, if one is set.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.CalendarExtensions.toString
import br.com.norrivel.divalentini.extensions.StringExtensions.formatCNPJ
import br.com.norrivel.divalentini.model.Titulo
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class RecyclerViewAdapterTitulosAPagar(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val ptBR: Locale = Locale("pt", "BR")
    private val formatoValor: NumberFormat = NumberFormat.getCurrencyInstance(ptBR)
    /**
     * Captured once when the adapter is built, so every bind compares due dates against that
     * moment; a row bound days later still uses the old date.
     */
    private val dataAtual = Calendar.getInstance(ptBR)
    /**
     * Read directly by getItemCount and onBindViewHolder; after replacing or changing it, the
     * RecyclerView must be told through one of the adapter's notify calls before rows reflect it.
     */
    var titulos: ArrayList<Titulo> = ArrayList()
    var itemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(titulo: Titulo)
    }

    class TituloViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout: ConstraintLayout = layout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.fragment_titulo_a_pagar_item, parent, false)
        val layout = view as ConstraintLayout
        return TituloViewHolder(layout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // onCreateViewHolder creates no other holder type, so every row passes this check.
        if (holder is TituloViewHolder) {
            val titulo = titulos[position]
            holder.mLayout.findViewById<TextView>(R.id.textViewTituloTitulo).text = titulo.titulo
            holder.mLayout.findViewById<TextView>(R.id.textViewRazaoSocial).text = titulo.empresa.razaoSocial
            holder.mLayout.findViewById<TextView>(R.id.textViewCNPJ).text = titulo.empresa.cnpj.formatCNPJ
            val decimal: DecimalFormat = DecimalFormat()
            decimal.maximumFractionDigits = 2
            decimal.minimumFractionDigits = 0
            decimal.isGroupingUsed = false
            // HALF_UP rounds to the nearest cent, so 10.001 becomes 10.00. With no grouping and
            // no minimum fraction digits, 1234.50 prints as 1234.5 and 10.00 as 10. The decimal
            // separator follows the device's default locale.
            val valor = decimal.format(titulo.valor.setScale(2, RoundingMode.HALF_UP))
            holder.mLayout.findViewById<TextView>(R.id.textViewValor).text = valor
            holder.mLayout.findViewById<TextView>(R.id.textViewDia).text = titulo.vencimento.toString("dd")
            holder.mLayout.findViewById<TextView>(R.id.textViewMes).text = titulo.vencimento.toString("MMM")
            holder.mLayout.findViewById<TextView>(R.id.textViewAno).text = titulo.vencimento.toString("yyyy")
            // after is strict: a due date equal to dataAtual, down to the millisecond, is still
            // shown in verdeEscuro.
            val colorId = if (dataAtual.after(titulo.vencimento)) R.color.colorLaranja else R.color.verdeEscuro
            val color = ContextCompat.getColor(context, colorId)
            holder.mLayout.findViewById<TextView>(R.id.textViewCifrao).setTextColor(color)
            holder.mLayout.findViewById<TextView>(R.id.textViewValor).setTextColor(color)
            holder.mLayout.findViewById<View>(R.id.viewStatus).setBackgroundColor(color)
            // setOnClickListener replaces the listener left by an earlier bind, so a recycled row
            // reports its current Titulo; itemClickListener is read at click time, so a listener
            // set later still applies.
            holder.mLayout.findViewById<AppCompatImageView>(R.id.btnMais).setOnClickListener {
                this.itemClickListener?.onItemClick(titulo)
            }
        }
    }

    override fun getItemCount(): Int {
        return titulos.size
    }

    /**
     * Same effect as assigning itemClickListener directly; passing null stops clicks from being
     * reported.
     */
    fun setOnItemClickListener(clickListener: OnItemClickListener?) {
        itemClickListener = clickListener
    }
}
