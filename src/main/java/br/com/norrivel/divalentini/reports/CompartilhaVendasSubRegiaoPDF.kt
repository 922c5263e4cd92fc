/*
 * Produces a paged PDF from a single image in the cache directory, using a localized title,
 * lowercased with hyphens for spaces, as the file prefix. The image height is split into equal
 * pages no taller than 14400 points. Each page redraws the full image on the under-content layer
 * with a vertical offset that leaves one slice visible. On failure the TranslateMessage field gets
 * codigo 1 and the stack trace; on success it gets codigo 0 and the file.
 */
package br.com.norrivel.divalentini.reports

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.helper.TranslateMessage
import com.itextpdf.text.Document
import com.itextpdf.text.Image
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.math.ceil

/**
 * Gera o PDF a partir de uma imagem
 */

class CompartilhaVendasSubRegiaoPDF(context: Context, fileImg: File): FileReports {

    private val mContext = context
    private val mFileImg = fileImg
    private var tm : TranslateMessage= TranslateMessage()

    override fun gerarArquivo(): TranslateMessage {
        try {
            val directory = mContext.cacheDir
            var nomeArquivo = mContext.getString(R.string.vendas_por_subregioes).toLowerCase()
            nomeArquivo = nomeArquivo.replace(" ", "-")
            val report = File.createTempFile(nomeArquivo, ".pdf", directory)
            if (report.exists() && report.canWrite())
                report.delete()
            val fos = FileOutputStream(report)

            val image: Image = Image.getInstance(mFileImg.getPath())
            var scaledWidth: Double = image.scaledWidth.toDouble()
            var scaledHeight: Double = image.scaledHeight.toDouble()

            // divide a imagem em páginas de no máximo 14400 de altura
            val numPages: Int = ceil(scaledHeight / 14400).toInt()

            val rect = Rectangle(scaledWidth.toFloat(), scaledHeight.toFloat() / numPages);
            val document: Document = Document(rect);
            val writer = PdfWriter.getInstance(document, fos);
            var width: Double = scaledWidth;
            var height: Double = scaledHeight;
            document.open();
            val cb = writer.directContentUnder;

            for (i in numPages - 1 downTo 1) {
                // Pages are filled from the top slice down: the largest offset comes first, and
                // newPage starts the following page.
                cb.addImage(image, width, 0.0, 0.0, height, 0.0, height / numPages * i * -1);
                document.newPage();
            }
            // The zero offset shows the bottom slice on the last page.
            cb.addImage(image, width, 0.0, 0.0, height, 0.0, 0.0);
            document.close();

            tm.codigo = 0
            tm.mensagem = mContext.getString(R.string.resultado_busca)
            tm.obj = report

        } catch (e: Exception) {
            e.printStackTrace()
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            tm.codigo = 1
            tm.mensagem = sw.toString()
        }
        return tm
    }
}
