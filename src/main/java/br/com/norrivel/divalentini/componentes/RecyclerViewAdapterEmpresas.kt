/*
 * Shows Empresa rows in a RecyclerView and lets the screen either pick one company or mark
 * several. In single mode a row click goes to onClickItemListener. When selecaoMultipla is true,
 * the row click and the row's CheckBox both edit the shared selecionadas list, matching entries by
 * id so these handlers never add a company twice. Rows change only through atualizaLista, which
 * filters the incoming list by a search term, computes a DiffUtil diff against the current rows
 * and dispatches it, so only changed rows are updated.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.Empresa
import java.util.ArrayList
import java.util.Locale

class RecyclerViewAdapterEmpresas (context: Context) : RecyclerView.Adapter<RecyclerViewAdapterEmpresas.EmpresaViewHolder>() {
    private val mContext: Context = context
    private val mLayoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var mEmpresas: ArrayList<Empresa> = arrayListOf()
    /**
     * Companies chosen in multiple-selection mode; callers can read or preset it, and each bind
     * ticks the box when an entry with the same id is here.
     */
    var selecionadas: ArrayList<Empresa> = arrayListOf()
    var selecaoMultipla: Boolean = false
    private val mLocale = Locale("pt", "BR")
    var onClickItemListener: itemClickListener? = null

    interface itemClickListener {
        fun clickSelecionaEmpresa(loja: Empresa)
    }

    class EmpresaViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout: ConstraintLayout = layout
    }

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): EmpresaViewHolder {
        val v = mLayoutInflater.inflate(R.layout.fragment_empresa_item, parent, false) as ConstraintLayout
        return EmpresaViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mEmpresas.size
    }

    override fun onBindViewHolder(holder: EmpresaViewHolder, posicao: Int) {
        val c = mEmpresas[posicao]

        holder.mLayout.setOnClickListener {
            if (selecaoMultipla) {
                // The lookup is by id rather than by reference, so an equal company loaded by a
                // later atualizaLista still toggles off.
                var index = -1
                for ((atual, ac) in this.selecionadas.withIndex()) {
                    if (ac.id == c.id) {
                        index = atual
                        break
                    }
                }

                if (index == -1) {
                    this.selecionadas.add(c)

                    // Checking the box also fires the listener set below; it finds c already added
                    // and does nothing, so the toggle happens only once.
                    if (!holder.mLayout.findViewById<CheckBox>(R.id.ckItem).isChecked)
                        holder.mLayout.findViewById<CheckBox>(R.id.ckItem).isChecked = true
                } else {
                    this.selecionadas.removeAt(index)
                    if (holder.mLayout.findViewById<CheckBox>(R.id.ckItem).isChecked)
                        holder.mLayout.findViewById<CheckBox>(R.id.ckItem).isChecked = false
                }
            } else {
                onClickItemListener?.clickSelecionaEmpresa(c)

            }
        }

        // The listener is replaced before isChecked is assigned below, so restoring the state of a
        // recycled row is not reported against the company it showed before; for the current c the
        // assignment only confirms what selecionadas already says.
        holder.mLayout.findViewById<CheckBox>(R.id.ckItem).setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked) {
                var index = -1

                for ((atual, ac) in selecionadas.withIndex()) {
                    if (ac.id == c.id) {
                        index = atual
                        break
                    }
                }

                if (index == -1) {
                    selecionadas.add(c)
                }

            } else {
                var index = -1

                for ((atual, ac) in selecionadas.withIndex()) {
                    if (ac.id == c.id) {
                        index = atual
                        break
                    }
                }

                if (index != -1) {
                    selecionadas.removeAt(index)
                }
            }
        }

        holder.mLayout.findViewById<CheckBox>(R.id.ckItem).isChecked = selecionadas.any { it.id == c.id }

        if (selecaoMultipla) {
            holder.mLayout.findViewById<CheckBox>(R.id.ckItem).visibility = View.VISIBLE
        } else {
            holder.mLayout.findViewById<CheckBox>(R.id.ckItem).visibility = View.GONE

        }
        holder.mLayout.findViewById<TextView>(R.id.textViewTituloCliente).text = c.razaoSocial
        holder.mLayout.findViewById<TextView>(R.id.textViewSubtituloCliente).text = c.cnpj
        holder.mLayout.findViewById<TextView>(R.id.textViewCidadeCliente).text = c.descricaoCidade
        // With no logo, any Glide request still loading into the recycled view is cleared so a
        // previous company's logo cannot land here, and the app symbol is shown instead.
        if(TextUtils.isEmpty(c.logo)){
            GlideApp.with(mContext).clear(holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewLogoEmpresa))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewLogoEmpresa).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini_simbolo))
        }else{
            GlideApp.with(mContext).load(c.logo).error(R.drawable.logo_di_valentini_simbolo).placeholder(R.drawable.loading_spinner).into(holder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewLogoEmpresa))
        }

    }

    /**
     * Replaces the rows with newList, or with only its matches for busca. Example: busca " acme "
     * becomes "acme"; from [A, B, C] where A and C contain it in razaoSocial (any case) or have a
     * cnpj exactly equal to it, the rows become [C, A], reversed. A null or blank busca keeps
     * newList whole and in order.
     */
    fun atualizaLista(newList: ArrayList<Empresa>, busca: String?) {
        val busca = (busca ?: "").trim()
        var novaLista = newList

        if (!busca.isEmpty()) {
            val listaAtualizada = ArrayList<Empresa>()

            for (empresa in newList) {
                if (empresa.razaoSocial?.contains(busca, ignoreCase = true) == true ||
                    empresa.cnpj == busca
                )
                    listaAtualizada.add(empresa)
            }

            listaAtualizada.reverse()
            novaLista = listaAtualizada
        }

        // The diff is computed while mEmpresas still holds the old rows, which is why the clear
        // and refill come after it and the dispatch comes last.
        val diff = DiffUtil.calculateDiff(DiffCallback(mEmpresas, novaLista))
        mEmpresas.clear()
        mEmpresas.addAll(novaLista)
        diff.dispatchUpdatesTo(this@RecyclerViewAdapterEmpresas)
    }

    private class DiffCallback(
        val mOldList: ArrayList<Empresa>,
        val mNewList: ArrayList<Empresa>
    ) : DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return mOldList[oldItemPosition].id == mNewList[newItemPosition].id
        }

        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        /**
         * logo is not compared, so a change only to the logo does not make DiffUtil rebind the
         * row.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = mOldList[oldItemPosition]
            val novo = mNewList[newItemPosition]
            return (novo.id == old.id && novo.razaoSocial == old.razaoSocial && novo.cnpj == old.cnpj &&
                    novo.descricaoCidade == old.descricaoCidade)
        }
    }
}
