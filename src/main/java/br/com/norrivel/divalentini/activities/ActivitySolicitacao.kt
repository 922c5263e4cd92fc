/*
 * Shows one request (Solicitacao), either read-only when an existing one arrives in the
 * "solicitacao" extra, or as a new one built from the "categoria" and "tipo_solicitacao" extras,
 * where the user fills in client, quantity, note and attachments. onCreate lays out the screen
 * from the category type, the item settings and the status. onActivityResult turns the
 * client-picker, camera, video and document-picker results into state: the capture paths are set
 * in addAnexo before launch, and each new attachment becomes both a row in linearLayoutAnexos and
 * an entry in mFiles. salvarSolicitacao validates, confirms and hands mSolicitacao with mFiles to
 * SalvaSolicitacaoAsync.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.SolicitacaoDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.FileUtils
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Solicitacao

import kotlinx.android.synthetic.main.activity_solicitacao.*

import java.io.File
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ActivitySolicitacao : AppCompatActivity() {

    /**
     * Assigned in both branches of onCreate before any listener is set, so every handler can read
     * it; salvarSolicitacao writes observacao and quantidade into it just before sending.
     */
    private lateinit var mSolicitacao: Solicitacao
    /**
     * The capture paths are stored here before the camera or video app is launched, because the
     * result intent carries no path; onActivityResult reads them back to find the written file.
     * Both survive recreation through onSaveInstanceState and the restore at the top of onCreate.
     */
    private var photoPath: String? = null
    private var videoPath: String? = null

    /**
     * Distinct request codes; onActivityResult tells the four startActivityForResult flows apart
     * only by these values together with RESULT_OK.
     */
    private val RESULT_PICK_CLIENTE = 255
    private val RESULT_ANEXO_IMG_SOLICITACAO = 256
    private val RESULT_ANEXO_VIDEO_SOLICITACAO = 257
    private val RESULT_ANEXO_GALERIA = 258
    /**
     * Used for money formatting, the date formats, the capture file timestamps and the
     * minimum/maximum quantity messages.
     */
    private val mPtBR = Locale("pt", "BR")
    /**
     * Files attached in this session, kept in the same order as the rows appended to
     * linearLayoutAnexos; the delete handlers use an index in this list as the child index in the
     * layout, so both must grow and shrink together. The list is sent with the request and cleaned
     * up in onDestroy.
     */
    private val mFiles = ArrayList<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation savedInstanceState is null, so both paths stay null until addAnexo
        // sets them.
        photoPath = savedInstanceState?.getString("photoPath")
        videoPath = savedInstanceState?.getString("videoPath")
        setContentView(R.layout.activity_solicitacao)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        // An existing request is read-only: save and attach are hidden and the editable fields
        // disabled. A null parcel still yields an empty Solicitacao, so mSolicitacao is never left
        // unassigned.
        if (intent.hasExtra("solicitacao")) {
            mSolicitacao = intent.getParcelableExtra("solicitacao") ?: Solicitacao()
            actionBar?.title = "${getString(R.string.solicitacao)} #${mSolicitacao.idSolicitacao}"

            btnSalvar.visibility = View.GONE
            btnAddAnexo.visibility = View.GONE
            editTextObservacao.isEnabled = false
            editTextQuantidade.isEnabled = false
            textViewCliente.isEnabled = false
        } else {
            // A new request starts with quantity 1, which is the value written into
            // editTextQuantidade further down.
            mSolicitacao = Solicitacao()

            if (intent.hasExtra("categoria")) {
                mSolicitacao.categoria = intent.getParcelableExtra("categoria")
            }

            if (intent.hasExtra("tipo_solicitacao")) {
                mSolicitacao.tipoSolicitacao = intent.getParcelableExtra("tipo_solicitacao")
            }

            mSolicitacao.quantidade = 1
        }

        // TextUtils.isEmpty is also true for null, so a missing item or missing URL shows the
        // bundled logo; otherwise Glide loads the URL with a spinner placeholder and falls back to
        // the logo on error.
        if (TextUtils.isEmpty(mSolicitacao.tipoSolicitacao?.urlImagem)) {
            imageViewSolicitacao.setImageDrawable(
                AppCompatResources.getDrawable(applicationContext, R.drawable.logo_di_valentini_simbolo)
            )
        } else {
            GlideApp.with(applicationContext)
                .load(mSolicitacao.tipoSolicitacao?.urlImagem)
                .placeholder(R.drawable.loading_spinner)
                .error(R.drawable.logo_di_valentini_simbolo)
                .into(imageViewSolicitacao)
        }

        textViewTitulo.text = mSolicitacao.categoria?.titulo

        // Category type "D" has no value or quantity fields; attachments are offered only while
        // the request is still new (idSolicitacao 0L), matching the read-only branch above.
        if (mSolicitacao.categoria?.tipo == "D") {
            textViewSubtitulo.text = ""

            textViewValorTipo.visibility = View.GONE
            textViewValorTotalSolicitacao.visibility = View.GONE
            textViewTituloValorTotal.visibility = View.GONE
            editTextQuantidade.visibility = View.GONE
            textViewTituloQuantidadeObri.visibility = View.GONE
            textViewTituloQuantidade.visibility = View.GONE

            if (mSolicitacao.idSolicitacao == 0L) {
                btnAddAnexo.visibility = View.VISIBLE
                btnAddAnexo.isEnabled = true
            }
        } else {
            textViewSubtitulo.text = mSolicitacao.tipoSolicitacao?.titulo
            btnAddAnexo.visibility = View.GONE
            btnAddAnexo.isEnabled = false

            // The unit value is shown only when positive; a missing item counts as zero and also
            // hides the total fields.
            val valorProduto = (mSolicitacao.tipoSolicitacao?.valorProduto ?: BigDecimal(0))
            if (valorProduto > BigDecimal(0)) {
                textViewValorTipo.text = StringUtils.formataDinheiro(valorProduto, mPtBR)
                textViewValorTipo.visibility = View.VISIBLE
            } else {
                textViewValorTipo.visibility = View.GONE
                textViewValorTotalSolicitacao.visibility = View.GONE
                textViewTituloValorTotal.visibility = View.GONE
            }

            // The required-note marker is hidden only when an item exists and does not require a
            // note; with no item the marker stays visible.
            if (mSolicitacao.tipoSolicitacao != null && !mSolicitacao.tipoSolicitacao!!.observacaoObrigatoria) {
                textViewTituloObservacaoObri.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(mSolicitacao.tipoSolicitacao?.tituloObservacao)) {
                textViewTituloObservacao.text = mSolicitacao.tipoSolicitacao?.tituloObservacao
            }

            // Only an item that explicitly does not ask for a client removes the client fields;
            // with no item they stay in place.
            if (mSolicitacao.tipoSolicitacao != null && !mSolicitacao.tipoSolicitacao!!.informaCliente) {
                // Sem cliente a informar: reancora os campos seguintes e oculta os do cliente
                val set = ConstraintSet()
                set.clone(constraintMainContainer)

                // ConstraintSet.connect takes the margin in pixels, so these 16 are not
                // density-scaled.
                set.connect(R.id.textViewRegras, ConstraintSet.TOP, R.id.guideline, ConstraintSet.BOTTOM, 16)
                set.connect(R.id.vwHorizontalLine, ConstraintSet.TOP, R.id.guideline, ConstraintSet.BOTTOM, 16)
                set.connect(R.id.btnAddAnexo, ConstraintSet.TOP, R.id.guideline, ConstraintSet.BOTTOM, 16)

                set.applyTo(constraintMainContainer)

                textViewTituloCliente.visibility = View.GONE
                textViewTituloClienteObri.visibility = View.GONE
                textViewCliente.visibility = View.GONE
            }
        }

        // A client id of 0, or no client at all, means none is chosen yet and the text view keeps
        // its layout text.
        if ((mSolicitacao.cliente?.id ?: 0) != 0) {
            textViewCliente.text = mSolicitacao.cliente?.razaoSocial
        }

        // Quantities below 1 are raised to 1, so a stored 0 is displayed as 1.
        if (mSolicitacao.quantidade < 1) {
            mSolicitacao.quantidade = 1
        }

        editTextQuantidade.setText(mSolicitacao.quantidade.toString())

        // Initial total is unit value times quantity, e.g. 12.50 × 3 = 37.50, formatted for pt-BR;
        // it is only written when the unit value is positive, matching the visibility rule above.
        val valorProduto = (mSolicitacao.tipoSolicitacao?.valorProduto ?: BigDecimal(0))
        val valorTotal = valorProduto.multiply(BigDecimal(mSolicitacao.quantidade))
        if (valorProduto > BigDecimal(0)) {
            textViewValorTotalSolicitacao.text = StringUtils.formataDinheiro(valorTotal, mPtBR)
        }

        if (!TextUtils.isEmpty(mSolicitacao.observacao)) {
            editTextObservacao.setText(mSolicitacao.observacao)
        }

        // The status code only picks the background colour of the status box; any other value,
        // including null, gets cinzaFraco.
        if (mSolicitacao.status == "A") {
            containerObservacaoStatus.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.azulConcluido))
        } else if (mSolicitacao.status == "V") {
            containerObservacaoStatus.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorValor))
        } else if (mSolicitacao.status == "R") {
            containerObservacaoStatus.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.vermelhoReprovado))
        } else {
            containerObservacaoStatus.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.cinzaFraco))
        }

        // sdf formats the dispatch date without time, sdf2 formats the insertion date with hours
        // and minutes.
        val sdf = SimpleDateFormat("dd/MM/yyyy", mPtBR)
        val sdf2 = SimpleDateFormat("dd/MM/yyyy HH:mm", mPtBR)

        // Statuses "A" and "V" combine the status text with the dispatch date in their own format
        // strings; without a dispatch date, or for any other status, only descricaoStatus is
        // shown.
        if (mSolicitacao.status == "A" && mSolicitacao.dataEnvio != null) {
            textViewStatusSolicitacao.text = String.format(
                getString(R.string.x_previsao_de_envio_y),
                mSolicitacao.descricaoStatus,
                sdf.format(mSolicitacao.dataEnvio!!.time)
            )
        } else if (mSolicitacao.status == "V" && mSolicitacao.dataEnvio != null) {
            textViewStatusSolicitacao.text = String.format(
                getString(R.string.x_enviado_em_y),
                mSolicitacao.descricaoStatus,
                sdf.format(mSolicitacao.dataEnvio!!.time)
            )
        } else {
            textViewStatusSolicitacao.text = mSolicitacao.descricaoStatus
        }

        // Built as the insertion-date line, then a blank line, then the status note; with no
        // insertion date but a note, the text starts with the two newlines.
        var textoStatus = ""
        if (mSolicitacao.dataInsercao != null) {
            textoStatus = String.format(getString(R.string.solicitado_em_x), sdf2.format(mSolicitacao.dataInsercao?.time))
        }

        if (!TextUtils.isEmpty(mSolicitacao.observacaoStatus)) {
            textoStatus += "\n\n"
            textoStatus += mSolicitacao.observacaoStatus
        }

        textViewObservacaoStatus.text = textoStatus
        textViewObservacaoStatus.visibility = View.VISIBLE

        // A new request has no status yet, so the whole box is hidden even though its text was
        // filled above.
        if (mSolicitacao.idSolicitacao == 0L) {
            containerObservacaoStatus.visibility = View.GONE
        }

        // The item's observacaoFabrica is shown as the rules text only when non-empty; a missing
        // item hides it.
        if (TextUtils.isEmpty(mSolicitacao.tipoSolicitacao?.observacaoFabrica)) {
            textViewRegras.visibility = View.GONE
        } else {
            textViewRegras.text = mSolicitacao.tipoSolicitacao?.observacaoFabrica
            textViewRegras.visibility = View.VISIBLE
        }

        // Recomputes the total on every edit of the quantity; only afterTextChanged does any work.
        editTextQuantidade.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                val stringQuantidade = editable.toString()

                // With no item there is no unit value, so the total is left untouched.
                val valorProduto = mSolicitacao.tipoSolicitacao?.valorProduto
                if (valorProduto != null) {
                    try {
                        val quantidadeBigDecimal = BigDecimal(stringQuantidade.toDouble())
                        val valor = valorProduto.multiply(quantidadeBigDecimal)
                        textViewValorTotalSolicitacao.text = StringUtils.formataDinheiro(valor, mPtBR)
                    } catch (e: Exception) {
                        textViewValorTotalSolicitacao.text = "R$ 0,00"
                        e.printStackTrace()
                    }

                }
            }
        })

        // Taps on an existing request do nothing, because abreSelecaoCliente checks idSolicitacao
        // itself.
        textViewCliente.setOnClickListener {
            abreSelecaoCliente()
        }

        btnSalvar.setOnClickListener {
            salvarSolicitacao()
        }

        btnAddAnexo.setOnClickListener {
            addAnexo()
        }

        // Server attachments of an existing request become rows too, but are not added to mFiles
        // and their delete buttons are hidden, so they can neither be removed nor sent again.
        if (!mSolicitacao.anexos.isEmpty()) {
            for (anexo in mSolicitacao.anexos) {
                val containerNovoAnexo =
                    this.layoutInflater?.inflate(
                        R.layout.fragment_anexo_solicitacao,
                        linearLayoutAnexos,
                        false
                    )

                val mTextViewNomeArquivo = containerNovoAnexo?.findViewById<TextView>(R.id.textViewNomeArquivo)
                mTextViewNomeArquivo?.text = FileUtils.getNomeURL(anexo.urlAnexo ?: "")
                val extensao = FileUtils.getExtensao(anexo.urlAnexo!!)

                // Extensions mp4, 3gpp and mpeg, compared ignoring case, get a video icon;
                // anything else, including a null extension, is loaded by Glide as an image.
                if (extensao?.equals("mp4", true) == true || extensao?.equals("3gpp", true) == true || extensao?.equals("mpeg", true) == true) {
                    containerNovoAnexo?.findViewById<AppCompatImageView>(R.id.imageViewAnexoSolicitacao)?.setImageDrawable(
                        AppCompatResources.getDrawable(applicationContext, R.drawable.ic_videocam_accent_24dp)
                    )
                } else {
                    GlideApp.with(applicationContext)
                        .load(anexo.urlAnexo ?: "http://")
                        .placeholder(R.drawable.loading_spinner)
                        .error(R.drawable.logo_di_valentini_simbolo)
                        .into(containerNovoAnexo!!.findViewById<AppCompatImageView>(R.id.imageViewAnexoSolicitacao))

                }

                containerNovoAnexo?.findViewById<ImageButton>(R.id.btnExcluirAnexo)?.visibility = View.GONE

                val mBtnVisualizarAnexo = containerNovoAnexo?.findViewById<ImageButton>(R.id.btnVisualizarAnexo)
                // An empty URL only alerts; videos open ActivityVideoPlayer with "web" set to
                // true, everything else opens ActivityFullscreenImageGallery with a one-element
                // list; any exception from starting them becomes an alert.
                mBtnVisualizarAnexo?.setOnClickListener {
                    try {
                        if (TextUtils.isEmpty(anexo.urlAnexo)) {
                            val mensagem = getString(R.string.url_arquivo_nao_encontrada)
                            alert(mensagem)
                            return@setOnClickListener
                        }

                        if (extensao?.equals("mp4", true) == true || extensao?.equals("3gpp", true) == true || extensao?.equals("mpeg", true) == true) {
                            val intentTelaVideo = Intent(applicationContext, ActivityVideoPlayer::class.java)
                            intentTelaVideo.putExtra("web", true)
                            intentTelaVideo.putExtra("url_arquivo", anexo.urlAnexo)
                            startActivity(intentTelaVideo)
                        } else {
                            val intent = Intent(applicationContext, ActivityFullscreenImageGallery::class.java)
                            val imagens = ArrayList<String>()
                            imagens.add(anexo.urlAnexo!!)
                            intent.putStringArrayListExtra("imagens", imagens)
                            startActivity(intent)
                        }


                    } catch (e: Exception) {
                        e.printStackTrace()

                        val mensagem = e.localizedMessage
                        alert(mensagem)
                    }
                }

                linearLayoutAnexos.addView(containerNovoAnexo)
            }
        }

        // Only the exact value "1" swaps the Up arrow for a close icon; the button still just
        // finishes the activity.
        if (intent.hasExtra("close_times") && intent.getStringExtra("close_times") == "1") {
            actionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
        }

        // Hides the keyboard if some view already has focus; with no focused view nothing happens.
        escondeTeclado()
    }

    /**
     * Counterpart of the restore at the start of onCreate, so a capture still in progress survives
     * recreation of the activity.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoPath", photoPath)
        outState.putString("videoPath", videoPath)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes without setting a result, so the caller sees a cancelled result.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The picker returns the client as separate extras rebuilt into an Empresa; a missing
        // idCliente becomes 0.
        if (requestCode == RESULT_PICK_CLIENTE && resultCode == Activity.RESULT_OK && data != null) {
            val cliente = Empresa()
            cliente.id = data.getIntExtra("idCliente", 0)
            cliente.razaoSocial = data.getStringExtra("razaoSocial")
            cliente.cnpj = data.getStringExtra("cnpj")
            cliente.nomeFantasia = data.getStringExtra("nomeFantasia")
            cliente.logo = data.getStringExtra("logo")

            mSolicitacao.cliente = cliente
            textViewCliente.text = cliente.razaoSocial
        } else if (requestCode == RESULT_ANEXO_IMG_SOLICITACAO && resultCode == Activity.RESULT_OK) {
            try {
                // An empty path means no capture was prepared in this instance; a missing file
                // means the camera wrote nothing. Both alert and add no row.
                if (TextUtils.isEmpty(photoPath)) {
                    val mensagem = getString(R.string.caminho_arquivo_nao_encontrado)
                    alert(mensagem)
                    return
                }

                val file = File(photoPath!!)
                if (!file.exists()) {
                    val mensagem = getString(R.string.arquivo_nao_encontrado)
                    alert(mensagem)
                    return
                }

                val containerNovoAnexo =
                    this.layoutInflater?.inflate(
                        R.layout.fragment_anexo_solicitacao,
                        linearLayoutAnexos,
                        false
                    )

                // The cast throws if inflation gave null, which the outer catch turns into an
                // alert; after it succeeds, containerNovoAnexo is smart-cast to non-null for the
                // lines below.
                val mImageView = containerNovoAnexo?.findViewById(R.id.imageViewAnexoSolicitacao) as AppCompatImageView
                // The image is loaded by Glide, scaled down to the view's size.
                GlideApp.with(applicationContext).load(file).into(mImageView)
                containerNovoAnexo.findViewById<TextView>(R.id.textViewNomeArquivo).text = file.name

                val mBtnExcluirAnexo = containerNovoAnexo.findViewById<ImageButton>(R.id.btnExcluirAnexo)
                // Finds the first mFiles entry with the same file name and removes that index from
                // both mFiles and the layout. For example, with a.jpg and b.mp4 attached, deleting
                // b.mp4 finds index 1 and removes the second row. The captured file is then
                // deleted from disk if writable.
                mBtnExcluirAnexo.setOnClickListener {
                    var indexArquivo = -1
                    for ((index, mFile) in mFiles.withIndex()) {
                        if (mFile.name == file.name) {
                            indexArquivo = index
                            break
                        }
                    }

                    if (indexArquivo == -1) {
                        val mensagem = getString(R.string.arquivo_nao_encontrado)
                        alert(mensagem)
                    } else {
                        val arquivo = mFiles[indexArquivo]
                        mFiles.removeAt(indexArquivo)
                        linearLayoutAnexos.removeViewAt(indexArquivo)

                        if (arquivo.exists() && arquivo.canWrite()) {
                            arquivo.delete()
                        }
                    }
                }

                val mBtnVisualizarAnexo = containerNovoAnexo.findViewById<ImageButton>(R.id.btnVisualizarAnexo)
                mBtnVisualizarAnexo.setOnClickListener {
                    try {
                        // A FileProvider content URI with the read grant lets an outside viewer
                        // open a file in the app's own folder; if no viewer exists, the exception
                        // becomes an alert.
                        val uri = FileProvider.getUriForFile(
                            applicationContext,
                            "br.com.norrivel.divalentini.fileprovider",
                            file
                        )

                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(uri, contentResolver.getType(uri))
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()

                        val mensagem = e.localizedMessage
                        alert(mensagem)
                    }
                }

                // The row and the file are appended together, keeping list index and layout child
                // index aligned for the delete handlers.
                linearLayoutAnexos.addView(containerNovoAnexo)
                mFiles.add(file)
            } catch (e: Exception) {
                e.printStackTrace()

                val mensagem = e.localizedMessage
                alert(mensagem)
            }
        } else if (requestCode == RESULT_ANEXO_VIDEO_SOLICITACAO && resultCode == Activity.RESULT_OK) {
            try {
                if (TextUtils.isEmpty(videoPath)) {
                    val mensagem = getString(R.string.caminho_arquivo_nao_encontrado)
                    alert(mensagem)
                    return
                }

                val file = File(videoPath!!)
                if (!file.exists()) {
                    val mensagem = getString(R.string.arquivo_nao_encontrado)
                    alert(mensagem)
                    return
                }

                val containerNovoAnexo =
                    this.layoutInflater?.inflate(
                        R.layout.fragment_anexo_solicitacao,
                        linearLayoutAnexos,
                        false
                    )

                val mImageView = containerNovoAnexo?.findViewById(R.id.imageViewAnexoSolicitacao) as AppCompatImageView
                mImageView.setImageDrawable(
                    AppCompatResources.getDrawable(applicationContext, R.drawable.ic_videocam_accent_24dp)
                )
                containerNovoAnexo.findViewById<TextView>(R.id.textViewNomeArquivo).text = file.name

                val mBtnExcluirAnexo = containerNovoAnexo.findViewById<ImageButton>(R.id.btnExcluirAnexo)
                mBtnExcluirAnexo.setOnClickListener {
                    var indexArquivo = -1
                    for ((index, mFile) in mFiles.withIndex()) {
                        if (mFile.name == file.name) {
                            indexArquivo = index
                            break
                        }
                    }

                    if (indexArquivo == -1) {
                        val mensagem = getString(R.string.arquivo_nao_encontrado)
                        alert(mensagem)
                    } else {
                        val arquivo = mFiles[indexArquivo]
                        mFiles.removeAt(indexArquivo)
                        linearLayoutAnexos.removeViewAt(indexArquivo)

                        if (arquivo.exists() && arquivo.canWrite()) {
                            arquivo.delete()
                        }
                    }
                }

                val mBtnVisualizarAnexo = containerNovoAnexo.findViewById<ImageButton>(R.id.btnVisualizarAnexo)
                mBtnVisualizarAnexo.setOnClickListener {
                    try {
                        val uri = FileProvider.getUriForFile(
                            applicationContext,
                            "br.com.norrivel.divalentini.fileprovider",
                            file
                        )

                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(uri, contentResolver.getType(uri))
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()

                        val mensagem = e.localizedMessage
                        alert(mensagem)
                    }
                }

                linearLayoutAnexos.addView(containerNovoAnexo)
                mFiles.add(file)
            } catch (e: Exception) {
                e.printStackTrace()

                val mensagem = e.localizedMessage
                alert(mensagem)
            }
        } else if (requestCode == RESULT_ANEXO_GALERIA && resultCode == Activity.RESULT_OK) {
            try {
                val uri = data?.data
                if (uri != null) {
                    // FileUtils.getPath turns the picked content URI into a filesystem path; an
                    // empty result alerts and adds nothing.
                    val path = FileUtils.getPath(this, uri)

                    if (TextUtils.isEmpty(path)) {
                        val mensagem = getString(R.string.caminho_arquivo_nao_encontrado)
                        alert(mensagem)
                        return
                    }

                    val file = File(path!!)
                    if (!file.exists()) {
                        val mensagem = getString(R.string.arquivo_nao_encontrado)
                        alert(mensagem)
                        return
                    }

                    val extensao = FileUtils.getExtensao(path)

                    val containerNovoAnexo =
                        this.layoutInflater?.inflate(
                            R.layout.fragment_anexo_solicitacao,
                            linearLayoutAnexos,
                            false
                        )

                    // The picked file's extension alone decides between the video icon and a Glide
                    // thumbnail, with the same three video extensions as above.
                    if (extensao?.equals("mp4", true) == true || extensao?.equals("3gpp", true) == true || extensao?.equals("mpeg", true) == true) {
                        val mImageView = containerNovoAnexo?.findViewById(R.id.imageViewAnexoSolicitacao) as AppCompatImageView
                        mImageView.setImageDrawable(
                            AppCompatResources.getDrawable(applicationContext, R.drawable.ic_videocam_accent_24dp)
                        )
                    } else {
                        val mImageView = containerNovoAnexo?.findViewById(R.id.imageViewAnexoSolicitacao) as AppCompatImageView
                        GlideApp.with(applicationContext).load(file).into(mImageView)
                    }

                    containerNovoAnexo.findViewById<TextView>(R.id.textViewNomeArquivo).text = file.name

                    // Removes the row and list entry the same way as the camera rows, but leaves
                    // the picked file on disk.
                    containerNovoAnexo.findViewById<ImageButton>(R.id.btnExcluirAnexo).setOnClickListener {
                        var indexArquivo = -1
                        for ((index, mFile) in mFiles.withIndex()) {
                            if (mFile.name == file.name) {
                                indexArquivo = index
                                break
                            }
                        }

                        if (indexArquivo == -1) {
                            val mensagem = getString(R.string.arquivo_nao_encontrado)
                            alert(mensagem)
                        } else {
                            mFiles.removeAt(indexArquivo)
                            linearLayoutAnexos.removeViewAt(indexArquivo)
                        }
                    }

                    // The viewer gets the original picked URI rather than a FileProvider URI.
                    containerNovoAnexo.findViewById<ImageButton>(R.id.btnVisualizarAnexo).setOnClickListener {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setDataAndType(uri, contentResolver.getType(uri))
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()

                            val mensagem = e.localizedMessage
                            alert(mensagem)
                        }
                    }

                    linearLayoutAnexos.addView(containerNovoAnexo)
                    mFiles.add(file)
                } else {
                    val mensagem = getString(R.string.arquivo_nao_encontrado)
                    alert(mensagem)
                }
            } catch (e: Exception) {
                e.printStackTrace()

                val mensagem = e.localizedMessage
                alert(mensagem)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // All results must be granted, and addAnexo checks all three permissions again before
            // opening the menu.
            Keys.SOLICITA_PERMISSOES -> {
                // An empty grantResults, which happens when the request is interrupted, counts as
                // a refusal and shows the permission message.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    addAnexo()
                } else {

                    AlertDialog.Builder(this)
                        .setTitle(R.string.atencao)
                        .setMessage(R.string.no_camera_or_file_permission)
                        .setPositiveButton(R.string.entendido, null)
                        .show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The files this screen made (camera captures in the app's own folder, copies in the cache)
     * are deleted here, whether or not the request was saved, unless the screen is only being
     * recreated for a configuration change; the user's gallery files are kept.
     */
    override fun onDestroy() {
        if (!isChangingConfigurations && !mFiles.isEmpty()) {
            for (file in mFiles) {
                try {
                    // Camera files live in getExternalFilesDir(DIRECTORY_PICTURES), which lies
                    // under getExternalFilesDir(null), so they match the second prefix; when
                    // external storage is unavailable that prefix falls back to cacheDir. Files
                    // picked from elsewhere match neither prefix and are kept.
                    if (file.exists() && file.canWrite() && (file.path.startsWith(cacheDir.path) || file.path.startsWith(getExternalFilesDir(null)?.path ?: cacheDir.path))) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        super.onDestroy()
    }

    private fun abreSelecaoCliente() {
        // Only a new request (idSolicitacao 0L) opens the client picker; its answer comes back
        // through RESULT_PICK_CLIENTE in onActivityResult.
        if (mSolicitacao.idSolicitacao == 0L) {
            val intentSelecaoCliente = Intent(applicationContext, ActivitySelecaoCliente::class.java)
            startActivityForResult(intentSelecaoCliente, RESULT_PICK_CLIENTE)
        }
    }

    private fun salvarSolicitacao() {
        // The note is copied first so the required-note check reads the current text; checks then
        // run in order and the first failure alerts and returns.
        mSolicitacao.observacao = editTextObservacao.text.toString()

        if (mSolicitacao.categoria == null) {
            val mensagem = getString(R.string.categoria_de_solicitacao_nao_encontrada)
            alert(mensagem)
            return
        }

        // Categories other than "D" need an item; "D" can be sent without one.
        if (mSolicitacao.categoria?.tipo != "D" && mSolicitacao.tipoSolicitacao == null) {
            val mensagem = getString(R.string.item_da_solicitacao_nao_encontrado)
            alert(mensagem)
            return
        }

        // A client is required for category "D" or when the item asks for one.
        if ((mSolicitacao.categoria?.tipo == "D" || mSolicitacao.tipoSolicitacao?.informaCliente == true) && mSolicitacao.cliente == null) {
            val mensagem = getString(R.string.cliente_e_obrigatorio)
            alert(mensagem)
            return
        }

        if ((mSolicitacao.categoria?.tipo == "D" || mSolicitacao.tipoSolicitacao?.observacaoObrigatoria == true) && TextUtils.isEmpty(
                mSolicitacao.observacao
            )
        ) {
            val mensagem = getString(R.string.observacao_e_obrigatoria)
            alert(mensagem)
            return
        }

        // An empty quantity alerts; otherwise it is parsed as a double, and unparseable text is
        // caught as NumberFormatException below.
        val stringQuantidade = editTextQuantidade.text.toString()
        if (TextUtils.isEmpty(stringQuantidade)) {
            val mensagem = getString(R.string.quantidade_e_obrigatoria)
            alert(mensagem)
        } else {
            try {
                val quantidade = BigDecimal(stringQuantidade.toDouble())
                // Without an item the limits default to 1 and 99999999; the limits are not checked
                // for category "D".
                val valorQuantidadeMinimaInt = mSolicitacao.tipoSolicitacao?.quantidadeMinima ?: 1
                val valorQuantidadeMinima = BigDecimal(valorQuantidadeMinimaInt)
                val valorQuantidadeMaximaInt = mSolicitacao.tipoSolicitacao?.quantidadeMaxima ?: 99999999
                val valorQuantidadeMaxima = BigDecimal(valorQuantidadeMaximaInt)

                if (quantidade <= BigDecimal.ZERO) {
                    val mensagem = getString(R.string.quantidade_maio_zero)
                    alert(mensagem)

                    return
                }

                // For example, with a minimum of 5 and an input of 3, the message is formatted
                // with "5" and the request is not sent.
                if (mSolicitacao.categoria?.tipo != "D" && quantidade < valorQuantidadeMinima) {
                    val mensagem = getString(R.string.quantidade_minima_x_nao_atingida)
                    val mensagemFormatada = String.format(mPtBR, mensagem, valorQuantidadeMinima.toString())

                    alert(mensagemFormatada)
                    return
                }

                if (mSolicitacao.categoria?.tipo != "D" && quantidade > valorQuantidadeMaxima) {
                    val mensagem = getString(R.string.quantidade_maxima_x_ultrapassada)
                    val mensagemFormatada = String.format(mPtBR, mensagem, valorQuantidadeMaxima.toString())

                    alert(mensagemFormatada)
                    return
                }

                // intValueExact throws ArithmeticException for fractions such as 2.5, which the
                // generic catch shows as an alert with the exception's message.
                mSolicitacao.quantidade = quantidade.intValueExact()

                // Nothing is sent until the user confirms; confirming starts SalvaSolicitacaoAsync
                // with the validated mSolicitacao.
                AlertDialog.Builder(this)
                    .setTitle(R.string.atencao)
                    .setMessage(R.string.voce_deseja_enviar_solicitacao)
                    .setNegativeButton(R.string.cancelar, null)
                    .setPositiveButton(R.string.confirmar) { _, _ ->
                        val solicitacaoAsync = SalvaSolicitacaoAsync(this)
                        solicitacaoAsync.execute(mSolicitacao)
                    }
                    .create()
                    .show()
            } catch (e: NumberFormatException) {
                val mensagem = getString(R.string.numero_invalido_quantidade)
                alert(mensagem)
            } catch (e: Exception) {
                val mensagem = e.localizedMessage
                alert(mensagem)
            }
        }
    }

    private fun addAnexo() {
        // Verifica as permissões de câmera e de leitura/escrita de arquivos.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The four labels map to positions 0 to 3 in the when below; position 3 only dismisses
            // the dialog.
            val items = arrayOf<CharSequence>(
                getString(R.string.tirar_foto),
                getString(R.string.gravar_video),
                getString(R.string.escolher_da_galeria),
                getString(R.string.cancelar)
            )

            AlertDialog.Builder(this)
                .setTitle(R.string.escolha_uma_opcao_abaixo)
                .setItems(items) { dialog, whichButton ->
                    when (whichButton) {
                        0 -> {
                            try {
                                // The photo file is created before launch in the app's external
                                // pictures folder, named with a timestamp prefix; its path is
                                // stored in photoPath and its FileProvider URI passed as
                                // EXTRA_OUTPUT, so the camera writes the full image there.
                                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                                val storageDir =
                                    getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                val timeStamp =
                                    SimpleDateFormat("ddMMyyyy_HHmmss", mPtBR).format(Date())
                                val photoFile = File.createTempFile(
                                    "JPEG_${timeStamp}_",
                                    ".jpg",
                                    storageDir
                                )

                                photoPath = photoFile.path
                                val photoUri = FileProvider.getUriForFile(
                                    applicationContext,
                                    "br.com.norrivel.divalentini.fileprovider",
                                    photoFile
                                )

                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                // resolveActivity returns null when no app handles the capture
                                // intent; an exception while creating the file is only printed,
                                // with no alert.
                                if (takePictureIntent.resolveActivity(packageManager) != null) {
                                    startActivityForResult(takePictureIntent, RESULT_ANEXO_IMG_SOLICITACAO)
                                } else {
                                    val mensagem = getString(R.string.nenhuma_camera_encontrado)
                                    alert(mensagem)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        1 -> {
                            try {
                                // Same preparation as the photo, with a .mp4 temp file in the same
                                // pictures folder, a 30-second limit and EXTRA_VIDEO_QUALITY 0,
                                // the low-quality setting.
                                val takeVideoIntent =
                                    Intent(MediaStore.ACTION_VIDEO_CAPTURE)

                                val storageDir =
                                    getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                val timeStamp =
                                    SimpleDateFormat("ddMMyyyy_HHmmss", mPtBR).format(Date())
                                val videoFile = File.createTempFile(
                                    "MP4_${timeStamp}_",
                                    ".mp4",
                                    storageDir
                                )

                                videoPath = videoFile.path
                                val videoUri = FileProvider.getUriForFile(
                                    applicationContext,
                                    "br.com.norrivel.divalentini.fileprovider",
                                    videoFile
                                )

                                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri)
                                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30)
                                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
                                takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                if (takeVideoIntent.resolveActivity(packageManager) != null) {
                                    startActivityForResult(takeVideoIntent, RESULT_ANEXO_VIDEO_SOLICITACAO)
                                } else {
                                    val mensagem = getString(R.string.nenhuma_camera_encontrado)
                                    alert(mensagem)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        2 -> {
                            val intentGaleria =
                                Intent(Intent.ACTION_OPEN_DOCUMENT)
                            intentGaleria.addCategory(Intent.CATEGORY_OPENABLE)
                            intentGaleria.type = "image/*"

                            val mimeTypes = arrayOf("image/*", "video/*")
                            intentGaleria.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

                            if (intentGaleria.resolveActivity(packageManager) != null) {
                                startActivityForResult(intentGaleria, RESULT_ANEXO_GALERIA)
                            } else {
                                val mensagem = getString(R.string.nenhum_app_galeria_encontrado)
                                alert(mensagem)
                            }
                        }

                        else -> dialog.dismiss()
                    }
                }
                .create()
                .show()
        } else {
            requestPermissions()
        }
    }

    private fun requestPermissions() {
        // The request code Keys.SOLICITA_PERMISSOES is the one onRequestPermissionsResult matches
        // before calling addAnexo again.
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The request is made unless all three permissions report that a rationale should be
        // shown. In that case the rationale is shown first and the request follows.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, Keys.SOLICITA_PERMISSOES)
        } else {
            // Passes the same message, permissions and request code to explicaEPedePermissoes.
            explicaEPedePermissoes(R.string.no_camera_or_file_permission, permissions, Keys.SOLICITA_PERMISSOES)
        }
    }

    /**
     * Shows a modal alert with a single button; a null message, as from a localizedMessage, gives
     * a dialog with only the title.
     */
    private fun alert(mensagem: String?) {
        val mAlerta: AlertDialog.Builder = AlertDialog.Builder(this)
        mAlerta.setTitle(R.string.atencao)
        mAlerta.setMessage(mensagem)
        mAlerta.setPositiveButton(R.string.entendido) { dialog, _ ->
            dialog?.dismiss()
        }
        val alerta: AlertDialog = mAlerta.create()
        alerta.show()
    }

    private fun escondeTeclado() {
        val view = this.currentFocus
        if (view != null) {
            val imm: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                // The token comes from the currently focused view, so the keyboard is hidden for
                // that window only.
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (aEx: Exception) {
                aEx.printStackTrace()
            }
        }
    }

    /**
     * Holds the activity only weakly, so a running save does not keep a destroyed activity alive.
     * It shows a progress dialog, inserts the request through SolicitacaoDAO off the main thread
     * and then finishes or alerts.
     */
    private class SalvaSolicitacaoAsync(activity: ActivitySolicitacao) : AsyncTask<Any, Void, TranslateMessage?>() {
        private var mDialog: ProgressDialog? = null
        private val mActivityRef = WeakReference(activity)

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = mActivityRef.get()
            if (activity != null) {
                // The dialog is only created when the activity is still alive; the keyboard is
                // hidden so it does not cover the progress dialog.
                mDialog = ProgressDialog(activity)
                mDialog!!.isIndeterminate = true
                mDialog!!.setTitle(R.string.aguarde)
                mDialog!!.setMessage(activity.getText(R.string.salvando_informacoes))
                mDialog!!.show()

                activity.escondeTeclado()
            }
        }

        /**
         * Expects the Solicitacao as the first parameter; it also reads activity.mFiles from the
         * background thread. With no parameters or a gone activity, it returns null.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            var retorno: TranslateMessage? = null

            val activity = mActivityRef.get()
            if (activity != null && params.isNotEmpty()) {
                val solicitacao = params[0] as Solicitacao

                val context = activity.applicationContext
                retorno = SolicitacaoDAO.insertSolicitacao(context, solicitacao, activity.mFiles)
            }

            return retorno
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val activity = mActivityRef.get()
            if (activity != null && result != null) {

                if (mDialog != null) {
                    mDialog!!.dismiss()
                }
                mDialog = null

                // Code 0 finishes with RESULT_OK and the server message in the "mensagem" extra;
                // any other code shows the message and keeps the screen open, so the user can try
                // again.
                if (result.codigo == 0) {
                    val i = Intent()
                    i.putExtra("mensagem", result.mensagem)
                    activity.setResult(Activity.RESULT_OK, i)
                    activity.finish()
                } else {
                    activity.alert(result.mensagem)
                }
            }
        }
    }
}
