/*
 * Builds a PDF catalogue of the given products in a temp file in the app cache directory, and
 * reports the outcome through a TranslateMessage. gerarArquivo first loads user and company
 * contact data into mutable fields. It then writes a cover page, a two-column grid of product
 * cards, and a closing page with contact details drawn inside a filled rectangle. After the
 * document is closed, manipulatePdf reopens the same file and stamps page numbers on every page
 * except the first and last. toByteArrayBitmap turns each Android Bitmap into JPEG bytes for
 * iText, and RoundedBorder outlines each stock cell.
 */
package br.com.norrivel.divalentini.reports

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.CompartilharDAO
import br.com.norrivel.divalentini.dao.UsuarioDAO
import br.com.norrivel.divalentini.helper.BitmapUtils
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.FileUtils
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Produto
import br.com.norrivel.divalentini.model.Usuario

import com.itextpdf.text.BaseColor
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.FontFactory
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.ColumnText
import com.itextpdf.text.pdf.PdfContentByte
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPCellEvent
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfStamper
import com.itextpdf.text.pdf.PdfWriter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the inputs, colours and fonts for one catalogue. produtos is rendered in list order,
 * precoSwitch adds a price line to each card, and estoqueSwitch replaces the size list with a
 * per-size stock table. The font files are loaded in init, so the constructor itself can throw,
 * outside the catch in gerarArquivo.
 */
class GrupoFavoritoPDF(context: Context, produtos: ArrayList<Produto>, precoSwitch: Boolean, estoqueSwitch: Boolean, nome: String?, idUser: Int) : FileReports {
    /**
     * These start null and are filled by validaUsuario and validaEmpresa early in gerarArquivo.
     * The closing page reads nomeFantasia, email and phone, so those two calls must run before it
     * is built.
     */
    private var cnpj: String? = null
    private var email: String? = null
    private var nomeFantasia: String? = null
    private var phone: String? = null
    private var razaoSocial: String? = null
    /**
     * Constructor arguments, copied in init and never reassigned.
     */
    private val mContext: Context
    private val mProdutos: ArrayList<Produto>
    private val mPrecoSwitch: Boolean
    private val mEstoqueSwitch: Boolean
    private val mNome: String?
    private val mIdUser: Int
    /**
     * Colours and fonts are built once in init. The two asset fonts are created with IDENTITY_H
     * encoding and embedded in the PDF, so accented text renders without depending on the viewer's
     * fonts.
     */
    private val colorPreco: BaseColor
    private val colorGrafite: BaseColor
    private val colorGrafiteAtenuado: BaseColor
    private val colorCinza: BaseColor
    private val colorVermelho: BaseColor
    private val bfDisplay: BaseFont
    private val bfText: BaseFont
    private val fontHelvetica: Font
    private val fontDisplay46BlackBold: Font
    private val fontDisplay38BlackBold: Font
    private val fontDisplay36BlackBold: Font
    private val fontDisplay18BlackBold: Font
    private val fontDisplay13BlackBold: Font
    private val fontDisplay13Black: Font
    private val fontDisplay25White: Font
    private val fontDisplay21White: Font
    private val fontText29GrafiteBold: Font
    private val fontText25GrafiteBold: Font
    private val fontDisplay13Grafite: Font
    private val fontDisplay12GrafiteBold: Font
    private val fontDisplay15GrafiteAtenuado: Font
    private val fontDisplay13GrafiteAtenuado: Font
    private val fontDisplay14PrecoBold: Font
    private val fontDisplay11Vermelho: Font
    private val fontDisplay11Cinza: Font
    /**
     * One instance is kept per object and returned by every call of gerarArquivo, so a second call
     * overwrites the fields of a result the caller may still hold.
     */
    private var tm: TranslateMessage = TranslateMessage()
    /**
     * Returns codigo 0 with the finished File in obj, or codigo 1 with the stack trace text in
     * mensagem. Every exception raised while building ends in the second form instead of
     * propagating, including cast, I/O and iText errors.
     */
    override fun gerarArquivo(): TranslateMessage {
        var fos: FileOutputStream? = null
        try {
            // The name comes from mNome with invalid characters removed, and falls back to pdfTemp
            // when that is empty. File.createTempFile needs a prefix of at least three characters,
            // so a name such as "ab" becomes "ab0000", followed by a random part and .pdf.
            var NOME_ARQUIVO_PDF = FileUtils.removeCharInvalidosNome(mNome)
            if (TextUtils.isEmpty(NOME_ARQUIVO_PDF)) NOME_ARQUIVO_PDF = "pdfTemp"
            val arquivoPDF = File.createTempFile(
                if (NOME_ARQUIVO_PDF.length < 4) NOME_ARQUIVO_PDF + "0000" else NOME_ARQUIVO_PDF,
                ".pdf",
                mContext.cacheDir
            )
            if (arquivoPDF.exists() && arquivoPDF.canWrite()) arquivoPDF.delete()
            fos = FileOutputStream(arquivoPDF)
            val pageSize = PageSize.A4
            // A4 (595 by 842 pt) with 20 pt margins on each side; the absolute positions on the
            // cover and closing pages are computed from these values.
            val document = Document(pageSize, 20f, 20f, 20f, 20f)
            val writer = PdfWriter.getInstance(document, fos)
            document.open()
            val locale = Locale("pt", "BR")
            val format = SimpleDateFormat("dd/MM/yyyy '" + mContext.resources.getString(R.string.at) + "' HH:mm", locale)
            val data = Date()
            // Direct content layer of the writer, used for text and shapes placed at absolute
            // coordinates over the flowing content.
            val cb = writer.directContent
            // The unchecked cast throws if obj is null or not a Usuario, which sends the whole
            // call to the failure result.
            val usuario = UsuarioDAO.getUsuario(mContext, mIdUser, mIdUser).obj as Usuario
            val tmCapa = CompartilharDAO.getCapaPDF(mContext)
            // Safe cast: any non-String or missing value becomes null, which selects the default
            // cover.
            val fraseFinalCapa = tmCapa?.obj as? String
            validaUsuario(usuario)
            validaEmpresa(usuario)
            val strData = format.format(data)
            val strVersao = mContext.resources.getString(R.string.divalentini_versao, Dispositivo.getVersaoApp(mContext)) + " • " + strData
            val phraseAppName = Phrase(strVersao, fontDisplay13GrafiteAtenuado)
            var logotipo: Image
            // When a cover URL string is present, its bitmap is fetched. A null bitmap, or one
            // that fails to compress, gives null and selects the composed default cover.
            val novoByteArray = toByteArrayBitmap(if (fraseFinalCapa != null) BitmapUtils.getFromURL(fraseFinalCapa) else null)
            if (novoByteArray == null) {
                val capa_vectorLogo = BitmapUtils.getBitmapFromVectorDrawable(mContext, R.drawable.shopping_bag)
                val byteArrayVectorCapa = toByteArrayBitmap(capa_vectorLogo)
                logotipo = Image.getInstance(byteArrayVectorCapa)
                // Scales the icon to 120 pt wide and keeps its aspect ratio. For example, a 240 pt
                // wide image gives a factor of 0.5, which is then applied to its height.
                val size = 120f
                val porcentagem = redimensionaImagemPelaLargura(size, logotipo.scaledWidth)
                logotipo.scaleAbsolute(120f, porcentagem * logotipo.scaledHeight)
                // Bottom edge of the icon is 842 - 350 - 20 = 472 pt above the page bottom, and
                // its x is three times the left margin, which is 60 pt.
                val posicao = pageSize.height - 350f - document.topMargin()
                logotipo.setAbsolutePosition(document.leftMargin() * 3, posicao)
                document.add(logotipo)
                // Writes the version and date rotated 90 degrees, at x 20 and y 602, along the
                // left edge of the cover.
                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, phraseAppName, document.leftMargin(), pageSize.height - 240, 90f)
                val inFrase = Phrase(mContext.resources.getString(R.string.frase_capa_In_pdf), fontDisplay36BlackBold)
                val endFrase = Phrase(mContext.resources.getString(R.string.frase_capa_End_pdf), fontDisplay46BlackBold)
                val text = Paragraph("", fontText25GrafiteBold)
                text.add(inFrase)
                text.add("\t ")
                text.add(endFrase)
                text.indentationLeft = 50f
                // Absolutely positioned images do not move the flowing text, so this 360 pt gap is
                // what pushes the headline below the icon.
                text.spacingBefore = 360f
                text.alignment = Element.ALIGN_LEFT
                document.add(text)
                val capaLogo = BitmapUtils.getBitmapFromVectorDrawable(mContext, R.drawable.logo_di_valentini_lateral_fundo_branco)
                val byteArrayLogo = toByteArrayBitmap(capaLogo)
                logotipo = Image.getInstance(byteArrayLogo)
                logotipo.scaleToFit(120f, 100f)
                // Aligns the second logo with the right and bottom margins, using its width after
                // scaleToFit(120, 100).
                logotipo.setAbsolutePosition(pageSize.width - logotipo.scaledWidth - document.rightMargin(), document.bottomMargin())
                document.add(logotipo)
            } else {
                logotipo = Image.getInstance(novoByteArray)
                // The supplied cover replaces the whole default layout. It is scaled to fit the
                // full page, ignoring margins, and anchored at the bottom-left corner.
                logotipo.scaleToFit(document.pageSize)
                logotipo.setAbsolutePosition(0f, 0f)
                document.add(logotipo)
            }
            document.newPage()
            val ITENS_POR_COLUNA = 2
            val ITENS_POR_LISTAVEL = 2
            // Outer grid with two cards per row, spanning 85% of the text width.
            val tab = PdfPTable(ITENS_POR_LISTAVEL)
            tab.defaultCell.border = Rectangle.NO_BORDER
            // On A4 each grid row is (842 - 95) / 2 = 373.5 pt high, so two rows of two cards fit
            // on a page.
            tab.defaultCell.fixedHeight = (pageSize.height - 95) / ITENS_POR_COLUNA
            tab.defaultCell.paddingBottom = 5f
            tab.defaultCell.paddingTop = 5f
            tab.defaultCell.paddingLeft = 8f
            tab.defaultCell.paddingRight = 8f
            tab.widthPercentage = 85f
            tab.paddingTop = 16f
            // Each product becomes a single-column nested table (ITENS_POR_LISTAVEL /
            // ITENS_POR_LISTAVEL is 1) that fills one cell of the outer grid. Its rows are the
            // image, the reference, the price paragraph (empty when prices are off), then either
            // the size list or the stock table.
            for (produto in mProdutos) {
                val tituloProduto = produto.referencia
                val titulo = Paragraph(tituloProduto, fontDisplay18BlackBold)
                var paragrafoPreco = Paragraph("")
                if (mPrecoSwitch) {
                    val formatado = StringUtils.formataDinheiro(produto.valor, locale)
                    paragrafoPreco = Paragraph(formatado, fontDisplay14PrecoBold)
                }
                val image: Image
                // A non-empty imagemCache is tried first, otherwise the imagem URL is loaded. Any
                // failure, such as a malformed or null URL, an unreachable host or unreadable
                // data, falls back to the bundled placeholder.
                image = try {
                    if (!TextUtils.isEmpty(produto.imagemCache)) {
                        Image.getInstance(produto.imagemCache)
                    } else {
                        val urlImagem =
                            URL(produto.imagem)
                        Image.getInstance(urlImagem)
                    }
                } catch (ex: Exception) {
                    val iconePlaceHolder = BitmapFactory.decodeResource(
                        mContext.resources,
                        R.drawable.logo_di_valentini_simbolo_fundo_branco
                    )
                    val placeHolderBytes = toByteArrayBitmap(iconePlaceHolder)
                    Image.getInstance(placeHolderBytes)
                }
                // PdfPCell(image, true) scales the image to fit the cell, and fixedHeight 200
                // bounds that area, so large images shrink rather than enlarge the card.
                val celulaImagem = PdfPCell(image, true)
                celulaImagem.fixedHeight = 200f
                celulaImagem.border = Rectangle.NO_BORDER
                celulaImagem.horizontalAlignment = Element.ALIGN_CENTER
                celulaImagem.verticalAlignment = Element.ALIGN_MIDDLE
                val celulaTitulo = PdfPCell(titulo)
                celulaTitulo.border = Rectangle.NO_BORDER
                celulaTitulo.paddingTop = 8f
                val itensProduto = PdfPTable(ITENS_POR_LISTAVEL / ITENS_POR_LISTAVEL)
                itensProduto.defaultCell.border = Rectangle.NO_BORDER
                itensProduto.addCell(celulaImagem)
                itensProduto.addCell(celulaTitulo)
                itensProduto.addCell(paragrafoPreco)
                var listaTamanhosFormatada: Paragraph

                // Without stock, each grade adds a bold count with the singular or plural size
                // label, followed by its numbers. A grade of P, M and G renders as "3 <plural
                // label>: P, M, G". A product with null grades gets no size row.
                if (!mEstoqueSwitch) {
                    if ((produto.grades != null)) {
                        listaTamanhosFormatada = Paragraph("", fontDisplay13Grafite)
                        val tamanhos = produto.grades!!
                        for (grade in tamanhos) {
                            if (grade.size > 1) {
                                listaTamanhosFormatada.add(Phrase(grade.size
                                        .toString() + " " + mContext.resources.getString(R.string.tamanhos).lowercase(
                                    Locale.getDefault()
                                ) + ": ", fontDisplay13BlackBold))
                            } else {
                                listaTamanhosFormatada.add(Phrase(grade.size
                                        .toString() + " " + mContext.resources.getString(R.string.tamanho).lowercase(
                                    Locale.getDefault()
                                ) + ": ", fontDisplay13BlackBold))
                            }
                            if (grade != null) {
                                for (tamanho in grade) {
                                    // The element whose index equals grade.size - 1 is written
                                    // without a trailing comma.
                                    if (grade.indexOf(tamanho) == grade.size - 1) {
                                        listaTamanhosFormatada.add(Phrase(tamanho.numero, fontDisplay13Black))
                                    } else {
                                        listaTamanhosFormatada.add(Phrase(tamanho.numero.toString() + ", ", fontDisplay13Black))
                                    }
                                }
                            }
                        }
                        itensProduto.addCell(listaTamanhosFormatada)
                    }
                }
                // With stock on, sizes go into a five-column table whose first row is a header
                // cell spanning all columns. headerRows = 1 repeats that header if the table
                // splits across pages. Each size becomes one cell, so a grade of seven sizes fills
                // one row of five plus two cells of the next.
                if (mEstoqueSwitch) {
                    val ITENS_LISTA_TAMANHOS = 5
                    val listaTamanhos = PdfPTable(ITENS_LISTA_TAMANHOS)
                    val tituloCelula = mContext.resources.getString(R.string.estoque) + ": "
                    val paragraphTam = Paragraph(tituloCelula, fontDisplay13BlackBold)
                    val celulaGrade = PdfPCell()
                    celulaGrade.addElement(paragraphTam)
                    celulaGrade.paddingBottom = 3f
                    celulaGrade.colspan = listaTamanhos.numberOfColumns
                    celulaGrade.border = Rectangle.NO_BORDER
                    listaTamanhos.defaultCell.border = Rectangle.NO_BORDER
                    listaTamanhos.addCell(celulaGrade)
                    listaTamanhos.headerRows = 1
                    if ((produto.grades != null)) {
                        val tamanhos = produto.grades!!
                        for (grade in tamanhos) {
                            if (grade != null) {
                                for (tamanho in grade) {
                                    var paragraphTams = Paragraph("")
                                    // numero and qtd share one centred paragraph, with the line
                                    // break placing the quantity under the size and leading 10
                                    // keeping them close.
                                    val numeroTamanho = Phrase(tamanho.numero + "\n", fontDisplay12GrafiteBold)
                                    val qtdTamanho = Phrase(tamanho.qtd.toString(), fontDisplay11Cinza)
                                    paragraphTams.add(numeroTamanho)
                                    paragraphTams.add(qtdTamanho)
                                    paragraphTams.leading = 10f
                                    paragraphTams.spacingAfter = 4f
                                    paragraphTams.alignment = Element.ALIGN_CENTER
                                    val celulaTam = PdfPCell()
                                    celulaTam.border = Rectangle.NO_BORDER
                                    // The cell has no border of its own; RoundedBorder draws the
                                    // outline each time iText lays the cell out.
                                    celulaTam.cellEvent = RoundedBorder()
                                    celulaGrade.paddingBottom = 3f
                                    celulaTam.addElement(paragraphTams)
                                    listaTamanhos.addCell(celulaTam)
                                }
                            }
                        }
                    } else {
                        // With null grades the unavailable notice goes into the card itself, and
                        // the stock table keeps only its header row.
                        val aviso = mContext.resources.getString(R.string.produto_indisponivel)
                        val msgProdutoIndisponivel = Paragraph(aviso, fontDisplay11Vermelho)
                        msgProdutoIndisponivel.setPaddingTop(5f)
                        itensProduto.addCell(msgProdutoIndisponivel)
                    }
                    // Pads the last partial row with default cells, because iText does not render
                    // an incomplete row.
                    listaTamanhos.completeRow()
                    itensProduto.addCell(listaTamanhos)
                    // A blank cell adds spacing below the stock table.
                    itensProduto.addCell(" ")
                }
                tab.addCell(itensProduto)
            }
            // Pads an odd final card with an empty cell so the last grid row is rendered.
            tab.completeRow()
            document.add(tab)
            // The closing page starts here, after the last grid row.
            document.newPage()
            document.add(Paragraph(" ", fontText25GrafiteBold))
            val agradecimentoFrase = Phrase(mContext.resources.getString(R.string.frase_encerramento_pdf), fontDisplay38BlackBold)
            val sub = Paragraph(mContext.getString(R.string.nos_vemos_em_breve), fontText29GrafiteBold)
            val footer = Paragraph("", fontText25GrafiteBold)
            footer.add(agradecimentoFrase)
            footer.add(sub)
            footer.spacingBefore = 100f
            footer.indentationLeft = 40f
            footer.alignment = Element.ALIGN_LEFT
            document.add(footer)
            // The 190 pt spacingBefore leaves room on the closing page, and the logos and contact
            // box below are positioned relative to where this paragraph ends.
            document.add(Paragraph(mContext.resources.getString(R.string.siganos_em_nossas_redes_sociais), fontDisplay15GrafiteAtenuado).also { it.indentationLeft = 40f }.also { it.spacingBefore = 190f })
            // getVerticalPosition(true) returns the y at which the next line would start. The
            // logos sit 60 pt below it and the contact box starts 75 pt below it.
            val yPosicaoLogosSociais = writer.getVerticalPosition(true)
            val logoFB = BitmapUtils.getBitmapFromVectorDrawable(mContext, R.drawable.facebook_logo_escuro)
            val byteArrayFB = toByteArrayBitmap(logoFB)
            logotipo = Image.getInstance(byteArrayFB)
            // Each social logo is scaled to 40 pt wide with its aspect ratio kept, then placed at
            // x 60, 120 and 180 on the same baseline.
            var size = 40f
            var porcentagem = redimensionaImagemPelaLargura(size, logotipo.scaledWidth)
            logotipo.scaleAbsolute(40f, porcentagem * logotipo.scaledHeight)
            logotipo.setAbsolutePosition(60f, yPosicaoLogosSociais - 60)
            document.add(logotipo)
            val logoTT = BitmapUtils.getBitmapFromVectorDrawable(mContext, R.drawable.twitter_logo_escuro)
            val byteArrayTT = toByteArrayBitmap(logoTT)
            logotipo = Image.getInstance(byteArrayTT)
            size = 40f
            porcentagem = redimensionaImagemPelaLargura(size, logotipo.scaledWidth)
            logotipo.scaleAbsolute(40f, porcentagem * logotipo.scaledHeight)
            logotipo.setAbsolutePosition(120f, yPosicaoLogosSociais - 60)
            document.add(logotipo)
            val logoIG = BitmapUtils.getBitmapFromVectorDrawable(mContext, R.drawable.logo_instagram_escuro)
            val byteArrayIG = toByteArrayBitmap(logoIG)
            logotipo = Image.getInstance(byteArrayIG)
            size = 40f
            porcentagem = redimensionaImagemPelaLargura(size, logotipo.scaledWidth)
            logotipo.scaleAbsolute(40f, porcentagem * logotipo.scaledHeight)
            logotipo.setAbsolutePosition(180f, yPosicaoLogosSociais - 60)

            document.add(logotipo)
            // Text for the contact box: nomeFantasia (empty when no company was found) and the
            // representative label, then email and phone in the white fonts.
            val dadosRepresentanteAntenor = Paragraph("", fontDisplay25White)
            dadosRepresentanteAntenor.add((nomeFantasia ?: "") + "\n")
            dadosRepresentanteAntenor.add(mContext.resources.getString(R.string.representante) + "\n")
            dadosRepresentanteAntenor.extraParagraphSpace = -10f
            dadosRepresentanteAntenor.indentationLeft = 60f
            dadosRepresentanteAntenor.spacingBefore = 20f
            val dadosAntenor = Paragraph("", fontDisplay21White)
            dadosAntenor.add(email + "\n")
            dadosAntenor.add(
                phone.toString()
            )
            dadosAntenor.extraParagraphSpace = -5f
            dadosAntenor.indentationLeft = 60f
            dadosAntenor.spacingBefore = 20f
            val yRetanguloDraw = yPosicaoLogosSociais - 75
            // The box spans 410 pt from the left page edge and 200 pt downward from
            // yRetanguloDraw. It is filled with colorGrafiteAtenuado and stroked, and the white
            // text is then drawn over it.
            val retanguloDados = Rectangle(0f, yRetanguloDraw.toFloat(), 410f, yRetanguloDraw.toFloat() - 200f)
            retanguloDados.backgroundColor = colorGrafiteAtenuado
            cb.rectangle(retanguloDados)
            cb.stroke()
            val ct = ColumnText(cb)
            // ColumnText only writes inside retanguloDados; text that does not fit is not placed.
            ct.setSimpleColumn(retanguloDados)
            ct.addElement(dadosRepresentanteAntenor)
            ct.addElement(dadosAntenor)
            ct.go()
            // Repeats the version and date line at the top of the closing page, 240 pt in from the
            // right edge.
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, phraseAppName, pageSize.width - 240, pageSize.height - document.topMargin(), 0f)
            document.close()
            // Page numbers are stamped in a second pass, because the total page count is only
            // known once the document has been closed and written.
            manipulatePdf(arquivoPDF, document)
            tm.codigo = 0
            tm.mensagem = mContext.getString(R.string.resultado_busca)
            tm.obj = arquivoPDF
            return tm
        } catch (e: Exception) {
            // On failure the stack trace becomes the message, and the output stream is closed if
            // it was opened. The partially written file stays in the cache directory.
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            val sStackTrace = sw.toString() // stack trace as a string
            try { fos?.close() } catch (ignored: Exception) { }
            tm.codigo = 1
            tm.mensagem = sStackTrace
            return tm
        }
    }

    /**
     * Compresses to JPEG at quality 100 and recycles the bitmap, so callers must not touch the
     * Bitmap afterwards. A null input or a compression error yields null.
     */
    private fun toByteArrayBitmap(bm: Bitmap?): ByteArray? {
        if (bm == null) return null
        return try {
            val stream = ByteArrayOutputStream()
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            bm.recycle()
            stream.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    /**
     * Cell event that draws a thin rounded outline on the background canvas, beneath the cell
     * content.
     */
    class RoundedBorder : PdfPCellEvent {
        override fun cellLayout(cell: PdfPCell, rect: Rectangle, canvas: Array<PdfContentByte>) {
            val gray = BaseColor(112,112,112)
            val cb = canvas[PdfPTable.BACKGROUNDCANVAS]
            // Inset by 1.5 pt on each side (hence width and height minus 3) with a 4 pt corner
            // radius, so neighbouring cells keep a visible gap between their outlines.
            cb.roundRectangle(rect.left + 1.5, rect.bottom + 1.5, rect.width - 3.0, rect.height - 3.0, 4.0)
            cb.setColorStroke(gray)
            cb.setLineWidth(0.2f)
            cb.stroke()
        }
    }
    /**
     * Only the first company in usuario.empresas is used, since the loop returns on its first
     * pass. With a null or empty list the fields stay untouched and a blank Empresa is returned.
     */
    private fun validaEmpresa(usuario: Usuario): Empresa {
        var empresa: Empresa
        val empresas = usuario.empresas
        if (empresas != null) {
            for (emp in empresas) {
                empresa = emp
                // Falls back to razaoSocial when nomeFantasia is empty, and to an empty string
                // when both are empty.
                nomeFantasia = if (TextUtils.isEmpty(empresa.nomeFantasia)) {
                    if (TextUtils.isEmpty(empresa.razaoSocial)) "" else empresa.razaoSocial
                } else {
                    empresa.nomeFantasia
                }
                // Only a value of exactly 14 characters is formatted. An empty value, or one of
                // any other length, becomes the representative label.
                cnpj = if (TextUtils.isEmpty(empresa.cnpj) || empresa.cnpj.length != 14) {
                    mContext.resources.getString(R.string.representante)
                } else {
                    StringUtils.formatCPFouCNPJ(empresa.cnpj).toString()
                }
                razaoSocial = if (TextUtils.isEmpty(empresa.razaoSocial)) "" else empresa.razaoSocial
                return empresa
            }
        }
        empresa = Empresa()
        empresa.razaoSocial = ""
        empresa.nomeFantasia = ""
        empresa.cnpj = ""
        return empresa
    }

    /**
     * Normalises empty email or telefone to an empty string, so the closing page never prints a
     * missing value. The phone is formatted only when present.
     */
    private fun validaUsuario(usuario: Usuario): Usuario {
        if (TextUtils.isEmpty(usuario.email)) {
            email = ""
        } else {
            email = usuario.email
        }
        if (TextUtils.isEmpty(usuario.telefone)) {
            phone = ""
        } else {
            phone = StringUtils.formataTelefone(usuario.telefone).toString()
        }
        return usuario
    }

    private fun String.capitalizeWords(): String =
        lowercase(Locale.getDefault()).split(" ").joinToString(" ") { it.capitalize() }.trimEnd()

    /**
     * Reads the closed file, then writes over the same path with a PdfStamper. PdfReader built
     * from a stream reads all of it into memory, which allows reopening the file for writing while
     * the reader is still in use.
     */
    @Throws(IOException::class, DocumentException::class)
    fun manipulatePdf(file: File, document: Document) {
        val reader = PdfReader(FileInputStream(file))

        val nOfPages = reader.numberOfPages
        val os = FileOutputStream(file)
        val stamper = PdfStamper(reader, os)
        var i = 0
        // Page numbering skips the cover (first) and closing (last) pages
        while (i++ < nOfPages) {
            val cb = stamper.getOverContent(i)
            // With 6 pages, pages 2 to 5 show "1 de 4" through "4 de 4", centred 20 pt above the
            // bottom edge.
            if (i != 1 && i != nOfPages) {
                ColumnText.showTextAligned(
                        cb, Element.ALIGN_CENTER,
                        Phrase(String.format("%s de %s", i - 1, nOfPages - 2), fontHelvetica),
                        document.pageSize.width / 2, 20f, 0f)
            }
        }
        stamper.close()
        reader.close()
    }

    private fun redimensionaImagemPelaAltura(percent: Float, img: Float): Float {
        return img / percent
    }

    /**
     * Scale factor that maps the current width to the desired one; callers multiply the height by
     * it to keep proportions.
     */
    private fun redimensionaImagemPelaLargura(larguraDesejada: Float, larguraAtual: Float): Float {
        return larguraDesejada / larguraAtual
    }

    /**
     * Copies the arguments and builds the colours and fonts. createFont reads the asset font files
     * here, so a missing file fails construction.
     */
    init {
        mContext = context
        mProdutos = produtos
        mPrecoSwitch = precoSwitch
        mEstoqueSwitch = estoqueSwitch
        mNome = nome
        mIdUser = idUser
        colorPreco = BaseColor(46, 182, 55)
        colorGrafite = BaseColor(60, 60, 60)
        colorGrafiteAtenuado = BaseColor(100, 100, 100)
        colorCinza = BaseColor(112, 112, 112)
        colorVermelho = BaseColor(226, 47, 47)
        bfDisplay = BaseFont.createFont("assets/fonts/SFCompactDisplay-Regular.otf", BaseFont.IDENTITY_H, true)
        bfText = BaseFont.createFont("assets/fonts/SFCompactText-Regular.otf", BaseFont.IDENTITY_H, true)
        fontHelvetica = FontFactory.getFont("HELVETICA", "UTF-8", true)
        fontDisplay46BlackBold = Font(bfDisplay, 46f, Font.BOLD, BaseColor.BLACK)
        fontDisplay38BlackBold = Font(bfDisplay, 38f, Font.BOLD, BaseColor.BLACK)
        fontDisplay36BlackBold = Font(bfDisplay, 36f, Font.BOLD, BaseColor.BLACK)
        fontDisplay18BlackBold = Font(bfDisplay, 16f, Font.BOLD, BaseColor.BLACK)
        fontDisplay13BlackBold = Font(bfDisplay, 13f, Font.BOLD, BaseColor.BLACK)
        fontDisplay13Black = Font(bfDisplay, 13f, Font.NORMAL, BaseColor.BLACK)
        fontDisplay25White = Font(bfDisplay, 25f, Font.NORMAL, BaseColor.WHITE)
        fontDisplay21White = Font(bfDisplay, 21f, Font.NORMAL, BaseColor.WHITE)
        fontText29GrafiteBold = Font(bfText, 29f, Font.BOLD, colorGrafite)
        fontText25GrafiteBold = Font(bfText, 25f, Font.BOLD, colorGrafite)
        fontDisplay13Grafite = Font(bfDisplay, 13f, Font.NORMAL, colorGrafite)
        fontDisplay12GrafiteBold = Font(bfDisplay, 12f, Font.BOLD, colorGrafite)
        fontDisplay15GrafiteAtenuado = Font(bfDisplay, 15f, Font.NORMAL, colorGrafiteAtenuado)
        fontDisplay13GrafiteAtenuado = Font(bfDisplay, 13f, Font.NORMAL, colorGrafiteAtenuado)
        fontDisplay14PrecoBold = Font(bfDisplay, 14f, Font.BOLD, colorPreco)
        fontDisplay11Vermelho = Font(bfDisplay, 11f, Font.NORMAL, colorVermelho)
        fontDisplay11Cinza = Font(bfDisplay, 11f, Font.NORMAL, colorCinza)
    }
}
