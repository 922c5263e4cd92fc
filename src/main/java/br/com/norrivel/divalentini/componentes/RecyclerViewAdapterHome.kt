/*
 * Builds the home feed as one optional slideshow row followed by one row per CategoriaDestaque,
 * with each category shown as either a highlight card or a news card. The slideshow row hosts a
 * ViewPager that advances on its own every 5 seconds: a Runnable posted on mHandler moves to
 * currentSlide, and the page listener and the row's attach listener reschedule or cancel that
 * Runnable. The Runnable is stored as a view tag so the attach listener, created once per view,
 * can reach the one from the latest bind. Taps on either kind of category row reach
 * onClickItemListener.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.CategoriaDestaque
import br.com.norrivel.divalentini.model.Destaque

import com.google.android.material.tabs.TabLayout

class RecyclerViewAdapterHome (context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var onClickItemListener: itemClickListener? = null
    private val mContext : Context = context
    private val mLayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Shared by all slide rows; runs the auto-advance Runnable on the thread that created the
     * adapter.
     */
    private var mHandler: Handler = Handler()
    var mCatDestaques = ArrayList<CategoriaDestaque>()
    var mSlides = ArrayList<Destaque>()
    private val VIEW_TYPE_DESTAQUE = 1
    private val VIEW_TYPE_NOTICIA = 2
    /**
     * VIEW_TYPE_SLIDE is 0, which onCreateViewHolder reaches through its final else branch.
     */
    private var VIEW_TYPE_SLIDE = 0
    /**
     * Index of the next page the auto-advance will show; written both by the Runnable and by
     * onPageScrolled.
     */
    private var currentSlide = 0

    interface itemClickListener {
        fun clickCategoriaDestaque(catDestaque: CategoriaDestaque, posicao: Int)
        fun clickSlide(destaque: Destaque, position: Int)
    }

    class SlideViewHolder (val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    class DestaqueViewHolder (val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    class NoticiaViewHolder (val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder?

        if(viewType == VIEW_TYPE_DESTAQUE){
            val layoutView = mLayoutInflater.inflate(R.layout.fragment_destaque_item_home, parent, false) as ConstraintLayout

            viewHolder = DestaqueViewHolder(layoutView)
        } else if (viewType == VIEW_TYPE_NOTICIA) {
            val layoutView = mLayoutInflater.inflate(R.layout.fragment_destaque_item_noticia, parent, false) as ConstraintLayout

            viewHolder = NoticiaViewHolder(layoutView)
        } else {
            val layoutView = mLayoutInflater.inflate(R.layout.fragment_slide_home, parent, false) as ConstraintLayout
            // Stops the timer while the row is off screen and restarts a full 5-second countdown
            // when it comes back; it does nothing until onBindViewHolder has stored a Runnable
            // under the pagerSlidesHome tag.
            layoutView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    (v.getTag(R.id.pagerSlidesHome) as? Runnable)?.let {
                        mHandler.removeCallbacks(it)
                        mHandler.postDelayed(it, 5000)
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {
                    (v.getTag(R.id.pagerSlidesHome) as? Runnable)?.let { mHandler.removeCallbacks(it) }
                }
            })

            viewHolder = SlideViewHolder(layoutView)
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        // The slideshow takes one row only when there is at least one slide: 2 slides and 4
        // categories give 5 rows, while no slides and 4 categories give 4.
        return (if (mSlides.size > 0) 1 else 0) + mCatDestaques.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(getItemViewType(position) == VIEW_TYPE_SLIDE) {
            val pagerHolder = holder as SlideViewHolder
            val listaImagens = ArrayList<String>()

            // A slide without an image contributes an empty string, so page indices stay aligned
            // with the mSlides indices used by the click callback.
            mSlides.forEach { listaImagens.add(it.imagem ?: "") }

            // Clears every pending callback on the handler, including the Runnable from an earlier
            // bind, and drops earlier page listeners, so a rebind does not leave two timers
            // advancing the same pager.
            mHandler.removeCallbacksAndMessages(null)
            pagerHolder.mLayout.findViewById<ViewPager>(R.id.pagerSlidesHome).clearOnPageChangeListeners()
            pagerHolder.mLayout.findViewById<TabLayout>(R.id.tabDotsSlidesHome).setupWithViewPager(pagerHolder.mLayout.findViewById(R.id.pagerSlidesHome), true)

            val adapter = PagerAdapterImageDefault(mContext, listaImagens)
            adapter.setItemClickListener { _, position ->
                onClickItemListener?.clickSlide(mSlides[position], position)
            }

            pagerHolder.mLayout.findViewById<ViewPager>(R.id.pagerSlidesHome).adapter = adapter

            val maxNumSlides = listaImagens.size

            // With 3 slides, successive runs show pages 0, 1 and 2; then currentSlide equals 3, is
            // reset to 0 and the cycle repeats. Each run posts itself again after 5 seconds.
            val runnable : Runnable = object : Runnable {
                override fun run() {
                    if(currentSlide == maxNumSlides){
                        currentSlide = 0
                    }

                    pagerHolder.mLayout.findViewById<ViewPager>(R.id.pagerSlidesHome).setCurrentItem(currentSlide++, true)
                    mHandler.postDelayed(this, 5000)
                }
            }

            pagerHolder.mLayout.findViewById<ViewPager>(R.id.pagerSlidesHome).addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                // Any scroll, whether a user swipe or an automatic advance, syncs currentSlide to
                // the page after the one shown and restarts the 5-second countdown. This means the next automatic move
                // comes 5 seconds after the last movement.
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    currentSlide = position + 1

                    mHandler.removeCallbacks(runnable)
                    mHandler.postDelayed(runnable, 5000)
                }

                override fun onPageSelected(position: Int) {

                }

            })

            // Stored so the attach listener set up in onCreateViewHolder can pause and resume this
            // particular Runnable.
            pagerHolder.mLayout.setTag(R.id.pagerSlidesHome, runnable)
            mHandler.postDelayed(runnable, 5000)
        } else if (getItemViewType(position) == VIEW_TYPE_NOTICIA){
            // Subtracts the slide row when present; with slides shown, adapter position 3 reads
            // mCatDestaques[2].
            val catDestaque: CategoriaDestaque = mCatDestaques[position - (if (mSlides.size > 0) 1 else 0)]
            val groupHolder = holder as NoticiaViewHolder

            GlideApp.with(mContext).load(catDestaque.destaque.imagem).error(R.drawable.no_photo).into(groupHolder.mLayout.findViewById<ImageView>(R.id.imageViewDestaqueNoticia))
            groupHolder.mLayout.findViewById<TextView>(R.id.textViewTituloNoticia).text = catDestaque.destaque.titulo
            groupHolder.mLayout.findViewById<TextView>(R.id.textViewDescricaoNoticia).text = catDestaque.destaque.previaConteudo

            groupHolder.mLayout.setOnClickListener {
                // The position passed on is the adapter position, which counts the slide row, not
                // the index into mCatDestaques.
                onClickItemListener?.clickCategoriaDestaque(catDestaque, position)
            }

            groupHolder.mLayout.findViewById<Button>(R.id.btnLerMais).setOnClickListener {
                onClickItemListener?.clickCategoriaDestaque(catDestaque, position)
            }

            if(!StringUtils.isEmpty(catDestaque.destaque.previaConteudo)) {
                groupHolder.mLayout.findViewById<TextView>(R.id.textViewDescricaoNoticia).visibility = View.VISIBLE
                groupHolder.mLayout.findViewById<TextView>(R.id.textViewDescricaoNoticia).text = catDestaque.destaque.previaConteudo
            } else {
                groupHolder.mLayout.findViewById<TextView>(R.id.textViewDescricaoNoticia).visibility = View.GONE
            }
        } else {
            val catDestaque: CategoriaDestaque = mCatDestaques[position - (if (mSlides.size > 0) 1 else 0)]
            val groupHolder = holder as DestaqueViewHolder

            GlideApp.with(mContext).load(catDestaque.linkImagem).error(R.drawable.no_photo).into(groupHolder.mLayout.findViewById<ImageView>(R.id.imageViewDestaque))

            // A count of zero or less hides the badge and resets its text, so a recycled view does
            // not show a previous row's count.
            if(catDestaque.qtd > 0) {
                groupHolder.mLayout.findViewById<TextView>(R.id.textViewThumbBtn).text = catDestaque.qtd.toString()
                groupHolder.mLayout.findViewById<TextView>(R.id.textViewThumbBtn).visibility = View.VISIBLE
            } else {
                groupHolder.mLayout.findViewById<TextView>(R.id.textViewThumbBtn).text = "0"
                groupHolder.mLayout.findViewById<TextView>(R.id.textViewThumbBtn).visibility = View.GONE
            }

            groupHolder.mLayout.setOnClickListener {
                onClickItemListener?.clickCategoriaDestaque(catDestaque, position)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if(mSlides.size > 0 && position == 0) {
            VIEW_TYPE_SLIDE
        } else {
            val catDestaque: CategoriaDestaque = mCatDestaques[position - (if (mSlides.size > 0) 1 else 0)]
            // Only a category of tipo F whose destaque has tipo N, compared without regard to
            // case, gets the news layout; every other category gets the highlight card.
            if(catDestaque.tipo.equals("F", ignoreCase = true) && catDestaque.destaque.tipo.equals("N", ignoreCase = true)) {
                VIEW_TYPE_NOTICIA
            } else {
                VIEW_TYPE_DESTAQUE
            }
        }
    }
}
