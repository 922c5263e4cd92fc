/*
 * Shows one shopping cart in a RecyclerView as an optional header row for the cart's company,
 * followed by one row per product. getItemCount, getItemViewType and onBindViewHolder all make the
 * same check on whether the cart has a company. As a result, position 0 is the header only when a
 * company exists, and product rows are then shifted down by one. Callers set the cart with
 * atualizaLista or clear it with limpaLista, and both redraw every row. onCreateViewHolder
 * inflates a layout per view type, onBindViewHolder fills it from mCarrinho, and taps on a product
 * row or its delete icon go to onClickItemListener.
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
import br.com.norrivel.divalentini.model.Carrinho
import br.com.norrivel.divalentini.model.Produto
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

class RecyclerViewAdapterCarrinho(context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder builds a product row for
     * VIEW_TYPE_ITEM and a header row for any other value.
     */
    private val VIEW_TYPE_EMPRESA = 1
    private var VIEW_TYPE_ITEM = 0

    /**
     * Receives taps on product rows; while it is null, the safe calls in onBindViewHolder make
     * taps do nothing.
     */
    var onClickItemListener: itemClickListener? = null
    /**
     * Cart currently shown; when it is null, getItemCount returns 0 and the list is empty.
     */
    var mCarrinho: Carrinho? = null

    private val ptBr = Locale("pt", "BR")
    /**
     * One formatter shared by every header bind; it renders day/month/year followed by 24-hour
     * time.
     */
    private val mDtFormat =
            SimpleDateFormat("dd/MM/yyyy HH:mm", ptBr)
    private val bigZero = BigDecimal(0)
    private val mContext = context
    private val mLayoutInflater: LayoutInflater = mContext.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
    ) as LayoutInflater

    /**
     * Callbacks for product rows; the position passed is the adapter position, which counts the
     * header row when there is one.
     */
    interface itemClickListener {
        fun clickSelecionaProdutoCor(produto: Produto, position: Int)
        fun clickExcluirProdutoCor(produto: Produto, position: Int)
    }

    class ProdutoViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

    class EmpresaViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout = layout
    }

    /**
     * The header adds one row when the cart has a company: a company plus 3 products gives 4 rows,
     * 3 products with no company gives 3, and a null cart gives 0.
     */
    override fun getItemCount(): Int {
        var empresa = 0
        if (mCarrinho?.empresa != null) {
            empresa = 1
        }
        var carrinho = 0
        if (mCarrinho != null) {
            if (mCarrinho!!.produtos != null) {
                carrinho = mCarrinho!!.produtos!!.size
            }
        }
        return empresa + carrinho
    }

    /**
     * Only position 0 can be the header, and only when the cart has a company; every other
     * position is a product row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mCarrinho?.empresa != null && position == 0) {
            VIEW_TYPE_EMPRESA
        } else
            VIEW_TYPE_ITEM
    }

    /**
     * Rows are recycled, so each optional view is set to shown or hidden on every bind; otherwise
     * state from a previous bind would remain.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, posicao: Int) {
        if (getItemViewType(posicao) == VIEW_TYPE_EMPRESA) {
            val viewHolder = holder as EmpresaViewHolder

            // A null or empty logo uses the bundled symbol drawable. Otherwise Glide loads the
            // logo, showing a spinner while loading and the same symbol on error.
            if (TextUtils.isEmpty(mCarrinho?.empresa?.logo)) {
                viewHolder.mLayout
                        .findViewById<AppCompatImageView>(R.id.imageViewPreviewLogo).setImageDrawable(
                                AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini_simbolo)
                        )
            } else {
                GlideApp.with(mContext)
                        .load(mCarrinho?.empresa?.logo)
                        .placeholder(R.drawable.loading_spinner)
                        .error(R.drawable.logo_di_valentini_simbolo)
                        .into(viewHolder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewPreviewLogo))
            }
            // The title joins the cart id and the company name; string concatenation renders a
            // missing value as the text "null".
            viewHolder.mLayout
                    .findViewById<TextView>(R.id.textViewTitulo)
                    .text = "#" + mCarrinho?.idCarrinho + " - " + mCarrinho?.empresa?.razaoSocial
            viewHolder.mLayout
                    .findViewById<TextView>(R.id.textViewDetalhes).text =
                    StringUtils.formatCPFouCNPJ(mCarrinho?.empresa?.cnpj)
            viewHolder.mLayout
                    .findViewById<TextView>(R.id.textViewStatus).text =
                    mCarrinho?.getDescricaoStatus()
            // Exactly one product uses the singular string. Any other count, including zero, goes
            // through the x_produtos format, which receives null as the count when the product
            // list is null.
            val umProduto = (mCarrinho?.produtos != null && mCarrinho?.produtos?.size == 1)
            if (umProduto) {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewQtdProdutosCarrinho).setText(R.string.produto_1)
            } else {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewQtdProdutosCarrinho).text =
                        String.format(ptBr,
                                mContext.getString(R.string.x_produtos),
                                mCarrinho?.produtos?.size
                        )
            }

            // cor do chip conforme o código de status do carrinho
            val status = mCarrinho?.status
            // The chip background depends on the status code; any code other than A, C or E,
            // including null, gets the light grey chip.
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewStatus).apply {
                background = when (status) {
                    "A" -> {
                        AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_laranja)
                    }
                    "C" -> {
                        AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_vermelho)
                    }
                    "E" -> {
                        AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_verde)
                    }
                    else -> {
                        AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_cinza_fraco)
                    }
                }
            }

            // The representative's note and its title label are shown together, and only when the
            // note is non-empty.
            if (mCarrinho?.observacaoRepresentante != null &&
                    !TextUtils.isEmpty(mCarrinho?.observacaoRepresentante)) {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewObservacaoRep)
                        .text = mCarrinho?.observacaoRepresentante

                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewObservacaoRep).visibility = View.VISIBLE
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewTituloObservacaoRep).visibility = View.VISIBLE
            } else {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewObservacaoRep).visibility = View.GONE
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewTituloObservacaoRep).visibility = View.GONE
            }

            // The customer's note and its title label are shown together, and only when the note
            // is non-empty.
            if (mCarrinho?.observacaoCliente != null &&
                    !TextUtils.isEmpty(mCarrinho?.observacaoCliente)) {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewObservacaoCliente)
                        .text = mCarrinho?.observacaoCliente

                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewObservacaoCliente).visibility = View.VISIBLE
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewTituloObservacaoCliente).visibility = View.VISIBLE
            } else {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewObservacaoCliente).visibility = View.GONE
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewTituloObservacaoCliente).visibility = View.GONE
            }

            // The date row is hidden when there is no insertion date; otherwise it is formatted
            // with mDtFormat.
            if (mCarrinho?.dataInsercao == null) {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewDataCarrinho).visibility = View.GONE
            } else {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewDataCarrinho).text =
                        mDtFormat.format(mCarrinho!!.dataInsercao!!.time)
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewDataCarrinho).visibility = View.VISIBLE
            }
        } else if (getItemViewType(posicao) == VIEW_TYPE_ITEM) {
            // Converts the adapter position to an index into produtos by subtracting the header
            // row; with a company, position 1 maps to product 0.
            var posicaoParam = posicao
            if (mCarrinho?.empresa != null) {
                posicaoParam--
            }
            val produto = mCarrinho!!.produtos.get(posicaoParam)
            // Only the first image is used; a product with no images gets an empty string, which
            // takes the fallback branch below.
            val imagem: String = produto.imagens.firstOrNull() ?: ""

            val viewHolder = holder as ProdutoViewHolder
            if (TextUtils.isEmpty(imagem)) {
                // Clearing cancels any Glide load still pending on this recycled view, so an
                // earlier request cannot replace the fallback drawable.
                GlideApp.with(mContext).clear(viewHolder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewPreviewItemCarrinho))
                viewHolder.mLayout
                        .findViewById<AppCompatImageView>(R.id.imageViewPreviewItemCarrinho).setImageDrawable(
                                AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini)
                        )
            } else {
                GlideApp.with(mContext)
                        .load(imagem)
                        .placeholder(R.drawable.loading_spinner)
                        .error(R.drawable.logo_di_valentini_simbolo)
                        .into(viewHolder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewPreviewItemCarrinho))
            }

            // A missing title, an empty title, or the literal text "null" shows the localized
            // no-name string; every title is uppercased with pt-BR rules.
            if (produto.titulo == null ||
                    TextUtils.isEmpty(produto.titulo) ||
                    produto.titulo == "null"
            ) {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewTituloItemCarrinho).text =
                        mContext.getString(R.string.sem_nome).uppercase(ptBr)

            } else {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewTituloItemCarrinho).text =
                        produto.titulo?.uppercase(ptBr)
            }

            // The price is shown only when it is strictly positive, and zero or negative hides it.
            // compareTo ignores scale, so 0.00 counts as zero.
            if (produto.valor.compareTo(bigZero) > 0) {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewValorItemCarrinho).text =
                        StringUtils.formataDinheiro(produto.valor, ptBr)
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewValorItemCarrinho).visibility = View.VISIBLE
            } else {
                viewHolder.mLayout
                        .findViewById<TextView>(R.id.textViewValorItemCarrinho).visibility = View.GONE
            }

            // The delete icon is visible only when the cart status is "D", ignoring case; its
            // click listener is attached below in every case.
            val mostraBtnExcluir = "D".equals(mCarrinho?.status, ignoreCase = true)
            if (mostraBtnExcluir) {
                viewHolder.mLayout
                        .findViewById<AppCompatImageView>(R.id.btnExcluirItemCarrinho).visibility =
                        View.VISIBLE
            } else {
                viewHolder.mLayout
                        .findViewById<AppCompatImageView>(R.id.btnExcluirItemCarrinho).visibility =
                        View.GONE
            }

            // Both listeners capture posicao, the adapter position at bind time, and not the index
            // into produtos.
            viewHolder.mLayout.setOnClickListener { onClickItemListener?.clickSelecionaProdutoCor(produto, posicao) }
            viewHolder.mLayout.findViewById<AppCompatImageView>(R.id.btnExcluirItemCarrinho).setOnClickListener {
                onClickItemListener?.clickExcluirProdutoCor(produto, posicao)
            }
        }
    }

    /**
     * Inflating against the parent with attachToRoot false applies the parent's layout params
     * while leaving the attaching to RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_ITEM) {
            val linearLayout = mLayoutInflater.inflate(R.layout.fragment_item_carrinho,
                    parent,
                    false
            ) as ConstraintLayout

            return ProdutoViewHolder(linearLayout)
        } else {
            val linearLayout = mLayoutInflater.inflate(R.layout.fragment_empresa_carrinho,
                    parent,
                    false
            ) as ConstraintLayout

            return EmpresaViewHolder(linearLayout)
        }
    }

    /**
     * Uses position directly as an index into produtos and returns that product's id. It returns 0
     * when the cart, the list or the id is null.
     */
    override fun getItemId(position: Int): Long {
        return mCarrinho?.produtos?.get(position)?.id?.toLong() ?: 0
    }

    /**
     * Replaces the whole cart and redraws every row without computing a diff.
     */
    fun atualizaLista(carrinho: Carrinho) {
        mCarrinho = carrinho
        notifyDataSetChanged()
    }

    /**
     * Drops the cart, so getItemCount becomes 0 and every row is removed.
     */
    fun limpaLista() {
        mCarrinho = null
        notifyDataSetChanged()
    }
}
