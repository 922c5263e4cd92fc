/*
 * Shows one month of daily sales goals as a calendar grid, with a per-mode total, a legend of day
 * counts and a way to share the screen as an image. The three toggle buttons act as one exclusive
 * mode selector: sales, customers or ready-delivery orders (PE). The chosen mode decides which
 * quantity each cell, the total, the colors and the day counts read. Month arrows move the shared
 * periodoSelecionado and start a background load. The load replaces metas and then calls
 * recarregarTela, which recounts the days, sets up the calendar (rebinding every cell) and
 * rebuilds the legend and total. The carregando flag blocks mode and month changes while a load is
 * running.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.VendaDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.extensions.BigDecimalExtensions.parseString
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.MetaDiaria
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import kotlinx.android.synthetic.main.activity_venda_diaria.*
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.YearMonth
import java.util.Calendar

/**
 * Helper methods read the btnVenda, btnCliente and btnPE selection state as the current mode, so
 * exactly one of them must stay selected.
 */
class ActivityVendaDiaria : AppCompatActivity() {

    /**
     * Starts at the current date and is changed in place by the month arrows. Calendar.add rolls
     * over the year, so January minus one month becomes December of the previous year.
     */
    var periodoSelecionado = Calendar.getInstance()

    /**
     * Set only by carregaVendaDiaria and cleared on every exit path of its UI callback. While it
     * is true, the mode and month buttons do nothing, so periodoSelecionado cannot change under
     * the running load.
     */
    var carregando = false

    /**
     * These three counters are written by carregaCalendar and read by carregaLegendas, so they
     * must be recomputed before the legend is built.
     */
    var countSemVenda = 0

    var countAtingiuMeta = 0

    var countNaoAtingiuMeta = 0

    /**
     * Holds one entry per day of the loaded month, matched to cells through dia. The whole list is
     * replaced only after a successful load.
     */
    var metas: java.util.ArrayList<MetaDiaria> = java.util.ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_venda_diaria)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        btnVenda.isSelected = true

        // Each mode button clears the other two before selecting itself, which keeps exactly one
        // mode active. It then refreshes the text and the screen from the data already in metas,
        // without reloading.
        btnVenda.setOnClickListener{
            if(carregando){
                return@setOnClickListener
            }
            btnCliente.isSelected = false
            btnPE.isSelected = false
            it.isSelected = true
            changeMsgDescricao()
            recarregarTela()
        }

        btnCliente.setOnClickListener{
            if(carregando){
                return@setOnClickListener
            }
            btnPE.isSelected = false
            btnVenda.isSelected = false
            it.isSelected = true
            changeMsgDescricao()
            recarregarTela()
        }

        btnPE.setOnClickListener{
            if(carregando){
                return@setOnClickListener
            }
            btnCliente.isSelected = false
            btnVenda.isSelected = false
            it.isSelected = true
            changeMsgDescricao()
            recarregarTela()
        }

        btnLeft.setOnClickListener {
            if(carregando){
                return@setOnClickListener
            }

            // The title is updated right away, but the grid only changes once the background load
            // finishes and calls recarregarTela.
            periodoSelecionado.add(Calendar.MONTH, -1)
            textViewAno.text = StringUtils.formataData(periodoSelecionado, "MMMM yyyy").capitalize()
            carregaVendaDiaria()
        }

        btnRight.setOnClickListener {
            if(carregando){
                return@setOnClickListener
            }

            periodoSelecionado.add(Calendar.MONTH, 1)
            textViewAno.text = StringUtils.formataData(periodoSelecionado, "MMMM yyyy").capitalize()
            carregaVendaDiaria()
        }

        // Share is not guarded by carregando, so it captures whatever the screen shows at that
        // moment.
        btnCompartilhar.setOnClickListener {
            compartilhar()
        }

        textViewAno.text = StringUtils.formataData(periodoSelecionado, "MMMM yyyy").capitalize()

        calendarView.dayBinder = object : DayBinder<DayViewContainer> {
            override fun create(view: View) = DayViewContainer(view)
            override fun bind(container: DayViewContainer, day: CalendarDay) {
                container.textViewDay.text = day.date.dayOfMonth.toString()

                // Matches on day of month only. Leading and trailing cells from the neighbouring
                // months would find an entry too, which is why the month check below is needed.
                val meta = metas.firstOrNull { day.day == it.dia }

                // Calendar.MONTH is zero-based and java.time monthValue is one-based. For March,
                // Calendar.MONTH is 2 and monthValue is 3, hence the + 1.
                if(day.date.monthValue != periodoSelecionado.get(Calendar.MONTH) + 1){
                    container.textViewQtd.text = ""
                } else {
                    if(btnVenda.isSelected){
                        container.textViewQtd.text = (meta?.qtd).parseString(',', 2, true) ?: "0"
                    } else if(btnCliente.isSelected){
                        container.textViewQtd.text = (meta?.qtdCliente).parseString(',', 2, true) ?: "0"
                    } else {
                        container.textViewQtd.text = (meta?.qtdPE).parseString(',', 2, true) ?: "0"
                    }
                }

                // Every bind first resets color and visibility, so a cell never keeps the state
                // set for a different day.
                container.textViewDay.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorBlack))

                container.textViewQtd.visibility = View.VISIBLE
                container.imageViewInutil.visibility = View.INVISIBLE

                if(day.date.monthValue == periodoSelecionado.get(Calendar.MONTH) + 1) {
                    if (meta != null) {
                        // The checks run in order, and "below one" comes first. A day with qtd 0
                        // and meta 0 therefore shows black as no sale, not as reaching the goal.
                        // No branch tests btnCliente, so in customer mode every value falls
                        // through to black.
                        if ((meta.qtd < BigDecimal.ONE && btnVenda.isSelected) || (meta.qtdPE < BigDecimal.ONE && btnPE.isSelected)) {
                            container.textViewQtd.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorBlack))
                        } else if ((meta.qtd >= meta.meta && btnVenda.isSelected) || (meta.qtdPE >= meta.metaPE && btnPE.isSelected)) {
                            container.textViewQtd.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorValor))
                        } else if ((meta.qtd < meta.meta && btnVenda.isSelected) || (meta.qtdPE < meta.metaPE && btnPE.isSelected)) {
                            container.textViewQtd.setTextColor(ContextCompat.getColor(applicationContext, R.color.vermelhoReprovado))
                        } else {
                            container.textViewQtd.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorBlack))
                        }
                    } else {
                        container.textViewQtd.visibility = View.VISIBLE
                        container.imageViewInutil.visibility = View.INVISIBLE
                        container.textViewQtd.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorBlack))
                    }
                } else {
                    container.textViewQtd.visibility = View.INVISIBLE
                    container.imageViewInutil.visibility = View.INVISIBLE
                    container.textViewDay.setTextColor(ContextCompat.getColor(applicationContext, R.color.cinzaFraco))
                }


                // Every cell gets a 1 px light-gray stroke on all four sides.
                container.view.background = addBorder(applicationContext, arrayListOf("ALL"), R.color.cinzaFraco)
            }
        }

        //Carrega UI
        recarregarTela()

        changeMsgDescricao()
        carregaVendaDiaria()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Closes on the Up arrow but still passes the item on to super.
        if(item.itemId == android.R.id.home){
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun carregaVendaDiaria(){
        if (carregando) {
            return
        }
        carregando = true

        progressBarDiaria.visibility = View.VISIBLE

        Thread{
            // Runs off the UI thread and receives the same Calendar instance. This is consistent
            // only because navigation is locked while carregando is true.
            val resposta = VendaDAO.getVendaDiario(applicationContext, periodoSelecionado)

            runOnUiThread {
                when{
                    // Elvis binds tighter than ==, so a null response becomes 99 and goes to the
                    // error branch. Only codigo 0 counts as success.
                    resposta?.codigo ?: 99 == 0 -> {
                        try {
                            // The cast cannot check the element type at runtime. It falls back to
                            // an empty list only when obj is not an ArrayList at all.
                            metas = resposta!!.obj as? ArrayList<MetaDiaria> ?: arrayListOf()

                            // carregando is cleared after the redraw. If recarregarTela throws,
                            // the catch block still clears the flag and hides the progress bar.
                            recarregarTela()

                            carregando = false
                            progressBarDiaria.visibility = View.GONE
                        } catch (e: Exception){
                            carregando = false
                            progressBarDiaria.visibility = View.GONE
                            e.printStackTrace()
                            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                    else -> {
                        // On failure metas stays as it was and the grid is not redrawn.
                        carregando = false
                        progressBarDiaria.visibility = View.GONE
                        Toast.makeText(applicationContext, resposta?.mensagem ?: applicationContext.getString(R.string.erro_processar_dados_servidor), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            Keys.SOLICITA_PERMISSOES -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    compartilhar()

                } else {
                    AlertDialog.Builder(this).setTitle(R.string.atencao)
                        .setMessage(R.string.no_sd_permission)
                        .setPositiveButton(R.string.entendido, null)
                        .show()
                }
                return
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    private fun carregaCalendar(){
        // Every day from 1 to the month's real length lands in exactly one bucket. Days without an
        // entry count as no sale, so the three counts always add up to 28–31.
        countSemVenda = 0
        countAtingiuMeta = 0
        countNaoAtingiuMeta = 0

        for(i in 1..periodoSelecionado.getActualMaximum(Calendar.DAY_OF_MONTH)){
            val meta = metas.firstOrNull { it.dia == i }

            if(meta != null) {
                // Uses the same ordered conditions as the cell coloring in bind, so the legend
                // counts agree with the colors. In customer mode every day falls into
                // countSemVenda.
                if ((meta.qtd < BigDecimal.ONE && btnVenda.isSelected) || (meta.qtdPE < BigDecimal.ONE && btnPE.isSelected)) {
                    countSemVenda++
                } else if ((meta.qtd >= meta.meta && btnVenda.isSelected) || (meta.qtdPE >= meta.metaPE && btnPE.isSelected)) {
                    countAtingiuMeta++
                } else if ((meta.qtd < meta.meta && btnVenda.isSelected) || (meta.qtdPE < meta.metaPE && btnPE.isSelected)) {
                    countNaoAtingiuMeta++
                } else {
                    countSemVenda++
                }
            } else {
                countSemVenda++
            }
        }

        // Converts the zero-based Calendar month to a YearMonth. For example, Calendar year 2020
        // with MONTH 11 gives YearMonth 2020-12.
        val currentMonth = YearMonth.of(periodoSelecionado.get(Calendar.YEAR), periodoSelecionado.get(Calendar.MONTH) + 1)

        // The start and end month are the same, so only the selected month is shown.
        // Sunday is the first column.
        calendarView.setup(currentMonth, currentMonth, DayOfWeek.SUNDAY)
        calendarView.scrollToMonth(currentMonth)
    }

    /**
     * Picks the footnote for the selected mode. The fixed Portuguese text is kept as it stands.
     */
    private fun changeMsgDescricao(){
        if(btnVenda.isSelected){
            textViewDescricao.text = """* Os dados acima representam as metas diárias do usuário e os valores atingidos pelo mesmo, calculadas através da emissão dos pedidos.
            
* Os fins de semanas não são considerados dias úteis então, se encaixam na categoria de vendas extras.

* Os valores acima são consideravelmente aproximados, porém podem apresentar algum resquício de inexatidão."""
        } else if(btnCliente.isSelected){
            textViewDescricao.text = """* Os dados acima representam a percepção da quantidade de clientes atendidos, baseando-se nas metas diárias do usuário e os valores atingidos pelo mesmo, calculadas através da emissão dos pedidos.
            
* Os fins de semanas não são considerados dias úteis então, se encaixam na categoria de vendas extras.

* Os valores acima são consideravelmente aproximados, porém podem apresentar algum resquício de inexatidão."""
        } else {
            textViewDescricao.text = """* Os dados acima representam a percepção da quantidade pedidos a pronta-entre, baseando-se nas metas diárias do usuário e os valores atingidos pelo mesmo, calculadas através da emissão dos pedidos.

* Os fins de semanas não são considerados dias úteis então, se encaixam na categoria de vendas extras.

* Os valores acima são consideravelmente aproximados, porém podem apresentar algum resquício de inexatidão."""
        }
    }

    private fun recarregarTela(){
        // carregaCalendar must run first because carregaLegendas shows the counters it fills.
        carregaCalendar()
        carregaLegendas()
        // Sums the quantity for the selected mode over every entry in metas. For example, qtd
        // values 3 and 5 in sales mode give a total of 8. Sales and PE both label the total as
        // pairs.
        val total = metas.fold(BigDecimal.valueOf(0L), { i,p -> i + when{
            btnVenda.isSelected -> p.qtd
            btnCliente.isSelected -> p.qtdCliente
            btnPE.isSelected -> p.qtdPE
            else -> BigDecimal.ZERO
        } }).parseString(',', 2, true)

        when {
            btnVenda.isSelected -> {
                textViewTotal.text = "Total de pares: $total"
            }
            btnCliente.isSelected -> {
                textViewTotal.text = "Total de clientes: $total"
            }
            btnPE.isSelected -> {
                textViewTotal.text = "Total de pares: $total"
            }
            else -> {
                textViewTotal.text = "Total: $total"
            }
        }
    }

    private fun compartilhar(){
        val reqPerms = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Both storage permissions must already be granted before capturing. Otherwise the request
        // is started and, once granted, onRequestPermissionsResult calls this method again.
        val result = ContextCompat.checkSelfPermission(this, reqPerms[0])
        val result1 = ContextCompat.checkSelfPermission(this, reqPerms[1])

        if(result != PackageManager.PERMISSION_GRANTED
            || result1 != PackageManager.PERMISSION_GRANTED){
            requestPermission()
            return
        }

        try {
            // Hidden before drawing so the share button does not appear in the captured image.
            // Every later path, success or failure, makes it visible again.
            btnCompartilhar.visibility = View.GONE

            // Bitmap.createBitmap throws when the width or height is zero, such as before layout.
            // The outer catch handles that and restores the button.
            val bitmap = Bitmap.createBitmap(
                containerGeral.width,
                containerGeral.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // JPEG has no alpha channel, so a white base keeps transparent areas white in the
            // saved image.
            canvas.drawColor(Color.WHITE)
            containerGeral.draw(canvas)

            // Compression and file writing run on a worker thread. The bitmap is recycled there
            // once it is written, and it is not used afterwards.
            Thread {
                try {
                    val cachePath = File(cacheDir, "images")
                    cachePath.mkdirs() // don't forget to make the directory
                    // The fixed name means each share replaces the previous image in the app's
                    // cache.
                    val file = File(cachePath, "compartilhar.jpeg")
                    val stream = FileOutputStream(file) // overwrites this image every time
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                    stream.flush()
                    stream.close()
                    bitmap.recycle()
                    System.gc()

                    this.runOnUiThread {
                        btnCompartilhar.visibility = View.VISIBLE

                        // The authority string must match a FileProvider declared for this app, or
                        // getUriForFile throws. That exception is caught below.
                        val uri = FileProvider.getUriForFile(
                            this,
                            "br.com.norrivel.divalentini.fileprovider",
                            file
                        )
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.putExtra(Intent.EXTRA_STREAM, uri)
                        // Lets the app that receives the intent read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.type = "image/jpeg"

                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    this.runOnUiThread {
                        btnCompartilhar.visibility = View.VISIBLE
                        Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        } catch (e: Exception) {
            btnCompartilhar.visibility = View.VISIBLE
            e.printStackTrace()
            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    private fun requestPermission(){
        val reqPerms = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // The permissions are requested directly unless the rationale should be shown for both.
        // Only in that case is the explanation shown first.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, reqPerms[0])
            || !ActivityCompat.shouldShowRequestPermissionRationale(this, reqPerms[1])
        ) {
            ActivityCompat.requestPermissions(this, reqPerms, Keys.SOLICITA_PERMISSOES)
        } else {
            explicaEPedePermissoes(R.string.no_sd_permission, reqPerms, Keys.SOLICITA_PERMISSOES)
        }
    }

    private fun carregaLegendas(){
        // Cleared on every reload so repeated calls do not stack duplicate legend items.
        flexBoxLayout.removeAllViews()

        // Customer mode shows no legend. Every other mode shows three items: goal reached, goal
        // missed and no sale, each with its count and the color used in the grid.
        if (!btnCliente.isSelected) {
            (layoutInflater.inflate(
                R.layout.fragment_item_legenda,
                flexBoxLayout as ViewGroup,
                false
            ) as ConstraintLayout).apply {
                findViewById<TextView>(R.id.textViewLegenda).text =
                    applicationContext.getString(R.string.superou_meta) + " (${countAtingiuMeta})"
                findViewById<View>(R.id.viewCorHexadecimal).setBackgroundColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.colorValor
                    )
                )
            }.also {
                flexBoxLayout.addView(it)
            }

            (layoutInflater.inflate(
                R.layout.fragment_item_legenda,
                flexBoxLayout as ViewGroup,
                false
            ) as ConstraintLayout).apply {
                findViewById<TextView>(R.id.textViewLegenda).text =
                    applicationContext.getString(R.string.nao_superou_meta) + " (${countNaoAtingiuMeta})"
                findViewById<View>(R.id.viewCorHexadecimal).setBackgroundColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.vermelhoReprovado
                    )
                )
            }.also {
                flexBoxLayout.addView(it)
            }

            (layoutInflater.inflate(
                R.layout.fragment_item_legenda,
                flexBoxLayout as ViewGroup,
                false
            ) as ConstraintLayout).apply {
                findViewById<TextView>(R.id.textViewLegenda).text =
                    applicationContext.getString(R.string.sem_venda) + " (${countSemVenda})"
                findViewById<View>(R.id.viewCorHexadecimal).setBackgroundColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.colorBlack
                    )
                )
            }.also {
                flexBoxLayout.addView(it)
            }
        }
    }

    /**
     * Looks up the three cell views once when the cell is created, so bind only sets their values.
     * In the shown code, bind always makes imageViewInutil invisible.
     */
    class DayViewContainer(view: View) : ViewContainer(view) {
        val textViewDay: TextView = view.findViewById(R.id.textViewDay)

        val textViewQtd: TextView = view.findViewById(R.id.textViewQtd)

        val imageViewInutil: AppCompatImageView = view.findViewById(R.id.imageViewInutil)
    }

    /**
     * Builds a 1 px stroke in the given color. Sides not listed in lados are hidden by pushing
     * them outside the view bounds, and "ALL" keeps all four.
     */
    private fun addBorder(context: Context, lados: ArrayList<String>, @ColorRes colorInt: Int): LayerDrawable {
        val backGround = GradientDrawable()
        backGround.setStroke(1, ContextCompat.getColor(context, colorInt))
        backGround.gradientType = GradientDrawable.LINEAR_GRADIENT

        val layers = arrayOfNulls<Drawable>(1)
        layers[0] = backGround
        val mLayerDrawable = LayerDrawable(layers)

        if(lados.contains("ALL")) {
            mLayerDrawable.setLayerInset(0, 0, 0, 0, 0)
        } else {
            // Each missing side gets a -2 inset, which moves its stroke outside the view so it is
            // not drawn. For example, lados ["L","B"] gives insets 0, -2, -2, 0, which hides the
            // top and right edges.
            mLayerDrawable.setLayerInset(
                0,
                if (lados.contains("L")) 0 else -2,
                if (lados.contains("T")) 0 else -2,
                if (lados.contains("R")) 0 else -2,
                if (lados.contains("B")) 0 else -2
            )
        }

        return mLayerDrawable
    }
}
