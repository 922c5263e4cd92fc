/*
 * Displays one campaign as a scrolling list: position 0 is a header with the campaign image,
 * title, product count and description, and each later position is one of its products with image,
 * uppercased title and price. getItemViewType splits positions, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it from mCampanha, shifting product indices by one
 * to skip the header. atualizaLista installs the campaign and redraws every row, and taps on
 * product rows are forwarded to onClickItemListener.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.Campanha
import br.com.norrivel.divalentini.model.CompraRapidaItem

import java.math.BigDecimal
import java.util.Locale

class RecyclerViewAdapterCampanha(context: Context)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private val mContext = context
    var mCampanha: Campanha? = null
    private val mLayoutInflater = context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Brazilian Portuguese locale, used both to uppercase product titles and to format prices.
     */
    private val mLocation = Locale("pt", "BR")
    private val mBigZero = BigDecimal(0)

    val VIEW_TYPE_PRODUTOS = 0x1
    var VIEW_TYPE_CABECALHO = 0x0
        private set

    /**
     * Optional; while null, taps on product rows do nothing.
     */
    var onClickItemListener: itemClickListener? = null
    interface itemClickListener {
        fun clickSelecionaItemCompraRapida(item: CompraRapidaItem, position: Int)
    }

    /**
     * Any view type other than VIEW_TYPE_PRODUTOS gets the header layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        val v: ConstraintLayout

        if (viewType == VIEW_TYPE_PRODUTOS) {
            v = mLayoutInflater.inflate(R.layout.fragment_compra_rapida_item,parent,false) as ConstraintLayout
            holder = ProdutoViewHolder(v)
        } else {
            v = mLayoutInflater.inflate(R.layout.fragment_cabecalho_campanha,parent,false) as ConstraintLayout
            holder = CabecalhoViewHolder(v)
        }

        return holder
    }

    /**
     * With no campaign set this is 1, so only the header is shown.
     */
    override fun getItemCount(): Int {
        // one extra position for the header
        return (mCampanha?.produtos?.size ?: 0) + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, posicao: Int) {
        val produto: CompraRapidaItem

        if (getItemViewType(posicao) == VIEW_TYPE_CABECALHO) {
            val vh = holder as CabecalhoViewHolder

            // A missing or empty image URL shows the app symbol; otherwise Glide shows the loading
            // drawable meanwhile and falls back to the symbol if loading fails.
            if (TextUtils.isEmpty(mCampanha?.urlImagem)) {
                val icon = AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini_simbolo)
                vh.mLayout.findViewById<AppCompatImageView>(R.id.imageViewCampanha).setImageDrawable(icon)
            } else {
                GlideApp.with(mContext)
                    .load(mCampanha?.urlImagem)
                    .placeholder(R.drawable.loading_tiny)
                    .error(R.drawable.logo_di_valentini_simbolo)
                    .into(vh.mLayout.findViewById<AppCompatImageView>(R.id.imageViewCampanha))
            }
            vh.mLayout.findViewById<TextView>(R.id.textViewCampanha).text = mCampanha?.titulo?:""

            // Exactly one product uses the singular string; any other count, including 0 when the
            // campaign or its list is null, goes through the formatted plural string.
            if (mCampanha?.produtos?.size == 1) {
                vh.mLayout.findViewById<TextView>(R.id.textViewQtdProdutosCampanha).setText(mContext.getText(R.string.produto_1))
            } else {
                vh.mLayout.findViewById<TextView>(R.id.textViewQtdProdutosCampanha).text = String.format(mContext.getString(R.string.x_produtos), mCampanha?.produtos?.size ?: 0)
            }

            // Visibility is set in both branches because a recycled header may have been hidden by
            // an earlier bind.
            if (TextUtils.isEmpty(mCampanha?.descricao)) {
                vh.mLayout.findViewById<TextView>(R.id.textViewDescricaoCampanha).visibility = View.GONE
            } else {
                vh.mLayout.findViewById<TextView>(R.id.textViewDescricaoCampanha).text = mCampanha?.descricao
                vh.mLayout.findViewById<TextView>(R.id.textViewDescricaoCampanha).visibility = View.VISIBLE
            }

        } else {
            // Product rows start at position 1, so with 3 products the count is 4 and position 2
            // reads produtos[1].
            produto = mCampanha!!.produtos[posicao-1]
            val vh = holder as ProdutoViewHolder

            if (TextUtils.isEmpty(produto.urlImagem)) {
                val icon = AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini)
                // Clearing Glide first cancels any load still pending for this recycled view, so
                // it cannot replace the static logo.
                GlideApp.with(mContext).clear(vh.mLayout.findViewById<AppCompatImageView>(R.id.imageViewItemCompraRapida))
                vh.mLayout.findViewById<AppCompatImageView>(R.id.imageViewItemCompraRapida).setImageDrawable(icon)
            } else {
                GlideApp.with(mContext)
                    .load(produto.urlImagem)
                    .placeholder(R.drawable.loading_spinner)
                    .into(vh.mLayout.findViewById<AppCompatImageView>(R.id.imageViewItemCompraRapida))
            }

            // A null, empty or literal "null" title is shown as the uppercased no-name string.
            if (produto.titulo != null && !TextUtils.isEmpty(produto.titulo)) {
                if (produto.titulo != "null") {
                    vh.mLayout.findViewById<TextView>(R.id.textViewTituloCompraRapida).text =
                        produto.titulo?.toUpperCase(mLocation)
                } else {
                    vh.mLayout.findViewById<TextView>(R.id.textViewTituloCompraRapida).text =
                        mContext.getString(R.string.sem_nome).toUpperCase(mLocation)
                }
            } else {
                vh.mLayout.findViewById<TextView>(R.id.textViewTituloCompraRapida).text = mContext.getString(R.string.sem_nome).toUpperCase(mLocation)
            }

            // Price is shown only when strictly greater than zero; zero or negative hides the
            // field, and it is made visible again for recycled rows.
            if (produto.preco.compareTo(mBigZero) > 0) {
                vh.mLayout.findViewById<TextView>(R.id.textViewValorCompraRapida).text =
                    StringUtils.formataDinheiro(produto.preco, mLocation)
                vh.mLayout.findViewById<TextView>(R.id.textViewValorCompraRapida).visibility = View.VISIBLE
            } else {
                vh.mLayout.findViewById<TextView>(R.id.textViewValorCompraRapida).visibility = View.GONE
            }

            // The listener is replaced on every bind and captures this bind's product and
            // position; the position includes the header, so the first product reports 1.
            vh.mLayout.setOnClickListener {
                onClickItemListener?.clickSelecionaItemCompraRapida(produto,posicao)
            }
        }
    }

    /**
     * Position 0 is always the header and every other position a product.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return VIEW_TYPE_CABECALHO
        }

        return VIEW_TYPE_PRODUTOS
    }

    class ProdutoViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

    class CabecalhoViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

    /**
     * Assigning mCampanha directly does not refresh the list; this method also rebinds all rows.
     */
    fun atualizaLista(campanha: Campanha) {
        mCampanha = campanha;
        this.notifyDataSetChanged()
    }

}
