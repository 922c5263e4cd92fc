/*
 * Wraps one image file in a single-page PDF in the cache directory, titled from a localized
 * string. The page is the image's native size plus 20 points, split as 10-point margins on each
 * side, so the image added through the document flow fits inside. The TranslateMessage field ends
 * with codigo 0 and the file in obj, or codigo 1 with the stack trace text when any step throws.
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

/**
 * Gera o PDF a partir de uma imagem
 */

class CompartilhaRankingPDF(context: Context, fileImg: File): FileReports {

    private val mContext = context
    private val mFileImg = fileImg
    private var tm : TranslateMessage= TranslateMessage()

    override fun gerarArquivo(): TranslateMessage {
        try {
            val directory = mContext.cacheDir
            val report = File.createTempFile(mContext.getString(R.string.ranking_de_vendas), ".pdf", directory)
            // The empty placeholder from createTempFile is removed; the stream below recreates the
            // file under that unique name.
            if (report.exists() && report.canWrite())
                report.delete()
            val fos = FileOutputStream(report)

            val image: Image = Image.getInstance(mFileImg.getPath())
            val rect = Rectangle(image.width + 20, image.height + 20)

            val document = Document(rect, 10f, 10f, 10f, 10f)

            PdfWriter.getInstance(document, fos)

            document.open()
            document.add(image)
            document.close()

            tm.codigo = 0
            tm.mensagem = mContext.getString(R.string.resultado_busca)
            tm.obj = report

        } catch (e: Exception) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            tm.codigo = 1
            tm.mensagem = sw.toString()
        }
        return tm
    }
}
