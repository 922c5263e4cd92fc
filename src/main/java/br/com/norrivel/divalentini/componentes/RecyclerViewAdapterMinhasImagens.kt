/*
 * Shows a grid of Post items with two modes switched by compartilhar: outside it a tap opens a
 * post, inside it taps toggle images in mPostSelecionados. Posts whose tipo is "V", in any case,
 * are treated as videos: they show capa with an icon and can't be picked by tap, while other posts
 * show arquivo and get an accent border when selected. Each change to the selection rebinds only
 * the touched row and reports the new total to the listener, so the caller can track the count
 * without reading the list.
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
import br.com.norrivel.divalentini.model.Post

class RecyclerViewAdapterMinhasImagens(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onClickItemListener: itemClickListener? = null
    var mPost: ArrayList<Post> = ArrayList()
    /**
     * Selection is matched by arquivo ignoring case, not by reference, so a Post rebuilt with the
     * same file still counts as selected.
     */
    var mPostSelecionados: ArrayList<Post> = ArrayList()
    /**
     * Read both at bind time and at tap time; changing it does not redraw existing rows, so a
     * caller that flips it needs a rebind for the video dimming to update.
     */
    var compartilhar = false
    private val mContext = context
    private val mLayoutInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutRoot = mLayoutInflater.inflate(R.layout.fragment_imagem_post, parent, false) as ConstraintLayout
        return ObjetoViewHolder(layoutRoot)
    }

    override fun getItemCount(): Int {
        return mPost.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val post = mPost.get(position)
        val holder = (holder as ObjetoViewHolder)

        if (!post.tipo.equals("V", true)) {
            GlideApp.with(mContext)
                    .load(post.arquivo)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.no_photo)
                    .into(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewPost))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewIcone).visibility = View.GONE
            // Selection is found by arquivo, ignoring case, as the tap handler below does.
            val primeiroSelecionado = mPostSelecionados.firstOrNull { it.arquivo.equals(post.arquivo, true) }
            if (primeiroSelecionado != null) {
                holder.mLayout.background= AppCompatResources.getDrawable(mContext, R.drawable.shape_border_accent)
            } else {
                holder.mLayout.background = null
            }
            holder.mLayout.findViewById<ConstraintLayout>(R.id.containerImageView).alpha = 1F
        } else {
            GlideApp.with(mContext)
                    .load(post.capa)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.no_photo)
                    .into(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewPost))
            holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewIcone).visibility = View.VISIBLE
            // In share mode videos are dimmed to 20% opacity to show they can't be chosen.
            holder.mLayout.findViewById<ConstraintLayout>(R.id.containerImageView).alpha = if (compartilhar) 0.2F else 1F
            holder.mLayout.background = null
        }
        // In share mode a tap toggles the image selection; videos cannot be multi-selected
        holder.mLayout.setOnClickListener {
            if (compartilhar) {
                if (!post.tipo.equals("V", true)) {
                    val indiceSelecionado = mPostSelecionados.indexOfFirst {
                        it.arquivo.equals(post.arquivo, true)
                    }
                    // indexOfFirst gives -1 when the file is not yet selected, so the first tap
                    // adds the post and the next tap removes that same entry.
                    if (indiceSelecionado == -1 ) {
                        this.mPostSelecionados.add(post)
                    } else {
                        this.mPostSelecionados.removeAt(indiceSelecionado)
                    }
                    // position is the one captured when this row was bound; notifyItemChanged
                    // rebinds that row so its border reflects the new selection.
                    this.notifyItemChanged(position)
                    onClickItemListener?.selectItem(mPostSelecionados.size)
                } else {
                    onClickItemListener?.showAlert(mContext.getString(R.string.nao_possivel_compartilhar_multiplos_videos))
                }
            } else {
                onClickItemListener?.clickItem(post, position)
            }
        }
        holder.mLayout.setOnLongClickListener {
            if (!compartilhar) {
                // A long press outside share mode adds this post whatever its tipo, rebinds the
                // row and reports the new total through longClick.
                this.mPostSelecionados.add(post)
                this.notifyItemChanged(position)
                onClickItemListener?.longClick(mPostSelecionados.size)
            }
            // Returning true consumes the long press, so the click listener does not also fire for
            // it.
            true
        }
    }

    class ObjetoViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    interface itemClickListener {
        fun clickItem(obj: Post, posicao: Int)
        fun longClick(total: Int)
        fun selectItem(total: Int)
        fun showAlert(msg: String)
    }

}
