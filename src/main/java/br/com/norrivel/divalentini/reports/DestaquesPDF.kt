/*
 * Downloads a list of images by URL and writes them into one PDF in the cache directory, one page
 * per image, with each page sized exactly to its image and no margins. The file prefix is the
 * cleaned nome, or pdfTemp when cleaning leaves it empty. Every bitmap goes through
 * toByteArrayBitmap, which re-encodes it as JPEG for iText. The outcome lands in the
 * TranslateMessage field: codigo 0 with the file, or codigo 1 with the stack trace once the output
 * stream is closed.
 */
package br.com.norrivel.divalentini.reports

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.helper.BitmapUtils
import br.com.norrivel.divalentini.helper.FileUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import com.itextpdf.text.Document
import com.itextpdf.text.Image
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Gera o PDF da Destaques
 */

class DestaquesPDF(context: Context, imagens: List<String>, nome: String?): FileReports {

    private val mContext = context
    private val mImagens = imagens
    private val mNome = nome
    private var tm : TranslateMessage= TranslateMessage()

    override fun gerarArquivo(): TranslateMessage {
        var fos: FileOutputStream? = null

        try {

            val nomeBusca = FileUtils.removeCharInvalidosNome(mNome)
            val report = File.createTempFile(if (TextUtils.isEmpty(nomeBusca)) "pdfTemp" else nomeBusca, ".pdf",
                    mContext.cacheDir)
            if (report.exists() && report.canWrite())
                report.delete()
            fos = FileOutputStream(report)

            // The first URL is fetched here only to size the opening page and is fetched again
            // inside the loop; an empty list throws here and ends in the catch block.
            val bitmap = BitmapUtils.getFromURL(mImagens.get(0))
            val image: Image = Image.getInstance(toByteArrayBitmap(bitmap))
            // The first page takes its size from the first image.
            val rect = Rectangle(image.scaledWidth, image.scaledHeight)

            val document = Document(rect, 0f, 0f, 0f, 0f)
            val writer = PdfWriter.getInstance(document, fos)
            document.open()
            for (i  in  mImagens.indices){
                val bmp = BitmapUtils.getFromURL(mImagens[i])
                val img: Image = Image.getInstance(toByteArrayBitmap(bmp))
                // One page per image, sized to that image; the first page is already open.
                document.setPageSize(Rectangle(img.scaledWidth, img.scaledHeight))
                if (i > 0) document.newPage()
                // Position 0,0 is the bottom-left corner, so an image on a page of its own size
                // covers the whole page.
                img.setAbsolutePosition(0f, 0f)
                document.add(img)
            }
            document.close()
            writer.close()
            tm.codigo = 0
            tm.mensagem = mContext.getString(R.string.resultado_busca)
            tm.obj = report

        } catch (e: Exception) {
            e.printStackTrace()
            try { fos?.close() } catch (ignored: Exception) { }
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            tm.codigo = 1
            tm.mensagem = sw.toString()
        }
        return tm
    }

    /**
     * Returns JPEG bytes at quality 100, or null for a null bitmap or a compression error; the
     * bitmap is recycled, so callers must not use it afterwards.
     */
    private fun toByteArrayBitmap(bm: Bitmap?): ByteArray? {
        return try {
            if (bm == null)
                return null
            val bs = ByteArrayOutputStream()
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bs)
            bm.recycle()
            bs.toByteArray()
        } catch (e: Exception) {
            Log.e("TAG", "1")
            e.printStackTrace()
            null
        }
    }

}
