/*
 * Shows a fixed list of Template items as cards with an image and an uppercased title, and passes
 * taps to an optional listener. The constructor keeps the given list by reference. Its size drives
 * getItemCount, and each bind reads it by position. No method here replaces it or notifies the
 * adapter of changes, so that stays with whoever owns the list.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.Template
import java.util.Locale

class RecyclerViewAdapterTemplates(context: Context, itens: ArrayList<Template>) :
    RecyclerView.Adapter<RecyclerViewAdapterTemplates.TemplateViewHolder>() {

    /**
     * Set after construction. While it is null, tapping an item does nothing.
     */
    var onClickItemListener: itemClickListener? = null
    private var mTemplates: ArrayList<Template> = ArrayList()
    private var mContext: Context = context

    init {
        mTemplates = itens
    }

    private val mLayoutInflater: LayoutInflater = context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE
    ) as LayoutInflater

    class TemplateViewHolder(val mLayout: RelativeLayout) : RecyclerView.ViewHolder(mLayout)

    override fun onCreateViewHolder(parent: ViewGroup, posicao: Int): TemplateViewHolder {
        return TemplateViewHolder(
            mLayoutInflater.inflate(
                R.layout.fragment_template_item,
                parent,
                false
            ) as RelativeLayout
        )
    }

    override fun getItemCount(): Int {
        return mTemplates.size
    }

    override fun onBindViewHolder(holder: TemplateViewHolder, posicao: Int) {
        val itemTemplate: Template = mTemplates[posicao]

        val imageViewTemplate : AppCompatImageView = holder.mLayout.findViewById(R.id.imageViewTemplate)
        // Clearing Glide first cancels any load still pending for this recycled view, so a late
        // image from an earlier item cannot overwrite the default logo.
        if (TextUtils.isEmpty(itemTemplate.urlImagem)) {
            GlideApp.with(mContext).clear(imageViewTemplate)
            imageViewTemplate.setImageDrawable(
                AppCompatResources.getDrawable(
                    mContext,
                    R.drawable.logo_di_valentini
                )
            )
        } else {
            GlideApp.with(mContext)
                .load(itemTemplate.urlImagem)
                .placeholder(R.drawable.loading_spinner)
                .into(imageViewTemplate)
        }

        // A title that is null, empty or the literal text "null" falls back to the sem_nome
        // string. Either way the shown text is uppercased with the device locale.
        if (itemTemplate.titulo == null || TextUtils.isEmpty(itemTemplate.titulo) || itemTemplate.titulo == "null") {
            holder.mLayout.findViewById<TextView>(R.id.textViewTemplate).text =
                mContext.getString(R.string.sem_nome).uppercase(Locale.getDefault())
        } else {
            holder.mLayout.findViewById<TextView>(R.id.textViewTemplate).text =
                itemTemplate.titulo?.uppercase(Locale.getDefault())
        }

        // The position captured here is the one at bind time, not the one at the moment of the
        // tap.
        holder.mLayout.setOnClickListener {
            onClickItemListener?.clickSelecionaTemplate(itemTemplate, posicao)
        }

    }


    interface itemClickListener {
        fun clickSelecionaTemplate(template: Template, position: Int)
    }
}
