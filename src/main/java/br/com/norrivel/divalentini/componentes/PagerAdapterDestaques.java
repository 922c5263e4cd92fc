/*
 * Builds the pages of a ViewPager from a list of Destaque items and chooses each page's view by
 * the item's type code. "V" gives a video thumbnail with a play icon, "P" gives an image that
 * opens a PDF viewer, and any other code gives an image that opens a detail screen.
 * instantiateItem adds the new view to the container and returns that same view as the page key.
 * Because of that, isViewFromObject is an identity check, and destroyItem casts the key back by
 * testing the type again at that position.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.viewpager.widget.PagerAdapter;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.activities.ActivityDestaque;
import br.com.norrivel.divalentini.activities.ActivityPDFViewer;
import br.com.norrivel.divalentini.activities.ActivityVideoPlayer;
import br.com.norrivel.divalentini.factory.GlideApp;
import br.com.norrivel.divalentini.helper.ImageUtils;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.model.Destaque;

import java.util.List;

public class PagerAdapterDestaques extends PagerAdapter {
    /**
     * Held by reference and used both to create views and to start activities from click handlers.
     */
    private Context context;
    /**
     * Held by reference, not copied; getCount reads its size on every call, so ViewPager must be
     * told with notifyDataSetChanged whenever the list changes size.
     */
    private List<Destaque> destaques;

    public PagerAdapterDestaques(Context context, List<Destaque> destaques) {
        this.context = context;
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

        // getTipo() is dereferenced directly here, so every item must have a non-null type when
        // its page is created; the comparison ignores case, so "v" also counts as a video.
        if (destaque.getTipo().equalsIgnoreCase("V")) {
            // One params object serves both the frame and the thumbnail, so both fill the page and
            // stay centered.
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
            // FrameLayout.LayoutParams sizes are in pixels, so the play icon is a fixed 180 by 180
            // pixel square centered over the thumbnail.
            imgBtPlay.setLayoutParams(new FrameLayout.LayoutParams(180, 180, Gravity.CENTER));

            layout.addView(imgThumbnail);
            // Children added later are drawn on top, so the play icon is added after the thumbnail
            // to sit above it.
            layout.addView(imgBtPlay);
            container.addView(layout);

            if (destaque.isYoutube()) {
                // The video ID taken from the file URL is used both for the thumbnail image and
                // for the two playback links below.
                final String videoID = StringUtils.INSTANCE.getVideoIDYoutubeURL(destaque.getUrlArquivo());
                // The placeholder shows while the thumbnail loads, and no_photo replaces it if the
                // load fails.
                GlideApp.with(context)
                        .load("http://img.youtube.com/vi/" + videoID + "/maxresdefault.jpg")
                        .placeholder(R.drawable.loading_tiny)
                        .error(R.drawable.no_photo)
                        .into(imgThumbnail);
                // The play icon has no listener of its own and is not clickable, so taps on it
                // fall through to the thumbnail under it.
                imgThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
                        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.youtube.com/watch?v=" + videoID));
                        // The vnd.youtube link is tried first so an installed app handles it; if
                        // no activity resolves it, startActivity throws ActivityNotFoundException
                        // and the watch page URL is opened instead.
                        try {
                            context.startActivity(appIntent);
                        } catch (ActivityNotFoundException ex) {
                            context.startActivity(webIntent);
                        }
                    }
                });
            } else {
                ImageUtils.mostraFrameDoVideo(destaque.getUrlArquivo(), imgThumbnail);
                imgThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(context, ActivityVideoPlayer.class);
                        // The player receives the raw file URL under "url_arquivo" and a true
                        // "web" flag; these keys must match what ActivityVideoPlayer reads.
                        it.putExtra("url_arquivo", destaque.getUrlArquivo());
                        it.putExtra("web", true);
                        context.startActivity(it);
                    }
                });
            }
            // The FrameLayout itself is the page key, which is why destroyItem casts it back to
            // FrameLayout for type "V".
            return layout;
        } else if (destaque.getTipo().equalsIgnoreCase("P")) {
            ImageView pdfImgView = new ImageView(context);
            pdfImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GlideApp.with(context)
                    .load(destaque.getImagem())
                    .placeholder(R.drawable.loading_tiny)
                    .error(R.drawable.no_photo)
                    .into(pdfImgView);
            container.addView(pdfImgView);
            pdfImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(context, ActivityPDFViewer.class);
                    // The PDF URL goes under "webFile", and the item's share flag goes under
                    // "compartilhar" so the viewer knows whether to offer sharing.
                    it.putExtra("webFile", destaque.getUrlArquivo());
                    it.putExtra("compartilhar", destaque.isCompartilhar());
                    context.startActivity(it);
                }
            });
            return pdfImgView;
        } else {
            // Every code other than "V" and "P" lands here, including codes this adapter doesn't
            // know.
            ImageView imgView = new ImageView(context);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GlideApp.with(context)
                    .load(destaque.getImagem())
                    .placeholder(R.drawable.loading_tiny)
                    .error(R.drawable.no_photo)
                    .into(imgView);
            container.addView(imgView);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(context, ActivityDestaque.class);
                    // Only the id and the title are passed, so ActivityDestaque must fetch any
                    // other data itself.
                    it.putExtra("idDestaque", destaque.getId());
                    it.putExtra("tituloDestaque", destaque.getTitulo());
                    context.startActivity(it);
                }
            });
            return imgView;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The type is read again from the list at this position, so the item must not change type
        // between creation and destruction, or the cast below will not match the view that was
        // created.
        Destaque destaque = destaques.get(position);
        // A null type is treated like a non-video page, so a plain ImageView is expected.
        if (destaque.getTipo() == null || !destaque.getTipo().equalsIgnoreCase("V")) {
            container.removeView((ImageView) object);
        } else {
            container.removeView((FrameLayout) object);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Works only because instantiateItem returns the page view itself rather than a separate
        // key object.
        return view == object;
    }
}
