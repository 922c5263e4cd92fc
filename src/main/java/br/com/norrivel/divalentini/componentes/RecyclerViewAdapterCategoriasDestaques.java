/*
 * Shows a list of Destaque items in a RecyclerView, each drawn in one of three row layouts chosen
 * from the item's type. getItemViewType picks the kind, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder fills it. Images load through Glide, YouTube videos play
 * in an embedded WebView, and other videos show a frame grabbed on a worker thread with a play
 * icon on top. Image and video rows report taps to the listener set through
 * setOnItemClickListener, while web rows attach no tap handler. The list given to the constructor
 * is read by position on every bind and tap, so its size and order drive the rows.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.GlideApp;
import br.com.norrivel.divalentini.helper.ImageUtils;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.model.Destaque;

import java.util.List;
import java.util.Objects;

public class RecyclerViewAdapterCategoriasDestaques extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; any value other than the image or web code falls to the video layout.
     */
    private static final int TYPE_IMAGEM = 1;
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_WEB = 3;
    /**
     * Used to inflate row layouts, start Glide loads and look up drawables.
     */
    private Context context;
    /**
     * Kept as passed, not copied; binds and taps read it by position, so the caller must notify
     * the adapter after changing it.
     */
    private List<Destaque> destaques;
    /**
     * Null until setOnItemClickListener is called; taps are ignored while it is null.
     */
    private OnItemClickListener itemClickListener ;

    public RecyclerViewAdapterCategoriasDestaques(Context context, List<Destaque> destaques){
        this.context = context;
        this.destaques = destaques;
    }

    @Override
    public int getItemViewType(int position){
        // Only tipo "V" marks a video, compared ignoring case, so "v" counts too. A video flagged
        // as YouTube gets the WebView layout and any other video the thumbnail layout, while every
        // other tipo gets the image layout. For example, tipo "v" with isYoutube false gives
        // TYPE_VIDEO.
        Destaque destaque = destaques.get(position);
            // É vídeo (tipo "V") ou imagem?
            if (destaque.getTipo().equalsIgnoreCase("V")) {
                // É Youtube?
                if (destaque.isYoutube()) {
                    return TYPE_WEB;
                } else {
                    return TYPE_VIDEO;
                }
            } else {
                return TYPE_IMAGEM;
            }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Each layout root is cast to RelativeLayout, so all three row layouts need a
        // RelativeLayout root. The holder class always matches the view type, which is what lets
        // onBindViewHolder cast by the holder's own type.
        RecyclerView.ViewHolder rvh;

        if (i == TYPE_IMAGEM) {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_destaque_item_imagem, viewGroup, false);
            rvh = new ViewHolderImagem(rl);

        } else if (i == TYPE_WEB) {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_destaque_item_webview, viewGroup, false);
            rvh = new ViewHolderWebView(rl);

        } else {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_destaque_item_video_thumb, viewGroup, false);
            rvh = new ViewHolderVideo(rl);

        }

        return rvh;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder recyclerViewHolder, int i) {

        // Branches on the holder's view type rather than recomputing it from the data, so each
        // cast matches the holder created for that type.
        if (recyclerViewHolder.getItemViewType() == TYPE_IMAGEM) {
            final ViewHolderImagem holderImagem = (ViewHolderImagem) recyclerViewHolder;

            // Destaque é imagem...
            // Alimenta a imagem vindo da internet usando a lib Glide.
            GlideApp.with(context)
                    .load(destaques.get(i).getImagem())
                    .placeholder(R.drawable.loading_tiny)
                    .error(R.drawable.no_photo)
                    .into(holderImagem.imageViewDestaque);
            holderImagem.textViewTempo.setText(destaques.get(i).getTitulo());

            holderImagem.rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // The position is read when the tap happens, not captured from the bind,
                        // so a row that moved since binding still reports its current item.
                        // NO_POSITION means the row is being removed or is not laid out yet, and
                        // the tap is dropped.
                        int position = holderImagem.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            itemClickListener.onItemClick(destaques.get(position));
                        }
                    }
                }
            });

        } else if (recyclerViewHolder.getItemViewType() == TYPE_WEB) {
            ViewHolderWebView holderWeb = (ViewHolderWebView) recyclerViewHolder;

            holderWeb.textViewTempo.setText(destaques.get(i).getTitulo());

            // Classe que controla o comportamento do webview.
            holderWeb.webViewDestaque.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Deixa o próprio webview carregar a URL.
                    return false;
                }
            });
            holderWeb.webViewDestaque.setWebChromeClient(new WebChromeClient());
            holderWeb.webViewDestaque.getSettings().setJavaScriptEnabled(true);
            // An initial scale of 1, with overview mode and a wide viewport, makes the page zoom
            // out until its full width fits the row.
            holderWeb.webViewDestaque.setInitialScale(1);
            holderWeb.webViewDestaque.getSettings().setLoadWithOverviewMode(true);
            holderWeb.webViewDestaque.getSettings().setUseWideViewPort(true);

            // A YouTube URL is reduced to its video ID and loaded as the embed page for that ID,
            // so the row shows the embeddable player.
            if (destaques.get(i).isYoutube()) {
                // É Youtube.
                // Transforma a URL no ID do vídeo.
                String videoId = StringUtils.INSTANCE.getVideoIDYoutubeURL(destaques.get(i).getUrlArquivo());
                // Faz o carregamento.
                holderWeb.webViewDestaque.loadUrl("http://www.youtube.com/embed/" + videoId);
            } else {
                holderWeb.webViewDestaque.loadUrl(destaques.get(i).getUrlArquivo());
            }
        } else {
            final ViewHolderVideo holderVideo = (ViewHolderVideo) recyclerViewHolder;
            // Read once so the worker thread and the tag check compare the same URL for this bind.
            final String urlArquivo = destaques.get(i).getUrlArquivo();
            // The frame is read on a worker thread, since reading it may fetch a remote file, and
            // is shown from the UI thread. The view keeps the file it waits for as its tag, so a
            // frame that arrives after the row was bound to another video is dropped.
            holderVideo.imageViewDestaque.setImageDrawable(null);
            // Clearing the image first keeps a recycled row from showing the previous video's
            // frame while the new one loads.
            holderVideo.imageViewDestaque.setTag(urlArquivo);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap frame = null;
                    // Any failure while grabbing the frame is logged, and the no_photo drawable is
                    // shown instead.
                    try {
                        // Obtém um frame do vídeo e usa como imagem de capa.
                        frame = ImageUtils.frameFromVideo(urlArquivo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Copied into a final variable so the runnable posted to the UI thread can
                    // capture it.
                    final Bitmap bitmap = frame;
                    holderVideo.imageViewDestaque.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!Objects.equals(urlArquivo, holderVideo.imageViewDestaque.getTag())) {
                                return;
                            }
                            if (bitmap == null) {
                                holderVideo.imageViewDestaque.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.no_photo));
                            } else {
                                holderVideo.imageViewDestaque.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }).start();

            holderVideo.textViewTempo.setText(destaques.get(i).getTitulo());
            // The play icon is set on every bind, marking the row as a video.
            holderVideo.imageViewLayerBtn.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.playbutton));
            // Same tap handling as image rows: the current adapter position is read at tap time
            // and NO_POSITION is ignored.
            holderVideo.rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        int position = holderVideo.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            itemClickListener.onItemClick(destaques.get(position));
                        }
                    }
                }
            });
        }
    }

    /**
     * Holder for image rows; rl is the root that takes taps.
     */
    protected static class ViewHolderImagem extends RecyclerView.ViewHolder {
        RelativeLayout rl;
        protected TextView textViewTempo;
        protected ImageView imageViewDestaque;

        ViewHolderImagem(RelativeLayout relativeLayout) {
            super(relativeLayout);
            rl = relativeLayout;
            // Encontra os componentes no template inflado.
            imageViewDestaque = rl.findViewById(R.id.imageViewDestaque);
            textViewTempo = rl.findViewById(R.id.textViewTempo);
        }
    }

    /**
     * Holder for web rows; its root is kept, but no tap handler is attached to it.
     */
    protected static class ViewHolderWebView extends RecyclerView.ViewHolder {
        RelativeLayout rl;
        protected TextView textViewTempo;
        protected WebView webViewDestaque;

        ViewHolderWebView(RelativeLayout relativeLayout) {
            super(relativeLayout);
            rl = relativeLayout;
            // Encontra os componentes no template inflado.
            webViewDestaque = rl.findViewById(R.id.webViewDestaque);
            textViewTempo = rl.findViewById(R.id.textViewTempo);
        }
    }

    /**
     * Holder for video rows; imageViewLayerBtn is the overlay that receives the play icon.
     */
    protected static class ViewHolderVideo extends RecyclerView.ViewHolder {
        RelativeLayout rl;
        protected TextView textViewTempo;
        protected ImageView imageViewDestaque;
        protected ImageView imageViewLayerBtn;

        ViewHolderVideo(RelativeLayout relativeLayout) {
            super(relativeLayout);
            rl = relativeLayout;
            // Encontra os componentes no template inflado.
            imageViewDestaque = rl.findViewById(R.id.imageViewDestaque);
            imageViewLayerBtn = rl.findViewById(R.id.imageViewLayerBtn);
            textViewTempo = rl.findViewById(R.id.textViewTempo);
        }
    }

    @Override
    public int getItemCount() {
        // One row per destaque, with no header row.
        return destaques.size();
    }

    // Interface destinada para tratamento do click nos destaques.
    public interface OnItemClickListener{
        /**
         * Receives the Destaque at the tapped row's current position.
         */
        void onItemClick(Destaque destaque);
    }

    // Método para setar o nosso evento de click
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener){
        this.itemClickListener = mItemClickListener;
    }
}
