/*
 * Shows a grid of post media with a selection mode for sharing, driven by the compartilhar flag
 * and the mPostSelecionados list. Items whose tipo is 'V' in either case get a video icon. In
 * share mode these are dimmed to 0.2 alpha and can't be selected, while other items show an accent
 * border while they are in mPostSelecionados. Outside share mode a tap opens the item through
 * clickItem and a long press adds it to the selection; inside share mode a tap toggles selection
 * and reports the new count through selectItem.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.DetalheConteudo

class RecyclerViewAdapterDestaqueGaleria(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Host callbacks: clickItem for an ordinary tap, longClick and selectItem with the current
     * selection count, and showAlert with a message to display.
     */
    interface itemClickListener {
        fun clickItem(obj: DetalheConteudo, posicao: Int)
        fun longClick(total:Int)
        fun selectItem(total:Int)
        fun showAlert(msg:String)
    }

    private val mContext: Context = context
    private val mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var onClickItemListener: itemClickListener? = null

    /**
     * When true, taps toggle selection instead of opening items; bind reads it too, so a row shows
     * a change only once it is rebound.
     */
    var compartilhar =false

    var mPost: ArrayList<DetalheConteudo> = arrayListOf()
    /**
     * Items picked for sharing, in the order they were added.
     */
    var mPostSelecionados: ArrayList<DetalheConteudo> = arrayListOf()

    class ObjetoViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ObjetoViewHolder(mLayoutInflater.inflate(R.layout.fragment_imagem_post, parent, false) as ConstraintLayout)
    }

    override fun getItemCount(): Int {
        return mPost.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val imagem: DetalheConteudo = mPost[position]

        when {
            // A video is always bound with no border, whatever mPostSelecionados holds.
            imagem.tipo.equals('V', ignoreCase = true) -> {
                GlideApp.with(mContext).load(imagem.url).placeholder(R.drawable.loading)
                        .error(R.drawable.no_photo).into((holder as ObjetoViewHolder).mLayout.findViewById(R.id.imageViewPost))
                holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewIcone).visibility = View.VISIBLE
                holder.mLayout.findViewById<ConstraintLayout>(R.id.containerImageView).alpha = if(compartilhar){0.2f}else{1f}
                holder.mLayout.background = null
            }
            else -> {
                GlideApp.with(mContext).load(imagem.url).placeholder(R.drawable.loading)
                        .error(R.drawable.no_photo).into((holder as ObjetoViewHolder).mLayout.findViewById(R.id.imageViewPost))
                holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewIcone).visibility = View.GONE
                // The border reflects membership at bind time; the notifyItemChanged after each
                // toggle triggers this rebind.
                if (mPostSelecionados.contains(imagem)) {
                    holder.mLayout.background = AppCompatResources.getDrawable(mContext, R.drawable.shape_border_accent)
                } else {
                    holder.mLayout.background = null
                }
                holder.mLayout.findViewById<ConstraintLayout>(R.id.containerImageView).alpha =1f
            }
        }

        holder.mLayout.setOnClickListener {
            if(compartilhar) {
                if (!imagem.tipo.equals('V', ignoreCase = true)) {
                    // The lookup is by id, so a second tap removes the item: selecting items 4
                    // then 7 and tapping 4 again leaves only 7 and reports 1.
                    var ob = mPostSelecionados.indexOfFirst { it.id == imagem.id }
                    if(ob==-1){
                        mPostSelecionados.add(imagem)
                    }else{
                        mPostSelecionados.removeAt(ob)
                    }
                    // position is the value captured when this row was bound, not looked up at
                    // click time.
                    notifyItemChanged(position)
                    onClickItemListener?.selectItem(mPostSelecionados.size)
                } else {
                    onClickItemListener?.showAlert(mContext.getString(R.string.nao_possivel_compartilhar_multiplos_videos))
                }
            }
            else{
                onClickItemListener?.clickItem(imagem, position)
            }
        }

        // Outside share mode a long press adds this item, unless it is a video, and reports the
        // count. Returning true consumes the press so no click follows.
        holder.mLayout.setOnLongClickListener {
            if(!compartilhar) {
                if (!imagem.tipo.equals('V', ignoreCase = true)) {
                    mPostSelecionados.add(imagem)
                    notifyItemChanged(position)
                }
                // The count is reported even when a video was pressed and nothing was added.
                onClickItemListener?.longClick(mPostSelecionados.size)
            }
            true
        }
    }
}
