/*
 * Scales, rotates and re-encodes images, and gets bitmaps from drawable resources and remote URLs.
 * ajustaImagem reads the file's EXIF orientation, decodes the file, fits it with resize, rotates
 * the pixels, compresses them to JPEG and replaces the file through a ".tmp" sibling. The two URL
 * loaders block the calling thread. getFromURL uses HttpURLConnection and returns null on failure,
 * while getFromUrl goes through Glide and throws on failure. Every member sits on the companion
 * object, and none of them shares state.
 */
package br.com.norrivel.divalentini.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.appcompat.content.res.AppCompatResources
import androidx.exifinterface.media.ExifInterface

import br.com.norrivel.divalentini.factory.GlideApp

import com.bumptech.glide.request.FutureTarget

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutionException

class BitmapUtils {

    companion object {

        /**
         * Fits the image inside maxWidth x maxHeight and keeps its aspect ratio; a small image is
         * scaled up as well as a large one down. If either bound is zero or negative, the same
         * bitmap comes back untouched. Example: 4000x3000 into 1024x1024 gives rateBitmap 1.33 and
         * rateMax 1.0, so width stays 1024 and height becomes 1024 / 1.33 = 768.
         */
        fun resize(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            var img = image
            var width = maxWidth
            var height = maxHeight
            if (height > 0 && width > 0) {
                val rateBitmap = img.width.toFloat() / img.height.toFloat()
                val rateMax = width.toFloat() / height.toFloat()

                if (rateMax > rateBitmap) {
                    // Altura igual, largura ajustada
                    width = (height.toFloat() * rateBitmap).toInt()
                } else {
                    // Largura igual, altura ajustada
                    height = (width.toFloat() / rateBitmap).toInt()
                }
                // The float-to-int conversion truncates, so a side can come out one pixel short of
                // the exact ratio; filter=true gives smoothed scaling.
                img = Bitmap.createScaledBitmap(img, width, height, true)
            }
            return img
        }

        /**
         * Rewrites the file in place and returns arquivo.path. A missing file, or any exception on
         * the way (an undecodable image included), is only logged and returns the input string
         * with the file left as it was.
         */
        fun ajustaImagem(path: String, maxWidth: Int, maxHeight: Int): String {
            var p = path
            val arquivo = File(p)
            if (arquivo.exists()) {
                try {
                    val exif = ExifInterface(arquivo.absolutePath)
                    // Foto deitada, ao tirar no smartphone
                    val orientacao = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    // Gira a imagem conforme parâmetro
                    val grau = (when (orientacao) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270
                        else -> 0
                    }).toFloat()
                    // Imagem antes de girar
                    var bit = BitmapFactory.decodeFile(p)
                    // Ajusta a imagem pra caber no maxWidth x maxHeight
                    bit = resize(bit, maxWidth, maxHeight)
                    // Cria uma instância da classe matriz
                    val matrix = Matrix()
                    // Add o grau de giro para a matrix
                    matrix.postRotate(grau)
                    // Girando bitmap de acordo com a matrix
                    val bitmapJpg =
                        Bitmap.createBitmap(bit, 0, 0, bit.width, bit.height, matrix, true)
                    // Prepara um objeto a ser gravado
                    val out = ByteArrayOutputStream()
                    // Grava bitmap no objeto em JPEG com 75% de qualidade
                    bitmapJpg.compress(Bitmap.CompressFormat.JPEG, 75, out)
                    // Converte o objeto ByteArrayOutputStream em vetor de byte[]
                    val byteArray = out.toByteArray()
                    // Fecha o Stream do objeto
                    out.close()
                    // Limpa cache dos bitmaps
                    bit.recycle()
                    bitmapJpg.recycle()
                    // Grava modificações no arquivo original
                    val tmp = File(arquivo.path + ".tmp")
                    try {
                        FileOutputStream(tmp).use { outputFile ->
                            outputFile.write(byteArray)
                            outputFile.flush()
                        }
                        tmp.renameTo(arquivo)
                    } finally {
                        // After a successful rename tmp no longer exists, so this delete only
                        // cleans up when the write or the rename failed.
                        tmp.delete()
                    }

                    p = arquivo.path
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return p
        }

        /**
         * A BitmapDrawable hands back its own bitmap. Any other drawable, such as a vector, is
         * drawn into a new ARGB_8888 bitmap at its intrinsic size. An unknown resource id makes
         * drawable null, and the !! then throws.
         */
        fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap {
            val drawable = AppCompatResources.getDrawable(context, drawableId)
            return if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                val bitmap = Bitmap.createBitmap(
                    drawable!!.intrinsicWidth, drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            }
        }

        /**
         * Blocking HTTP request whose body is decoded into a bitmap. Any exception, or a body
         * BitmapFactory can't decode, yields null, and the connection is disconnected in every
         * case.
         */
        fun getFromURL(url: String): Bitmap? {
            var bmp: Bitmap? = null
            try {
                val c: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
                try {
                    c.setRequestProperty("User-agent", "Mozilla/4.0")
                    c.connect()
                    val inputStream: InputStream = c.inputStream
                    inputStream.use { bmp = BitmapFactory.decodeStream(inputStream) }
                } finally {
                    c.disconnect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bmp
        }

        /**
         * Blocks until Glide has loaded the image. Unlike getFromURL, a failure arrives as
         * ExecutionException and an interruption as InterruptedException, never as null.
         */
        @Throws(InterruptedException::class, ExecutionException::class)
        fun getFromUrl(context: Context, url: String): Bitmap {
            val futureTarget: FutureTarget<Bitmap> = GlideApp.with(context)
                .asBitmap()
                .load(url)
                .submit()
            return futureTarget.get()
        }
    }
}
