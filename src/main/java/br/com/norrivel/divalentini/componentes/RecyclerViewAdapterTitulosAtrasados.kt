/*
 * Shows overdue Titulo records in the same row layout as the payable list, but puts the number of
 * days late, from titulo.dias, where the CNPJ would go. onCreateViewHolder inflates through the
 * inflater taken from the context at construction, and onBindViewHolder fills each child view from
 * mTitulos by position. The status color is chosen against the current time at each bind. A tap on
 * btnMais hands the bound Titulo to onClickItemListener.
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
import br.com.norrivel.divalentini.model.Titulo
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar

class RecyclerViewAdapterTitulosAtrasados(context: Context) : RecyclerView.Adapter<RecyclerViewAdapterTitulosAtrasados.PagamentoViewHolder>() {
	// permite converter um layout xml em View
	private val mLayoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	/**
	 * Read directly for the count, binding and ids; the RecyclerView sees changes only after a
	 * notify call.
	 */
	var mTitulos: ArrayList<Titulo> = ArrayList()

	private val mContext: Context = context
	var onClickItemListener: itemClickListener? = null

	// interface para o clique no item
	interface itemClickListener {
		// recebe o título clicado
		fun clickSelecionaItem(titulo: Titulo)
	}

	class PagamentoViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
		val mLayout: ConstraintLayout = layout
	}

	// Cria uma nova View
	override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): PagamentoViewHolder {
		val view: View = mLayoutInflater.inflate(R.layout.fragment_titulo_a_pagar_item, parent, false)
		val layout: ConstraintLayout = view as ConstraintLayout
		return PagamentoViewHolder(layout)
	}

	// Retorna o tamanho
	override fun getItemCount(): Int {
		return mTitulos.size
	}

	override fun onBindViewHolder(holder: PagamentoViewHolder, posicao: Int) {
		val titulo = mTitulos[posicao]

		holder.mLayout.findViewById<TextView>(R.id.textViewTituloTitulo).text = titulo.titulo
		holder.mLayout.findViewById<TextView>(R.id.textViewRazaoSocial).text = titulo.empresa.razaoSocial
		// Reuses the CNPJ TextView for the delay text; for example, dias 3 prints as "3 dia(s) de
		// atraso".
		holder.mLayout.findViewById<TextView>(R.id.textViewCNPJ).text = titulo.dias.toString() + " dia(s) de atraso"
		val decimal: DecimalFormat = DecimalFormat()
		decimal.maximumFractionDigits = 2
		decimal.minimumFractionDigits = 0
		decimal.isGroupingUsed = false
		// HALF_UP rounds to the nearest cent, so 10.001 becomes 10.00. With no grouping and no minimum fraction
		// digits, 10.00 prints as 10.
		val valor = decimal.format(titulo.valor.setScale(2, RoundingMode.HALF_UP))
		holder.mLayout.findViewById<TextView>(R.id.textViewValor).text = valor
		holder.mLayout.findViewById<TextView>(R.id.textViewDia).text = titulo.vencimento.toString("dd")
		holder.mLayout.findViewById<TextView>(R.id.textViewMes).text = titulo.vencimento.toString("MMM")
		holder.mLayout.findViewById<TextView>(R.id.textViewAno).text = titulo.vencimento.toString("yyyy")
		// A fresh Calendar is taken on every bind, so a row rebound after its due date passes
		// switches from verdeEscuro to colorLaranja; equal instants stay verdeEscuro because after
		// is strict.
		val colorId = if (Calendar.getInstance().after(titulo.vencimento)) R.color.colorLaranja else R.color.verdeEscuro
		val color = ContextCompat.getColor(mContext, colorId)
		holder.mLayout.findViewById<TextView>(R.id.textViewCifrao).setTextColor(color)
		holder.mLayout.findViewById<TextView>(R.id.textViewValor).setTextColor(color)
		holder.mLayout.findViewById<View>(R.id.viewStatus).setBackgroundColor(color)
		// The lambda captures this bind's titulo and replaces any earlier listener on the recycled
		// row; onClickItemListener is looked up only when the tap happens.
		holder.mLayout.findViewById<AppCompatImageView>(R.id.btnMais).setOnClickListener{
			this.onClickItemListener?.clickSelecionaItem(titulo)
		}
	}

	/**
	 * Returns the id of the Titulo at position; an index outside mTitulos throws.
	 */
	override fun getItemId(position: Int): Long {
		return mTitulos[position].id
	}
}
