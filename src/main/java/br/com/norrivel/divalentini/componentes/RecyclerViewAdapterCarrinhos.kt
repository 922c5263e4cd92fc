/*
 * Displays a list of carts in a RecyclerView. Each row is inflated from one layout, then filled in
 * onBindViewHolder with the company logo, a title, the formatted CNPJ, a status chip, the product
 * count, optional notes and the insertion date. Data enters only through atualizaLista, which can
 * filter the list by a search term. It then diffs the current list against the new one with
 * DiffCallback, replaces the backing list and dispatches the changes. A tap on a row is passed to
 * onClickItemListener along with the cart bound to that row.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.Carrinho
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale

class RecyclerViewAdapterCarrinhos(context: Context)
    : RecyclerView.Adapter<RecyclerViewAdapterCarrinhos.CarrinhosViewHolder>() {
    private val mContext: Context = context
    /**
     * The inflater comes from the given context's system service and is used only by
     * onCreateViewHolder.
     */
    private val mLayoutInflater: LayoutInflater = context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Backing list for getItemCount, onBindViewHolder and getItemId. It is changed only inside
     * atualizaLista, which replaces its contents in place.
     */
    private val mCarrinhos: ArrayList<Carrinho> = ArrayList()
    /**
     * Optional listener. While it is null, taps on rows do nothing. It is read at click time, so
     * it can be set after rows are bound.
     */
    var onClickItemListener: itemClickListener? = null
    private val mPtBr: Locale = Locale("pt", "BR")
    /**
     * A fixed pt-BR day/month/year pattern with 24-hour time, used only to show dataInsercao.
     */
    private val mDtFormat: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", mPtBr)

    interface itemClickListener {
        fun clickCarrinhoSelecao(carrinho: Carrinho)
    }

    // ViewHolder
    class CarrinhosViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(
        layout
    ) {
        /**
         * Root of the row. Every bind finds the child views by looking them up through
         * findViewById on this layout.
         */
        val mLayout: ConstraintLayout = layout
    }

    // Método que obrigatoriamente tem de ser implementado
    // com a criação o ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): CarrinhosViewHolder {
        // The view is not attached to the parent because RecyclerView attaches it itself. The cast
        // assumes the layout's root is a ConstraintLayout.
        val itemView: ConstraintLayout = mLayoutInflater.inflate(
            R.layout.fragment_empresa_carrinho,
            parent, false
        ) as ConstraintLayout
        return CarrinhosViewHolder(itemView)
    }

    // Método que obrigatoriamente tem de ser implementado
    override fun getItemCount(): Int {
        return mCarrinhos.size
    }

    // Método que pega uma instância criada,
    // exemplo, valores do objeto para que mais tarde sejam
    // visualizados
    override fun onBindViewHolder(viewHolder: CarrinhosViewHolder, posicao: Int) {

        /*
        Pega os dados da arraylist com base na posição enviada pelo parâmetro
         */
        val carrinho: Carrinho = mCarrinhos[posicao]

        // The listener is set again on every bind and captures this bind's cart, so a recycled row
        // reports the cart it shows now.
        viewHolder.mLayout.setOnClickListener {
            if (onClickItemListener != null) {
                onClickItemListener!!.clickCarrinhoSelecao(carrinho)
            }
        }

        // valida a logo da empresa. Caso não tenha, uso um app default
        if (TextUtils.isEmpty(carrinho.empresa?.logo)) {
            val placeHolderDrawable: Drawable? = AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini_simbolo)
            // Any pending Glide request on the image view is cleared first. Otherwise a load
            // started for the row's previous cart could finish later and replace the default logo.
            GlideApp.with(mContext).clear(viewHolder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewPreviewLogo))
            viewHolder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewPreviewLogo).setImageDrawable(placeHolderDrawable)
        } else {
            // com Glide. Caso não consiga baixar a imagem, deve mostrar a logo do app
            GlideApp.with(mContext).load(carrinho.empresa?.logo).placeholder(R.drawable.loading_spinner).error(
                R.drawable.logo_di_valentini_simbolo
            ).into(viewHolder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewPreviewLogo))
        }

        // The title is "#", the cart id, " - " and the company's razão social; for example, cart
        // 42 shows as "#42 - " followed by the name.
        viewHolder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = "#" + carrinho.idCarrinho + " - " + carrinho.empresa?.razaoSocial
        viewHolder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = StringUtils.formatCPFouCNPJ(carrinho.empresa?.cnpj)
        viewHolder.mLayout.findViewById<TextView>(R.id.textViewStatus).text = carrinho.getDescricaoStatus()

        // Exactly one product uses the singular string. Any other count, including zero, fills the
        // count into the x_produtos format string.
        if (carrinho.produtos.size == 1) {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtdProdutosCarrinho).setText(R.string.produto_1)
        } else {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewQtdProdutosCarrinho).text = String.format(
                mPtBr, mContext.getString(
                    R.string.x_produtos), carrinho.produtos.size)
        }

        // The chip color depends on the status code: "C" is red, "A" orange and "E" green; any
        // other value gets light gray.
        when (carrinho.status) {
            "C" -> {
                viewHolder.mLayout.findViewById<TextView>(R.id.textViewStatus).background = AppCompatResources.getDrawable(
                    mContext,
                    R.drawable.shape_chip_vermelho
                )
            }

            "A" -> {
                viewHolder.mLayout.findViewById<TextView>(R.id.textViewStatus).background = AppCompatResources.getDrawable(
                    mContext,
                    R.drawable.shape_chip_laranja
                )
            }

            "E" -> {
                viewHolder.mLayout.findViewById<TextView>(R.id.textViewStatus).background = AppCompatResources.getDrawable(
                    mContext,
                    R.drawable.shape_chip_verde
                )
            }

            else -> {
                // outros status
                viewHolder.mLayout.findViewById<TextView>(R.id.textViewStatus).background = AppCompatResources.getDrawable(
                    mContext,
                    R.drawable.shape_chip_cinza_fraco
                )
            }
        }


        // The note and its title are shown only when the note is non-empty. Otherwise both are
        // hidden, so a recycled row never keeps showing the previous cart's note.
        if (!TextUtils.isEmpty(carrinho.observacaoRepresentante)) {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewObservacaoRep).text =
                carrinho.observacaoRepresentante

            viewHolder.mLayout.findViewById<TextView>(R.id.textViewObservacaoRep).visibility = View.VISIBLE
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewTituloObservacaoRep).visibility = View.VISIBLE
        } else {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewObservacaoRep).visibility = View.GONE
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewTituloObservacaoRep).visibility = View.GONE
        }


        // The client note follows the same show-or-hide rule as the representative note above.
        if (!TextUtils.isEmpty(carrinho.observacaoCliente)) {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewObservacaoCliente).text =
                carrinho.observacaoCliente

            viewHolder.mLayout.findViewById<TextView>(R.id.textViewObservacaoCliente).visibility = View.VISIBLE
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewTituloObservacaoCliente).visibility = View.VISIBLE

        } else {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewObservacaoCliente).visibility = View.GONE
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewTituloObservacaoCliente).visibility = View.GONE
        }


        // With no insertion date the date view is hidden. Otherwise the date is formatted from its
        // time value and shown.
        if (carrinho.dataInsercao === null) {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewDataCarrinho).visibility = View.GONE
        } else {
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewDataCarrinho).text = mDtFormat.format(carrinho.dataInsercao!!.time)
            viewHolder.mLayout.findViewById<TextView>(R.id.textViewDataCarrinho).visibility = View.VISIBLE
        }
    }

    /**
     * Uses the cart id as the stable item id, the same key DiffCallback uses to match items.
     */
    override fun getItemId(position: Int): Long {
        return mCarrinhos[position].idCarrinho
    }


    /**
     * A null or blank search uses newList as given. Otherwise it keeps carts whose company razão
     * social, nome fantasia or CNPJ contains the trimmed term, ignoring case; for example, " abc "
     * matches a razão social containing "ABC".
     */
    fun atualizaLista(newList: ArrayList<Carrinho>, busca: String?) {
        var newListLoc: ArrayList<Carrinho> = newList
        val textoFiltro = if (busca == null) "" else busca.trim()
        val listaFiltrada = ArrayList<Carrinho>()

        if (textoFiltro.isNotEmpty()) {
            // termo de busca informado. Fazemos o filtro
            for (carrinho in newListLoc) {
                if ((carrinho.empresa?.getRazaoSocial()
                        ?.contains(textoFiltro, ignoreCase = true) == true) ||
                    (carrinho.empresa?.getNomeFantasia()
                        ?.contains(textoFiltro, ignoreCase = true) == true) ||
                    (carrinho.empresa?.getCnpj()
                        ?.contains(textoFiltro, ignoreCase = true) == true)
                ) {
                    listaFiltrada.add(carrinho)
                }
            }
            // Only the filtered result is reversed. Without a search term, the list keeps the
            // order it arrived in.
            Collections.reverse(listaFiltrada)

            newListLoc = listaFiltrada
        }





        // The diff must be computed before mCarrinhos is cleared. DiffCallback holds a reference
        // to mCarrinhos itself, so clearing it first would diff against an empty list.
        val util = DiffCallback(mCarrinhos, newListLoc)
        val diffResult = DiffUtil.calculateDiff(util)

        mCarrinhos.clear()
        mCarrinhos.addAll(newListLoc)

        // agora identificamos o que mudou, para isso usamos o dispstchUpdatesTo respectivo
        // de acordo com cada mudança
        diffResult.dispatchUpdatesTo(this)
    }


    /**
     * Matches items by idCarrinho alone and decides content equality from a fixed set of displayed
     * fields.
     */
    private class DiffCallback(oldList: ArrayList<Carrinho>, newList: ArrayList<Carrinho>) : DiffUtil.Callback() {
        val mOldList: ArrayList<Carrinho> = oldList
        val mNewList: ArrayList<Carrinho> = newList

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return (mOldList[oldItemPosition].idCarrinho == mNewList[newItemPosition].idCarrinho)
        }

        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        /**
         * Compares company id, razão social, CNPJ, product count, status and both notes. A change
         * in any other field, such as the logo or dataInsercao, does not cause a rebind.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldCarrinho: Carrinho = mOldList.get(oldItemPosition)
            val newCarrinho: Carrinho = mNewList.get(newItemPosition)

            return ((newCarrinho.empresa?.getId() == oldCarrinho.empresa?.getId())
                    && (newCarrinho.empresa?.getRazaoSocial() == oldCarrinho.empresa?.getRazaoSocial())
                    && (newCarrinho.empresa?.getCnpj() == oldCarrinho.empresa?.getCnpj())
                    && (newCarrinho.produtos.size == oldCarrinho.produtos.size)
                    && (newCarrinho.status == oldCarrinho.status)
                    && (newCarrinho.observacaoCliente == oldCarrinho.observacaoCliente)
                    && (newCarrinho.observacaoRepresentante == oldCarrinho.observacaoRepresentante))
        }
    }
}
