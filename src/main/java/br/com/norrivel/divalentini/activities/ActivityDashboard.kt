/*
 * Shows sales figures as cards in a RecyclerView and lets the user share them, either as selected
 * card images or as one PDF of the whole dashboard. Each card has a loader that marks its
 * ObjetoDashboard as loading, queries DashboardDAO or VendaDAO on a new thread, and on the UI
 * thread stores the data on the adapter unless a newer load has replaced the card's random tag.
 * The adapter holds the shared state: the period bounds, the card list, the selection list, the
 * share-mode flag and every loaded dataset. Sharing selected items writes each bitmap to a JPEG in
 * the cache and sends them in one intent. Full sharing renders every row into one tall JPEG, which
 * GeraPdfAsyncTask turns into a PDF.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.LruCache
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterDashboard
import br.com.norrivel.divalentini.dao.DashboardDAO
import br.com.norrivel.divalentini.dao.VendaDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.MetaDados
import br.com.norrivel.divalentini.model.dashboard.MaiorCliente
import br.com.norrivel.divalentini.model.dashboard.ObjetoDashboard
import br.com.norrivel.divalentini.model.dashboard.QuantMensal
import br.com.norrivel.divalentini.model.dashboard.VendasGerais
import br.com.norrivel.divalentini.reports.CompartilhaDashboardPDF

import com.bumptech.glide.request.target.Target

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registered in onCreate as the adapter's onClickItemListener, so the itemClickListener overrides
 * below are how the adapter reaches this screen to redraw rows, update the share counter, show
 * messages or reload after a period change.
 */
class ActivityDashboard : AppCompatActivity(), RecyclerViewAdapterDashboard.itemClickListener {
    /**
     * Set in onCreate and read by every other method, including worker threads. It holds the
     * period, the cards, the selection and all loaded data, so nothing here may run before
     * onCreate has assigned it.
     */
    internal lateinit var adapter: RecyclerViewAdapterDashboard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        adapter = RecyclerViewAdapterDashboard(this)
        adapter.onClickItemListener = this
        // Only the day of month is changed, so the year and month are whatever the adapter's
        // calendars already hold. The period runs from day 1 to the last day that periodoMin
        // reports for its month, for example 1 to 30 in a 30-day month.
        adapter.periodoMin.set(Calendar.DAY_OF_MONTH, 1)
        adapter.periodoMax.set(Calendar.DAY_OF_MONTH, adapter.periodoMin.getActualMaximum(Calendar.DAY_OF_MONTH))

        val layoutManager = GridLayoutManager(this, 1)
        findViewById<RecyclerView>(R.id.recyclerViewDashboard).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerViewDashboard).layoutManager = layoutManager

        // The same button has two roles. In selection mode it shares the chosen items. Otherwise
        // it checks both storage permissions and offers a dialog to build the full PDF or to start
        // selecting items.
        findViewById<Button>(R.id.btnCompartilhando).setOnClickListener {
            if (adapter.compartilhar) {
                compartilhar()
            } else {
                //Verifica a permissão de gravar e ler o cartao sd
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ) {

                    // A LinearLayout built in code that holds the three option cards and serves as
                    // the dialog's custom view, so the options replace the usual dialog buttons.
                    val fragmentCompartilhar = LinearLayout(applicationContext)

                    val opcoesAlert = AlertDialog.Builder(this)
                        .setTitle(R.string.compartilhar)
                        .setMessage(R.string.como_voce_deseja_compartilhar)
                        .setView(fragmentCompartilhar)
                        .create()

                    val sizeP = 24f

                    // Converts 24 dp to pixels for the dialog padding, for example 66 px at
                    // density 2.75.
                    val paddingPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeP,
                        resources.displayMetrics)
                    val paddingPx = paddingPixel.toInt()

                    fragmentCompartilhar.orientation = LinearLayout.VERTICAL
                    // The top padding stays at zero, while left, right and bottom all get the
                    // converted amount.
                    fragmentCompartilhar.setPadding(paddingPx, 0, paddingPx, paddingPx)
                    fragmentCompartilhar.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                    // One card layout is inflated three times with no parent, once for each
                    // option, and each copy gets its own text below.
                    @SuppressLint("InflateParams") val btnGerarPdf = layoutInflater.inflate(R.layout.fragment_opcoes_dashboard, null) as CardView
                    @SuppressLint("InflateParams") val btnSelecionarItens = layoutInflater.inflate(R.layout.fragment_opcoes_dashboard, null) as CardView
                    @SuppressLint("InflateParams") val btnCancelar = layoutInflater.inflate(R.layout.fragment_opcoes_dashboard, null) as CardView

                    btnGerarPdf.findViewById<TextView>(R.id.textViewOpcao).text=getApplicationContext().getString(R.string.gerar_pdf_completo)
                    btnSelecionarItens.findViewById<TextView>(R.id.textViewOpcao).text=getApplicationContext().getString(R.string.selecionar_itens)
                    btnCancelar.findViewById<TextView>(R.id.textViewOpcao).text=applicationContext.getString(R.string.cancelar)
                    btnCancelar.findViewById<TextView>(R.id.textViewOpcao).setTextColor(ContextCompat.getColor(applicationContext, R.color.vermelhoReprovado))

                    // The dialog is dismissed first, so it is gone before compartilharTudo opens
                    // its own alert or progress dialog.
                    btnGerarPdf.setOnClickListener {
                        opcoesAlert.dismiss()
                        compartilharTudo()
                    }

                    // Enters selection mode: raises the adapter flag, redraws every row, slides
                    // the cancel button in and resets the counter text to zero items.
                    btnSelecionarItens.setOnClickListener {
                        opcoesAlert.dismiss()
                        adapter.compartilhar = true
                        // Posting to the RecyclerView queues the full refresh on the UI thread
                        // after the click handling, instead of rebuilding rows in the middle of
                        // it.
                        findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                            adapter.notifyDataSetChanged()
                        }
                        // The button is made visible before the animation starts, because it was
                        // left transparent and shifted down at startup or after the last cancel.
                        findViewById<Button>(R.id.btnCancelar).visibility = View.VISIBLE
                        //Anima a barra de botões
                        findViewById<Button>(R.id.btnCancelar).animate()
                            .translationY(0f)
                            .alpha(1.0f)
                            .setDuration(300)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    findViewById<Button>(R.id.btnCancelar).clearAnimation()
                                }
                            })
                        findViewById<Button>(R.id.btnCompartilhando).text = getString(R.string.compartilhando_x_y, "0", getString(R.string.imagems))
                        // The limit in this toast matches compartilhar, which refuses to share
                        // more than 10 selected items.
                        Toast.makeText(applicationContext, getString(R.string.selecione_ate_10_imgs), Toast.LENGTH_SHORT).show()
                    }

                    // Cancel only closes the dialog. Selection mode and the adapter state stay
                    // unchanged.
                    btnCancelar.setOnClickListener {
                        opcoesAlert.dismiss()
                    }

                    fragmentCompartilhar.addView(btnGerarPdf)
                    fragmentCompartilhar.addView(btnSelecionarItens)
                    fragmentCompartilhar.addView(btnCancelar)

                    opcoesAlert.show()
                } else {
                    // This branch only asks for the permissions. The option dialog opens on a
                    // later tap, once both permissions are granted.
                    requestPermission()
                }
            }
        }

        // Leaves selection mode: empties the selection, clears the flag, redraws the rows,
        // restores the share text and slides the cancel button down by its own height while fading
        // it out.
        findViewById<Button>(R.id.btnCancelar).setOnClickListener {
            adapter.mObjetoDashboardSelecionados.clear()
            adapter.compartilhar = false
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyDataSetChanged()
            }
            findViewById<Button>(R.id.btnCompartilhando).text = getString(R.string.compartilhar)
            //Anima a barra de botões
            findViewById<Button>(R.id.btnCancelar).animate()
                .translationY(findViewById<Button>(R.id.btnCancelar).height.toFloat())
                .alpha(0.0f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // Set to GONE only when the slide-out ends, so the button stays visible
                        // while it moves.
                        findViewById<Button>(R.id.btnCancelar).visibility = View.GONE
                        findViewById<Button>(R.id.btnCancelar).clearAnimation()
                    }
                })
        }
        //inicia a barra de botões fora da tela
        findViewById<Button>(R.id.btnCancelar).animate()
            .translationY(findViewById<Button>(R.id.btnCancelar).height.toFloat())
            .alpha(0.0f)
            .setListener(object : AnimatorListenerAdapter() {
                // Ends the startup animation that moves the cancel button out of view. It only
                // clears the animation and leaves visibility as the layout defines it.
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    findViewById<Button>(R.id.btnCancelar).clearAnimation()
                }
            })

        //Indica que a próxima carga deve carregar também os dados anuais
        adapter.carregaAno = true
        //Inicia a execução
        carregaTudo()
    }

    //Aciona o evento do botão voltar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar home arrow closes the screen. The call still falls through to super, so
        // the return value comes from it.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Stops the adapter's reload timer whenever the screen leaves the foreground.
        adapter.stopTimerReload()
        super.onPause()
    }

    override fun onDestroy() {
        // The same stop runs again on destroy, so the timer is also halted when the activity is
        // torn down.
        adapter.stopTimerReload()
        super.onDestroy()
    }

    /**
     * A null position means the whole list changed. Otherwise only that row is redrawn. View.post
     * runs both on the UI thread, so the adapter may call this from any thread.
     */
    override fun notifyItem(position: Int?) {
        if (position != null) {
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(position)
            }
        } else {
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Shows the current selection count on the share button, for example "3" with the objects
     * label.
     */
    override fun selectItem(total: Int) {
        findViewById<Button>(R.id.btnCompartilhando).text = getString(R.string.compartilhando_x_y, total.toString(), getString(R.string.objetos))
    }

    /**
     * The same entry into selection mode as the dialog's option. Here notifyDataSetChanged runs
     * directly rather than posted, and the counter starts at the total the adapter passes in.
     */
    override fun longClick(total: Int) {
        adapter.compartilhar = true
        adapter.notifyDataSetChanged()
        //Anima de baixo para cima a exibição da barra de botões
        findViewById<Button>(R.id.btnCancelar).visibility = View.VISIBLE
        findViewById<Button>(R.id.btnCancelar).animate()
            .translationY(0f)
            .alpha(1.0f)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    findViewById<Button>(R.id.btnCancelar).clearAnimation()
                }
            })
        findViewById<Button>(R.id.btnCompartilhando).text = getString(R.string.compartilhando_x_y, total.toString(), getString(R.string.objetos))
        Toast.makeText(applicationContext, getString(R.string.selecione_ate_10_imgs), Toast.LENGTH_SHORT).show()
    }

    override fun showAlert(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    //Avalia a troca de período
    override fun trocaPeriodo() {
        // After the first load carregaAno is false, so a period change reloads only the
        // period-based cards. The three yearly cards keep their data unless carregaAno has been
        // set to true again before this call.
        carregaTudo()
    }

    /**
     * Stops the reload timer, then starts each period loader. Every loader runs on its own thread,
     * so the cards finish in any order and each one is redrawn as soon as its own reply arrives.
     */
    private fun carregaTudo() {
        adapter.stopTimerReload()
        carregaVendasGerais()
        carregaMetasRealizadasDefinidas()
        carregaProntaEntrega()
        carregaSubregioes()
        carregaMaioresClientes()
        carregaLinhasMaisVendidas()
        carregaReferenciasMaisVendidas()
        //Na primeira carga abastece também os dados anuais
        if (adapter.carregaAno) {
            // The flag is cleared before the yearly loads start, so a later call skips them even
            // if these loads have not finished.
            adapter.carregaAno = false
            carregaClientesAtendidos()
            carregaNovosClientes()
            carregaCidadesAtendidas()
        }
    }

    /**
     * All other loaders follow this pattern. It looks up the card with id 0, and if there is none,
     * nothing loads. It stamps the card with a fresh tag, marks it loading and queries on a worker
     * thread. Back on the UI thread, a reply whose tag no longer matches is dropped, so an older,
     * slower load cannot overwrite a newer one for the same card.
     */
    private fun carregaVendasGerais() {
        //Traz informações gerais do período de vendas
        val model = adapter.mObjetoDashboard.find { it.id == 0 }
        if (model != null) {
            // A random value from 0 to 999998. Only its equality with the card's current tag
            // matters.
            val tagLoad = (0 until 999999).random()
            model.tagLoad = tagLoad
            model.carregando = true
            // This redraw shows the loading state before the query starts.
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(model.position)
            }
            Thread {
                // The worker reads periodoMin and periodoMax when it runs, not when the load was
                // started.
                val result = DashboardDAO.getVendasGerais(applicationContext, adapter.periodoMin, adapter.periodoMax)
                runOnUiThread {
                    // Example: load A stores tag 512, then a period change starts load B with tag
                    // 77. When A's reply arrives it sees 512 differs from 77 and returns, and the
                    // card stays loading until B finishes.
                    if (tagLoad != model.tagLoad) return@runOnUiThread
                    // A codigo of 0 is the only success value. A null result or any other code
                    // keeps the adapter's previous data and shows the result's message, or the
                    // nothing-found text when there is no result or no message.
                    if (result != null && result.codigo == 0) {
                        // The cast relies on obj holding a VendasGerais whenever codigo is 0. Any
                        // other type throws here, on the UI thread.
                        val vendasGerais = result.obj as VendasGerais
                        adapter.vendasGerais = vendasGerais
                    } else {
                        model.msgBackground = result?.mensagem ?: applicationContext.getString(R.string.nenhum_dado_encontrado)
                    }
                    // Cleared on both paths, so the redraw below replaces the loading state with
                    // either the data or the message.
                    model.carregando = false
                    findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                        adapter.notifyItemChanged(model.position)
                    }
                }
            }.start()
        }
    }

    /**
     * Same flow as carregaVendasGerais for card id 1. A successful reply stores a MetaDados in
     * adapter.metasReaDef.
     */
    private fun carregaMetasRealizadasDefinidas() {
        //Metas realizadas x Metas definidas
        val model = adapter.mObjetoDashboard.find { it.id == 1 }
        if (model != null) {
            val tagLoad = (0 until 999999).random()
            model.tagLoad = tagLoad
            model.carregando = true
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(model.position)
            }
            Thread {
                val result = DashboardDAO.getMetasDefinidasRealizadas(applicationContext, adapter.periodoMin, adapter.periodoMax)
                runOnUiThread {
                    if (tagLoad != model.tagLoad) return@runOnUiThread
                    if (result != null && result.codigo == 0) {
                        val metaDefReal = result.obj as MetaDados
                        adapter.metasReaDef = metaDefReal
                    } else {
                        model.msgBackground = result?.mensagem ?: applicationContext.getString(R.string.nenhum_dado_encontrado)
                    }
                    model.carregando = false
                    findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                        adapter.notifyItemChanged(model.position)
                    }
                }
            }.start()
        }
    }

    /**
     * Same flow for card id 2. A successful reply stores a MetaDados in
     * adapter.metasProntaEntrega.
     */
    private fun carregaProntaEntrega() {
        //Metas pronta entrega
        val model = adapter.mObjetoDashboard.find { it.id == 2 }
        if (model != null) {
            val tagLoad = (0 until 999999).random()
            model.tagLoad = tagLoad
            model.carregando = true
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(model.position)
            }
            Thread {
                val result = DashboardDAO.getMetasProntaEntrega(applicationContext, adapter.periodoMin, adapter.periodoMax)
                runOnUiThread {
                    if (tagLoad != model.tagLoad) return@runOnUiThread
                    if (result != null && result.codigo == 0) {
                        val metaProntaEntrega = result.obj as MetaDados
                        adapter.metasProntaEntrega = metaProntaEntrega
                    } else {
                        model.msgBackground = result?.mensagem
                            ?: applicationContext.getString(R.string.nenhum_dado_encontrado)
                    }
                    model.carregando = false
                    findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                        adapter.notifyItemChanged(model.position)
                    }
                }
            }.start()
        }
    }

    /**
     * A yearly card, id 3, loaded only from carregaTudo while carregaAno is true.
     */
    private fun carregaClientesAtendidos() {
        //Clientes atendidos mensalmente
        val model = adapter.mObjetoDashboard.find { it.id == 3 }
        if (model != null) {
            val tagLoad = (0 until 999999).random()
            model.tagLoad = tagLoad
            model.carregando = true
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(model.position)
            }
            Thread {
                // Only the year of periodoMin is passed, not the period bounds.
                val result = DashboardDAO.getClientesAtendidos(applicationContext, adapter.periodoMin[Calendar.YEAR])
                runOnUiThread {
                    if (tagLoad != model.tagLoad) return@runOnUiThread
                    if (result != null && result.codigo == 0) {
                        // Only the ArrayList itself is checked at runtime. Because of type
                        // erasure, a wrong element type shows up only later, when an item is read
                        // as QuantMensal.
                        @Suppress("UNCHECKED_CAST")
                        val clientesAtendidos = result.obj as ArrayList<QuantMensal>
                        adapter.clientesAtendidos = clientesAtendidos
                    } else {
                        model.msgBackground = result?.mensagem
                            ?: applicationContext.getString(R.string.nenhum_dado_encontrado)
                    }
                    model.carregando = false
                    findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                        adapter.notifyItemChanged(model.position)
                    }
                }
            }.start()
        }
    }

    /**
     * A yearly card, id 4, loaded like id 3 from periodoMin's year. A successful reply stores the
     * list in adapter.novosClientes.
     */
    private fun carregaNovosClientes() {
        //Novos clientes mensalmente
        val model = adapter.mObjetoDashboard.find { it.id == 4 }
        if (model != null) {
            val tagLoad = (0 until 999999).random()
            model.tagLoad = tagLoad
            model.carregando = true
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(model.position)
            }
            Thread {
                val result = DashboardDAO.getNovosClientes(applicationContext, adapter.periodoMin[Calendar.YEAR])
                runOnUiThread {
                    if (tagLoad != model.tagLoad) return@runOnUiThread
                    if (result != null && result.codigo == 0) {
                        @Suppress("UNCHECKED_CAST")
                        val novosClientes = result.obj as ArrayList<QuantMensal>
                        adapter.novosClientes = novosClientes
                    } else {
                        model.msgBackground = result?.mensagem
                            ?: applicationContext.getString(R.string.nenhum_dado_encontrado)
                    }
                    model.carregando = false
                    findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                        adapter.notifyItemChanged(model.position)
                    }
                }
            }.start()
        }
    }

    /**
     * Card id 5. Unlike the DashboardDAO loaders, this method neither waits for nor checks the
     * reply. It gives ActivityDashboardSubregioesCallback this activity, the tag and the card, and
     * that callback receives the result.
     */
    private fun carregaSubregioes() {
        //Carrega os dados de vendas por subregião
        val model = adapter.mObjetoDashboard.find { it.id == 5 }
        if (model != null) {
            val tagLoad = (0 until 999999).random()
            model.tagLoad = tagLoad
            model.carregando = true
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(model.position)
            }
            Thread {
                // The call is made inside the new thread, so the VendaDAO query starts off the UI
                // thread.
                VendaDAO.getVendasSubRegiao(
                    applicationContext,
                    dataInicial = adapter.periodoMin,
                    dataFinal = adapter.periodoMax,
                    callback = ActivityDashboardSubregioesCallback(this, tagLoad, model))
            }.start()
        }
    }

    /**
     * A yearly card, id 6, loaded like id 3 from periodoMin's year. A successful reply stores the
     * list in adapter.cidadesAtendidas.
     */
    private fun carregaCidadesAtendidas() {
        //Cidades atendidas por mês
        val model = adapter.mObjetoDashboard.find { it.id == 6 }
        if (model != null) {
            val tagLoad = (0 until 999999).random()
            model.tagLoad = tagLoad
            model.carregando = true
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(model.position)
            }
            Thread {
                val result = DashboardDAO.getCidadesAtendidas(applicationContext, adapter.periodoMin[Calendar.YEAR])
                runOnUiThread {
                    if (tagLoad != model.tagLoad) return@runOnUiThread
                    if (result != null && result.codigo == 0) {
                        @Suppress("UNCHECKED_CAST")
                        val cidadesAtendidas = result.obj as ArrayList<QuantMensal>
                        adapter.cidadesAtendidas = cidadesAtendidas
                    } else {
                        model.msgBackground = result?.mensagem
                            ?: applicationContext.getString(R.string.nenhum_dado_encontrado)
                    }
                    model.carregando = false
                    findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                        adapter.notifyItemChanged(model.position)
                    }
                }
            }.start()
        }
    }

    /**
     * Card id 7 covers the whole period. A successful reply stores a list of MaiorCliente on the
     * adapter.
     */
    private fun carregaMaioresClientes() {
        //Carrega os maiores clientes no período
        val model = adapter.mObjetoDashboard.find { it.id == 7 }
        if (model != null) {
            val tagLoad = (0 until 999999).random()
            model.tagLoad = tagLoad
            model.carregando = true
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(model.position)
            }
            Thread {
                val result = DashboardDAO.getMaioresClientes(applicationContext, adapter.periodoMin, adapter.periodoMax)
                runOnUiThread {
                    if (tagLoad != model.tagLoad) return@runOnUiThread
                    if (result != null && result.codigo == 0) {
                        @Suppress("UNCHECKED_CAST")
                        val maioresClientes = result.obj as ArrayList<MaiorCliente>
                        adapter.maioresClientes = maioresClientes
                        // The unchecked cast lets null entries through, so they are removed from
                        // the stored list right after assignment.
                        adapter.maioresClientes?.removeAll { it == null }
                    } else {
                        model.msgBackground = result?.mensagem
                            ?: applicationContext.getString(R.string.nenhum_dado_encontrado)
                    }
                    model.carregando = false
                    findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                        adapter.notifyItemChanged(model.position)
                    }
                }
            }.start()
        }
    }

    /**
     * Card id 8. The reply goes to ActivityDashboardLinhasMaisVendidasCallback along with the tag
     * and the card, as in carregaSubregioes.
     */
    private fun carregaLinhasMaisVendidas() {
        //Carrega as linhas mais vendidas no período
        val model = adapter.mObjetoDashboard.find { it.id == 8 }
        if (model != null) {
            val tagLoad = (0 until 999999).random()
            model.tagLoad = tagLoad
            model.carregando = true
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(model.position)
            }

            Thread {
                // A limit of 5 is passed together with the period bounds.
                VendaDAO.getLinhasMaisVendidas(
                    applicationContext,
                    limit = 5,
                    dataInicial = adapter.periodoMin,
                    dataFinal = adapter.periodoMax,
                    callback = ActivityDashboardLinhasMaisVendidasCallback(this, tagLoad, model))
            }.start()
        }
    }

    /**
     * Card id 9. It works like carregaLinhasMaisVendidas with a limit of 5, and the reply goes to
     * ActivityDashboardReferenciasMaisVendidasCallback.
     */
    private fun carregaReferenciasMaisVendidas() {
        //Carrega as referencias mais vendidas no período
        val model = adapter.mObjetoDashboard.find { it.id == 9 }
        if (model != null) {
            val tagLoad = (0 until 999999).random()
            model.tagLoad = tagLoad
            model.carregando = true
            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                adapter.notifyItemChanged(model.position)
            }

            Thread {
                VendaDAO.getReferenciasMaisVendidas(
                    applicationContext,
                    limit = 5,
                    dataInicial = adapter.periodoMin,
                    dataFinal = adapter.periodoMax,
                    callback = ActivityDashboardReferenciasMaisVendidasCallback(this, tagLoad, model))
            }.start()
        }
    }

    private fun requestPermission() {
        // Both storage permissions are requested together under one request code,
        // Keys.SOLICITA_PERMISSOES, on both branches below.
        val permissoes = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // Permissions are requested at once when at least one of the two needs no rationale. If
        // both need one, an explanation is shown first and the request follows it.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) || !ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            ActivityCompat.requestPermissions(this, permissoes, Keys.SOLICITA_PERMISSOES)
        } else {
            // The explicaEPedePermissoes extension receives the explanation text, the same
            // permissions and the same request code.
            explicaEPedePermissoes(R.string.no_sd_permission, permissoes, Keys.SOLICITA_PERMISSOES)
        }
    }

    /**
     * Shares the selected cards as JPEG images in one ACTION_SEND_MULTIPLE intent. The selection
     * must hold 1 to 10 items, or an alert is shown and nothing is written. Each item with a
     * bitmap gets its own thread, which writes a cache file and adds its FileProvider URI. A
     * shared counter then lets the thread that completes the set send the intent and leave
     * selection mode.
     */
    private fun compartilhar() {
        if (adapter.mObjetoDashboardSelecionados.size > 10) {
            //Caso exceder o limite de imagens a serem compartilhadas exibe uma mesangem
            AlertDialog.Builder(this)
                .setTitle(R.string.atencao)
                .setMessage(R.string.nao_possivel_compartilhar_mais_dez_objetos)
                .setPositiveButton(R.string.ok, null)
                .create().show()
            return
        }

        if (adapter.mObjetoDashboardSelecionados.size < 1) {
            //Caso nenhum objeto esteja selecionado exibe uma mensagem
            AlertDialog.Builder(this)
                .setTitle(R.string.atencao)
                .setMessage(R.string.selecione_ao_menos_um_objeto)
                .setPositiveButton(R.string.ok, null)
                .create().show()
            return
        }

        // Shown before the files are written. It is hidden on the UI thread once the last item is
        // counted.
        findViewById<ProgressBar>(R.id.progressBarDashboard).visibility = View.VISIBLE

        //Preparando o intent para compartilhar as imagens
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, applicationContext.getString(R.string.compartilhar_seus_arquivos))
        // Every attached file is written as JPEG, so one image type covers them all.
        shareIntent.type = "image/jpg"

        val imageUris = ArrayList<Uri>()

        val ite = adapter.mObjetoDashboardSelecionados.iterator()
        var i = 0
        // Counts each selected item, with or without a bitmap, and is shared by all worker
        // threads. incrementAndGet gives each caller a distinct value, so exactly one call reaches
        // the total.
        val countFiles = AtomicInteger(0)
        val threads = ArrayList<Thread>()
        // Read once before any thread starts, so the completion check compares against a fixed
        // number.
        val totalSelecionados = adapter.mObjetoDashboardSelecionados.size
        while (ite.hasNext()) {
            val objectDashboard = ite.next()
            if (objectDashboard.bitmap != null) {
                val thread = Thread(Runnable {
                    // Read again inside the thread. The null check was done before the thread was
                    // created.
                    val bi = objectDashboard.bitmap!!
                    try {
                        // createTempFile adds random characters between the trimmed title and
                        // .jpg, so two cards with the same title get separate files. A prefix
                        // shorter than three characters makes it throw, and the catch below skips
                        // that item.
                        val file = createTempFile(
                            objectDashboard.titulo.trim(),  /* prefix */
                            ".jpg",  /* suffix */
                            cacheDir /* directory */
                        )
                        // use closes the stream even if compression throws. A quality of 90 trades
                        // some size for detail.
                        FileOutputStream(file).use { out ->
                            bi.compress(Bitmap.CompressFormat.JPEG, 90, out)
                            out.flush()
                        }
                        // The authority string must match a FileProvider declared for the app, and
                        // the file must lie in a path that provider exposes, or getUriForFile
                        // throws.
                        val imgUri = FileProvider.getUriForFile(
                            this,
                            "br.com.norrivel.divalentini.fileprovider",
                            file
                        )
                        // imageUris is filled by several threads at once, so each add locks on the
                        // list itself.
                        synchronized(imageUris) { imageUris.add(imgUri) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The count goes up after the try, so a failed item still counts and the share
                    // goes out with the URIs that worked. Example: 3 selected, one write fails,
                    // the count reaches 3 and the intent carries 2 URIs.
                    val total = countFiles.incrementAndGet()
                    // Only the thread whose increment equals the total enters this block, so the
                    // intent is sent once.
                    if (totalSelecionados == total) {
                        runOnUiThread {
                            findViewById<ProgressBar>(R.id.progressBarDashboard).visibility = View.GONE
                            shareIntent.putParcelableArrayListExtra(
                                    Intent.EXTRA_STREAM,
                                    imageUris
                            )
                            // The intent is started directly with the collected URIs. If no
                            // selected item has a bitmap, no thread runs and nothing is sent.
                            startActivity(shareIntent)
                            findViewById<Button>(R.id.btnCompartilhando).text = getString(R.string.compartilhar)
                            findViewById<Button>(R.id.btnCancelar).animate()
                                .translationY(findViewById<Button>(R.id.btnCancelar).height.toFloat())
                                .alpha(0.0f)
                                .setDuration(300)
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        super.onAnimationEnd(animation)
                                        findViewById<Button>(R.id.btnCancelar).visibility = View.GONE
                                        findViewById<Button>(R.id.btnCancelar).clearAnimation()
                                    }
                                })
                            // Selection and share mode are reset only after the intent is sent,
                            // the same reset the cancel button performs.
                            adapter.mObjetoDashboardSelecionados.clear()
                            adapter.compartilhar = false
                            findViewById<RecyclerView>(R.id.recyclerViewDashboard).post {
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                })
                threads.add(thread)
            } else {
                // Items without a bitmap count as done at once, so they never hold back the thread
                // that sends the share.
                countFiles.incrementAndGet()
                if(i>=adapter.mObjetoDashboardSelecionados.size-1){
                    findViewById<ProgressBar>(R.id.progressBarDashboard).visibility = View.GONE
                }
            }
            i++
        }
        // Threads start only after the loop, so the items without a bitmap are already counted
        // when any worker checks the total.
        threads.forEach { it.start() }
    }

    /**
     * Builds the full-report PDF. It refuses while any card is still loading. Otherwise a worker
     * fetches images for the best-selling lines and references, and the UI thread renders every
     * adapter row off-screen, stacks the snapshots into one JPEG and hands it to GeraPdfAsyncTask.
     */
    private fun compartilharTudo() {
        //Verifica se algum item ainda está carregando
        var itemCarregando: ObjetoDashboard? = null
        val datas = adapter.mObjetoDashboard
        // Scans all cards. Only whether some card is loading matters, not which one.
        for (objetoDashboard in datas) {
            if (objetoDashboard.carregando) {
                itemCarregando = objetoDashboard
            }
        }

        // Nothing is rendered while a load is running, since an unfinished card would be captured
        // in its loading state.
        if (itemCarregando != null) {
            AlertDialog.Builder(this)
                .setTitle(R.string.atencao)
                .setMessage(R.string.aguarde_terminar_de_carregar_todos_os_itens)
                .setPositiveButton(R.string.ok, null)
                .create().show()
        } else {
            //Exibe um diálogo de "carregando"
            val progressDialog: ProgressDialog?
            progressDialog = ProgressDialog(this)
            progressDialog.setTitle(R.string.aguarde)
            progressDialog.setMessage(getApplicationContext().getText(R.string.processando_img))
            progressDialog.isIndeterminate = true
            // The dialog cannot be dismissed by the user. It closes only at the end of the
            // UI-thread block.
            progressDialog.setCancelable(false)
            progressDialog.show()

            //Inicia o processamento de recorte e conversão em PDF
            val threadImage = Thread(Runnable {
                //Linhas mais vendidas
                if (adapter.linhaMaisVendidas != null) {
                    // Glide's get() blocks until the image arrives, which is why these loads run
                    // on this worker thread. Each image is loaded at its original size.
                    for (linha in adapter.linhaMaisVendidas!!) {
                        var foto = linha.linkImagem
                        // A null or empty link becomes an empty string before loading. A load that
                        // throws is caught and leaves that bitmap unchanged.
                        if (foto.isNullOrEmpty()) {
                            foto = ""
                        }
                        try {
                            // The loaded bitmap is stored on the item, so the rows bound below can
                            // draw it.
                            linha.bitmap = GlideApp.with(applicationContext).asBitmap().load(foto).placeholder(R.drawable.no_photo)
                                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                //Referencias mais vendidas
                if (adapter.referenciasMaisVendidas != null) {
                    for (referencia in adapter.referenciasMaisVendidas!!) {
                        var foto = referencia.linkImagem

                        if (foto.isNullOrEmpty()) {
                            foto = ""
                        }
                        try {
                            referencia.bitmap = GlideApp.with(applicationContext).asBitmap().load(foto).placeholder(R.drawable.no_photo)
                                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Views must be created and drawn on the UI thread, so rendering moves there after
                // the image fetches finish.
                runOnUiThread {
                    try {
                        val listDash = findViewById<RecyclerView>(R.id.recyclerViewDashboard)
                        // Raised while rows are bound for the snapshot and lowered at the end,
                        // after both success and error.
                        adapter.syncImage = true
                        val numRowsAll = adapter.itemCount
                        val paint = Paint()
                        // One eighth of the maximum heap in kilobytes, for example 32768 for a 256
                        // MB heap. With LruCache's default sizeOf, each bitmap counts as one
                        // entry.
                        val cacheSize = (Runtime.getRuntime().maxMemory() / 1024).toInt() / 8
                        //cache para o bitmap
                        val cashImgRows = LruCache<String, Bitmap>(cacheSize)
                        var altura = 0
                        var indice = 0 //controle do indice dos itens atual
                        //loop percorre todos os itens empilhando para ser convertido em imagem
                        while (indice < numRowsAll) {
                            val itemType = adapter.getItemViewType(indice)
                            // Each row is created with the list as its parent and bound directly.
                            // The views are never attached, so the visible list is untouched.
                            val viewHolder: RecyclerView.ViewHolder = adapter.createViewHolder(listDash, itemType)
                            adapter.onBindViewHolder(viewHolder, indice)
                            // The width matches the list and the height is unspecified, so each
                            // row takes its full natural height even if taller than the screen.
                            viewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(listDash.width, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                            viewHolder.itemView.layout(0, 0, viewHolder.itemView.measuredWidth, viewHolder.itemView.measuredHeight)
                            // The drawing cache gives a bitmap of the laid-out row without adding
                            // it to the window.
                            viewHolder.itemView.isDrawingCacheEnabled = true
                            viewHolder.itemView.buildDrawingCache()
                            //Empilha em cache a imagem do item
                            val drawingCache = viewHolder.itemView.drawingCache
                            if (drawingCache != null) {
                                // createBitmap copies the cache, so the copy survives
                                // destroyDrawingCache below. Copies are keyed by row index.
                                cashImgRows.put(indice.toString(), Bitmap.createBitmap(drawingCache))
                            }
                            // Example: rows 400, 250 and 600 px tall make a 1250 px tall combined
                            // bitmap.
                            altura += viewHolder.itemView.measuredHeight
                            viewHolder.itemView.isDrawingCacheEnabled = false
                            viewHolder.itemView.destroyDrawingCache()
                            indice++
                        }
                        //Cria o bitmap com todos os itens
                        val bMap = Bitmap.createBitmap(listDash.getMeasuredWidth(), altura, Bitmap.Config.ARGB_8888)
                        val bigcanvas = Canvas(bMap)
                        bigcanvas.drawColor(Color.WHITE)
                        var iHeight = 0f
                        for (index in 0 until numRowsAll) {
                            // Rows are drawn in index order, each starting where the previous one
                            // ended. Missing entries are skipped.
                            val bmp = cashImgRows[index.toString()] ?: continue
                            bigcanvas.drawBitmap(bmp, 0f, iHeight, paint)
                            iHeight += bmp.height.toFloat()
                            // Each copy is recycled right after drawing, to free its memory before
                            // the next row.
                            bmp.recycle()
                        }

                        //Envia para o compartilhar.jpeg
                        val imagesFolder = File(cacheDir, "images")
                        imagesFolder.mkdirs()
                        // A fixed name, so each run overwrites the previous image in cache/images.
                        val file = File(imagesFolder, "compartilhar.jpeg")
                        val fileOutputStream = FileOutputStream(file)
                        if (bMap != null) {
                            bMap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
                            fileOutputStream.flush()
                            fileOutputStream.close()
                            bMap.recycle()
                            System.gc()
                        }
                        // The JPEG goes to the task, which shows its own dialog. This dialog is
                        // dismissed just below, without waiting for the PDF.
                        GeraPdfAsyncTask(this).execute(file)

                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(getApplicationContext(), R.string.houve_um_erro_ao_proc_dados, Toast.LENGTH_SHORT).show()
                    }
                    // Runs after both success and error, so the screen is never left behind a
                    // dialog that cannot be cancelled.
                    progressDialog.dismiss()
                    adapter.syncImage = false
                }
            })
            threadImage.start()
        }
    }

    /**
     * Turns the dashboard JPEG into a PDF with CompartilhaDashboardPDF off the UI thread, then
     * offers it through an ACTION_SEND intent. The activity is held only through a WeakReference,
     * so each step first checks that it still exists and does nothing if it is gone.
     */
    private class GeraPdfAsyncTask(actFav: ActivityDashboard) : AsyncTask<Any, Any, TranslateMessage?>() {
        private val ref = WeakReference(actFav)
        var progressDialog: ProgressDialog? = null
        /**
         * Set in doInBackground when generation throws, and read in onPostExecute to choose the
         * toast text.
         */
        var mensagemErro: String? = null

        /**
         * Runs on the UI thread before the work. A failure to show the dialog becomes a long toast
         * instead of a crash.
         */
        override fun onPreExecute() {
            val c = ref.get()
            if (c != null) {
                try {
                    progressDialog = ProgressDialog(c)
                    progressDialog?.setTitle(R.string.aguarde)
                    progressDialog?.setMessage(c.getText(R.string.gerando_pdf))
                    progressDialog?.isIndeterminate = true
                    progressDialog?.setCancelable(false)
                    progressDialog?.show()
                } catch (e: Exception) {
                    Toast.makeText(c.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val c = ref.get()
            return if (c != null) {
                try {
                    // params[0] must be the File passed to execute. The returned codigo and obj
                    // decide what onPostExecute does.
                    val compartilharDashboardPDF = CompartilhaDashboardPDF(c.applicationContext, params[0] as File)
                    compartilharDashboardPDF.gerarArquivo()
                } catch (e: Exception) {
                    mensagemErro = e.localizedMessage
                    null
                }
            } else null
        }

        /**
         * The dialog is closed and released first, whatever the outcome.
         */
        override fun onPostExecute(response: TranslateMessage?) {
            val c = ref.get()
            if (c != null) {
                progressDialog?.dismiss()
                progressDialog = null
                try {
                    // Success needs codigo 0 and obj being a File. If codigo is 0 but obj is not a
                    // File, the toast shows mensagemErro when present, otherwise the generic PDF
                    // error.
                    if (response != null && response.codigo == 0) {
                        var file: Any? = if (response.obj is File) response.obj else null
                        if(file!=null){
                            file = file as File
                            val uri = FileProvider.getUriForFile(
                                c.applicationContext,
                                "br.com.norrivel.divalentini.fileprovider",
                                file
                            )
                            val share = Intent(Intent.ACTION_SEND)
                            share.putExtra(Intent.EXTRA_STREAM, uri)
                            // Grants read access to the content URI, so the receiving app can open
                            // the PDF.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            share.type = "application/pdf"
                            c.startActivity(share)
                        } else if(!TextUtils.isEmpty(mensagemErro)){
                            Toast.makeText(c.applicationContext, mensagemErro, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(c.applicationContext, R.string.erro_ao_carregar_o_pdf, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // The message falls back in order: the result's message, then the
                        // exception text from doInBackground, then the generic PDF error.
                        Toast.makeText(c.applicationContext, response?.mensagem ?: mensagemErro ?: c.getString(R.string.erro_ao_carregar_o_pdf), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(c.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
