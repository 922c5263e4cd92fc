/*
 * Shows product cards with no header row. Each adapter position is the index into mItens, and
 * every row uses the same layout. Binding loads the image or a logo, sets the title with a
 * fallback, and shows the price only when it is positive. Taps are passed to onClickItemListener
 * when one is set.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.CompraRapidaItem

import java.math.BigDecimal
import java.util.Locale

class RecyclerViewAdapterCompraRapidaProdutos(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mContext = context
    private val mLayoutInflater: LayoutInflater
    /**
     * The list is public and mutable. Assigning it directly does not refresh the view unless
     * notifyDataSetChanged is called afterwards.
     */
    var mItens: ArrayList<CompraRapidaItem> = ArrayList()
    private val mLocation: Locale
    private val mBigZero: BigDecimal

    init {
        this.mLayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.mLocation = Locale("pt", "BR")
        this.mBigZero = BigDecimal(0)
    }

    interface itemClickListener {
        fun clickSelecionaItemCompraRapida(item: CompraRapidaItem, position: Int)
    }

    var onClickItemListener: itemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: ConstraintLayout = mLayoutInflater.inflate(R.layout.fragment_compra_rapida_item, parent, false) as ConstraintLayout
        return ProdutoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mItens.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, posicao: Int) {
        val item: CompraRapidaItem = mItens[posicao]
        holder as ProdutoViewHolder

        // Clearing cancels any pending Glide load on a recycled view, so a late image cannot
        // replace the logo.
        if(TextUtils.isEmpty(item.urlImagem)) {
            GlideApp.with(mContext).clear(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewItemCompraRapida))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewItemCompraRapida).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini))
        } else {
            GlideApp.with(mContext)
                .load(item.urlImagem)
                .placeholder(R.drawable.loading_spinner)
                .into(holder.mLayout.findViewById<ImageView>(R.id.imageViewItemCompraRapida))
        }

        // A null title, an empty title and the literal text "null" all fall back to sem_nome,
        // uppercased with pt-BR rules.
        if(item.titulo == null || TextUtils.isEmpty(item.titulo) || item.titulo == "null") {
            holder.mLayout.findViewById<TextView>(R.id.textViewTituloCompraRapida).text =
                mContext.getString(R.string.sem_nome).toUpperCase(mLocation)
        } else {
            holder.mLayout.findViewById<TextView>(R.id.textViewTituloCompraRapida).text =
                item.titulo?.toUpperCase(mLocation)
        }

        // A price of zero or less hides the field. The VISIBLE branch resets holders that were
        // hidden by an earlier bind.
        if(item.preco.compareTo(mBigZero) > 0) {
            holder.mLayout.findViewById<TextView>(R.id.textViewValorCompraRapida).text =
                StringUtils.formataDinheiro(item.preco, mLocation)
            holder.mLayout.findViewById<TextView>(R.id.textViewValorCompraRapida).visibility = View.VISIBLE
        } else {
            holder.mLayout.findViewById<TextView>(R.id.textViewValorCompraRapida).visibility = View.GONE
        }

        // Here the position equals the index in mItens, because there is no header offset.
        holder.mLayout.setOnClickListener { onClickItemListener?.clickSelecionaItemCompraRapida(item, posicao) }
    }

    class ProdutoViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)
}
