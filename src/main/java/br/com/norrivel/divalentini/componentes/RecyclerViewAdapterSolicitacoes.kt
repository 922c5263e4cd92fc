/*
 * Binds Solicitacao records into RecyclerView rows, each showing a Glide-loaded image, a title and
 * an optional subtitle chosen by category type, the client name, a status line coloured by status
 * code, and an info icon when a status note exists. The adapter owns mSolicitacoes, and
 * atualizaLista is the method here that replaces its contents. That method optionally filters the
 * incoming list by a search text, computes a DiffUtil diff against the current rows and dispatches
 * only the changes. Row taps are forwarded to onClickItemListener when one is set.
 */
package br.com.norrivel.divalentini.componentes

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.Solicitacao
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class RecyclerViewAdapterSolicitacoes(context: Context) : RecyclerView.Adapter<RecyclerViewAdapterSolicitacoes.SolicitacaoViewHolder>() {

    private var mContext: Context
    private var mLayoutInflater: LayoutInflater
    /**
     * Formats dataEnvio into the status line and is shared by every bind; SimpleDateFormat is not
     * thread-safe, so it suits binding on the main thread only.
     */
    private var dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    //vars
    var mSolicitacoes: ArrayList<Solicitacao> = arrayListOf()
    /**
     * When null, tapping a row does nothing.
     */
    var onClickItemListener: itemClickListener? = null

    init {
        mContext = context
        mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Keeps only the root layout, so every child view is looked up again with findViewById on each
     * bind.
     */
    class SolicitacaoViewHolder(ll: ConstraintLayout) : RecyclerView.ViewHolder(ll) {
        val mLayout: ConstraintLayout = ll
    }

    /**
     * All rows use one layout, so the second argument, which RecyclerView fills with the view
     * type, is not used.
     */
    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): SolicitacaoViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the cast fails
        // unless the layout's root is a ConstraintLayout.
        val v = mLayoutInflater.inflate(R.layout.fragment_solicitacoes, parent, false) as ConstraintLayout

        return SolicitacaoViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mSolicitacoes.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SolicitacaoViewHolder, posicao: Int) {
        val solicitacao = mSolicitacoes.get(posicao)

        // A null or empty image URL clears any pending load and shows the fixed logo. A failed load
        // falls back to the same logo.
        if (TextUtils.isEmpty(solicitacao.tipoSolicitacao?.urlImagem)) {
            GlideApp.with(mContext).clear(holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewSolicitacao))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewSolicitacao).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini_simbolo))
        }else{
            GlideApp.with(mContext)
                .load(solicitacao.tipoSolicitacao?.urlImagem ?: "")
                .placeholder(R.drawable.loading_spinner)
                .error(R.drawable.logo_di_valentini_simbolo)
                .into(holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewSolicitacao))
        }

        // Category type "D" shows the category title as the title and hides the subtitle; any
        // other value, null included, shows the type title with the category title beneath it.
        when (solicitacao.categoria?.tipo) {
            "D" -> {
                holder.mLayout.findViewById<TextView>(R.id.textViewTituloSolicitacao).setText(solicitacao.categoria?.titulo ?: "")
                // The text is cleared and hidden explicitly because a recycled row may still carry
                // the subtitle from another item.
                holder.mLayout.findViewById<TextView>(R.id.textViewSubtituloSolicitacao).setText("")
                holder.mLayout.findViewById<TextView>(R.id.textViewSubtituloSolicitacao).setVisibility(View.GONE)
            }
            else -> {
                holder.mLayout.findViewById<TextView>(R.id.textViewTituloSolicitacao).setText(solicitacao.tipoSolicitacao?.titulo ?: "")
                holder.mLayout.findViewById<TextView>(R.id.textViewSubtituloSolicitacao).setText(solicitacao.categoria?.titulo ?: "")

                holder.mLayout.findViewById<TextView>(R.id.textViewSubtituloSolicitacao).setVisibility(View.VISIBLE)
            }
        }

        // Both branches set visibility, since a recycled row may have been hidden or shown for a
        // previous item.
        if (solicitacao.cliente == null) {
            holder.mLayout.findViewById<TextView>(R.id.textViewDetalhesSolicitacao).setVisibility(View.GONE)
        } else {
            holder.mLayout.findViewById<TextView>(R.id.textViewDetalhesSolicitacao).setText(solicitacao.cliente?.razaoSocial)

            holder.mLayout.findViewById<TextView>(R.id.textViewDetalhesSolicitacao).setVisibility(View.VISIBLE)
        }

        // Status "A" or "V" with a dataEnvio appends the date, formatted as dd/MM/yyyy, through a
        // two-argument string, so day 7 of month 9 prints as 07/09 followed by the year. Any other
        // status, or a missing date, shows descricaoStatus alone. The !! relies on the null check
        // made in the same condition.
        if(solicitacao.status == "A"  && solicitacao.dataEnvio != null) {
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setText(String.format(mContext.getString(R.string.x_previsao_de_envio_y), solicitacao.descricaoStatus, dateFormat.format(solicitacao.dataEnvio!!.time)))
        }else if(solicitacao.status == "V"  && solicitacao.dataEnvio != null){
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setText(String.format(mContext.getString(R.string.x_enviado_em_y), solicitacao.descricaoStatus, dateFormat.format(solicitacao.dataEnvio!!.time)))
        }else{
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setText(solicitacao.descricaoStatus)
        }

        // Chip colours are keyed to the same codes plus "R". Any other code, null included, gets
        // shape_chip_cinza_fraco with colorEscuro text instead of colorBranco. The info icon takes
        // the same background as the status chip.
        if (solicitacao.status == "A") {
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setBackground(AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_azul))
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setTextColor(ContextCompat.getColor(mContext, R.color.colorBranco))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewInfoSolicitacoes).setBackground(AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_azul))
        } else if (solicitacao.status == "V") {
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setBackground(AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_verde))
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setTextColor(ContextCompat.getColor(mContext, R.color.colorBranco))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewInfoSolicitacoes).setBackground(AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_verde))
        } else if (solicitacao.status == "R"){
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setBackground(AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_vermelho))
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setTextColor(ContextCompat.getColor(mContext, R.color.colorBranco))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewInfoSolicitacoes).setBackground(AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_vermelho))
        } else {
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setBackground(AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_cinza_fraco))
            holder.mLayout.findViewById<TextView>(R.id.textViewStatusSolicitacao).setTextColor(ContextCompat.getColor(mContext, R.color.colorEscuro))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewInfoSolicitacoes).setBackground(AppCompatResources.getDrawable(mContext, R.drawable.shape_chip_cinza_fraco))
        }

        // A null or empty observacaoStatus hides the info icon; otherwise the icon is drawn over
        // the chip background set just above.
        if (TextUtils.isEmpty(solicitacao.observacaoStatus)) {
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewInfoSolicitacoes).setVisibility(View.GONE)
        } else {
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewInfoSolicitacoes).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_info_white_24dp))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewInfoSolicitacoes).setVisibility(View.VISIBLE)
        }

        // onClickItemListener is read when the tap happens, so a listener set after binding still
        // receives it; the position passed is the one the row had when it was bound.
        holder.mLayout.setOnClickListener {
            if (onClickItemListener != null) {
                onClickItemListener?.clickSelecionaSolicitacao(solicitacao, posicao)
            }
        }
    }

    /**
     * RecyclerView consults this only when stable ids are enabled, and this class never enables
     * them.
     */
    override fun getItemId(position: Int): Long {
        return mSolicitacoes.get(position).idSolicitacao
    }

    /**
     * Replaces the rows with novaLista, keeping only matches when busca holds non-blank text.
     */
    fun atualizaLista(novaLista: ArrayList<Solicitacao>, busca: String?) {

        // A null busca becomes empty, and surrounding spaces are trimmed, so "  " means no filter.
        val search = (busca ?: "").trim()
        var listaNova = arrayListOf<Solicitacao>()

        if (search.isNotEmpty()) {
            for (solicitacao in novaLista) {
                // Case-insensitive substring test on type title, category title or client
                // razaoSocial; a search "abc" keeps an item whose type title is "Pedido ABC". Null
                // fields simply fail to match.
                if (solicitacao.tipoSolicitacao?.titulo?.contains(search, true) == true || solicitacao.categoria?.titulo?.contains(search, true) == true || solicitacao.cliente?.razaoSocial?.contains(search, true) == true) {
                    listaNova.add(solicitacao)
                }
            }

            // Only the filtered result is reversed; the unfiltered list keeps the caller's order.
            listaNova.reverse()
        } else {
            // Uses the caller's list itself; its elements are copied into mSolicitacoes below.
            listaNova = novaLista
        }

        //linhas para atualizar o Recycler View, sem o reload
        val diffCallback = DiffCallback(mSolicitacoes, listaNova)
        // The diff must be computed before mSolicitacoes is cleared, because DiffCallback holds
        // that same list object as its old list.
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        mSolicitacoes.clear()
        mSolicitacoes.addAll(listaNova)
        // Dispatched after the new contents are in place, so the notify calls match the size
        // getItemCount now reports.
        diffResult.dispatchUpdatesTo(this)
    }

    interface itemClickListener {
        fun clickSelecionaSolicitacao(solicitacacao: Solicitacao, position: Int)
    }

    /**
     * Holds references to both lists, not copies.
     */
    private class DiffCallback(val mOldList: ArrayList<Solicitacao>, val mNewList: ArrayList<Solicitacao>) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Rows are the same item when their idSolicitacao values are equal.
            return mOldList[oldItemPosition].idSolicitacao == mNewList[newItemPosition].idSolicitacao
        }

        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldSolicitacao = mOldList[oldItemPosition]
            val newSolicitacao = mNewList[newItemPosition]

            // Contents count as unchanged when status, client id, dataEnvio, category id, type id
            // and observacaoStatus all match. A change only in other fields, such as
            // descricaoStatus or the titles, does not cause the row to be rebound.
            return (newSolicitacao.status == oldSolicitacao.status && newSolicitacao.cliente?.id == oldSolicitacao.cliente?.id && newSolicitacao.dataEnvio == oldSolicitacao.dataEnvio
                && newSolicitacao.categoria?.idCategoriaTipoSolicitacao == oldSolicitacao.categoria?.idCategoriaTipoSolicitacao && newSolicitacao.tipoSolicitacao?.idTipoSolicitacao == oldSolicitacao.tipoSolicitacao?.idTipoSolicitacao
                && newSolicitacao.observacaoStatus == oldSolicitacao.observacaoStatus)
        }
    }
}
