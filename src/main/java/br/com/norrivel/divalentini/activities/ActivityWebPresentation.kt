/*
 * Shows one news item in a WebView and can share it as a PDF. onCreate reads the title, cover
 * image, start date and screen title from the launching Intent. A background thread reads the HTML
 * body from the file named in "url_arquivo", wraps it in a styled page, and hands it to the UI
 * thread to load into the WebView. The share menu item, shown only when the Intent asks for it,
 * prints that WebView's loaded content to an A4 PDF in the cache directory. The PDF is then
 * offered through a FileProvider share chooser.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PdfPrint
import android.print.PrintAttributes
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.helper.DateUtils
import br.com.norrivel.divalentini.helper.Dispositivo

import java.io.File
import java.nio.charset.Charset
import java.util.Calendar

/**
 * activity com o conteúdo da notícia exibida
 */
class ActivityWebPresentation : AppCompatActivity() {

    // Id de request da solicitação para acesso ao storage
    val REQUEST_CODE = 101

    /**
     * Action bar title; stays null when the "titulo_tela" extra is absent.
     */
    var tituloTela: String? = null

    /**
     * Raw body read from the file; written on the worker thread and read there while building the
     * page.
     */
    var htmlString: String? = null
    var imagemCapaNews: String? = null
    var tituloNews: String? = null
    /**
     * Parsed from the SQLite-style "data_inicial" extra; null means no date line is rendered.
     */
    var horarioNews: Calendar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_presentation)

        // Obtendo os dados da notícia e o título
        if (intent.hasExtra("titulo")) {
            tituloNews = intent.getStringExtra("titulo")
        }

        if (intent.hasExtra("imagem")) {
            imagemCapaNews = intent.getStringExtra("imagem")
        }

        if (intent.hasExtra("data_inicial")) {
            horarioNews = DateUtils.convertSQLiteParaCalendar(intent.getStringExtra("data_inicial"))
        }

        if (intent.hasExtra("titulo_tela")) {
            tituloTela = intent.getStringExtra("titulo_tela")
        }

        // exibindo o título
        supportActionBar?.title = tituloTela
        // Together with the next line, shows the up arrow, which onOptionsItemSelected handles as
        // android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Falls back to an empty string when there is no date, and every date-related CSS rule and
        // element below is skipped on empty.
        val horarioNewsStr = horarioNews?.let {
            DateUtils.getPeriodo(applicationContext, "dd/MM/yyyy", it, Calendar.getInstance())
        } ?: ""

        // acessando o conteúdo
        if (intent.hasExtra("url_arquivo")) {
            // File reading and page building run off the main thread, and only the WebView call is
            // posted back to it.
            Thread {
                val arquivo = File(intent.getStringExtra("url_arquivo"))

                // Reads the whole file into memory as UTF-8; the body is inserted into the page
                // unchanged.
                htmlString = arquivo.readText(Charset.forName("UTF-8"))

                // montando o html
                val html = """ <!DOCTYPE html>
                                    <html lang="pt-br">
                                        <head>
                                            <style type="text/css">
                                                body {
                                                    font-family: 'HelveticaNeue';
                                                }
                                                ${if (!imagemCapaNews.isNullOrEmpty()) "img {\n     width: 100%;\n} " else ""}
                                                
                                                ${if (!tituloNews.isNullOrEmpty()) ".titulo {\n     font-size: 13pt;\n     font-weight:600;\n }" else ""}
                                                
                                                ${if (horarioNewsStr.isNotEmpty()) ".hora {\n     font-size: 10pt;\n     color: #4E4B4C;\n }" else ""}
                                                
                                                .margin {
                                                    margin-right: 6px;
                                                    margin-left: 6px;
                                                    margin-top: 4px;
                                                    margin-bottom: 4px;
                                                }
                                                .noticia {
                                                    font-size: 10pt;
                                                    text-align: justify;
                                                }
                                            </style>
                                            <meta charset="UTF-8" />
                                        </head>
                                        <body>
                                            ${if (!imagemCapaNews.isNullOrEmpty()) "<img src=\"${imagemCapaNews ?: ""}\" alt=\"IMAGEM_CAPA\">" else ""}
                                            ${if (!tituloNews.isNullOrEmpty()) "<p class=\"titulo margin\">${tituloNews ?: ""}</p>" else ""}
                                            ${if (horarioNewsStr.isNotEmpty()) "<p class=\"hora margin\">$horarioNewsStr</p>" else ""}
                                            <div class="noticia margin">${this.htmlString ?: ""}</div>
                                        </body>
                                    </html>
                                """

                // WebView methods must run on the UI thread, so the finished page is loaded from
                // here.
                runOnUiThread {
                    // The page is sent as Base64 so that characters such as '#' and '%' in the
                    // HTML are not read as URL syntax by loadData.
                    val  res = Base64.encodeToString(html.toByteArray(charset("UTF-8")), Base64.NO_PADDING)
                    findViewById<WebView>(R.id.webViewPresentation)
                            .loadData(res, "text/html; charset=utf-8", "base64")
                }
            }.start()
        } else {
            // exibindo mensagem de erro para o usuário
            Toast.makeText(
                applicationContext,
                getString(R.string.nao_foi_possivel_carregar_conteudo_noticia),
                Toast.LENGTH_LONG
            ).show()

            // Without a content path there is nothing to show, so the screen closes right after
            // the message.
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_pdf_viewer, menu)
        val item = menu.findItem(R.id.btn_compartilhar)

        // The "compartilhar" extra defaults to false, so callers must opt in to showing the share
        // button.
        item.isVisible = intent.getBooleanExtra("compartilhar", false)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home and share fall through to the superclass call below, while any other item returns true
     * at once and the superclass never sees it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.btn_compartilhar -> {
                createWebPdfJob()
            }
            else -> {
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Prints whatever the WebView currently holds, so it is meant to run after the page from
     * onCreate has loaded.
     */
    fun createWebPdfJob() {
        // verificando se tem permissão de acesso ao storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // solicitando a permissão de acesso ao storage
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CODE
            )

            Toast.makeText(
                    applicationContext,
                    getString(R.string.no_sd_permission),
                    Toast.LENGTH_SHORT
            ).show()

            // No PDF is produced on this tap; the user has to choose share again after granting.
            return
        }

        // definindo o nome do arquivo
        val jobName = DateUtils.formataData(Calendar.getInstance(), "yyyyMMddHHmmssSSS") ?: "pdf"

        // criando um atributo de impressão
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        // Attributes set the page to A4 at 600 by 600 dpi with no minimum margins.
        val pdfPrint = PdfPrint(attributes)
        val printAdapter = findViewById<WebView>(R.id.webViewPresentation).createPrintDocumentAdapter(jobName)

        // The PDF is written under cacheDir with jobName as its file name, and the result comes
        // back through the callback below.
        pdfPrint.print(printAdapter, cacheDir, jobName, object : PdfPrint.CallbackPrint {
            override fun success(file: File) {
                try {
                    // criando uma intent de compartilhamento
                    val share = Intent()

                    // The authority is the app id plus ".fileprovider" and must match a provider
                    // declared for the app, or getUriForFile throws and the catch below reports
                    // it.
                    val uri: Uri = FileProvider.getUriForFile(applicationContext, "${Dispositivo.getAppID(applicationContext)}.fileprovider", file)

                    share.action = Intent.ACTION_SEND
                    share.type = "application/pdf"
                    // Sends the content URI rather than a file path, so the receiving app reads
                    // the PDF through the provider.
                    share.putExtra(Intent.EXTRA_STREAM, uri)

                    // intent para compartilhar
                    startActivity(Intent.createChooser(share, getString(R.string.compartilhar_usando)))
                } catch (e: Exception) {
                    // Any failure while building or starting the share is shown to the user
                    // instead of crashing the screen.
                    Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure() {
                // Covers failures inside the print step, before any file exists to share.
                Toast.makeText(applicationContext, "Houve um erro ao compartilhar a notícia", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
