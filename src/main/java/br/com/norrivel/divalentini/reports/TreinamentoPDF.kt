/*
 * Stacks a list of images into one tall single-page PDF in the cache directory. Images are loaded
 * from the given strings into imgs, and each one is scaled to the widest image's width, keeping
 * its aspect ratio. The page is that width by the sum of the scaled heights. If writing fails, the
 * partial file is deleted and the error reaches the outer catch, which stores codigo 1 and the
 * stack trace in the TranslateMessage field; success stores codigo 0 and the file.
 */
package br.com.norrivel.divalentini.reports

import android.content.Context
import android.text.TextUtils
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.helper.FileUtils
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
 * Gera o PDF do Treinamento
 */

class TreinamentoPDF(context: Context, imagens: List<String>, nome: String?): FileReports {

    private val mContext = context
    private val mImagens = imagens
    private val mNome = nome
    /**
     * Filled by the loading loop in gerarArquivo and read by the scaling and placement loops after
     * it.
     */
    private val imgs = ArrayList<Image>()
    private var tm : TranslateMessage= TranslateMessage()

    override fun gerarArquivo(): TranslateMessage {

        try {

            val nomeBusca = FileUtils.removeCharInvalidosNome(mNome)
            val report = File.createTempFile(if (TextUtils.isEmpty(nomeBusca)) "pdfTemp" else nomeBusca, ".pdf",
                    mContext.cacheDir)
            if (report.exists() && report.canWrite())
                report.delete()

            var width = 0f
            for (k in mImagens) {
                val jpeg_in = Image.getInstance(k)
                if (jpeg_in.scaledWidth > width) {
                    width = jpeg_in.scaledWidth
                }
                imgs.add(jpeg_in)
            }
            var height = 0f
            for (j in imgs) {
                // Example: widths of 100 and 200 give a width of 200, so a 100x50 image becomes
                // 200x100 and adds 100 to the page height.
                val scaledHeight = j.scaledHeight * width / j.scaledWidth
                height += scaledHeight
                j.scaleAbsolute(width, scaledHeight)
            }
            val os = FileOutputStream(report)
            try {
                val rect = Rectangle(width, height)
                val document = Document(rect, 0f, 0f, 0f, 0f)
                val writer = PdfWriter.getInstance(document, os)
                document.open()
                var next = 0f
                for (k in imgs) {
                    // next starts at the bottom edge, so the first image in the list sits lowest
                    // and each later one is placed directly above the previous one.
                    k.setAbsolutePosition(0f, next)
                    document.add(k)
                    next += k.getPlainHeight()
                }
                document.close()
                writer.close()
            } catch (e: Exception) {
                os.close()
                report.delete()
                throw e
            }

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
