/*
 * Converts one image file into a single-page PDF in the cache directory, named from the
 * caller-supplied prefix. The page is exactly the image's scaled size with no margins, and the
 * image is pinned to the bottom-left corner, so it fills the page edge to edge. Results go into
 * the TranslateMessage field: codigo 0 and the file in obj on success, codigo 1 with the stack
 * trace text on failure.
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

class CompartilhaImagemPDF(context: Context, fileImg: File, nome: String): FileReports {

    private val mContext = context
    private val mFileImg = fileImg
    private val nomeFile = nome
    private var tm : TranslateMessage= TranslateMessage()

    override fun gerarArquivo(): TranslateMessage {
        try {
            val directory = mContext.cacheDir
            // createTempFile rejects a prefix shorter than three characters with an exception, so
            // a shorter nome ends in the catch block.
            val report = File.createTempFile(nomeFile, ".pdf", directory)
            if (report.exists() && report.canWrite())
                report.delete()
            val fos = FileOutputStream(report)

            val image: Image = Image.getInstance(mFileImg.getPath())
            val rect = Rectangle(image.scaledWidth,image.scaledHeight)

            val document = Document(rect, 0f, 0f, 0f, 0f)

            val writer = PdfWriter.getInstance(document, fos)

            image.setAbsolutePosition(0f, 0f)
            document.open()
            document.add(image)
            document.close()
            writer.close()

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
