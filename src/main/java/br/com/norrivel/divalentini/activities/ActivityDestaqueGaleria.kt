/*
 * Shows a grid of content items for one highlight, loaded on a background thread using the
 * "id_destaque" intent extra and the user id saved in shared preferences. The full loaded list is
 * kept in mPost, while adapter.mPost holds only what is shown, so the search box filters by
 * rebuilding the adapter list from mPost. Sharing is a two-step mode whose state lives in the
 * adapter (compartilhar flag and mPostSelecionados). On confirm, each selected image is downloaded
 * through Glide on its own thread, written to a cache JPEG and exposed through FileProvider. A
 * single ACTION_SEND_MULTIPLE intent is launched once every thread has finished.
 */
package br.com.norrivel.divalentini.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterDestaqueGaleria
import br.com.norrivel.divalentini.dao.DestaqueDAO
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Destaque
import br.com.norrivel.divalentini.model.DetalheConteudo

import java.io.File
import java.io.Serializable

/**
 * Acts as the adapter's listener, receiving item taps, selection-count changes, long presses and
 * alert requests.
 */
class ActivityDestaqueGaleria : AppCompatActivity(),
        RecyclerViewAdapterDestaqueGaleria.itemClickListener {

    private lateinit var adapter: RecyclerViewAdapterDestaqueGaleria
    /**
     * Unfiltered copy of the loaded items; atualizaLista restores or filters adapter.mPost from
     * this list.
     */
    private val mPost: MutableList<DetalheConteudo> = mutableListOf()
    /**
     * Stays null until a load succeeds; the share button and long press do nothing while it is
     * null or its isCompartilhar is false.
     */
    private var destaque: Destaque? = null
    private lateinit var btnProcurar: MenuItem
    private lateinit var searchView: SearchView
    private lateinit var imageViewLogo: AppCompatImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_destaque_galeria)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        imageViewLogo = findViewById(R.id.toolbar_logo)

        adapter = RecyclerViewAdapterDestaqueGaleria(this)
        adapter.onClickItemListener = this

        // Number of grid columns for the screen size.
        val mNoOfColumns = calculateNumberOfColumns(3)
        // For example, a large screen in portrait gets 4 columns and in landscape gets 6.
        val layoutManager = GridLayoutManager(this, mNoOfColumns)

        findViewById<RecyclerView>(R.id.recyclerViewDestaqueGaleria).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerViewDestaqueGaleria).layoutManager = layoutManager

        // The first press enters selection mode and shows the cancel button; a later press while
        // the adapter is already in that mode runs the share.
        findViewById<Button>(R.id.btnCompartilhando).setOnClickListener {
            destaque?.let { destq ->
                if(!destq.isCompartilhar) return@setOnClickListener
            }?: return@setOnClickListener
            if(adapter.compartilhar) {
                compartilhar()
            }else{
                adapter.compartilhar = true
                // Full redraw so every cell switches to its selectable appearance.
                adapter.notifyDataSetChanged()
                findViewById<Button>(R.id.btnCancelar).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnCancelar).animate()
                        .translationY(0f)
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                findViewById<Button>(R.id.btnCancelar).clearAnimation()
                            }
                        })

                // The counter starts at zero because the selection is emptied whenever share mode
                // is left.
                findViewById<Button>(R.id.btnCompartilhando).text =
                        getString(R.string.compartilhando_x_y,
                                "0",
                                getString(R.string.imagems))
                Toast.makeText(applicationContext,
                        getString(R.string.selecione_ate_10_imgs), Toast.LENGTH_SHORT).show()
            }
        }

        // Cancelling drops the selection, leaves share mode, and slides the button down by its own
        // height, setting it to GONE only when the animation ends.
        findViewById<Button>(R.id.btnCancelar).setOnClickListener {
            adapter.mPostSelecionados.clear()
            adapter.compartilhar = false
            adapter.notifyDataSetChanged()
            findViewById<Button>(R.id.btnCompartilhando).text =
                    getString(R.string.compartilhar)
            findViewById<Button>(R.id.btnCancelar).animate()
                    .translationY(findViewById<Button>(R.id.btnCancelar).height.toFloat())
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            findViewById<Button>(R.id.btnCancelar).visibility = View.GONE
                            findViewById<Button>(R.id.btnCancelar).clearAnimation()
                        }
                    })
        }

        // Sets the cancel button's starting transparent, lowered state so the show animation can
        // move it back to 0 and alpha 1.
        findViewById<Button>(R.id.btnCancelar).animate()
                .translationY(findViewById<Button>(R.id.btnCancelar).height.toFloat())
                .alpha(0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        findViewById<Button>(R.id.btnCancelar).clearAnimation()
                    }
                })

        carregaGaleria()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is inflated before the null check, and the search view is set up only when a
        // menu is given.
        menuInflater.inflate(R.menu.menu_minhas_imagens, menu)
        if (menu == null) {
            return super.onCreateOptionsMenu(menu)
        }
        btnProcurar = menu.findItem(R.id.btn_procurar)
        searchView = btnProcurar.actionView as SearchView
        searchView.queryHint = getString(R.string.procurar)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Filters on every keystroke, so the list follows the query without needing
                // submit.
                atualizaLista((newText ?: "").trim())
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Hides the soft keyboard before the activity loses focus, so it does not stay open over
        // the next screen.
        escondeTeclado()
        super.onPause()
    }

    private fun escondeTeclado() {
        val view = currentFocus
        if (view != null) {
            // Only acts when some view has focus, since the window token comes from that view.
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            try {
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Starting from minValue 3: small gives 2, normal or undefined 3, large 4, xlarge 5. Landscape
     * multiplies by 1.6 and truncates, so 2→3, 3→4, 4→6, 5→8. Small never drops below 1.
     */
    private fun calculateNumberOfColumns(minValue: Int): Int {
        var retorno = minValue
        when (getScreenSizeCategory()) {
            "small" -> {
                if (retorno > 1) {
                    retorno--
                }
            }
            "normal" -> {}
            "large" -> {
                retorno++
            }
            "xlarge" -> {
                retorno += 2
            }
            "undefined" -> {}
        }

        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (retorno * 1.6).toInt()
        } else retorno
    }

    private fun getScreenSizeCategory(): String {
        // Masks out only the size bits of screenLayout before matching the size constants.
        return when (resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> "undefined"
        }
    }

    private fun carregaGaleria() {
        findViewById<ProgressBar>(R.id.progressBarDestaqueGaleria).visibility = View.VISIBLE
        // Both ids default to 0 when the preference or extra is missing.
        val sharedPref = applicationContext.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

        // The DAO call runs off the main thread; every view change is posted back through
        // runOnUiThread.
        Thread {
            val result: TranslateMessage? = DestaqueDAO.getDestaque(applicationContext,
                    sharedPref.getInt(Keys.USUARIO.ID_USUARIO, 0),
                    intent.getIntExtra("id_destaque", 0)
            )
            runOnUiThread {
                findViewById<ProgressBar>(R.id.progressBarDestaqueGaleria).visibility = View.GONE
                if (result != null && result.codigo == 0) {
                    // A result object that is not a Destaque leaves destaque null, which shows the
                    // "no image" text and hides the share button.
                    destaque = result.obj as? Destaque
                    // Items are appended to both lists, so the filter source and the shown list
                    // start out equal.
                    destaque?.detalheConteudo?.let { conteudos ->
                        adapter.mPost.addAll(conteudos)
                        mPost.addAll(conteudos)
                    }
                    if (destaque?.detalheConteudo.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.textViewDestaqueGaleria).text =
                                getString(R.string.nenhuma_imagem_encontrada)
                        findViewById<TextView>(R.id.textViewDestaqueGaleria).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.textViewDestaqueGaleria).text = ""
                        findViewById<TextView>(R.id.textViewDestaqueGaleria).visibility = View.GONE
                    }
                    if (destaque?.isCompartilhar == true) {
                        findViewById<Button>(R.id.btnCompartilhando).visibility = View.VISIBLE
                    } else {
                        findViewById<Button>(R.id.btnCompartilhando).visibility = View.GONE
                    }

                } else {
                    // On failure the text view falls back to a generic error string when there is
                    // no result message.
                    Toast.makeText(applicationContext,result?.mensagem,Toast.LENGTH_SHORT).show()
                    findViewById<TextView>(R.id.textViewDestaqueGaleria).text =
                            result?.mensagem ?: getString(R.string.erro_processar_dados_servidor)
                    findViewById<TextView>(R.id.textViewDestaqueGaleria).visibility = View.VISIBLE
                }
                // Runs on both branches so the grid reflects whatever was loaded.
                adapter.notifyDataSetChanged()
            }

        }.start()
    }

    /**
     * Sharing needs between 1 and 10 selected items; outside that range a dialog is shown and
     * nothing is downloaded.
     */
    private fun compartilhar() {
        if(adapter.mPostSelecionados.size > 10){
            AlertDialog.Builder(this)
                    .setTitle(R.string.atencao)
                    .setMessage(R.string.nao_possivel_compartilhar_mais_dez_imagens)
                    .setPositiveButton(R.string.ok, null)
                    .create().show()
            return
        }

        if(adapter.mPostSelecionados.size < 1){
            AlertDialog.Builder(this)
                    .setTitle(R.string.atencao)
                    .setMessage(R.string.selecione_ao_menos_uma_imagem)
                    .setPositiveButton(R.string.ok, null)
                    .create().show()
            return
        }

        findViewById<ProgressBar>(R.id.progressBarDestaqueGaleria).visibility = View.VISIBLE
        // Counts finished threads, failed ones included, so the share can still start after some
        // downloads fail.
        var countFiles = 0

        // One intent is shared by all download threads, and only the last thread to finish
        // attaches the files and starts it.
        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.")
        intent.type = "image/jpg"
        val files = ArrayList<Uri>()

        val totalSelecionados = adapter.mPostSelecionados.size

        for (imagem in adapter.mPostSelecionados) {
            // One thread per selected item, so the downloads run in parallel.
            Thread {
                try {
                    val futureTarget = GlideApp.with(applicationContext)
                            .asBitmap()
                            .load(imagem.url)
                            .placeholder(R.drawable.nobody)
                            .submit()

                    // get() blocks this worker thread until Glide delivers the bitmap, or throws
                    // on failure, which the catch below absorbs.
                    val bitmap = futureTarget.get()
                    // createTempFile gives each image a unique name in the cache directory, so
                    // parallel threads never overwrite each other; the JPEG is written at quality
                    // 90.
                    val file = File.createTempFile("image", ".jpg", cacheDir)
                    file.outputStream().use {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                        it.flush()
                    }
                    // The authority must match a FileProvider declared for the app, or
                    // getUriForFile throws and that image is skipped.
                    val uri = FileProvider.getUriForFile(
                            this,
                            "br.com.norrivel.divalentini.fileprovider",
                            file
                    )
                    // Several download threads write to the same list.
                    synchronized(files) {
                        files.add(uri)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Increment and comparison share one lock, so exactly one thread sees the total.
                // With 3 selected items, whichever thread makes countFiles reach 3 launches the
                // share.
                val todosProntos = synchronized(files) {
                    countFiles++
                    totalSelecionados == countFiles
                }
                if (todosProntos) {
                    runOnUiThread {
                        findViewById<ProgressBar>(R.id.progressBarDestaqueGaleria).visibility = View.GONE
                        // The list may hold fewer URIs than were selected when some downloads
                        // failed.
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
                        startActivity(intent)
                        findViewById<Button>(R.id.btnCompartilhando).text =
                                getString(R.string.compartilhar)
                        findViewById<Button>(R.id.btnCancelar).animate()
                                .translationY(findViewById<Button>(R.id.btnCancelar).height.toFloat())
                                .alpha(0f)
                                .setDuration(300)
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        super.onAnimationEnd(animation)
                                        findViewById<Button>(R.id.btnCancelar).visibility = View.GONE
                                        findViewById<Button>(R.id.btnCancelar).clearAnimation()
                                    }
                                })
                        // Share mode is reset only after the chooser is launched, mirroring the
                        // cancel button.
                        adapter.mPostSelecionados.clear()
                        adapter.compartilhar = false
                        adapter.notifyDataSetChanged()
                    }
                }
            }.start()
        }
    }

    /**
     * Matches the query against each item's id as text. For example, "12" keeps ids 12, 112 and
     * 1203. An empty query restores the full list and shows the logo again.
     */
    fun atualizaLista(busca: String?) {
        val filtro = (busca ?: "").trim()
        val lista = mutableListOf<DetalheConteudo>()
        if (filtro.isEmpty()) {
            imageViewLogo.visibility = View.VISIBLE
            adapter.mPost.clear()
            adapter.mPost.addAll(mPost)
        } else {
            imageViewLogo.visibility = View.GONE
            for (post in mPost) {
                if (post.id.toString().contains(filtro, ignoreCase = true)) {
                    lista.add(post)
                }
            }
            adapter.mPost.clear()
            adapter.mPost.addAll(lista)
        }
        adapter.notifyDataSetChanged()
    }

    override fun clickItem(obj: DetalheConteudo, posicao: Int) {
        // Items of type 'v' or 'V' open the video player; all other types open the image viewer
        // with a one-item list.
        if (obj.tipo.equals('v', ignoreCase = true)) {
            val intent = Intent(applicationContext, ActivityVideoPlayer::class.java)
            intent.putExtra("url_arquivo", obj.url)
            intent.putExtra("web", true)
            intent.putExtra("compartilhar", destaque?.isCompartilhar?: false)
            startActivity(intent)
        } else {
            val intent = Intent(applicationContext, ActivityFullscreenImageGallery::class.java)
            intent.putExtra("compartilhar", destaque?.isCompartilhar?: false)
            intent.putExtra("backgroundColor", Color.WHITE)
            val lista = mutableListOf<String>()
            // A null url is passed as an empty string so the list holds only non-null strings.
            lista.add(obj.url ?: "")
            intent.putExtra("imagens", lista as Serializable)
            startActivity(intent)
        }
    }

    /**
     * The adapter reports the new selection count here after each toggle.
     */
    override fun selectItem(total: Int) {
        findViewById<Button>(R.id.btnCompartilhando).text =
                getString(R.string.compartilhando_x_y,
                        total.toString(),
                        getString(R.string.imagems))
    }

    /**
     * A long press enters share mode like the first share-button press, but shows the count passed
     * by the adapter. It does nothing when sharing is not allowed.
     */
    override fun longClick(total: Int) {
        destaque?.let { destq ->
            if(!destq.isCompartilhar) {
                return
            }
            adapter.compartilhar = true
            adapter.notifyDataSetChanged()
            findViewById<Button>(R.id.btnCancelar).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnCancelar).animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            findViewById<Button>(R.id.btnCancelar).clearAnimation()
                        }
                    })

            findViewById<Button>(R.id.btnCompartilhando).text =
                    getString(R.string.compartilhando_x_y,
                            total.toString(),
                            getString(R.string.imagems))
            Toast.makeText(applicationContext,
                    getString(R.string.selecione_ate_10_imgs), Toast.LENGTH_SHORT).show()
        }?: return
    }

    /**
     * Shows a dialog with a message chosen by the adapter, for example when a selection rule is
     * hit.
     */
    override fun showAlert(msg: String) {
        AlertDialog.Builder(this)
                .setTitle(R.string.atencao)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .create().show()
    }
}
