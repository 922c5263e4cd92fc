/*
 * Builds ViewPager pages for a list of Destaque items but does not navigate anywhere itself; every
 * tap is reported to a caller-supplied listener. Type code "N" inflates a news card with image,
 * title, optional preview text and a read button. "V" builds a video thumbnail with a centered
 * play icon, and any other or null code shows a plain image. Each page view is added to the
 * container and returned as its own key, and destroyItem picks the cast by repeating the same type
 * tests. The listener can be set or replaced at any time, because each click handler reads the
 * field when it fires.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.GlideApp;
import br.com.norrivel.divalentini.helper.ImageUtils;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.model.Destaque;

import java.util.List;

public class PagerAdapterDestaquesCategoria extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference; getCount reads its size on every call, so changes to the list's length
     * must be followed by notifyDataSetChanged.
     */
    private List<Destaque> destaques;

    /**
     * Stays null until setOnItemClickListener is called, and taps are silently ignored while it is
     * null.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * Receives the Destaque behind the tapped page, so the caller decides what opening a news
     * item, a video or an image means.
     */
    public interface OnItemClickListener {
        void onClick(Destaque destaque);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The inflater is used only for the "N" news layout; the other pages are built in code.
     */
    public PagerAdapterDestaquesCategoria(Context context, LayoutInflater inflater, List<Destaque> destaques) {
        this.context = context;
        this.inflater = inflater;
        this.destaques = destaques;
    }

    @Override
    public int getCount() {
        return destaques.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final Destaque destaque = destaques.get(position);

        // getTipo() may be null here, in which case the image page below is used.
        // Matching ignores case.
        if ("N".equalsIgnoreCase(destaque.getTipo())) {
            // The layout is inflated with a null parent, so no parent layout params apply at this
            // point; the view is attached to the container further down.
            ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.fragment_destaque_noticia, null);
            ImageView img = layout.findViewById(R.id.img);
            TextView txtTitulo = layout.findViewById(R.id.txtTitulo);
            TextView txtDescricao = layout.findViewById(R.id.txtDescricao);
            Button btLer = layout.findViewById(R.id.bt_ler);

            // TextUtils.isEmpty is true for both null and "", so a missing image URL shows
            // no_photo directly without starting a Glide request.
            if (TextUtils.isEmpty(destaque.getImagem())) {
                img.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.no_photo));
            } else {
                GlideApp.with(context)
                        .load(destaque.getImagem())
                        .placeholder(R.drawable.loading_tiny)
                        .error(R.drawable.no_photo)
                        .into(img);
            }
            txtTitulo.setText(destaque.getTitulo());

            // When the preview is empty the description is set to GONE, so it takes no space and
            // the title and button move up.
            if (!TextUtils.isEmpty(destaque.getPreviaConteudo())) {
                txtDescricao.setVisibility(View.VISIBLE);
                txtDescricao.setText(destaque.getPreviaConteudo());
            } else {
                txtDescricao.setVisibility(View.GONE);
            }

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(destaque);
                    }
                }
            });

            // The read button and the card body both report the same item, so a tap on either is
            // treated the same.
            btLer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(destaque);
                    }
                }
            });

            // The layout must be added to the container before it is returned as the key, or
            // ViewPager would have no view to show for this page.
            container.addView(layout);
            return layout;
        } else if ("V".equalsIgnoreCase(destaque.getTipo())) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            );
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(lp);

            ImageView imgThumbnail = new ImageView(context);
            imgThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgThumbnail.setLayoutParams(lp);

            ImageView imgBtPlay = new ImageView(context);
            imgBtPlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgBtPlay.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.playbutton));
            // The size is in pixels, so the play icon is a fixed 180 by 180 pixel square, and it
            // is added after the thumbnail so it draws on top.
            imgBtPlay.setLayoutParams(new FrameLayout.LayoutParams(180, 180, Gravity.CENTER));

            layout.addView(imgThumbnail);
            layout.addView(imgBtPlay);
            container.addView(layout);

            // A YouTube item gets its thumbnail from the image host path built from the video ID,
            // while other videos pass the file URL and the view to the ImageUtils helper.
            if (destaque.isYoutube()) {
                final String videoID = StringUtils.INSTANCE.getVideoIDYoutubeURL(destaque.getUrlArquivo());
                GlideApp.with(context)
                        .load("http://img.youtube.com/vi/" + videoID + "/maxresdefault.jpg")
                        .placeholder(R.drawable.loading_tiny)
                        .error(R.drawable.no_photo)
                        .into(imgThumbnail);
            } else {
                ImageUtils.mostraFrameDoVideo(destaque.getUrlArquivo(), imgThumbnail);
            }
            // Both kinds of video use the same click handler; playback is left entirely to the
            // listener.
            imgThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(destaque);
                    }
                }
            });
            return layout;
        } else {
            // FIT_CENTER scales the whole image to fit inside the page and keeps its aspect ratio,
            // so nothing is cropped; unused space stays empty.
            ImageView imgView = new ImageView(context);
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (TextUtils.isEmpty(destaque.getImagem())) {
                imgView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.no_photo));
            } else {
                GlideApp.with(context)
                        .load(destaque.getImagem())
                        .placeholder(R.drawable.loading_tiny)
                        .error(R.drawable.no_photo)
                        .into(imgView);
            }
            container.addView(imgView);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(destaque);
                    }
                }
            });
            return imgView;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Destaque destaque = destaques.get(position);

        // The null checks send a null type to the ImageView branch, which matches instantiateItem,
        // where a null type also falls through to the plain image page.
        if (destaque.getTipo() != null && destaque.getTipo().equalsIgnoreCase("N")) {
            container.removeView((ConstraintLayout) object);
        } else if (destaque.getTipo() != null && destaque.getTipo().equalsIgnoreCase("V")) {
            container.removeView((FrameLayout) object);
        } else {
            container.removeView((ImageView) object);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison is enough because each page's key is the page view itself.
        return view == object;
    }
}
