/*
 * Shows the details of one order whose id comes from the launching intent. CarregaPedidoAsync
 * loads the order through PedidoDAO in the background, then on the UI thread fills the header,
 * builds a numbered timeline of its steps and adds one card per item with its size grid. Sharing
 * first renders the scroll view's full content to a bitmap and writes it as a JPEG on a plain
 * thread. GeraPdfAsyncTask then turns that JPEG into a PDF and starts a send intent. Both tasks
 * hold the activity through a WeakReference, skip their work once it is gone, and read view fields
 * that onCreate assigns.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.PedidoDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Pedido
import br.com.norrivel.divalentini.reports.CompartilhaPedidoDetalhesPDF
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class ActivityPedidoDetalhes : AppCompatActivity() {

    /**
     * Read from the "idPedido" extra in onCreate; when the extra is absent it stays null and
     * doInBackground passes an empty string to the DAO instead.
     */
    private var idPedido: String? = null
    /**
     * Shared by the currency formatting and the date format, so amounts come out with comma
     * decimals and dot grouping.
     */
    private val ptBR = Locale("pt", "BR")

    private var textViewCNPJ: TextView? = null
    private var textViewFantasia: TextView? = null
    private var textViewLabelTitulo: TextView? = null
    private var textViewMensagemPedidoDetalhes: TextView? = null
    private var textViewQtdPares: TextView? = null
    private var textViewNF: TextView? = null
    private var textViewMarca: TextView? = null
    private var textViewValorPedido: TextView? = null
    /**
     * Formats step dates as two-digit day, two-digit month and four-digit year, slash separated.
     */
    private val sdf = SimpleDateFormat("dd/MM/yyyy", ptBR)
    /**
     * Stays null until CarregaPedidoAsync.onPostExecute takes the success branch and assigns the
     * loaded order.
     */
    private var pedido: Pedido? = null
    private var linearLayoutTimeline: LinearLayout? = null
    private var linearLayoutItensPedido: LinearLayout? = null
    private var scrollViewPedidoDetalhes: ScrollView? = null
    private var progressBarPedidoDetalhes: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pedido_detalhes)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        textViewLabelTitulo = findViewById(R.id.textViewLabelTitulo)
        textViewCNPJ = findViewById(R.id.textViewCNPJ)
        textViewFantasia = findViewById(R.id.textViewFantasia)
        linearLayoutTimeline = findViewById(R.id.linearLayoutTimeline)
        textViewMensagemPedidoDetalhes = findViewById(R.id.textViewMensagemPedidoDetalhes)
        textViewQtdPares = findViewById(R.id.textViewQtdPares)
        textViewValorPedido = findViewById(R.id.textViewValorPedido)
        textViewNF = findViewById(R.id.textViewNF)
        textViewMarca = findViewById(R.id.textViewMarca)
        scrollViewPedidoDetalhes = findViewById(R.id.scrollViewPedidoDetalhes)
        progressBarPedidoDetalhes = findViewById(R.id.progressBarPedidoDetalhes)
        linearLayoutItensPedido = findViewById(R.id.linearLayoutItensPedido)

        // Needs to run before the task below, whose only parameter is this id.
        idPedido = intent.getStringExtra("idPedido")

        // The task's onPreExecute hides the message and scroll view and shows the progress bar
        // until the result has been rendered.
        CarregaPedidoAsync(this).execute(idPedido)


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean  {
        // This menu supplies the btn_compartilhar item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_pdf_viewer, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Share and home act first and then defer to super; any other item is consumed by returning
     * true without reaching super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.btn_compartilhar -> {
                compartilhar()
                return super.onOptionsItemSelected(item)
            }
            android.R.id.home -> {
                finish()
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Both the direct request and the rationale path use Keys.SOLICITA_PERMISSOES, so every answer
     * comes back through onRequestPermissionsResult.
     */
    private fun requestPermission() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        // Permissions are requested directly unless the system says a rationale should be shown
        // for both of them; in that case the rationale is shown first and then they are requested.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, Keys.SOLICITA_PERMISSOES)
        } else {
            // The extension receives the explanation text, the same permission array and the same
            // request code.
            explicaEPedePermissoes(R.string.no_sd_permission, permissions, Keys.SOLICITA_PERMISSOES)
        }
    }

    /**
     * Only the first grant result, which is write storage in the order requestPermission uses,
     * decides whether sharing is retried. compartilhar then checks both permissions again and asks
     * once more if either is still missing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            Keys.SOLICITA_PERMISSOES -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    compartilhar()
                } else {
                    AlertDialog.Builder(this@ActivityPedidoDetalhes)
                            .setTitle(R.string.atencao)
                            .setMessage(R.string.no_sd_permission)
                            .setPositiveButton(R.string.entendido, null)
                            .show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Entry point for sharing, reached from the menu and again after permissions are granted. It
     * does nothing visible until both storage permissions are held.
     */
    private fun compartilhar() {
        val permissionCheck = ContextCompat.checkSelfPermission(this@ActivityPedidoDetalhes, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionCheck2 = ContextCompat.checkSelfPermission(this@ActivityPedidoDetalhes, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
            try {
                // The scroll view's first child holds the whole page, so its height covers content
                // scrolled out of view. The scroll view's own size is used only when it has no
                // child.
                val heightScroll = if (scrollViewPedidoDetalhes!!.childCount > 0) {
                    scrollViewPedidoDetalhes!!.getChildAt(0).height
                } else {
                    scrollViewPedidoDetalhes!!.height
                }

                val widthScroll = if (scrollViewPedidoDetalhes!!.childCount > 0) {
                    scrollViewPedidoDetalhes!!.getChildAt(0).width
                } else {
                    scrollViewPedidoDetalhes!!.width
                }
                // ARGB_8888 takes four bytes per pixel, so content of 1080 by 5000 pixels needs
                // about 21.6 MB. A zero width or height makes createBitmap throw, which the outer
                // catch reports as a toast.
                val bitmap = Bitmap.createBitmap(widthScroll, heightScroll, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // JPEG has no alpha channel, so the canvas is filled white before drawing the view
                // hierarchy onto it.
                canvas.drawColor(Color.WHITE)
                scrollViewPedidoDetalhes!!.draw(canvas)
                // Compressing and writing the file happen off the UI thread. The cache file has a
                // fixed name, so each share overwrites the previous image.
                Thread {
                    try {
                        val tempFile = File(this@ActivityPedidoDetalhes.cacheDir, "compartilhar.jpeg")
                        val fos = FileOutputStream(tempFile)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                        fos.flush()
                        fos.close()
                        // The bitmap is no longer needed once it has been compressed to disk, so
                        // its pixel memory is released right away.
                        bitmap.recycle()
                        System.gc()
                        // AsyncTask.execute must be called on the main thread, so the PDF task is
                        // started through runOnUiThread.
                        runOnUiThread { GeraPdfAsyncTask(this@ActivityPedidoDetalhes).execute(tempFile) }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        // A toast cannot be shown from this worker thread, so errors are posted
                        // back to the UI thread.
                        runOnUiThread { Toast.makeText(applicationContext, ex.localizedMessage, Toast.LENGTH_LONG).show() }
                    }
                }.start()
            } catch (ex: Exception) {
                ex.printStackTrace()
                Toast.makeText(applicationContext, ex.localizedMessage, Toast.LENGTH_LONG).show()
            }
        } else {
            requestPermission()
        }
    }

    /**
     * Converts the captured JPEG into a PDF behind a modal progress dialog, then offers the PDF to
     * other apps.
     */
    private class GeraPdfAsyncTask(actFav: ActivityPedidoDetalhes) : AsyncTask<Any, Any, TranslateMessage>() {
        /**
         * Written only when doInBackground catches an exception; onPostExecute shows it when there
         * is no result message.
         */
        var mensagemErro: String? = null
        var progressDialog: ProgressDialog? = null

        private val ref: WeakReference<ActivityPedidoDetalhes>

        init {
            this.ref = WeakReference(actFav)
        }

        /**
         * The dialog is indeterminate and cannot be cancelled, so the user waits until
         * onPostExecute dismisses it.
         */
        override fun onPreExecute() {
            val context = ref.get()
            if (context != null) {
                try {
                    progressDialog = ProgressDialog(context)
                    progressDialog!!.setTitle(R.string.aguarde)
                    progressDialog!!.setMessage(context.getText(R.string.gerando_pdf))
                    progressDialog!!.isIndeterminate = true
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.show()
                } catch (ex: Exception) {
                    Toast.makeText(context.applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
                }

            }
        }

        /**
         * The single parameter is the JPEG written by compartilhar. The call returns null when the
         * activity is gone or when generation throws, and in that second case the exception
         * message is kept.
         */
        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val context = ref.get()
            if (context != null) {
                try {
                    val f = params[0] as File
                    val pdf = CompartilhaPedidoDetalhesPDF(context.applicationContext, f)
                    return pdf.gerarArquivo()
                } catch (ex: Exception) {
                    mensagemErro = ex.localizedMessage
                }

            }
            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val context = ref.get()
            if (context != null) {
                progressDialog?.dismiss()
                progressDialog = null
                try {
                    // A result code of 0 counts as success, and the result object is then used as
                    // the generated PDF file.
                    if (result != null && result.codigo == 0) {
                        // The file is exposed through a FileProvider content URI. The read-grant
                        // flag lets the receiving app open it without storage permission of its
                        // own.
                        val uri = FileProvider.getUriForFile(context.applicationContext, "br.com.norrivel.divalentini.fileprovider", result.obj as File)
                        val share = Intent(Intent.ACTION_SEND)
                        share.putExtra(Intent.EXTRA_STREAM, uri)
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        share.type = "application/pdf"
                        context.startActivity(share)
                    } else {
                        // On failure the result's own message is preferred, falling back to the
                        // exception message captured in doInBackground.
                        Toast.makeText(context.applicationContext, result?.mensagem ?: mensagemErro, Toast.LENGTH_SHORT).show()
                    }
                } catch (ex: Exception) {
                    Toast.makeText(context.applicationContext, ex.toString(), Toast.LENGTH_LONG).show()
                }

            }
        }
    }

    /**
     * Loads the order off the UI thread and then builds every view of the screen from it.
     */
    private class CarregaPedidoAsync(act: ActivityPedidoDetalhes) : AsyncTask<String, Void, String>() {
        private val ref: WeakReference<ActivityPedidoDetalhes>
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask orders these calls, so the
         * result is visible to the UI thread.
         */
        private var tm: TranslateMessage? = null

        init {
            this.ref = WeakReference(act)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = ref.get()
            if (activity != null && activity.applicationContext != null) {
                activity.textViewMensagemPedidoDetalhes?.visibility = View.GONE
                activity.scrollViewPedidoDetalhes?.visibility = View.GONE
                activity.progressBarPedidoDetalhes?.visibility = View.VISIBLE
            }
        }

        /**
         * A code above zero means the load failed and only the message is shown. Any other outcome
         * is treated as success and rendered in full.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            val activity = ref.get()
            val ac = activity?.applicationContext
            if (activity != null && ac != null) {
                if (tm != null && tm!!.codigo > 0) {
                    activity.textViewMensagemPedidoDetalhes?.text = tm?.mensagem
                    activity.textViewMensagemPedidoDetalhes?.visibility = View.VISIBLE
                    activity.progressBarPedidoDetalhes?.visibility = View.GONE
                    val mensagemDesenvolvedor = tm?.mensagemDesenvolvedor
                    // The developer message goes only to the log, never to the screen.
                    if (!TextUtils.isEmpty(mensagemDesenvolvedor)) Log.e("[ERRO]", mensagemDesenvolvedor!!)
                } else {
                    activity.pedido = tm?.obj as Pedido
                    activity.textViewLabelTitulo?.text = activity.pedido?.empresa?.razaoSocial
                    activity.textViewCNPJ?.text = activity.pedido?.empresa?.cnpj
                    val nomeFantasia = activity.pedido?.empresa?.nomeFantasia
                    // Empty names hide their views rather than leaving blank lines; the brand name
                    // below is handled the same way.
                    if (nomeFantasia == null || TextUtils.isEmpty(nomeFantasia)) {
                        activity.textViewFantasia?.visibility = View.GONE
                    } else {
                        activity.textViewFantasia?.text = nomeFantasia
                    }
                    val nomeRepresentada = activity.pedido?.representada?.nome
                    if (nomeRepresentada == null || TextUtils.isEmpty(nomeRepresentada)) {
                        activity.textViewMarca?.visibility = View.GONE
                    } else {
                        activity.textViewMarca?.text = nomeRepresentada
                    }
                    // For example, 24 pairs shows "24" followed by the localized pares string.
                    activity.textViewQtdPares?.text = activity.pedido?.qtdPares.toString() + " " + activity.getString(R.string.pares)
                    val nf = NumberFormat.getCurrencyInstance(activity.ptBR).format(activity.pedido?.valorPares)
                    activity.textViewValorPedido?.text = nf
                    // The invoice number gets an "NF " prefix and is hidden when empty.
                    if (!TextUtils.isEmpty(activity.pedido?.nf)) {
                        activity.textViewNF?.text = "NF " + activity.pedido?.nf
                    } else {
                        activity.textViewNF?.visibility = View.GONE
                    }

                    //montando timeline
                    for (y in activity.pedido?.etapaPedidos?.indices ?: IntRange.EMPTY) {
                        // The timeline container is passed for layout parameters but not attached
                        // here; the row is added at the end of this loop.
                        val newLine = activity.layoutInflater.inflate(R.layout.fragment_item_timeline_detalhes_pedido, activity.linearLayoutTimeline, false) as ConstraintLayout

                        val root = newLine.findViewById<LinearLayout>(R.id.linearLayoutVertical)
                        val viewDivisoriaTop = newLine.findViewById<View>(R.id.viewDivisoriaTop)
                        val textViewNumeroStep = newLine.findViewById<TextView>(R.id.textViewNumeroStep)
                        val textViewStep = newLine.findViewById<TextView>(R.id.textViewStep)
                        val textViewStepDesc = newLine.findViewById<TextView>(R.id.textViewStepDesc)
                        val textViewStepDescExtra = newLine.findViewById<TextView>(R.id.textViewStepDescExtra)

                        // The first step has no connector line above it.
                        if (y == 0) viewDivisoriaTop.visibility = View.GONE
                        // Step numbers shown to the user start at 1.
                        textViewNumeroStep.text = (y + 1).toString()
                        textViewStep.text = activity.pedido!!.etapaPedidos[y].titulo
                        // Only the third step (index 2) can turn orange, and only when its title
                        // is not "Faturado" in any letter case. Every other step uses the muted
                        // white.
                        textViewStep.setTextColor(if (y == 2 && !activity.pedido!!.etapaPedidos[y].titulo.equals("Faturado", ignoreCase = true)) ContextCompat.getColor(ac, R.color.colorLaranja) else ContextCompat.getColor(ac, R.color.colorBrancoAtenuado))

                        // A step without a date hides its date line.
                        val diaCal = activity.pedido!!.etapaPedidos[y].data
                        if (diaCal != null) {
                            textViewStepDesc.text = activity.sdf.format(diaCal.time)
                        } else {
                            textViewStepDesc.visibility = View.GONE
                        }

                        // Three cases follow. An empty description hides the extra line, the third
                        // step's description becomes invoice links, and any other description is
                        // shown as plain text.
                        if (TextUtils.isEmpty(activity.pedido!!.etapaPedidos[y].descricao)) {
                            textViewStepDescExtra.visibility = View.GONE
                        } else if (y == 2 && !TextUtils.isEmpty(activity.pedido!!.etapaPedidos[y].descricao)) {
                            //NNFe:CHAVE,NNFe:CHAVE
                            val notas = activity.pedido!!.etapaPedidos[y].descricao.split(",".toRegex()).toTypedArray()
                            // Each comma-separated entry becomes one underlined link, so "A:x,B:y"
                            // yields links titled A and B carrying keys x and y. The links are
                            // appended to the step's vertical layout.
                            for (nota in notas) {
                                // The part before the first colon is the title and the part after
                                // it is the key; any later colon-separated parts are ignored.
                                val title = nota.split((":").toRegex()).toTypedArray()[0]
                                val chaveNfe = nota.split((":").toRegex()).toTypedArray()[1]
                                val newTextView = TextView(ac)
                                newTextView.setTextColor(ContextCompat.getColor(ac, R.color.colorBrancoAtenuado))
                                newTextView.paintFlags = newTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                                newTextView.text = title
                                // A tap opens ActivityPDFViewer with the link's title and invoice
                                // key as extras.
                                newTextView.setOnClickListener {
                                    val viewer = Intent(activity, ActivityPDFViewer::class.java)
                                    viewer.putExtra("title", title)
                                    viewer.putExtra("chaveNfe", chaveNfe)
                                    activity.startActivity(viewer)
                                }
                                root.addView(newTextView)
                            }
                            // The links replace the plain description, so the extra line stays
                            // hidden.
                            textViewStepDescExtra.visibility = View.GONE
                        } else {
                            textViewStepDescExtra.text = activity.pedido!!.etapaPedidos[y].descricao
                            textViewStepDescExtra.visibility = View.VISIBLE
                        }

                        // Steps not yet concluded are drawn at half opacity.
                        if (!activity.pedido!!.etapaPedidos[y].isConcluida) newLine.alpha = 0.5f

                        activity.linearLayoutTimeline?.addView(newLine)
                    }

                    // A small note about illustrative images is placed after the last step. Its
                    // 40-unit margins are raw pixels, because LayoutParams margins are not scaled
                    // by density.
                    val rlmsg = RelativeLayout(ac)
                    val textViewObservacao = TextView(ac)
                    textViewObservacao.setText(R.string.imagens_ilustrativas)
                    textViewObservacao.textSize = 12f
                    textViewObservacao.setTextColor(ContextCompat.getColor(ac, R.color.colorEscuroAtenuado))
                    val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    lp.addRule(RelativeLayout.ALIGN_PARENT_START)
                    lp.addRule(RelativeLayout.ALIGN_PARENT_END)
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    lp.marginEnd = 40
                    lp.marginStart = 40
                    rlmsg.addView(textViewObservacao, lp)

                    // The note goes into the timeline container, after the steps.
                    activity.linearLayoutTimeline!!.addView(rlmsg)

                    for (y in activity.pedido?.itens?.indices ?: IntRange.EMPTY) {
                        val itemPedidoDetalhes = activity.layoutInflater.inflate(R.layout.fragment_item_pedido_detalhes, null) as CardView

                        val imageViewPreview = itemPedidoDetalhes.findViewById<ImageView>(R.id.imageViewPreview)
                        val textViewProduto = itemPedidoDetalhes.findViewById<TextView>(R.id.textViewProduto)
                        val textViewValorUnit = itemPedidoDetalhes.findViewById<TextView>(R.id.textViewValorUnit)
                        val textViewQtd = itemPedidoDetalhes.findViewById<TextView>(R.id.textViewQtd)
                        val textViewValorTotal = itemPedidoDetalhes.findViewById<TextView>(R.id.textViewValorTotal)
                        val textViewTag = itemPedidoDetalhes.findViewById<TextView>(R.id.textViewTag)
                        val linearLayoutGrade = itemPedidoDetalhes.findViewById<LinearLayout>(R.id.linearLayoutGrade)
                        val scrollViewGrade = itemPedidoDetalhes.findViewById<ScrollView>(R.id.scrollViewGrade)

                        // Only the first product image is loaded. Glide shows a loading drawable
                        // meanwhile and a no-photo drawable if the load fails.
                        if (activity.pedido!!.itens[y].produto.imagens != null && activity.pedido!!.itens[y].produto.imagens.size > 0) {
                            val imageLink = activity.pedido!!.itens[y].produto.imagens[0]
                            Log.e("LINK", imageLink)
                            GlideApp.with(ac)
                                    .load(imageLink)
                                    .placeholder(R.drawable.loading)
                                    .error(R.drawable.no_photo)
                                    .into(imageViewPreview)
                        }
                        textViewProduto.text = activity.pedido!!.itens[y].produto.titulo
                        // Unit price of the product, formatted with the locale above.
                        textViewValorUnit.text = "" + java.text.NumberFormat.getCurrencyInstance(activity.ptBR).format(activity.pedido!!.itens[y].produto.valor)
                        textViewQtd.text = "" + activity.pedido!!.itens[y].qtd + " pares " + "x"
                        // The line total is unit value times quantity in BigDecimal, so 89.90
                        // times 12 gives 1078.80 with no floating-point rounding.
                        textViewValorTotal.text = "" + java.text.NumberFormat.getCurrencyInstance(activity.ptBR).format(activity.pedido!!.itens[y].produto.valor.multiply(BigDecimal(activity.pedido!!.itens[y].qtd)))
                        // The tag stays hidden unless the item is marked as invoiced.
                        if (activity.pedido!!.itens[y].isFaturado) textViewTag.visibility = View.VISIBLE

                        // Each grade entry adds one row with its size number and quantity. The
                        // grade scroll view is shown only when at least one row exists.
                        if (activity.pedido!!.itens[y].grade.size > 0) {
                            for (z in activity.pedido!!.itens[y].grade.indices) {
                                val gradeItem = activity.layoutInflater.inflate(R.layout.fragment_pedido_detalhes_grade_item, null) as RelativeLayout
                                val textViewNumeroGrade = gradeItem.findViewById<TextView>(R.id.textViewNumeroGrade)
                                val textViewQtdGrade = gradeItem.findViewById<TextView>(R.id.textViewQtdGrade)
                                textViewNumeroGrade.text = activity.pedido!!.itens[y].grade[z].numero
                                textViewQtdGrade.text = activity.pedido!!.itens[y].grade[z].qtd.toString()
                                linearLayoutGrade.addView(gradeItem)
                            }
                            scrollViewGrade.visibility = View.VISIBLE
                        }

                        activity.linearLayoutItensPedido!!.addView(itemPedidoDetalhes)
                    }


                    // Content becomes visible only after both containers have been filled,
                    // replacing the progress bar.
                    activity.linearLayoutItensPedido?.visibility = View.VISIBLE
                    activity.linearLayoutTimeline?.visibility = View.VISIBLE
                    activity.progressBarPedidoDetalhes?.visibility = View.GONE
                    activity.scrollViewPedidoDetalhes?.visibility = View.VISIBLE

                }
            }
        }

        /**
         * The user id comes from the "properties_keys" preferences, with -1 when it is absent. The
         * DAO result is kept in tm, and the task's own return value is always null.
         */
        override fun doInBackground(vararg params: String?): String? {
            val activity = ref.get()
            val ac = activity?.applicationContext
            if (ac != null) {
                val preferences = ac.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val idPedido = params[0]
                tm = PedidoDAO.getPedidoCliente(ac, preferences.getInt(Keys.USUARIO.ID_USUARIO, -1), idPedido
                        ?: "")
            }
            return null
        }
    }
}
