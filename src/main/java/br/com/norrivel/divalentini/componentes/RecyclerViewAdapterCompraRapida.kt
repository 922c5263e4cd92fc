/*
 * Shows a list of product cards, optionally preceded by one header row holding an image carousel
 * that advances on its own, a product count and filter and sort buttons. When mSlides is
 * non-empty, adapter position 0 is the header and every product sits one position later, so
 * getItemViewType, getItemId and onBindViewHolder all apply that same offset. One shared Handler
 * runs the carousel timer every 5000 ms. The timer Runnable is stored as a tag on the header view,
 * so the attach and detach listener added in onCreateViewHolder can resume or pause it. Callers
 * replace both lists together through atualizaLista.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.CompraRapidaItem
import br.com.norrivel.divalentini.model.Slide

import com.google.android.material.tabs.TabLayout

import java.math.BigDecimal
import java.util.Locale

class RecyclerViewAdapterCompraRapida(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mContext = context
    private val mLayoutInflater: LayoutInflater
    var mItens: ArrayList<CompraRapidaItem> = ArrayList()
    var mSlides: ArrayList<Slide> = ArrayList()
    private val mLocation: Locale
    private val mBigZero: BigDecimal
    /**
     * onCreateViewHolder treats any view type other than 1 as the header, so VIEW_TYPE_SLIDE (0)
     * reaches the else branch.
     */
    val VIEW_TYPE_PRODUTOS = 1
    var VIEW_TYPE_SLIDE = 0
        private set // HEADER_TYPE
    /**
     * Index of the slide the timer shows next. The runnable advances it and the page listener
     * resets it, and it is shared across rebinds of the header.
     */
    private var currentSlide = 0

    init {
        this.mLayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.mLocation = Locale("pt", "BR")
        this.mBigZero = BigDecimal(0)
    }

    interface itemClickListener {
        fun clickSelecionaItemCompraRapida(item: CompraRapidaItem, position: Int)
        fun clickFiltrarCompraRapida()
        fun clickOrdenarCompraRapida()
    }

    var onClickItemListener: itemClickListener? = null
    /**
     * The no-argument Handler uses the Looper of the thread that builds the adapter, so every
     * timer tick runs on that thread.
     */
    private var mHandler: Handler = Handler()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_PRODUTOS) {
            val view: ConstraintLayout = mLayoutInflater.inflate(R.layout.fragment_compra_rapida_item, parent, false) as ConstraintLayout
            ProdutoViewHolder(view)
        } else {
            val view: ConstraintLayout = mLayoutInflater.inflate(R.layout.fragment_slide_compra_rapida, parent, false) as ConstraintLayout
            // Reads the Runnable that onBindViewHolder tags under pagerSlidesCompraRapida. On
            // attach it is removed before being posted, so only one copy is ever queued. On detach
            // it is cancelled, so an off-screen pager is not paged. Before the first bind the tag
            // is null and nothing happens.
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    (v.getTag(R.id.pagerSlidesCompraRapida) as? Runnable)?.let {
                        mHandler.removeCallbacks(it)
                        mHandler.postDelayed(it, 5000)
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {
                    (v.getTag(R.id.pagerSlidesCompraRapida) as? Runnable)?.let { mHandler.removeCallbacks(it) }
                }
            })
            SlideViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // Adds one row for the header only when slides exist. For example, 3 items and 2 slides
        // give 4 rows, while 3 items and no slides give 3.
        return mItens.size + (if(mSlides.size > 0) { 1} else { 0 })
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, posicao: Int) {
        when(getItemViewType(posicao)) {
            VIEW_TYPE_SLIDE -> {
                holder as SlideViewHolder
                val lista: MutableList<String> = ArrayList()
                for (s in mSlides) {
                    // A null URL becomes an empty string, so the pager still has one page per
                    // slide.
                    lista.add(s.urlImagem ?: "")
                }

                // CONFIGURAÇÃO DO SLIDE DE IMAGENS
                mHandler.removeCallbacksAndMessages(null)
                // Listeners are cleared before a new one is added. Otherwise each rebind would
                // stack another listener, each rescheduling its own older runnable.
                holder.mLayout.findViewById<ViewPager>(R.id.pagerSlidesCompraRapida).clearOnPageChangeListeners()
                holder.mLayout.findViewById<TabLayout>(R.id.tabDotsSlidesCompraRapida).setupWithViewPager(holder.mLayout.findViewById<ViewPager>(R.id.pagerSlidesCompraRapida), true)
                holder.mLayout.findViewById<ViewPager>(R.id.pagerSlidesCompraRapida).adapter = PagerAdapterImageDefault(mContext, lista)

                val maxNumSlides: Int = lista.size
                // Wraps to 0 when currentSlide reaches the slide count, shows that slide, then
                // increments it and reposts itself. With 3 slides it shows 0, 1 and 2, and on the
                // next tick 3 equals the count, so it shows 0 again.
                val runnable: Runnable = object : Runnable {
                    override fun run() {
                        if (currentSlide == maxNumSlides) {
                            currentSlide = 0
                        }
                        holder.mLayout.findViewById<ViewPager>(R.id.pagerSlidesCompraRapida).setCurrentItem(currentSlide++, true)
                        mHandler.postDelayed(this, 5000)
                    }
                }

                //Adicionar o OnPageChangeListener para se add e remover handlers
                holder.mLayout.findViewById<ViewPager>(R.id.pagerSlidesCompraRapida).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                        //Indica quando o CurrentView da ViewPager está sendo alterado.
                    }

                    // This fires during user swipes and also during the runnable's own animated
                    // setCurrentItem. Each scroll frame pushes the next tick 5000 ms out from the
                    // last movement.
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        //Indica a posição da View enquanto está sendo scrollada. positionOffset é passado a quantidade percentual de scroll da View
                        currentSlide = position + 1 //faz com que o próximo slide seja o seguinte ao que está aparecendo na tela
                        mHandler.removeCallbacks(runnable) //Remove o runnable que estava agendado para rodar
                        mHandler.postDelayed(runnable, 5000) //agenda o runnable novamente
                    }

                    override fun onPageSelected(position: Int) {
                        //Indica que a página foi selecionada pelo usuário.
                    } //não está sendo usado
                })
                // Exactly one item uses the singular string. Every other count, zero included, is
                // formatted into x_produtos.
                if(mItens.size == 1) {
                    holder.mLayout.findViewById<TextView>(R.id.textViewQtdProdutosHomeCR).text = mContext.getText(R.string.produto_1)
                } else {
                    holder.mLayout.findViewById<TextView>(R.id.textViewQtdProdutosHomeCR).text = String.format(mContext.getString(R.string.x_produtos), mItens.size)
                }
                holder.mLayout.findViewById<LinearLayout>(R.id.btnFiltrar).setOnClickListener { onClickItemListener?.clickFiltrarCompraRapida() }
                holder.mLayout.findViewById<LinearLayout>(R.id.btnOrdenar).setOnClickListener { onClickItemListener?.clickOrdenarCompraRapida() }
                // The tag must be set before the view is next attached, because the attach
                // listener finds the runnable only through this tag.
                holder.mLayout.setTag(R.id.pagerSlidesCompraRapida, runnable)
                mHandler.postDelayed(runnable, 5000)
            }
            VIEW_TYPE_PRODUTOS -> {
                // The header shifts positions by one. With slides present, adapter position 1 maps
                // to mItens[0].
                val pos: Int = if(mSlides.size > 0) { posicao - 1 } else { posicao }
                val item: CompraRapidaItem = mItens[pos]
                holder as ProdutoViewHolder

                // Clearing cancels any Glide load still pending on a recycled view, which could
                // otherwise later replace the logo.
                if(TextUtils.isEmpty(item.urlImagem)) {
                    GlideApp.with(mContext).clear(holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewItemCompraRapida))
                    holder.mLayout.findViewById<AppCompatImageView>(R.id.imageViewItemCompraRapida).setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.logo_di_valentini))
                } else {
                    GlideApp.with(mContext)
                        .load(item.urlImagem)
                        .placeholder(R.drawable.loading_spinner)
                        .into(holder.mLayout.findViewById<ImageView>(R.id.imageViewItemCompraRapida))
                }

                // A null title, an empty title and the literal text "null" all show the sem_nome
                // string, uppercased with pt-BR rules.
                if(item.titulo == null || TextUtils.isEmpty(item.titulo) || item.titulo == "null") {
                    holder.mLayout.findViewById<TextView>(R.id.textViewTituloCompraRapida).text =
                        mContext.getString(R.string.sem_nome).toUpperCase(mLocation)
                } else {
                    holder.mLayout.findViewById<TextView>(R.id.textViewTituloCompraRapida).text =
                        item.titulo?.toUpperCase(mLocation)
                }

                // Only a strictly positive price is shown; zero or negative hides the field. The
                // VISIBLE call is needed because a recycled holder may still be GONE.
                if(item.preco.compareTo(mBigZero) > 0) {
                    holder.mLayout.findViewById<TextView>(R.id.textViewValorCompraRapida).text =
                        StringUtils.formataDinheiro(item.preco, mLocation)
                    holder.mLayout.findViewById<TextView>(R.id.textViewValorCompraRapida).visibility = View.VISIBLE
                } else {
                    holder.mLayout.findViewById<TextView>(R.id.textViewValorCompraRapida).visibility = View.GONE
                }

                // Passes the adapter position. With slides present this is one more than the
                // item's index in mItens.
                holder.mLayout.setOnClickListener { onClickItemListener?.clickSelecionaItemCompraRapida(item, posicao) }
            }
        }
    }

    /**
     * The header always gets id 0, so a product whose idCompraRapidaItem is 0 shares its id.
     */
    override fun getItemId(position: Int): Long {
        return if(mSlides.size > 0) {
            if(position == 0) {
                0
            } else {
                mItens[position - 1].idCompraRapidaItem
            }
        } else {
            mItens[position].idCompraRapidaItem
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            mSlides.size > 0 && position == 0 -> {
                VIEW_TYPE_SLIDE
            }
            else -> {
                VIEW_TYPE_PRODUTOS
            }
        }
    }

    /**
     * Keeps the caller's list objects rather than copies, so later changes the caller makes to
     * them show up without any notification.
     */
    fun atualizaLista(newList: ArrayList<CompraRapidaItem>, slides: ArrayList<Slide>) {
        this.mItens = newList
        this.mSlides = slides
        notifyDataSetChanged()
    }

    class ProdutoViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)
    class SlideViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)
}
