/*
 * Shows Empresa records as cards (razaoSocial, cnpj, nomeFantasia) and passes a tapped card's
 * Empresa to an itemClickListener. Rows enter only through atualizaLista. It filters the incoming
 * list by a search text and diffs the result against mClientes with DiffCallback. It then refills
 * mClientes and sends the computed changes to the RecyclerView, which binds rows from mClientes by
 * position.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.model.Empresa
import java.text.SimpleDateFormat
import java.util.Locale

class RecyclerViewSelecaoClientesAdapter(context: Context) :
    RecyclerView.Adapter<RecyclerViewSelecaoClientesAdapter.RecyclerViewSelecaoClientesAdapterViewHolder>() {

    private val mContext: Context
    private val mLayoutInflater: LayoutInflater
    /**
     * Backing rows; the same instance is cleared and refilled by atualizaLista, never reassigned.
     */
    private val mClientes = ArrayList<Empresa>()
    private val mDateFormat: SimpleDateFormat

    /**
     * Optional; it is read when the click happens, so it can be set or cleared after rows are
     * bound.
     */
    var onClickItemListener: itemClickListener? = null

    init {
        mContext = context
        mLayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mDateFormat = SimpleDateFormat("", Locale("pt", "BR"))
    }

    class RecyclerViewSelecaoClientesAdapterViewHolder(val cardView: CardView) :
        RecyclerView.ViewHolder(cardView) {

        val textViewTituloSelecaoCliente: TextView = cardView.findViewById(R.id.textViewTituloSelecaoCliente)
        val textViewSubtituloSelecaoCliente: TextView = cardView.findViewById(R.id.textViewSubtituloSelecaoCliente)
        val textViewDetalheSelecaoCliente: TextView = cardView.findViewById(R.id.textViewDetalheSelecaoCliente)

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        posicao: Int
    ): RecyclerViewSelecaoClientesAdapter.RecyclerViewSelecaoClientesAdapterViewHolder {
        val view = mLayoutInflater.inflate(R.layout.fragment_selecao_cliente_item, parent, false) as CardView
        return RecyclerViewSelecaoClientesAdapterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mClientes.size
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerViewSelecaoClientesAdapterViewHolder, posicao: Int
    ) {
        val empresa = mClientes[posicao]
        // Set on every bind so a recycled card reports the Empresa now at its position, not one
        // bound earlier.
        viewHolder.cardView.setOnClickListener {
            if (onClickItemListener != null) {
                onClickItemListener!!.clickClienteSelecao(empresa)
            }
        }

        viewHolder.textViewTituloSelecaoCliente.text = empresa.razaoSocial
        viewHolder.textViewSubtituloSelecaoCliente.text = empresa.cnpj
        viewHolder.textViewDetalheSelecaoCliente.text = empresa.nomeFantasia

    }


    override fun getItemId(position: Int): Long {
        return mClientes[position].id as Long
    }

    fun atualizaLista(newList: ArrayList<Empresa>, busca: String?) {
        // A null search or one that is blank after trimming (e.g. "  " becomes "") keeps newList
        // whole and in its given order.
        val filtro = busca?.trim() ?: ""
        val novaLista = arrayListOf<Empresa>()

        val novaBusca = if (filtro.isNotEmpty()) {
            // Keeps an item when the filter appears, ignoring case, in razaoSocial, nomeFantasia
            // or cnpj; e.g. "silva" matches a razaoSocial of "Silva Ltda".
            newList.forEach { item ->
                if (item.razaoSocial.contains(
                        filtro,
                        ignoreCase = true
                    ) || item.nomeFantasia.contains(
                        filtro,
                        ignoreCase = true
                    ) || item.cnpj.contains(
                        filtro,
                        ignoreCase = true
                    )
                ) {
                    novaLista.add(item)
                }
            }

            // Only the filtered result is reversed, so matches appear in the opposite order to the
            // unfiltered list.
            novaLista.reverse()

            novaLista

        } else {
            newList
        }

        // DiffCallback holds mClientes itself, not a copy, so the diff must be calculated before
        // that list is cleared below.
        val diffCallback = DiffCallback(this.mClientes, novaBusca)

        val diffResult = DiffUtil.calculateDiff(diffCallback)

        this.mClientes.clear()

        this.mClientes.addAll(novaBusca)

        // Sent after mClientes holds the new rows, because the rebinds it triggers read from
        // mClientes.
        diffResult.dispatchUpdatesTo(this)
    }

    interface itemClickListener {
        fun clickClienteSelecao(cliente: Empresa)
    }

    /**
     * Items count as the same row when their id matches; areContentsTheSame then decides whether
     * that row is redrawn.
     */
    private class DiffCallback(
        val mOldList: ArrayList<Empresa>,
        val mNewList: ArrayList<Empresa>
    ) : DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = mOldList[oldItemPosition]
            val new = mNewList[newItemPosition]

            return old.id == new.id
        }

        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = mOldList[oldItemPosition]
            val new = mNewList[newItemPosition]

            if (new.id != old.id) {
                return false
            }

            if (new.razaoSocial != old.razaoSocial) {
                return false
            }

            if (new.cnpj != old.cnpj) {
                return false
            }

            if (new.nomeFantasia != old.nomeFantasia) {
                return false
            }

            // logo is compared as well, so a change to it alone marks the row changed and rebinds
            // it, though the card does not show it.
            if (new.logo != old.logo) {
                return false
            }

            return true

        }

    }
}
