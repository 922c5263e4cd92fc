/*
 * Shows a vertical pager of images for either a destaque fetched by id through DestaqueDAO or a
 * Treinamento passed in the intent's "args" bundle. Each load refills imagens, which the pager
 * adapter copies and the share actions read. A single tap toggles immersive mode, and the bars
 * hide again 3.5 seconds after they reappear. Sharing sends the current image as a JPEG or all
 * images as a PDF through FileProvider. When a permission is missing it is requested first, and a
 * grant reopens the share dialog.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.PageCurl
import br.com.norrivel.divalentini.componentes.VerticalViewPager
import br.com.norrivel.divalentini.dao.DestaqueDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.Destaque
import br.com.norrivel.divalentini.model.Treinamento
import br.com.norrivel.divalentini.reports.DestaquesPDF
import br.com.norrivel.divalentini.reports.TreinamentoPDF
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter

class ActivityDestaque : AppCompatActivity() {

    /**
     * Page URLs in display order. Each load clears and refills it, compartilhaImagem indexes it by
     * pager position, and carregaPdf passes it to the PDF generators.
     */
    private val imagens = ArrayList<String>()
    /**
     * Which of destaque and treinamento is non-null decides the PDF title and generator in
     * carregaPdf, and destaque is checked first.
     */
    private var destaque: Destaque? = null
    private var treinamento: Treinamento? = null
    /**
     * Assigned in onCreateOptionsMenu; carregaDestaque and carregaTreinamentos change its
     * visibility after loading.
     */
    private var btnCompartilhar: MenuItem? = null
    private var progressBarDestaques: ProgressBar? = null
    private var textViewErrorInfo: TextView? = null
    private var relativeLayoutDestaques: RelativeLayout? = null
    private var pagerDestaques: VerticalViewPager? = null
    private var tabDotsDestaques: TabLayout? = null
    private var selected: Int = 0

    /**
     * True while the system bars are shown. It starts true, so the first tap hides them.
     */
    private var navegacao = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_destaque)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The title is replaced only when the extra is non-empty; otherwise the activity keeps its
        // default label.
        if (!TextUtils.isEmpty(intent.getStringExtra("tituloDestaque"))) {
            supportActionBar?.title = intent.getStringExtra("tituloDestaque")
        }
        progressBarDestaques = findViewById<View>(R.id.progressBarDestaques) as ProgressBar
        textViewErrorInfo = findViewById<View>(R.id.textViewErrorInfo) as TextView
        relativeLayoutDestaques = findViewById<View>(R.id.relativeLayoutDestaques) as RelativeLayout
        pagerDestaques = findViewById<View>(R.id.pagerDestaques) as VerticalViewPager
        tabDotsDestaques = findViewById<View>(R.id.tabDotsDestaques) as TabLayout
        // autoRefresh is true so the dots follow the adapter that is set later, once the content
        // has loaded.
        tabDotsDestaques!!.setupWithViewPager(pagerDestaques, true)

        val decorView = window.decorView
        // One shared Runnable instance, so removeCallbacks can cancel a pending auto-hide posted
        // by the visibility listener.
        val runEscondeNav = Runnable{this.escondeNavegacao()}

        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // If the bars are visible, hide them. Otherwise cancel any pending auto-hide and
                // show them; the visibility listener then schedules a new hide.
                if (navegacao) escondeNavegacao() else {
                    decorView.removeCallbacks(runEscondeNav)
                    mostraNavegacao()
                }
                return true
            }
        })
        pagerDestaques!!.setOnTouchListener { _, motionEvent -> detector.onTouchEvent(motionEvent) }
        // Hide the bars again a while after they become visible
        decorView.setOnSystemUiVisibilityChangeListener{ visibility ->
            if((visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                // A zero HIDE_NAVIGATION bit means the navigation bar is showing, either through
                // mostraNavegacao or through a system swipe in sticky mode.
                decorView.postDelayed(runEscondeNav, 3500)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_destaque, menu)
        btnCompartilhar = menu.findItem(R.id.btn_compartilhar)
        // Loading starts here rather than in onCreate so btnCompartilhar already exists when the
        // loaders set its visibility.
        if (intent.hasExtra("idDestaque")) {
            // hasExtra has been checked, so the -1 default is returned only if the extra is not an
            // Int.
            val idDestaque = intent.getIntExtra("idDestaque", -1)
            carregaDestaque(idDestaque)
        } else if (intent.hasExtra("args")) {
            val bundle = intent.getBundleExtra("args")
            bundle?.let {
                // The safe cast yields null for a missing or non-Treinamento value, and then
                // nothing is loaded.
                val treinamento = bundle.getSerializable("treinamento") as? Treinamento
                treinamento?.let {
                    this.treinamento = treinamento
                    // Falls back to the generic training label when nome is null.
                    supportActionBar?.title = treinamento.nome ?: getString(R.string.treinamento)
                    carregaTreinamentos(treinamento)
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home finishes the activity instead of navigating up. In both branches the call still
            // falls through to super.
            android.R.id.home -> finish()
            R.id.btn_compartilhar -> compartilhaImagem()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun compartilhaImagem() {
        try {
            val itens = arrayOf(getString(R.string.apenas_imagem_atual), getString(R.string.todas_imagens))
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle(getString(R.string.compartilhar))
            // The dialog preselects selected, which is a field and keeps the last tapped choice
            // across openings. 0 shares the current image and any other value shares all images
            // as a PDF.
            alertDialog.setSingleChoiceItems(itens, selected) { _, i ->
                selected = i
            }
            alertDialog.setPositiveButton(getString(R.string.concluido)) { _, _ ->
                if (selected == 0) {
                    // When the permission is missing, a request is started and nothing is shared
                    // now. A grant reaches onRequestPermissionsResult, which reopens this dialog.
                    if (permissaoEscreverEmDiscoGarantida()) {
                        // The pager position matches the index in imagens because the adapter was
                        // built from the same list. getOrNull gives null for an empty list, and
                        // TextUtils.isEmpty covers both null and "".
                        val posicao = pagerDestaques?.currentItem ?: 0
                        val imagem = imagens.getOrNull(posicao)
                        if (TextUtils.isEmpty(imagem))
                            Toast.makeText(applicationContext, R.string.erro_carregar_arquivo, Toast.LENGTH_SHORT).show()
                        else {
                            // NONE skips Glide's disk cache, so the bitmap is loaded fresh from
                            // the URL each time.
                            Glide
                                    .with(this)
                                    .asBitmap()
                                    .load(imagem)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(object : SimpleTarget<Bitmap>() {
                                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                            try {
                                                // The prefix uses the last three digits of the
                                                // clock; at 1234567 ms it is "imagem567".
                                                // createTempFile adds its own unique part, so
                                                // repeated shares do not overwrite each other.
                                                val f = File.createTempFile("imagem${System.currentTimeMillis() % 1000}", ".jpg", cacheDir)
                                                val fileOutputStream = FileOutputStream(f)
                                                // Written as JPEG at quality 80 and closed before
                                                // the URI is handed out, so the receiving app reads
                                                // a complete file.
                                                resource.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
                                                fileOutputStream.flush()
                                                fileOutputStream.close()
                                                val myImageUri =
                                                        FileProvider.getUriForFile(applicationContext, "br.com.norrivel.divalentini.fileprovider", f)
                                                val share = Intent(Intent.ACTION_SEND)
                                                share.type = "image/jpg"
                                                share.putExtra(Intent.EXTRA_STREAM, myImageUri)
                                                runOnUiThread { startActivity(Intent.createChooser(share, getString(R.string.compartilhar_usando))) }
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                runOnUiThread { Toast.makeText(applicationContext, e.message, Toast.LENGTH_SHORT).show() }
                                            }
                                        }
                                    })
                        }
                    }
                } else {
                    // The PDF path requires both storage permissions.
                    val write = ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    val read = ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                    if (write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED)
                        carregaPdf()
                    else
                        requestPermission()
                }
            }
            alertDialog.setNegativeButton(getString(R.string.cancelar), null)
            alertDialog.show()
        } catch (e: Exception) {
            // Shows the whole stack trace in a toast. This catch only covers building the dialog,
            // because the button callbacks run later outside it.
            val stringWriter = StringWriter()
            e.printStackTrace(PrintWriter(stringWriter))
            val exceptionAsString = stringWriter.toString()
            Toast.makeText(applicationContext, exceptionAsString, Toast.LENGTH_LONG).show()
        }
    }

    private fun requestPermission() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The request is made at once unless a rationale should be shown for both permissions. In
        // that case an explanation is shown first and the request follows it.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                    permissions,
                    Keys.SOLICITA_PERMISSOES
            )
        } else {
            // Passes the rationale string together with the same permissions and request code as
            // the direct request.
            explicaEPedePermissoes(R.string.no_sd_permission, permissions, Keys.SOLICITA_PERMISSOES)
        }
    }

    private fun escondeNavegacao() {
        // Set the IMMERSIVE flag. Set the content to appear under the system bars so that the
        // content doesn't resize when the system
        // bars hide and show.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) // hide nav bar
        // Recorded so the next tap shows the bars instead of hiding them.
        navegacao = false
    }

    private fun mostraNavegacao() {
        // The LAYOUT flags stay set so the content stays laid out under the bars and does not
        // jump. Only the flags that hide the bars are dropped.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        navegacao = true
    }

    private fun carregaDestaque(idDestaque: Int) {
        // Shows only the progress bar while the fetch runs.
        textViewErrorInfo?.visibility = View.GONE
        relativeLayoutDestaques?.visibility = View.GONE
        progressBarDestaques?.visibility = View.VISIBLE
        // The fetch runs on a plain thread. All view updates are posted back with runOnUiThread
        // because views may only be touched on the UI thread.
        val thread = Thread {
            try {
                val preferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                // -1 when no user id is stored; it is passed to the DAO unchanged.
                val idUsuario = preferences.getInt(Keys.USUARIO.ID_USUARIO, -1)
                val message = DestaqueDAO.getDestaque(applicationContext, idUsuario, idDestaque)
                runOnUiThread {
                    try {
                        // codigo 0 means success. A null message or any other code goes to the
                        // error branch.
                        if (message != null && message.codigo == 0) {
                            destaque = message.obj as? Destaque
                            // Sharing is offered only for a non-YouTube destaque whose
                            // isCompartilhar is true. A null destaque makes the comparison false,
                            // so the button is hidden.
                            if (destaque?.isYoutube == false)
                                btnCompartilhar?.setVisible(destaque?.isCompartilhar ?: false)
                            else
                                btnCompartilhar?.setVisible(false)
                            imagens.clear()
                            destaque?.detalheConteudo?.forEach {
                                // Only content items of tipo 'A' become pages; every other kind is
                                // skipped.
                                if (it.tipo == 'A' ) {
                                    imagens.add(it.url)
                                }
                            }
                            // A new adapter is set on every load because the adapter copies the
                            // list when it is built.
                            pagerDestaques?.adapter = DestaquePagerAdapter(supportFragmentManager, imagens)
                            relativeLayoutDestaques?.visibility = View.VISIBLE
                            progressBarDestaques?.visibility = View.GONE
                            // Bars hide one second after the content appears.
                            Handler().postDelayed({ escondeNavegacao() }, 1000)
                        } else {
                            textViewErrorInfo?.text = message?.mensagem
                            textViewErrorInfo?.visibility = View.VISIBLE
                            progressBarDestaques?.visibility = View.GONE
                            if (!TextUtils.isEmpty(message?.mensagemDesenvolvedor))
                                // The developer message is logged only when it is non-empty.
                                Log.e("[ERRO]", message?.mensagemDesenvolvedor ?: "")
                        }
                    } catch (e: Exception) {
                        Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
        thread.start()
    }

    private fun carregaTreinamentos(treinamento: Treinamento) {
        try {
            // For a training, sharing is always enabled, and contents with a null url are skipped.
            btnCompartilhar?.setVisible(true)
            imagens.clear()
            treinamento.conteudos?.forEach { conteudo ->
                conteudo.url?.let { url ->
                    imagens.add(url)
                }
            }
            pagerDestaques?.adapter = DestaquePagerAdapter(supportFragmentManager, imagens)
            relativeLayoutDestaques?.visibility = View.VISIBLE
            progressBarDestaques?.visibility = View.GONE
            Handler().postDelayed({ escondeNavegacao() }, 1000)
        } catch (e: Exception) {
            Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns true below API 23, where permissions are granted at install. Otherwise, if not
     * granted, it starts a request with code 1 and returns false so the caller skips sharing this
     * time.
     */
    private fun permissaoEscreverEmDiscoGarantida(): Boolean {
        var garantida = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                garantida = false
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)

            }
        }
        return garantida
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked, so results from code 1 and from SOLICITA_PERMISSOES
        // both land here. Only the first result is inspected, which is WRITE_EXTERNAL_STORAGE in
        // both requests.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("[INFO]", "Permissão: " + permissions[0] + "era " + grantResults[0])
            compartilhaImagem()
        }
    }

    private fun carregaPdf() {
        // The dialog cannot be cancelled, so it blocks interaction until the worker thread
        // dismisses it on either the success or the exception path.
        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle(R.string.aguarde)
        progressDialog.setMessage(getString(R.string.gerando_pdf))
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(false)
        progressDialog.show()
        // Title precedence: destaque.titulo, then treinamento.nome, then the literal.
        val titulo: String = destaque?.titulo ?: treinamento?.nome ?: "Sem título"
        val thread = Thread {
            try {
                // With neither model set, message is null, and the else branch shows a toast with
                // null text.
                val message = when {
                    destaque != null -> DestaquesPDF(applicationContext, imagens, titulo).gerarArquivo()
                    treinamento != null -> TreinamentoPDF(applicationContext, imagens, titulo).gerarArquivo()
                    else -> null
                }
                runOnUiThread {
                    progressDialog.dismiss()
                    if (message != null && message.codigo == 0) {
                        // The generator's obj must be a File; anything else gives the PDF error
                        // toast.
                        val arquivoPdf = message.obj as? File
                        if (arquivoPdf != null) {
                            val uri = FileProvider.getUriForFile(applicationContext, "br.com.norrivel.divalentini.fileprovider", arquivoPdf)
                            val shareIntent = Intent(Intent.ACTION_SEND)
                            shareIntent.type = "application/pdf"
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.compartilhar_usando)))
                        } else Toast.makeText(applicationContext, R.string.erro_ao_carregar_o_pdf, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(applicationContext, message?.mensagem, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
        thread.start()
    }

    /**
     * FragmentPagerAdapter and its single-argument constructor are deprecated, hence the
     * suppression.
     */
    @Suppress("DEPRECATION")
    private class DestaquePagerAdapter(fm: FragmentManager, imagens: ArrayList<String>) : androidx.fragment.app.FragmentPagerAdapter(fm) {

        private val imagens = ArrayList<String>()

        init {
            // Copies the list so that a later clear of the activity's imagens cannot change the
            // count this adapter reports.
            this.imagens.addAll(imagens)
        }

        override fun getItem(position: Int): Fragment {
            // FragmentPagerAdapter keeps the fragments it creates in the manager and calls getItem
            // only for positions that do not have one yet.
            return DestaqueFragment.getInstance(imagens[position])
        }

        override fun getCount(): Int {
            return imagens.size
        }
    }

    /**
     * A public class with a no-arg constructor that reads its URL from arguments, so the system
     * can recreate it. Instances should come from getInstance.
     */
    class DestaqueFragment : Fragment() {
        private var imagem: String? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // requireArguments throws if the fragment was built without getInstance.
            imagem = requireArguments().getString("imagem")
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.fragment_destaque, container, false)
            val imageView = view.findViewById<ImageView>(R.id.imageView)
            // The placeholder shows while loading, and no_photo shows when the load fails or
            // imagem is null.
            GlideApp.with(requireContext())
                    .load(imagem)
                    .placeholder(R.drawable.loading_tiny)
                    .error(R.drawable.no_photo)
                    .into(imageView)

            return view
        }

        companion object {

            fun getInstance(imagem: String): DestaqueFragment {
                val fragment = DestaqueFragment()
                val bundle = Bundle()
                bundle.putString("imagem", imagem)
                fragment.arguments = bundle
                return fragment
            }
        }
    }

    private class PageCurlPageTransformer : ViewPager.PageTransformer {

        override fun transformPage(page: View, position: Float) {
            // Only PageCurl pages are transformed; any other page is left untouched.
            if (page is PageCurl) {

                if (position > -1 && position < 1) {
                    // Cancels the normal slide so the page stays in place while it curls. For
                    // example, position 0.5 with width 1000 gives translationX -500.
                    page.translationX = -position * page.getWidth()
                } else {
                    // Off-screen pages are reset so they lay out normally when they come back.
                    page.translationX = 0f
                }

                // The curl range includes -1 and 1, while the translation range above excludes
                // them, so pages exactly at the edges get a curl factor but no offset.
                if (position <= 1 && position >= -1) {
                    page.setCurlFactor(position)
                }
            }
        }
    }
}
