/*
 * Shows a segmented control header at position 0, followed by best-selling entries from either
 * linhas or referencias according to modo. Tapping a header button changes modo and reloads the
 * whole list, so the row count, the data source and the label prefix switch together. Item
 * positions are shifted by one to skip the header. Each item loads its image through Glide and
 * fills counts and a percentage from MaisVendida.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.StringExtensions
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.dashboard.MaisVendida

class RecyclerViewAdapterLinhasReferencias(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType only ever returns VIEW_TYPE_CONTROL or VIEW_TYPE_ITEM, and
     * onCreateViewHolder tests only for VIEW_TYPE_CONTROL.
     */
    val VIEW_TYPE_CONTROL = 0
    val VIEW_TYPE_ITEM = 1
    val VIEW_TYPE_RADIO = 1
    /**
     * Selects which list backs the item rows and which label text precedes each name.
     */
    enum class Modo {
        linhas,
        referencias
    }

    /**
     * Public lists that callers fill. The adapter only calls notifyDataSetChanged on its own when
     * the mode is switched from the header.
     */
    var linhas: ArrayList<MaisVendida> = ArrayList()
    var referencias: ArrayList<MaisVendida> = ArrayList()
    /**
     * Starts as linhas, so the left button is selected on the first bind.
     */
    var modo: Modo = Modo.linhas

    private val mContext =  context
    private val mLayoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Only the first position is the header; every other position is an item.
     */
    override fun getItemViewType(position: Int): Int {
        return if(position == 0){
            VIEW_TYPE_CONTROL
        }else{
            VIEW_TYPE_ITEM
        }
    }

    /**
     * The view type picks the layout, and the layout roots must match the casts (ConstraintLayout
     * for the header, CardView for items).
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == VIEW_TYPE_CONTROL){
            val v: ConstraintLayout = mLayoutInflater.inflate(
                R.layout.fragment_segment,
                parent, false
            ) as ConstraintLayout
            ControlViewHolder(v)
        }else{
            val v: CardView = mLayoutInflater.inflate(
                R.layout.fragment_item_mais_vendida,
                parent, false
            ) as CardView
            MaisVendidaViewHolder(v)
        }
    }

    /**
     * Adds one row for the header. For example, 5 linhas in linhas mode gives 6 rows, and an empty
     * active list still yields 1 row (the header alone).
     */
    override fun getItemCount(): Int {
        return if(modo == RecyclerViewAdapterLinhasReferencias.Modo.linhas){
            linhas.size + 1
        }else{
            referencias.size + 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if(holder is ControlViewHolder){

            // Button captions come from resources and are run through the capitalizaPalavras
            // extension, brought into scope with `with(StringExtensions)`.
            holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).text = with(StringExtensions) { mContext.getString(R.string.linhas).capitalizaPalavras }
            holder.mLayout.findViewById<Button>(R.id.btnDireito).text = with(StringExtensions) { mContext.getString(R.string.referencias).capitalizaPalavras }

            // Selection is restored from modo on every bind, because a recycled holder may carry
            // the other button's state.
            if(modo == RecyclerViewAdapterLinhasReferencias.Modo.linhas){
                holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = true
                holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = false
            }else{
                holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = false
                holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = true
            }

            // A tap on the already selected button does nothing. Otherwise it flips the selection,
            // sets modo and refreshes everything, since the item count and every row's contents
            // change.
            holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).setOnClickListener {

                if(!holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected){
                    holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = true
                    holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = false
                    modo = RecyclerViewAdapterLinhasReferencias.Modo.linhas
                    notifyDataSetChanged()
                }
            }
            // Mirror of the left button, switching to referencias.
            holder.mLayout.findViewById<Button>(R.id.btnDireito).setOnClickListener {
                if(!holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected){
                    holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = false
                    holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = true
                    modo = RecyclerViewAdapterLinhasReferencias.Modo.referencias
                    notifyDataSetChanged()
                }
            }
        }else if(holder is MaisVendidaViewHolder){
            // Subtracting one skips the header, so position 1 maps to index 0 of the active list.
            val objeto: MaisVendida = if(modo == RecyclerViewAdapterLinhasReferencias.Modo.linhas){
                linhas[position - 1]
            }else{
                referencias[position - 1]
            }

            // A spinner drawable is shown while the image loads, and no_photo is shown if loading
            // fails.
            GlideApp.with(mContext).load(objeto.linkImagem).
                    placeholder(R.drawable.loading_spinner).error(R.drawable.no_photo).
                    into(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewFoto))

            // The label prefix follows the current mode, matching the list the object came from.
            holder.mLayout.findViewById<TextView>(R.id.labelLinhaReferencia).text = if(modo == RecyclerViewAdapterLinhasReferencias.Modo.linhas){
                mContext.getString(R.string.linha_2_pontos)
            }else{
                mContext.getString(R.string.referencia_2_pontos)
            }
            holder.mLayout.findViewById<TextView>(R.id.textViewLinhaReferencia).text = objeto.nome

            holder.mLayout.findViewById<TextView>(R.id.textViewQtdPares).text = objeto.qtd.toString()
            holder.mLayout.findViewById<TextView>(R.id.textViewQtdClientes).text = objeto.qtdClientes.toString()
            holder.mLayout.findViewById<TextView>(R.id.textViewQtdRep).text = objeto.qtdRep.toString()
            holder.mLayout.findViewById<TextView>(R.id.textViewQtdPrep).text = objeto.qtdPrep.toString()

            // perc is formatted with 2 decimals and suffixed with "%".
            holder.mLayout.findViewById<TextView>(R.id.textViewPerc).text = StringUtils.formataDinheiroClean(objeto.perc,2) + "%"
        }
    }

    /**
     * Keeps only the root; children are found again on each bind.
     */
    class ControlViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

    class MaisVendidaViewHolder(layout: CardView) : RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

}
