/*
 * Shows the given image sources in a ViewPager, one ImageView per page. Each page is loaded
 * through GlideApp with a loading placeholder and an error image, and reports taps to an optional
 * listener. The list is kept by reference, so getCount reports its current size. The listener gets
 * the whole list and the tapped index.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.viewpager.widget.PagerAdapter;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.GlideApp;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapterCompraRapidaImgs extends PagerAdapter {

    private Context context;
    private List<String> imagens;

    public PagerAdapterCompraRapidaImgs(Context context, List<String> mImagens) {
        this.context = context;
        this.imagens = mImagens;
    }

    /**
     * Receives the full image list and the index of the tapped page.
     */
    public interface OnClickImagemSlide {
        void onClickImagemSlide(ArrayList<String> imagem, int prosicao);
    }

    /**
     * Public field set by the owner; while it is null, taps are ignored.
     */
    public OnClickImagemSlide onClickImagemSlide;

    @Override
    public int getCount() {
        return imagens.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // instantiateItem returns the page's ImageView as its key, so an identity check is enough.
        return (v == o);
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A new ImageView is built for each page instantiated, and destroyItem removes it from the
        // container when the pager drops that page.
        ImageView fotos = new ImageView(context);
        fotos.setScaleType(ImageView.ScaleType.FIT_CENTER);

        try {
            // Colocar a imagem
            GlideApp.with(context)
                    .load(imagens.get(position))
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.no_photo)
                    .into(fotos);

        }catch (Exception ex) {
            // Only an exception thrown while setting up the load lands here. A failed load inside
            // Glide shows the error drawable instead.
            ex.printStackTrace();
            // Logo do app como imagem
            fotos.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.logo_di_valentini_simbolo));
        }

        // Inicar o clique para abir a galeria
        fotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickImagemSlide != null) {
                    // The cast requires the constructor's list to be an ArrayList. position is the
                    // final index captured for this page's view.
                    onClickImagemSlide.onClickImagemSlide((ArrayList<String>) imagens, position);
                }
            }
        });

        container.addView(fotos);

        return fotos;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the ImageView that instantiateItem returned for this position.
        container.removeView((ImageView) object);
    }
}
