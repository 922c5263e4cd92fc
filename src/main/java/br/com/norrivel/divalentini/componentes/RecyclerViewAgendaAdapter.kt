/*
 * Shows agenda events as clickable cards in a RecyclerView. atualizaLista diffs the held list
 * against a new one with DiffCallback, replaces the contents and dispatches the changes, after
 * which onBindViewHolder fills each card with the company name, the formatted date, a status
 * colour and either planning figures or the plain description. Card clicks are passed to
 * onClickItemListener, which is read when the click happens, so it can be set or replaced after
 * rows are bound.
 */
package br.com.norrivel.divalentini.componentes

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.StringExtensions.getCapitalizaPalavras
import br.com.norrivel.divalentini.model.Evento
import java.text.SimpleDateFormat
import java.util.Locale

class RecyclerViewAgendaAdapter(context: Context) : RecyclerView.Adapter<RecyclerViewAgendaAdapter.RecyclerViewAgendaAdapterViewHolder>() {

    private val mContext: Context = context
    private val mLayoutInflater: LayoutInflater
    /**
     * Owned by the adapter and changed only in atualizaLista; addAll copies the element
     * references, so later additions or removals on the caller's list do not reach this one.
     */
    private val mEventos: ArrayList<Evento> = ArrayList()
    var onClickItemListener: itemClickListener? = null
    /**
     * Quoted parts print literally and MMMM gives the full month name in Portuguese; the pattern
     * keeps a space before the comma.
     */
    private val mDateFormat: SimpleDateFormat =
        SimpleDateFormat("dd 'de' MMMM 'de' yyyy ',' HH:mm", Locale("pt", "BR"))

    init {
        this.mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): RecyclerViewAgendaAdapterViewHolder {

        // The cast requires the layout's root to be a CardView; attachToRoot is false because
        // RecyclerView attaches the view itself.
        val cardView = mLayoutInflater.inflate(R.layout.fragment_agenda_item, parent, false) as CardView

        return RecyclerViewAgendaAdapterViewHolder(cardView)

    }

    override fun getItemCount(): Int {
        return mEventos.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerViewAgendaAdapterViewHolder, posicao: Int) {

        val evento = mEventos[posicao]
        var detalhe: String

        viewHolder.textViewTituloItemAgenda.text = evento.empresa?.razaoSocial
        detalhe = mDateFormat.format(evento.dataEvento?.time)
        viewHolder.textViewSubtituloItemAgenda.text = detalhe

        // Every branch sets a colour, so a recycled card never keeps the previous row's status
        // colour.
        when (evento.status) {
            "C" -> viewHolder.viewStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.vermelhoReprovado))
            "F" -> viewHolder.viewStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorValor))
            "P" -> viewHolder.viewStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorLaranja))
            else -> viewHolder.viewStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack)) // Se não conhecer o status, deixa preto
        }

        if (evento.tipo == "P") { // Planejamento

            evento.planejamentoVenda?.let {

                // Parts are joined as street, " - " district, ", " city, " - " state; a null or
                // empty district, city or state is skipped together with its separator. Street,
                // district and city are lowercased before getCapitalizaPalavras; the state is used
                // as stored.
                val endereco = run {
                    var tempEndereco = ""
                    tempEndereco += (it.enderecoCliente?.lowercase()?.getCapitalizaPalavras() ?: "").trim()
                    tempEndereco = "$tempEndereco${if (it.bairroCliente.isNullOrEmpty()) "" else " - ${it.bairroCliente?.lowercase()?.getCapitalizaPalavras() ?: ""}"}"
                    tempEndereco = "$tempEndereco${if (it.cidadeCliente.isNullOrEmpty()) "" else ", ${it.cidadeCliente?.lowercase()?.getCapitalizaPalavras() ?: ""}"}"
                    tempEndereco = "$tempEndereco${if (it.estadoCliente.isNullOrEmpty()) "" else " - ${it.estadoCliente ?: ""}"}"
                    tempEndereco
                }

                // The string is empty only when all four parts are null or empty, and then the
                // "not informed" resource is shown.
                val enderecoFinal: String = when {
                    endereco.isEmpty() -> mContext.getString(R.string.nao_informado)
                    else -> endereco.trim()
                }

                // A null quantity is shown as the "not informed" text instead of the word null.
                val quantidade = when {
                    it.quantPrevista == null -> mContext.getString(R.string.nao_informado)
                    else -> it.quantPrevista.toString()
                }

                val atendido: String
                atendido = when {
                    it.quantRealizada == null -> mContext.getString(R.string.nao_informado)
                    else -> it.quantRealizada.toString()
                }

                // The detail text puts the two quantities on separate lines, then a blank line,
                // then the address.
                detalhe = "${mContext.getString(R.string.quant_prevista)}: $quantidade\n" +
                        "${mContext.getString(R.string.quant_realizada)}: $atendido\n\n" +
                        "${mContext.getString(R.string.endereco)}: $enderecoFinal"

                viewHolder.textViewDetalheItemAgenda.text = detalhe
                viewHolder.textViewTipo.text = mContext.getString(R.string.plan_vendas)
            }

        } else { // Evento normal

            // A null description becomes an empty string, which also clears text left from a
            // recycled row.
            detalhe = evento.descricao ?: ""
            viewHolder.textViewTipo.text = mContext.getString(R.string.normal)
            viewHolder.textViewDetalheItemAgenda.text = detalhe

        }

        // The listener is replaced on each bind so a recycled card reports the event it currently
        // shows.
        viewHolder.cardView.setOnClickListener {

            onClickItemListener?.clickAgendaItem(evento)

        }

    }

    /**
     * RecyclerView uses this only when stable ids are enabled; it returns the event's idEvento.
     */
    override fun getItemId(position: Int): Long {
        return mEventos[position].idEvento.toLong()
    }

    fun atualizaLista(newList: ArrayList<Evento>) {

        // The diff runs before mEventos is cleared because DiffCallback holds this same list
        // object, not a copy; clearing first would make the old list look empty.
        val result = DiffUtil.calculateDiff(DiffCallback(mEventos, newList))
        mEventos.clear()
        mEventos.addAll(newList)
        // Updates are dispatched after the new items are in place so rebinds read the new data.
        result.dispatchUpdatesTo(this)

    }

    interface itemClickListener {

        fun clickAgendaItem(evento: Evento)

    }

    /**
     * Child views are looked up once when the holder is created, not on every bind.
     */
    class RecyclerViewAgendaAdapterViewHolder(val cardView: CardView) : RecyclerView.ViewHolder(cardView) {

        val viewStatus: View = cardView.findViewById(R.id.viewStatus)
        val textViewTipo: TextView = cardView.findViewById(R.id.textViewTipo)
        val textViewTituloItemAgenda : TextView = cardView.findViewById(R.id.textViewTituloItemAgenda)
        val textViewSubtituloItemAgenda: TextView = cardView.findViewById(R.id.textViewSubtituloItemAgenda)
        val textViewDetalheItemAgenda: TextView = cardView.findViewById(R.id.textViewDetalheItemAgenda)

    }

    private class DiffCallback(val mOldList: ArrayList<Evento>, val mNewList: ArrayList<Evento>) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Equal idEvento marks the same row, so a changed event is moved or updated instead of
            // removed and inserted.
            return mOldList[oldItemPosition].idEvento == mNewList[newItemPosition].idEvento
        }

        /**
         * Only the company id, description, date and status count as content. A change to
         * planning data alone does not rebind the row.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            val novoEvento = mNewList[newItemPosition]
            val antigoEvento = mOldList[oldItemPosition]

            return (novoEvento.empresa?.id == antigoEvento.empresa?.id &&
                    novoEvento.descricao == antigoEvento.descricao &&
                    novoEvento.dataEvento == antigoEvento.dataEvento &&
                    novoEvento.status == antigoEvento.status)

        }

    }

}
