/*
 * Slices one tall image into a PDF of equal-height pages, each at most 14400 points high, saved in
 * the cache directory under a localized, lowercased, hyphenated name. Every page draws the whole
 * image under the page content, shifted so only one slice lands inside the page box, running from
 * the top slice to the bottom one. Results go into the TranslateMessage field as codigo 0 with the
 * file or codigo 1 with the stack trace.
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

class CompartilhaPedidoDetalhesPDF(context: Context, fileImg: File): FileReports {

    private val mContext = context
    private val mFileImg = fileImg
    private var tm : TranslateMessage= TranslateMessage()

    override fun gerarArquivo(): TranslateMessage {
        try {
            val directory = mContext.cacheDir
            var nomeArquivo = mContext.getString(R.string.detalhes_pedido).toLowerCase()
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
                // For 3 pages of 10000, i = 2 places the image from y -20000 to 10000, so the page
                // shows its top slice; i = 1 shows the middle slice, and the zero offset below
                // shows the bottom.
                cb.addImage(image, width, 0.0, 0.0, height, 0.0, height / numPages * i * -1);
                document.newPage();
            }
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
