/*
 * Shows users grouped into sections in one RecyclerView, each section being a header row followed
 * by its member rows. atualizaLista must run first: it stores the lists, records the header
 * position of each non-empty section and the total row count, then refreshes. getItemViewType and
 * onBindViewHolder both read those header positions to tell headers from members and to map a
 * member row to its list and index. Taps on member rows go to onCRMClickListner, except on the
 * responsible row.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.Usuario

import java.util.ArrayList

class RecyclerViewAdapterCRM(context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder builds a member row for any
     * value other than VIEW_HEADER.
     */
    private val VIEW_HEADER : Int = 2
    private val VIEW_CRM : Int = 3

    /**
     * Header row position of each section, or -1 when the section is absent; only atualizaLista
     * sets these.
     */
    private var pCompradores : Int = - 1
    private var pVendedores : Int = - 1
    private var pMarketeiros : Int = - 1
    private var pVitrinistas : Int = - 1
    private var pFinanceiros : Int = - 1
    private var pLojistas : Int = - 1
    private var pResponsavel : Int = - 1

    private var compradores : List<Usuario> = ArrayList()
    private var vendedores : List<Usuario> = ArrayList()
    private var marketeiros : List<Usuario> = ArrayList()
    private var vitrinistas : List<Usuario> = ArrayList()
    private var financeiros : List<Usuario> = ArrayList()
    private var lojistas : List<Usuario> = ArrayList()
    /**
     * Name shown in the responsible section, which has a single row and no user list.
     */
    private var responsavel : String? = null

    /**
     * Total rows including headers, computed by atualizaLista and returned by getItemCount.
     */
    private var countRows = 0

    private val mContext : Context = context

    var onCRMClickListner: OnCRMClickListner? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_HEADER) {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.fragment_header_crm, parent, false)
            HeaderCRMViewHolder(view)
        }else{
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.fragment_item_crm, parent, false)
            CRMViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return countRows
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try{
            var usuario: Usuario? = null
            var tipo = ""

            if (holder is CRMViewHolder){
                // Sections are tested from last laid out to first, so the first one whose header
                // lies before this position owns the row. With 2 lojistas and 3 compradores,
                // headers sit at 0 and 3, and position 5 reads compradores[5 - 3 - 1] =
                // compradores[1].
                usuario = when {
                    pFinanceiros != -1 && position > pFinanceiros ->{
                        tipo = mContext.getString(R.string.financeiro_a)
                        financeiros[position - pFinanceiros - 1]
                    }
                    pVitrinistas != -1 && position > pVitrinistas ->{
                        tipo = mContext.getString(R.string.vitrinista)
                        vitrinistas[position - pVitrinistas - 1]
                    }
                    pMarketeiros != -1 && position > pMarketeiros ->{
                        tipo = mContext.getString(R.string.social_media)
                        marketeiros[position - pMarketeiros - 1]
                    }
                    pVendedores != -1 && position > pVendedores ->{
                        tipo = mContext.getString(R.string.vendedor)
                        vendedores[position - pVendedores - 1]
                    }
                    pCompradores != -1 && position > pCompradores ->{
                        tipo = mContext.getString(R.string.comprador)
                        compradores[position - pCompradores - 1]
                    }
                    pResponsavel != -1 && position > pResponsavel ->{
                        tipo = mContext.getString(R.string.responsavel)
                        // The responsible row has no stored user, so each bind builds a Usuario
                        // with id 0 and the name, or the nao_ha_responsavel text when the name is
                        // empty.
                        Usuario().apply {
                            nome = if (TextUtils.isEmpty(responsavel)) mContext.getString(R.string.nao_ha_responsavel) else responsavel
                            imagem = ""
                            id = 0
                        }
                    }
                    pLojistas != -1 && position > pLojistas ->{
                        tipo = mContext.getString(R.string.lojista)
                        lojistas[position - pLojistas - 1]
                    }
                    else -> null
                }

                // id 0 marks that built user and hides the arrow; a null usuario gives null here,
                // so the arrow stays visible.
                if (usuario?.id == 0){
                    holder.mArrow.visibility = View.GONE
                }else{
                    holder.mArrow.visibility = View.VISIBLE
                }

                if (!TextUtils.isEmpty(usuario?.nome)){
                    holder.nome.text = usuario?.nome
                }else{
                    holder.nome.text = ""
                }

                holder.tipo.text = tipo

                // Glide shows loading_tiny while loading and ic_person_24dp when the load fails.
                GlideApp.with(mContext).load(usuario?.imagem).placeholder(R.drawable.loading_tiny).error(R.drawable.ic_person_24dp).into(holder.imageView)

                // The listener captures this bind's position and usuario. The responsible row, one
                // past its header, returns without calling onCRMClickListner.
                holder.mContainer.setOnClickListener {
                    if (pResponsavel != -1 && position == pResponsavel + 1)
                        return@setOnClickListener

                    usuario?.let {usr->
                        onCRMClickListner?.onClickItemCRM(usr)
                    }
                }
            }else if (holder is HeaderCRMViewHolder){
                // Headers match on exact position, and the title is empty when no section matches.
                holder.nome.text = when {
                    pFinanceiros != -1 && position == pFinanceiros -> mContext.getString(R.string.financeiros)
                    pVitrinistas != -1 && position == pVitrinistas -> mContext.getString(R.string.vitrinistas)
                    pMarketeiros != -1 && position == pMarketeiros -> mContext.getString(R.string.social_medias)
                    pVendedores != -1 && position == pVendedores -> mContext.getString(R.string.vendedores)
                    pCompradores != -1 && position == pCompradores -> mContext.getString(R.string.compradores)
                    pCompradores != -1 && position == pCompradores -> mContext.getString(R.string.compradores)
                    pResponsavel != -1 && position == pResponsavel -> mContext.getString(R.string.responsaveis)
                    pLojistas != -1 && position == pLojistas -> mContext.getString(R.string.lojistas)
                    else -> ""
                }
            }
        }catch (e: Exception){
            // Any exception while binding is printed, leaving the row with whatever was set before
            // the failure.
            e.printStackTrace()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A position is a header when it equals any recorded header position; absent sections hold
        // -1, which no position equals.
        return if (listOf(pCompradores, pVendedores, pMarketeiros, pVitrinistas, pFinanceiros, pLojistas, pResponsavel).contains(position)){
            VIEW_HEADER
        }else{
            VIEW_CRM
        }
    }

    /**
     * Rebuilds the layout from scratch. Sections are placed in the order lojistas, responsible,
     * compradores, vendedores, marketeiros, vitrinistas, financeiros, and each non-empty one takes
     * one header row plus its member rows.
     */
    fun atualizaLista(compradores : ArrayList<Usuario>, vendedores : ArrayList<Usuario>, marketeiros : ArrayList<Usuario>, vitrinistas : ArrayList<Usuario>, financeiros : ArrayList<Usuario>, lojistas : ArrayList<Usuario>, responsavel : String){
        try{
            // Counters and positions are reset so no header from an earlier call survives into
            // this layout.
            countRows = 0

            pCompradores = -1
            pVendedores = -1
            pMarketeiros = -1
            pVitrinistas = -1
            pFinanceiros = -1
            pLojistas = -1
            pResponsavel = -1

            this.compradores = compradores
            this.vendedores = vendedores
            this.marketeiros = marketeiros
            this.vitrinistas = vitrinistas
            this.financeiros = financeiros
            this.responsavel = responsavel
            this.lojistas  = lojistas

            if (lojistas.isNotEmpty()){
                pLojistas = countRows
                countRows += 1
                countRows += lojistas.size
            }

            // The responsible section takes two rows, a header and one name row, and only when the
            // name is non-empty.
            if (!TextUtils.isEmpty(responsavel)){
                pResponsavel = countRows
                countRows += 2
            }

            // With 2 lojistas, no responsible and 3 compradores, pLojistas is 0, pCompradores is 3
            // and countRows ends at 7.
            if (compradores.isNotEmpty()){
                pCompradores = countRows
                countRows += 1
                countRows += compradores.size
            }

            if (vendedores.isNotEmpty()){
                pVendedores = countRows
                countRows += 1
                countRows += vendedores.size
            }

            if (marketeiros.isNotEmpty()){
                pMarketeiros = countRows
                countRows += 1
                countRows += marketeiros.size
            }

            if (vitrinistas.isNotEmpty()){
                pVitrinistas = countRows
                countRows += 1
                countRows += vitrinistas.size
            }

            if (financeiros.isNotEmpty()){
                pFinanceiros = countRows
                countRows += 1
                countRows += financeiros.size
            }

            // Refreshes every row, since positions can shift across all sections.
            notifyDataSetChanged()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Member row views; mContainer receives the tap and mArrow is hidden on the responsible row.
     */
    class CRMViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nome: TextView = itemView.findViewById(R.id.textViewNome)
        val tipo: TextView = itemView.findViewById(R.id.textViewTipo)
        val imageView: AppCompatImageView = itemView.findViewById(R.id.imageView)
        val mContainer: ConstraintLayout = itemView.findViewById(R.id.containerCrm)
        val mArrow: AppCompatImageView = itemView.findViewById(R.id.arrow)
    }

    /**
     * Header row view, which only shows the section title.
     */
    class HeaderCRMViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nome: TextView = itemView.findViewById(R.id.textViewNome)
    }

    /**
     * Called with the Usuario of a tapped member row; the user built for the responsible row is
     * never passed.
     */
    interface OnCRMClickListner {
        fun onClickItemCRM(u: Usuario)
    }
}
