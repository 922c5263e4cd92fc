/*
 * Lists one card per SubRegiao with its name, three counts and three volume figures. Each count is
 * shown as "quantity / total", with the total part left out when the total is 0. The volumes are
 * formatted by StringUtils with 2 as the digit argument and followed by a percent sign. Callers
 * set subregioes and notify the adapter themselves.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.dashboard.SubRegiao

class RecyclerViewAdapterVendasSubregiao(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private val mContext = context
    /**
     * Replacing or editing this list does not refresh the cards without a notify call from the
     * caller.
     */
    var subregioes = arrayListOf<SubRegiao>()
    private val mLayoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    class SubregiaoViewHolder(val mLayout: CardView) : RecyclerView.ViewHolder(mLayout){

    }

    //Define layout
    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): RecyclerView.ViewHolder {
        val layout = mLayoutInflater.inflate(R.layout.fragment_item_venda_subregiao, parent, false) as CardView
        return SubregiaoViewHolder(layout)
    }

    //Define quantidade de itens
    override fun getItemCount(): Int {
        return subregioes.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, posicao: Int) {

        if(holder is SubregiaoViewHolder){
            val subregiao = subregioes[posicao]
            holder.mLayout.findViewById<TextView>(R.id.textViewNome).text = subregiao.nome
            // With qtdVendas 5 and totalVendas 20 this shows "5 / 20". With totalVendas 0 it shows
            // "5 " with a trailing space. The two lines below apply the same pattern to pairs and
            // clients.
            holder.mLayout.findViewById<TextView>(R.id.textViewVendas).text = "${subregiao.qtdVendas} ${if(subregiao.totalVendas == 0) "" else "/ ${subregiao.totalVendas}"}"
            holder.mLayout.findViewById<TextView>(R.id.textViewPares).text = "${subregiao.qtdPares} ${if(subregiao.totalPares == 0) "" else "/ ${subregiao.totalPares}"}"
            holder.mLayout.findViewById<TextView>(R.id.textViewClientes).text = "${subregiao.qtdClientes} ${if(subregiao.totalClientes == 0) "" else "/ ${subregiao.totalClientes}"}"
            // A volume is shown as the formatted number followed by "%", with no scaling applied
            // here.
            holder.mLayout.findViewById<TextView>(R.id.textViewVolVendas).text = "${StringUtils.formataDinheiroClean(subregiao.volumeVendas, 2)}%"
            holder.mLayout.findViewById<TextView>(R.id.textViewVolPares).text = "${StringUtils.formataDinheiroClean(subregiao.volumePares, 2)}%"
            holder.mLayout.findViewById<TextView>(R.id.textViewVolClientes).text = "${StringUtils.formataDinheiroClean(subregiao.volumeClientes, 2)}%"

        }

    }
}
