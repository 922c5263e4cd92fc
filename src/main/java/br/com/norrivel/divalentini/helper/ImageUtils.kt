package br.com.norrivel.divalentini.helper

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import br.com.norrivel.divalentini.R

import java.io.IOException
import java.util.HashMap

/**
 * Video helpers.
 */
object ImageUtils {
    /**
     * Extrai o frame do vídeo em 1000 microssegundos.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun frameFromVideo(videoPath: String?): Bitmap? {
        var bitmap: Bitmap? = null
        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = MediaMetadataRetriever()
            // The empty map passes no extra headers.
            retriever.setDataSource(videoPath, HashMap())
            // OPTION_CLOSEST picks the frame nearest the time, not only a key frame. Failures
            // leave null.
            bitmap = retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST)
        } catch (e: Exception) {
            e.printStackTrace()

        } finally {
            if (retriever != null) {
                retriever.release()
            }
        }
        return bitmap
    }

    /**
     * Reads the frame on a worker thread, since reading it may fetch a remote file, and shows it
     * from the UI thread. A null frame shows no_photo. An exception is only logged, which leaves
     * the view empty.
     */
    @JvmStatic
    fun mostraFrameDoVideo(videoPath: String?, imageView: ImageView) {
        Thread {
            try {
                val frame = frameFromVideo(videoPath)
                imageView.post {
                    if (frame == null) {
                        imageView.setImageDrawable(AppCompatResources.getDrawable(imageView.context, R.drawable.no_photo))
                    } else {
                        imageView.setImageBitmap(frame)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

}
