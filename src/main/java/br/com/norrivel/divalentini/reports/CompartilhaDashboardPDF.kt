/*
 * Wraps one image file in a single-page PDF written to the app's cache directory. gerarArquivo
 * creates a uniquely named temp file and sizes the page to the image plus a 20-point margin on
 * every side. It adds the image through the document flow and fills the TranslateMessage field:
 * codigo 0 with the file in obj on success, or codigo 1 with the full stack trace as mensagem on
 * any exception.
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

class CompartilhaDashboardPDF(context: Context, fileImg: File): FileReports {

    private val mContext = context
    private val mFileImg = fileImg
    private var tm : TranslateMessage= TranslateMessage()

    override fun gerarArquivo(): TranslateMessage {

        try {

            val directory = mContext.cacheDir
            val report = File.createTempFile(mContext.getString(R.string.dashboard_representante), ".pdf", directory)
            // createTempFile already made an empty file just to reserve a unique name; deleting it
            // lets FileOutputStream recreate it under that name.
            if (report.exists() && report.canWrite())
                report.delete()
            val fos = FileOutputStream(report)

            val image: Image = Image.getInstance(mFileImg.getPath())
            // The page is the image's native size plus 40 points in each dimension.
            val rect = Rectangle(image.width + 40, image.height + 40)

            val document = Document(rect, 20f, 20f, 20f, 20f)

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
