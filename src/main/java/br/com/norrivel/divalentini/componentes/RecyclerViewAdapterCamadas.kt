/*
 * Shows a list of layers, each a JSONObject, as image cards or text cards in a RecyclerView.
 * getItemViewType reads "type" to pick the card layout, and onBindViewHolder loads the image
 * through Glide or colours the text from "fill". It also outlines the card whose "id" equals
 * idItemSelecionado, and wobbles editable cards while isAnimating is set. A long press on any card
 * sets isAnimating and rebinds every row, and onItemRelease clears it again. onItemMove and
 * onItemDismiss change mCamadas in place, while atualizaLista replaces its contents and dispatches
 * a DiffUtil result worked out against the old contents.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp

import java.util.Collections

import org.json.JSONObject

class RecyclerViewAdapterCamadas(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface itemClickListener {
        fun clickSelecionaItem(item: JSONObject, position: Int)
    }

    /**
     * Backing list read by every bind; onItemMove, onItemDismiss and atualizaLista change this
     * same object in place rather than assigning a new list.
     */
    var mCamadas: ArrayList<JSONObject>
    private val mContext: Context
    var onClickItemListener: itemClickListener? = null
    /**
     * Compared against each layer's "id" string during bind; assigning it redraws nothing until
     * rows are rebound, for example through atualizaItem or a notify call.
     */
    var idItemSelecionado: String? = null
    /**
     * One flag for every row: a long press on any card sets it, and only onItemRelease clears it.
     */
    private var isAnimating = false

    private val VIEW_TYPE_TEXTO = 1
    /**
     * Image is 0 and text is 1; onCreateViewHolder treats any value other than VIEW_TYPE_IMAGEM as
     * text.
     */
    private var VIEW_TYPE_IMAGEM = 0

    private val mLayoutInflater: LayoutInflater
    /**
     * One Animation instance is loaded once and started on every card that should wobble.
     */
    private val woobleAnimacao: Animation

    class TextoViewHolder(val mLayout: CardView) : RecyclerView.ViewHolder(mLayout)
    class ImagemViewHolder(val mLayout: CardView) : RecyclerView.ViewHolder(mLayout)

    init {
        mCamadas = ArrayList()
        mContext = context
        mLayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        woobleAnimacao = AnimationUtils.loadAnimation(context, R.anim.wobble)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == VIEW_TYPE_IMAGEM) {
            return ImagemViewHolder(mLayoutInflater.inflate(
                R.layout.fragment_camadas_imagem,
                parent,
                false
            ) as CardView)
        }

        return TextoViewHolder(
            mLayoutInflater.inflate(
                R.layout.fragment_camadas_texto,
                parent,
                false
            ) as CardView
        )
    }

    override fun getItemCount(): Int {
        return mCamadas.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, posicao: Int) {

        val camada = mCamadas[posicao]
        // Taken from getItemViewType so the cast below matches the holder that onCreateViewHolder
        // built for this same view type.
        val viewType = getItemViewType(posicao)

        // A layer without "permite_edicao" counts as editable; false keeps its card still even
        // while isAnimating is set.
        val permiteEdicao = if (camada.has("permite_edicao")) {
            camada.getBoolean("permite_edicao")
        } else {
            true
        }

        if (viewType == VIEW_TYPE_IMAGEM) {

            val imagemHolder = holder as ImagemViewHolder
            val urlImagem = if (camada.has("url_imagem")) {
                camada.getString("url_imagem")
            } else {
                ""
            }

            if (!TextUtils.isEmpty(urlImagem)) {

                GlideApp.with(mContext).load(urlImagem).placeholder(R.drawable.loading_spinner)
                    .into(imagemHolder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewCamadaImagem))

            } else {

                // The pending Glide request is cleared first so that a load started for a recycled
                // holder cannot later replace the logo drawable set below.
                GlideApp.with(mContext).clear(imagemHolder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewCamadaImagem))
                imagemHolder.mLayout.findViewById<AppCompatImageView>(R.id.imgViewCamadaImagem)
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            mContext,
                            R.drawable.logo_di_valentini
                        )
                    )
            }

            // The listener passes the layer and the position captured when this bind ran.
            imagemHolder.mLayout.setOnClickListener {

                if (onClickItemListener != null) {
                    onClickItemListener!!.clickSelecionaItem(
                        camada,
                        posicao
                    )
                }
            }

            if (camada.has("id") && camada.getString("id") == idItemSelecionado) {

                imagemHolder.mLayout.setBackgroundResource(R.drawable.shape_border_accent_2)

            } else {
                imagemHolder.mLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.colorBranco
                    )
                )
            }

            // The else branch matters because holders are recycled: a holder that wobbled for an
            // editable layer must stop when rebound to a locked layer or after edit mode ends.
            if (isAnimating && permiteEdicao) {
                imagemHolder.mLayout.startAnimation(woobleAnimacao)
            } else {
                imagemHolder.mLayout.clearAnimation()
            }

            // Returning true consumes the long press, so the click listener does not also fire.
            // notifyDataSetChanged rebinds every row so they all start wobbling.
            imagemHolder.mLayout.setOnLongClickListener {
                isAnimating = true
                notifyDataSetChanged()
                true
            }

        } else {

            val textoHolder = holder as TextoViewHolder

            textoHolder.mLayout.setOnClickListener {

                if (onClickItemListener != null) {
                    onClickItemListener!!.clickSelecionaItem(
                        camada,
                        posicao
                    )
                }
            }

            // optString gives an empty string when "text" is missing, so the card shows blank text
            // rather than throwing.
            textoHolder.mLayout.findViewById<TextView>(R.id.textViewCamada).text = camada.optString("text")

            // Text colour falls back to colorEscuro when "fill" is missing, empty, or rejected by
            // Color.parseColor. For example, "#FF0000" gives red, while "abc" throws and drops
            // into the catch.
            if (camada.has("fill")) {
                val fonteHex = camada.getString("fill")

                if (TextUtils.isEmpty(fonteHex)) {
                    textoHolder.mLayout.findViewById<TextView>(R.id.textViewCamada).setTextColor(
                        ContextCompat.getColor(
                            mContext,
                            R.color.colorEscuro
                        )
                    )
                } else {

                    try {
                        textoHolder.mLayout.findViewById<TextView>(R.id.textViewCamada)
                            .setTextColor(Color.parseColor(fonteHex))
                    } catch (e: Exception) {
                        e.printStackTrace()

                        textoHolder.mLayout.findViewById<TextView>(R.id.textViewCamada).setTextColor(
                            ContextCompat.getColor(
                                mContext,
                                R.color.colorEscuro
                            )
                        )
                    }
                }
            } else {

                textoHolder.mLayout.findViewById<TextView>(R.id.textViewCamada).setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.colorEscuro
                    )
                )
            }

            if (camada.has("id") && camada.getString("id") == idItemSelecionado) {

                textoHolder.mLayout.setBackgroundResource(R.drawable.shape_border_accent_2)

            } else {
                textoHolder.mLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.colorBranco
                    )
                )
            }

            if (isAnimating && permiteEdicao) {
                textoHolder.mLayout.startAnimation(woobleAnimacao)
            } else {
                textoHolder.mLayout.clearAnimation()
            }

            textoHolder.mLayout.setOnLongClickListener {
                isAnimating = true
                notifyDataSetChanged()
                true
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val camada = mCamadas[position]

        // Only the exact string "image" selects the image card; any other value, or a missing
        // "type", selects the text card.
        if (camada.has("type")) {

            return if (camada.getString("type") == "image") {
                VIEW_TYPE_IMAGEM
            } else {
                VIEW_TYPE_TEXTO
            }
        } else {
            return VIEW_TYPE_TEXTO
        }
    }

    /**
     * Moves one item by swapping adjacent pairs, which shifts the items in between by one place.
     * For example, moving 0 to 2 in [A,B,C] gives [B,A,C] and then [B,C,A]. Returning true reports
     * the move as accepted.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(mCamadas, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(mCamadas, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * Removes the layer from the backing list, then notifies so that only that row animates out.
     */
    fun onItemDismiss(position: Int) {
        mCamadas.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Leaves edit mode. Rebinding every row sends each holder through clearAnimation.
     */
    fun onItemRelease() {
        isAnimating = false
        notifyDataSetChanged()
    }

    /**
     * Only rebinds the row whose "id" matches. item is not copied into mCamadas, so the row shows
     * whatever the stored object already holds. Every stored layer needs an "id", or getString
     * throws.
     */
    fun atualizaItem(item: JSONObject) {

        var posicao = mCamadas.indexOfFirst {
            it.getString("id") == item.getString("id")
        }

        if (posicao != -1) {
            notifyItemChanged(posicao)
        }
    }

    /**
     * The diff must be computed before clear(), because DiffCallback holds a reference to mCamadas
     * itself; clearing first would make the old list empty.
     */
    fun atualizaLista(newList: ArrayList<JSONObject>) {
        val diffResult = DiffUtil.calculateDiff(DiffCallback(mCamadas, newList))
        mCamadas.clear()
        mCamadas.addAll(newList)
        diffResult.dispatchUpdatesTo(this)
    }

    private class DiffCallback(
        val mOldList: ArrayList<JSONObject>,
        val mNewList: ArrayList<JSONObject>
    ) :
        DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return mOldList.size
        }

        override fun getNewListSize(): Int {
            return mNewList.size
        }

        /**
         * Rows are the same item when their "id" strings match, so a layer whose id changes is
         * treated as a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return mOldList[oldItemPosition].getString("id") == mNewList[newItemPosition].getString(
                "id"
            )
        }

        /**
         * Both layers need "type". Image layers are equal when "url_imagem" matches. Text layers
         * are equal only when both have "id_fonte" and "fill" and "text", "fill" and "id_fonte"
         * all match; if either key is missing, the row is always reported as changed and rebound.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            val camadaOld = mOldList[oldItemPosition]
            val camadaNew = mNewList[newItemPosition]

            val tipo = camadaOld.getString("type")

            if (tipo != camadaNew.getString("type")) {
                return false
            }

            if (tipo == "image") {
                return camadaOld.getString("url_imagem") == camadaNew.getString("url_imagem")
            } else {

                return if (camadaOld.has("id_fonte") && camadaNew.has("id_fonte") && camadaOld.has("fill") && camadaNew.has(
                        "fill"
                    )
                ) {

                    camadaOld.getString("text") == camadaNew.getString("text") && camadaOld.getString(
                        "fill"
                    ) == camadaNew.getString("fill") && camadaOld.getString("id_fonte") == camadaNew.getString(
                        "id_fonte"
                    )
                } else {
                    false
                }
            }
        }
    }
}
