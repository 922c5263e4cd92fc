/*
 * Displays a list of image URLs as ViewPager pages, one fit-centered ImageView per URL loaded
 * through Glide. A tap on any page passes the whole list and the tapped position to the public
 * onClickImagemSlide field, if it has been set. Pages are added in instantiateItem, returned as
 * their own keys and removed by the same reference in destroyItem.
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

public class PagerAdapterProntaEntregaImgs extends PagerAdapter {
    private Context context;
    private List<String> imagens;

    public PagerAdapterProntaEntregaImgs(Context context, List<String> imagens) {
        this.context = context;
        this.imagens = imagens;
    }

    @Override
    public int getCount() {
        return imagens.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        ImageView imgView = new ImageView(context);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // If setting up the request throws, the logo drawable is shown; a load that fails later
        // shows no_photo instead.
        try {
            GlideApp.with(context)
                    .load(imagens.get(position))
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.no_photo)
                    .into(imgView);
        } catch (Exception e) {
            e.printStackTrace();
            imgView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.logo_di_valentini_simbolo));
        }
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickImagemSlide != null) {
                    // The list given to the constructor must be an ArrayList, because this cast
                    // throws ClassCastException for any other List; the listener receives that
                    // same list, not a copy.
                    onClickImagemSlide.onClickImagemSlide((ArrayList<String>) imagens, position);
                }
            }
        });
        container.addView(imgView);
        return imgView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public interface OnClickImagemSlide {
        void onClickImagemSlide(ArrayList<String> imagens, int position);
    }

    /**
     * Callers assign this public field directly, since there is no setter; while it is null, taps
     * are ignored.
     */
    public OnClickImagemSlide onClickImagemSlide;
}
