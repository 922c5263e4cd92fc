/*
 * Lists plain strings in rows and lets atualizaLista replace them, optionally narrowed by a search
 * text, with DiffUtil updating only the rows that changed. mTextos is the single backing list.
 * Binds and the item count read it, and atualizaLista rewrites it in place after computing the
 * diff. Taps call the optional listener with the bound string and its position.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R

class RecyclerViewAdapterTextoSimples(context: Context) :
    RecyclerView.Adapter<RecyclerViewAdapterTextoSimples.TextoViewHolder>() {

    var onClickItemListener: itemClickListener? = null
    private var mContext: Context = context
    /**
     * Public, but edits made directly to it skip the diff dispatch that atualizaLista performs.
     */
    val mTextos: ArrayList<String> = ArrayList()

    private val mLayoutInflater: LayoutInflater = context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE
    ) as LayoutInflater

    class TextoViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): TextoViewHolder {
        return TextoViewHolder(
            mLayoutInflater.inflate(
                R.layout.fragment_texto_simples,
                parent,
                false
            ) as ConstraintLayout
        )
    }

    override fun getItemCount(): Int {
        return mTextos.size
    }

    override fun onBindViewHolder(holder: TextoViewHolder, posicao: Int) {
        val itemTexto: String = mTextos[posicao]

        holder.mLayout.findViewById<TextView>(R.id.textViewTituloLinha).text = itemTexto
        holder.mLayout.setOnClickListener {
            onClickItemListener?.clickSelecionaItemAdapter(itemTexto, posicao)
        }
    }

    /**
     * A null or blank busca shows newList as given. Otherwise it keeps strings that contain the
     * trimmed text, with case counting, and reverses the matches: ["ab", "cb", "d"] with busca " b
     * " gives ["cb", "ab"].
     */
    fun atualizaLista(newList: ArrayList<String>, busca: String?) {
        val textoBusca = busca?.trim() ?: ""
        var lista = newList
        val novaLista = ArrayList<String>()
        if (textoBusca.isNotEmpty()) {
            // Filtra pela busca; os resultados ficam em ordem inversa
            newList.forEach { texto ->
                if (texto.contains(textoBusca)) {
                    novaLista.add(texto)
                }
            }
            novaLista.reverse()
            lista = novaLista
        }
        // The diff must run before the clear, because DiffCallback holds mTextos itself as its old
        // list rather than a copy.
        val diffResult = DiffUtil.calculateDiff(DiffCallback(mTextos, lista))
        mTextos.clear()
        mTextos.addAll(lista)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Ids equal the row position, so an id follows the slot and not the string shown in it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class DiffCallback(
        val mOldList: ArrayList<String>,
        val mNewList: ArrayList<String>
    ) : DiffUtil.Callback() {

        /**
         * Strings are compared by value both for identity and for content, so the diff cannot tell
         * equal strings in one list apart.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = mOldList[oldItemPosition]
            val newItem = mNewList[newItemPosition]
            return oldItem == newItem
        }

        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = mOldList[oldItemPosition]
            val newItem = mNewList[newItemPosition]
            return oldItem == newItem
        }
    }

    interface itemClickListener {
        fun clickSelecionaItemAdapter(texto: String, position: Int)
    }
}
