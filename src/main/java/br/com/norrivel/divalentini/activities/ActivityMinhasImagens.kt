/*
 * Shows a paged, searchable grid of gallery posts fetched from GaleriaDAO and lets the user pick
 * up to ten images to share. carregaGaleria starts a fresh load at page 1 and bumps a generation
 * counter. The scroll listener calls carregaMaisGaleria, which appends the next page and drops
 * answers from an older generation. Typing in the SearchView restarts a 1.5 s Handler delay that
 * reloads from page 1. Share mode is entered from the share button or a long click, and
 * compartilhar downloads each selected image on its own thread, writes it to cacheDir and starts
 * one ACTION_SEND_MULTIPLE from whichever thread finishes last.
 */
package br.com.norrivel.divalentini.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import androidx.appcompat.widget.SearchView.OnQueryTextListener
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterMinhasImagens
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterMinhasImagens.itemClickListener
import br.com.norrivel.divalentini.dao.GaleriaDAO
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.model.Post

import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.target.Target

import java.io.FileOutputStream

/**
 * Receives the adapter's clickItem, selectItem, longClick and showAlert callbacks; onCreate
 * registers the activity as the adapter's onClickItemListener.
 */
class ActivityMinhasImagens : AppCompatActivity(), itemClickListener {

    /**
     * Last page merged into the lists: carregaGaleria resets it to 1, and only a successful
     * carregaMaisGaleria raises it, so the next request always asks for pagina + 1.
     */
    private var pagina = 1
    /**
     * Every post loaded for the current search, kept apart from adapter.mPost so that
     * atualizaLista can filter and later restore the full set.
     */
    private var mPost: ArrayList<Post> = arrayListOf()
    private var searchString: String? = null
    /**
     * True while a request is in flight; the scroll listener starts no other page while it is set.
     */
    private var carregandoPost = false
    /**
     * Set when a page comes back empty; it stops further page requests until the next
     * carregaGaleria clears it.
     */
    private var carregouTudo = false
    /**
     * Bumped on each full reload; carregaMaisGaleria compares it with the value captured at
     * request time and ignores pages that belong to an earlier search.
     */
    private var geracao = 0
    private lateinit var adapter: RecyclerViewAdapterMinhasImagens
    private lateinit var imageViewLogo: AppCompatImageView
    /**
     * Pending debounced reload; null when none is scheduled.
     */
    private var timerEvent: Handler? = null
    private lateinit var searchView: SearchView
    private lateinit var btnProcurar: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_minhas_imagens)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        imageViewLogo = findViewById(R.id.toolbar_logo)

        // The adapter reports taps, selections and long clicks back through this activity.
        adapter = RecyclerViewAdapterMinhasImagens(this)
        adapter.onClickItemListener = this

        // set a GridLayoutManager with default vertical orientation and the number of columns for the screen size
        val mLayoutManager = GridLayoutManager(this,
            calculateNumberOfColumns(3)
        ) // set Adapter to RecyclerView
        // The scroll listener reads positions from the same GridLayoutManager that lays out the
        // grid.
        findViewById<RecyclerView>(R.id.recyclerViewMinhasImagens).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerViewMinhasImagens).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.recyclerViewMinhasImagens).addOnScrollListener(OnScrollListener(mLayoutManager))

        // Alias used inside the listeners and lambdas below to reach the activity.
        val imagens = this
        // The first tap turns on selection mode; a tap while already in that mode shares the
        // selected images.
        findViewById<Button>(R.id.btnCompartilhando).setOnClickListener {
            if (adapter.compartilhar) imagens.compartilhar()
            else {
                // notifyDataSetChanged redraws every cell so each one shows its selection state.
                adapter.compartilhar = true
                adapter.notifyDataSetChanged()
                imagens.findViewById<Button>(R.id.btnCancelar).visibility = View.VISIBLE
                imagens.findViewById<Button>(R.id.btnCancelar).animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            imagens.findViewById<Button>(R.id.btnCancelar).clearAnimation()
                        }
                    })
                // Nothing is selected yet, so the label starts at a count of "0".
                imagens.findViewById<Button>(R.id.btnCompartilhando).text = imagens.getString(
                    R.string.compartilhando_x_y, "0", imagens.getString(R.string.imagems)
                )

                Toast.makeText(
                    imagens.applicationContext,
                    imagens.getString(R.string.selecione_ate_10_imgs),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Cancel empties the selection, leaves share mode, then slides the button down by its own
        // height and sets it GONE when the animation ends.
        findViewById<Button>(R.id.btnCancelar).setOnClickListener {
            imagens.adapter.mPostSelecionados.clear()
            imagens.adapter.compartilhar = false
            imagens.adapter.notifyDataSetChanged()
            imagens.findViewById<Button>(R.id.btnCompartilhando).text = imagens.getString(R.string.compartilhar)
            imagens.findViewById<Button>(R.id.btnCancelar).animate()
                .translationY(imagens.findViewById<Button>(R.id.btnCancelar).height.toFloat())
                .alpha(0f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        imagens.findViewById<Button>(R.id.btnCancelar).visibility = View.GONE
                        imagens.findViewById<Button>(R.id.btnCancelar).clearAnimation()
                    }
                })
        }

        // Starts the cancel button transparent and offset, so that entering share mode animates it
        // back to translationY 0 and alpha 1.
        findViewById<Button>(R.id.btnCancelar).animate()
            .translationY(findViewById<Button>(R.id.btnCancelar).height.toFloat())
            .alpha(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    findViewById<Button>(R.id.btnCancelar).clearAnimation()
                }
            })
        // First load runs with searchString still null, which GaleriaDAO receives unchanged.
        carregaGaleria()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_minhas_imagens, menu)
        // Without a menu the search view cannot be wired, so the call goes straight to the
        // superclass.
        menu ?: return super.onCreateOptionsMenu(menu)

        btnProcurar = menu.findItem(R.id.btn_procurar)
        // The search item's action view is the SearchView that drives searchString.
        searchView = btnProcurar.actionView as SearchView
        searchView.queryHint = getString(R.string.procurar)
        searchView.setOnQueryTextListener(object : OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Null text becomes "", and surrounding spaces are trimmed before the logo check
                // and the reload.
                searchString = newText?.trim() ?: ""
                imageViewLogo.visibility = if (searchString.isNullOrEmpty()) View.VISIBLE else View.GONE
                // Each keystroke restarts the delay, so the reload runs once typing has paused for
                // 1.5 s.
                startTimerEvent()
                return false
            }

            // Submitting is not handled here; reloading only happens through the timer.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home button closes the screen; the item is still passed on to the superclass.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Hides the keyboard before the activity leaves the foreground.
        escondeTeclado()
        super.onPause()
    }

    override fun onDestroy() {
        // Cancels any pending reload so carregaGaleria is not posted after the activity is
        // destroyed.
        stopTimerEvent()
        super.onDestroy()
    }

    /**
     * Acts only when some view holds focus, using that view's window token; failures are just
     * logged.
     */
    private fun escondeTeclado() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Calculates the number of columns the GridLayout will have.
     *
     * @param base The number of columns the Grid will be on 'normal' screens in portrait.
     * @return The calculated number of columns.
     */
    private fun calculateNumberOfColumns(base: Int): Int {
        // With base 3 this gives small 2, normal 3, large 4, xlarge 5, and 3 for an undefined
        // size; small never goes below 1.
        val columns: Int = when (getScreenSizeCategory()) {
            "small" -> if (base <= 1) base else base - 1 // no less than 1 columns
            "normal" -> base
            "large" -> base + 1
            "xlarge" -> base + 2
            else -> base
        }
        // Landscape multiplies by 1.6 and truncates: normal 3 becomes 4, and xlarge 5 becomes 8.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (columns * 1.6).toInt() // more columns in landscape
        } else columns
    }

    /**
     * Get screen type.
     *
     * @return The found screen type xlarge, large, normal, small or undefined.
     */
    private fun getScreenSizeCategory(): String {
        // Keeps only the size bits of screenLayout; any value not matched below maps to
        // "undefined".
        val screenLayout =
            resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return when (screenLayout) {
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            else -> "undefined"
        }
    }

    private fun carregaGaleria() {
        // Resets paging and end-of-data flags and opens a new generation, so page answers still in
        // flight for the old one are dropped.
        pagina = 1
        geracao += 1
        carregandoPost = true
        carregouTudo = false
        // Drops any pending debounced reload, since this call replaces it.
        stopTimerEvent()
        findViewById<ProgressBar>(R.id.progressBarMinhasImagens).visibility = ProgressBar.VISIBLE
        val imagens = this
        // The network call runs on a plain thread; all view and list updates go back through
        // runOnUiThread.
        Thread {
            val response = GaleriaDAO.getGaleria(imagens.applicationContext, searchString, pagina)
            imagens.runOnUiThread {
                imagens.findViewById<ProgressBar>(R.id.progressBarMinhasImagens).visibility = ProgressBar.GONE
                // On failure both lists are emptied; a null response shows a toast with null text
                // and the generic server error in the text view.
                if (response == null || response.codigo != 0) {
                    imagens.adapter.mPost = arrayListOf()
                    imagens.mPost = arrayListOf()
                    Toast.makeText(imagens.applicationContext, response?.mensagem, Toast.LENGTH_SHORT).show()
                    imagens.findViewById<TextView>(R.id.textViewMinhasImagens).text = response?.mensagem ?: imagens.getString(R.string.erro_processar_dados_servidor)
                    imagens.findViewById<TextView>(R.id.textViewMinhasImagens).visibility = TextView.VISIBLE
                } else {
                    // The DAO's obj is cast without a check to a list of posts.
                    val posts = response.obj as ArrayList<Post>
                    if (posts.isEmpty()) imagens.carregouTudo = true
                    // Two lists: the adapter's (shown) and the loaded ones, each given every later page once
                    imagens.adapter.mPost = ArrayList(posts)
                    imagens.mPost = posts
                    // An empty first page shows the "no image found" message in place of the grid.
                    if (posts.isEmpty()) {
                        imagens.findViewById<TextView>(R.id.textViewMinhasImagens).text = imagens.getString(R.string.nenhuma_imagem_encontrada)
                        imagens.findViewById<TextView>(R.id.textViewMinhasImagens).visibility = TextView.VISIBLE
                    } else {
                        imagens.findViewById<TextView>(R.id.textViewMinhasImagens).text = ""
                        imagens.findViewById<TextView>(R.id.textViewMinhasImagens).visibility = TextView.GONE
                    }
                }
                // The loading flag drops before the redraw, so scrolling may request page 2 right
                // away.
                imagens.carregandoPost = false
                imagens.adapter.notifyDataSetChanged()
            }
        }.start()
    }

    private fun carregaMaisGaleria() {
        // Generation at request time, checked when the answer arrives.
        val geracaoPedida = geracao
        carregandoPost = true
        findViewById<ProgressBar>(R.id.progressBarMinhasImagens).visibility = ProgressBar.VISIBLE
        val imagens = this
        Thread {
            // Asks for the page after the last merged one, for example page 2 when pagina is 1.
            val response = GaleriaDAO.getGaleria(imagens.applicationContext, searchString, pagina + 1)
            imagens.runOnUiThread {
                // A stale answer returns at once, leaving the progress bar and carregandoPost as
                // the newer carregaGaleria set them.
                if (imagens.geracao != geracaoPedida) return@runOnUiThread
                imagens.findViewById<ProgressBar>(R.id.progressBarMinhasImagens).visibility = ProgressBar.GONE
                if (response == null || response.codigo != 0) {
                    // On failure pagina stays the same, so the next downward scroll asks for the
                    // same page again.
                    Toast.makeText(imagens.applicationContext, response?.mensagem, Toast.LENGTH_SHORT).show()
                } else {
                    val posts = response.obj as ArrayList<Post>
                    if (posts.isEmpty()) imagens.carregouTudo = true
                    // New items are appended at the old end: with 30 shown and 15 received,
                    // positions 30 to 44 are inserted.
                    val start = imagens.adapter.mPost.size
                    imagens.adapter.mPost.addAll(posts)
                    imagens.mPost.addAll(posts)
                    imagens.adapter.notifyItemRangeInserted(start, posts.size)
                    // The page number advances only after its posts were merged.
                    imagens.pagina += 1
                }
                imagens.carregandoPost = false
            }
        }.start()
    }

    @Suppress("DEPRECATION")
    private fun compartilhar() {
        // Shares proceed only for 1 to 10 selected images; more than 10 or none shows an alert and
        // stops.
        if (adapter.mPostSelecionados.size > 10) {
            AlertDialog.Builder(this).setTitle(R.string.atencao)
                .setMessage(R.string.nao_possivel_compartilhar_mais_dez_imagens)
                .setPositiveButton(R.string.ok, null)
                .create().show()
            return
        }

        if (adapter.mPostSelecionados.size < 1) {
            AlertDialog.Builder(this).setTitle(R.string.atencao)
                .setMessage(R.string.selecione_ao_menos_uma_imagem)
                .setPositiveButton(R.string.ok, null)
                .create().show()
            return
        }

        findViewById<ProgressBar>(R.id.progressBarMinhasImagens).visibility = ProgressBar.VISIBLE
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putExtra(Intent.EXTRA_SUBJECT, "Here are some files.")
            type = "image/jpg"
        }
        val list: ArrayList<Uri> = arrayListOf()
        var countFiles = 0
        // Captured before any thread starts; it is the count the last thread must reach.
        val totalSelecionados = adapter.mPostSelecionados.size
        for (item in adapter.mPostSelecionados) {
            val imagens = this
            // One worker thread per selected post; each downloads, saves and registers its own
            // file.
            Thread {
                var futureTarget: FutureTarget<Bitmap>? = null
                try {
                    // FutureTarget.get blocks this worker until Glide returns the full-size
                    // bitmap.
                    futureTarget = GlideApp.with(applicationContext).asBitmap().load(item.arquivo)
                        .placeholder(R.drawable.nobody)
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    val bitmap = futureTarget.get()
                    // Each image gets its own temporary JPEG in cacheDir, written at quality 90.
                    val file = createTempFile("image", ".jpg", cacheDir)
                    FileOutputStream(file).use { filOutputStream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, filOutputStream)
                        filOutputStream.flush()
                    }
                    // each image is saved on its own thread
                    synchronized(list) {
                        list.add(
                            FileProvider.getUriForFile(
                                this, "br.com.norrivel.divalentini.fileprovider", file
                            )
                        )
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    // Releases the Glide request whether the download worked or not.
                    futureTarget?.let { GlideApp.with(applicationContext).clear(it) }
                }
                // Every thread counts itself, success or failure, under the same lock as list.add,
                // so the thread that reaches the total sees every added URI. With 3 selected and
                // one failure, the intent carries 2 URIs.
                val concluido = synchronized(list) {
                    countFiles += 1
                    totalSelecionados == countFiles
                }
                if (concluido) {
                    imagens.runOnUiThread {
                        imagens.findViewById<ProgressBar>(R.id.progressBarMinhasImagens).visibility = ProgressBar.GONE
                        // Runs once per share, on the UI thread, after every worker has finished.
                        sendIntent.putParcelableArrayListExtra(
                            Intent.EXTRA_STREAM,
                            list
                        )
                        startActivity(sendIntent)
                        imagens.findViewById<Button>(R.id.btnCompartilhando).text =
                            imagens.getString(R.string.compartilhar)
                        imagens.findViewById<Button>(R.id.btnCancelar).animate()
                            .translationY(imagens.findViewById<Button>(R.id.btnCancelar).height.toFloat())
                            .alpha(0f)
                            .setDuration(300)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    imagens.findViewById<Button>(R.id.btnCancelar).visibility =
                                        View.GONE
                                    imagens.findViewById<Button>(R.id.btnCancelar).clearAnimation()
                                }
                            })
                        // Leaves share mode just as the cancel button does, after the chooser is
                        // started.
                        imagens.adapter.mPostSelecionados.clear()
                        imagens.adapter.compartilhar = false
                        imagens.adapter.notifyDataSetChanged()
                    }
                }
            }.start()
        }
    }

    /**
     * Filters the loaded posts locally, without a request: a case-insensitive match on titulo, so
     * "praia" keeps "Fotos da Praia". Posts with a null titulo never match, and a blank query
     * restores the full list.
     */
    fun atualizaLista(busca: String?) {
        val buscar = busca?.trim() ?: ""

        val novaLista: ArrayList<Post> = arrayListOf()
        if (buscar.isEmpty()) {
            imageViewLogo.visibility = View.VISIBLE
            adapter.mPost.clear()
            adapter.mPost.addAll(mPost)
        } else {
            imageViewLogo.visibility = View.GONE
            for (item in mPost) {
                if (item.titulo?.contains(buscar, true) == true) {
                    novaLista.add(item)
                }
            }
            adapter.mPost.clear()
            adapter.mPost.addAll(novaLista)
        }
        adapter.notifyDataSetChanged()
    }

    private inner class OnScrollListener(val layoutManager: GridLayoutManager) : RecyclerView.OnScrollListener() {
        /**
         * Number of items left below the last visible one at which the next page is requested.
         */
        val visibleThreshold = 15
        var lastVisibleItem = 0
        var totalItemCount = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Only downward scrolling can trigger a load, and nothing more is requested once an
            // empty page was seen.
            if (dy <= 0) return
            if (carregouTudo) return
            totalItemCount = layoutManager.itemCount
            lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            // With 30 items and the last visible at 16, 30 <= 31 holds, so page pagina + 1 is
            // requested.
            if (!carregandoPost && totalItemCount <= lastVisibleItem + visibleThreshold) carregaMaisGaleria()
        }
    }

    private fun stopTimerEvent() {
        // Removes every callback and message on the handler, and then drops the handler itself.
        timerEvent?.removeCallbacksAndMessages(null)
        timerEvent = null
    }

    @Suppress("DEPRECATION")
    private fun startTimerEvent() {
        // Any earlier delay is cancelled first, so at most one reload is pending.
        stopTimerEvent()
        val imagens = this
        timerEvent = Handler(Looper.getMainLooper())
        timerEvent?.postDelayed({
            // Runs on the main looper 1500 ms after the last text change.
            imagens.carregaGaleria()
        }, 1500)
    }

    override fun clickItem(obj: Post, posicao: Int) {
        // Posts whose tipo is "V" in either case open the video player, with sharing turned off
        // for YouTube items; all other posts open the fullscreen gallery with a single URL.
        if (obj.tipo.equals("V", true)) {
            val intent = Intent(applicationContext, ActivityVideoPlayer::class.java)
            intent.putExtra("url_arquivo", obj.arquivo)
            intent.putExtra("web", true)
            intent.putExtra("compartilhar", !obj.youtube)
            startActivity(intent)
        } else {
            val newIntent = Intent(applicationContext, ActivityFullscreenImageGallery::class.java)
            newIntent.putExtra("compartilhar", true)
            newIntent.putExtra("backgroundColor", Color.WHITE)
            // A null arquivo is passed as an empty string.
            val listUrls = arrayListOf(obj.arquivo ?: "")
            newIntent.putExtra("imagens", listUrls)
            startActivity(newIntent)
        }
    }

    override fun selectItem(total: Int) {
        // Refreshes the share button label with the count the adapter reports.
        findViewById<Button>(R.id.btnCompartilhando).text = getString(R.string.compartilhando_x_y, total.toString(), getString(R.string.imagems))
    }

    override fun longClick(total: Int) {
        // A long click enters share mode the same way as the first tap on the share button, but
        // shows the adapter's current count.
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
        findViewById<Button>(R.id.btnCompartilhando).text = getString(R.string.compartilhando_x_y, total.toString(), getString(R.string.imagems))
        Toast.makeText(applicationContext, getString(R.string.selecione_ate_10_imgs), Toast.LENGTH_SHORT).show()
    }

    override fun showAlert(msg: String) {
        // Shows a message the adapter supplies, in the same dialog style as the share checks.
        AlertDialog.Builder(this).setTitle(R.string.atencao)
            .setMessage(msg)
            .setPositiveButton(R.string.ok, null)
            .create().show()
    }
}
