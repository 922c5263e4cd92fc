/*
 * Shows a list of image URLs as ViewPager pages, one cropped ImageView per URL loaded through
 * Glide. Each tap is reported to an optional listener with the page's URL and position. Each view
 * is added to the container, returned as its own key and removed again in destroyItem, so
 * isViewFromObject is an identity check.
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
import br.com.norrivel.divalentini.activities.ActivityProduto;
import br.com.norrivel.divalentini.activities.ActivityProntaEntregaDetalhes;
import br.com.norrivel.divalentini.factory.GlideApp;

import java.util.List;

public class PagerAdapterImageDefault extends PagerAdapter {
    private Context context;
    private List<String> imagens;

    /**
     * Null until setItemClickListener is called, and taps do nothing while it is null.
     */
    private OnItemClickListener itemClickListener;

    /**
     * The interface is package-private, so only classes in the componentes package can implement
     * it and register a listener.
     */
    interface OnItemClickListener {
        void onItemClick(String url, int position);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public PagerAdapterImageDefault(Context context, List<String> imagens) {
        this.context = context;
        this.imagens = imagens;
    }

    @Override
    public int getCount() {
        return imagens.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imgView = new ImageView(context);
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        final String path = imagens.get(position);
        // The position is copied into a final local so the click listener can capture it; the
        // value reported is the one the page had when it was created.
        final int pos = position;
        // When the pager is shown inside either of these two activities, the view may resize its
        // bounds to the image's aspect ratio instead of filling the page.
        if (context instanceof ActivityProntaEntregaDetalhes || context instanceof ActivityProduto) {
            imgView.setAdjustViewBounds(true);
        }
        // A load that fails later shows no_photo through error(); the catch covers only exceptions
        // thrown while the request is set up, and in that case it shows the logo drawable instead.
        try {
            GlideApp.with(context)
                    .load(path)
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
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(path, pos);
                }
            }
        });
        container.addView(imgView);
        return imgView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Every page is a plain ImageView, so this cast always matches the view created in
        // instantiateItem.
        container.removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
