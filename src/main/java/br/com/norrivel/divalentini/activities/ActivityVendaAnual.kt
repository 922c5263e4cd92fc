/*
 * Shows a chart of monthly goals against the amounts reached for one year, taken either from order
 * issue or from billing forecast, and lets the user share that chart as an image. onCreate wires
 * the year arrows and the two source buttons so that each changes the year or source and then
 * calls carregaVendaAnual. carregaVendaAnual fetches the data on a worker thread and hands the
 * list to carregaGrafico on the UI thread. The carregando flag is shared by these paths: it is set
 * before a fetch and cleared on failure or once the chart is built, and presses while it is set
 * are ignored. Sharing checks the storage permissions, draws containerGraph into a bitmap, writes
 * it as a JPEG into the cache on a worker thread and sends it through a FileProvider URI.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.VendaDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.MetaMensal

import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

import kotlinx.android.synthetic.main.activity_venda_anual.*

import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.util.Calendar

class ActivityVendaAnual : AppCompatActivity() {

    /**
     * Set from the start of a fetch until the chart is rebuilt or the fetch fails. The click
     * handlers and carregaVendaAnual return early while it is set, so only one fetch runs at a
     * time.
     */
    var carregando: Boolean = false
    /**
     * This starting value is replaced by the device's current year in onCreate before the first
     * load.
     */
    var anoSelecionado: Int = 2021

    /**
     * Holds the months from the last successful fetch and is replaced as a whole on each one.
     * Entry i is drawn at x = i and gets the label months[i].
     */
    var metas: ArrayList<MetaMensal> = ArrayList()

    /**
     * Axis labels by index, so index 0 is "Jan" and index 11 is "Dez".
     */
    var months: ArrayList<String> = arrayListOf(
            "Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez"
    )

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_venda_anual)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Emission is the default source, so the first load at the end of onCreate requests type
        // "1".
        btnEmissao.isSelected = true

        btnEmissao.setOnClickListener {
            // Ignored while loading because carregaVendaAnual would return early anyway. The newly
            // selected button would then not match the data on screen.
            if (carregando) return@setOnClickListener
            btnFaturamento.isSelected = false
            it.isSelected = true
            // The description is switched before the reload so that it names the newly selected
            // source.
            changeMsgDescricao()
            carregaVendaAnual()
        }

        btnFaturamento.setOnClickListener {
            if (carregando) return@setOnClickListener
            btnEmissao.isSelected = false
            it.isSelected = true
            changeMsgDescricao()
            carregaVendaAnual()
        }

        btnLeft.setOnClickListener {
            if(carregando) return@setOnClickListener
            // There is no bound on the year. The label changes at once, before the data for the
            // new year arrives.
            anoSelecionado--
            textViewAno.text = anoSelecionado.toString()
            carregaVendaAnual()
        }

        btnRight.setOnClickListener {
            if(carregando) return@setOnClickListener
            anoSelecionado++
            textViewAno.text = anoSelecionado.toString()
            carregaVendaAnual()
        }

        // Not guarded by carregando, so it captures whatever the chart container shows at that
        // moment.
        btnCompartilhar.setOnClickListener {
            compartilhar()
        }

        // Read from the device calendar, so the screen opens on the current year, for example
        // 2024.
        anoSelecionado = Calendar.getInstance()[Calendar.YEAR]
        textViewAno.text = anoSelecionado.toString()
        changeMsgDescricao()
        carregaVendaAnual()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen, but the call still falls through to super.
        if (item.itemId == android.R.id.home) this.finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            // Both the direct request and explicaEPedePermissoes use this code. On a grant,
            // compartilhar runs again and re-checks both permissions before drawing.
            Keys.SOLICITA_PERMISSOES -> {
                // Only the first result, WRITE_EXTERNAL_STORAGE, is checked.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) compartilhar()
                else AlertDialog.Builder(this)
                        .setTitle(R.string.atencao)
                        .setMessage(R.string.no_sd_permission)
                        .setPositiveButton(R.string.entendido, null)
                        .show()
                // Returning here keeps this request code away from super.
                return
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    private fun carregaVendaAnual(){
        if (carregando) return
        carregando = true
        Thread {
            // Runs off the UI thread. The year goes as text, for example 2024 becomes "2024", and
            // the source is "1" for emission and "2" for billing.
            val vendaAnual = VendaDAO.getVendaAnual(applicationContext, anoSelecionado.toString(), if(btnEmissao.isSelected) "1" else "2")
            runOnUiThread {
                // Only a non-null result with codigo 0 counts as success. Any other codigo shows
                // the returned message, and a null result shows the generic server-error text.
                if (vendaAnual != null && vendaAnual.codigo == 0) {
                    try {
                        // If obj is not an ArrayList, an empty list is used, so the chart ends up
                        // cleared and shows its no-data text.
                        metas = vendaAnual.obj as? ArrayList<MetaMensal> ?: ArrayList<MetaMensal>()
                        // carregaGrafico clears carregando at its end. If it throws, the catch
                        // below clears the flag instead, so the screen does not stay locked.
                        carregaGrafico()
                    } catch (e: Exception) {
                        carregando = false
                        e.printStackTrace()
                        Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    carregando = false
                    val mensagem = vendaAnual?.mensagem
                            ?: applicationContext.getString(R.string.erro_processar_dados_servidor)
                    Toast.makeText(applicationContext, mensagem, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun carregaGrafico() {

        // Zoom and old entries are reset before each rebuild, so the previous year or source does
        // not carry over.
        barChartVendas.resetZoom()
        barChartVendas.clear()

        barChartVendas.setMinOffset(10f)
        barChartVendas.setNoDataText(applicationContext.getString(R.string.nenhum_dado_encontrado))
        barChartVendas.setDrawBarShadow(false)
        barChartVendas.setHighlightFullBarEnabled(false)

        barChartVendas.axisRight.setDrawLabels(false)
        barChartVendas.description.isEnabled = false
        barChartVendas.legend.setWordWrapEnabled(true)
        barChartVendas.legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        barChartVendas.legend.orientation = Legend.LegendOrientation.HORIZONTAL
        barChartVendas.legend.setDrawInside(false)
        barChartVendas.legend.yEntrySpace = 8.0f
        barChartVendas.setExtraOffsets(0f, 4f, 0f, 16f)

        // The data sets are built with empty labels, so the legend is supplied by hand. Its four
        // colors match the goal line and the three bar-color cases in generateBarData.
        val legends = ArrayList<LegendEntry>()

        val legenda01 = LegendEntry()
        legenda01.label = applicationContext.getString(R.string.meta)
        legenda01.formColor = ContextCompat.getColor(applicationContext, R.color.colorAzul)
        legenda01.formSize = 16f

        val legenda02 = LegendEntry()
        legenda02.label = applicationContext.getString(R.string.superou_meta)
        legenda02.formColor = ContextCompat.getColor(applicationContext, R.color.colorValor)
        legenda02.formSize = 16f

        val legenda03 = LegendEntry()
        legenda03.label = applicationContext.getString(R.string.nao_superou_meta)
        legenda03.formColor =
            ContextCompat.getColor(applicationContext, R.color.vermelhoReprovado)
        legenda03.formSize = 16f

        val legenda04 = LegendEntry()
        legenda04.label = applicationContext.getString(R.string.sem_venda)
        legenda04.formColor = ContextCompat.getColor(applicationContext, R.color.colorBlack)
        legenda04.formSize = 16f

        legends.add(legenda01)
        legends.add(legenda02)
        legends.add(legenda03)
        legends.add(legenda04)

        barChartVendas.legend.setCustom(legends)

        val xAxis = barChartVendas.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTH_SIDED
        xAxis.granularity = 1f // one label per month
        xAxis.isGranularityEnabled = true
        // Works with the granularity of 1 so that the point at x = 3 is labelled months[3], "Abr".
        xAxis.valueFormatter = IndexAxisValueFormatter(months)
        // One unit of space on each side keeps the first and last 0.9-wide bars, centred at 0 and
        // n-1, from being cut at the edges.
        xAxis.spaceMax = 1f
        xAxis.spaceMin = 1f

        val data = CombinedData()

        // With an empty list no data is attached, so the cleared chart shows the no-data text set
        // above.
        if (metas.isNotEmpty()) {

            // Goals are drawn as the line and achieved amounts as the bars. Both use the left
            // axis, whose labels are the only ones drawn because the right axis labels are hidden.
            data.setData(generateLineData())
            data.setData(generateBarData())

            barChartVendas.data = data
            barChartVendas.notifyDataSetChanged()

        }

        // Reached for both empty and non-empty lists, and this ends the loading state started in
        // carregaVendaAnual.
        carregando = false

    }

    private fun generateLineData(): LineData {

        val entries: ArrayList<Entry> = ArrayList()
        // Each month's goal becomes a point at x = index, matching the bar for the same month.
        for (index in metas.indices) {
            entries.add(Entry(index.toFloat(), metas[index].meta.toFloat()))
        }

        val set = LineDataSet(entries, "")
        set.color = ContextCompat.getColor(applicationContext, R.color.colorAzul)
        set.lineWidth = 2.5f
        set.setCircleColor(ContextCompat.getColor(applicationContext, R.color.colorAzul))
        set.circleRadius = 5f
        set.circleHoleRadius = 2.5f
        set.fillColor = ContextCompat.getColor(applicationContext, R.color.colorAzul)
        set.mode = LineDataSet.Mode.LINEAR
        set.setDrawValues(true)
        set.valueTextSize = 10f
        set.valueTextColor = ContextCompat.getColor(applicationContext, R.color.colorAzul)
        set.axisDependency = YAxis.AxisDependency.LEFT

        return LineData(set)
    }

    private fun generateBarData(): BarData {

        val entries = ArrayList<BarEntry>()
        val listColor = ArrayList<Int>()

        for (index in metas.indices) {
            entries.add(BarEntry(index.toFloat(), metas[index].qtd.toFloat()))
            // One color is chosen per bar, in the same order as the entries. For example, qtd 0 is
            // black even when meta is 0, qtd 1500 against meta 1200 is colorValor, and qtd 800
            // against 1200 is red. compareTo treats 0.00 as zero, which equals would not do
            // because it is scale-sensitive.
            if (metas[index].qtd.compareTo(BigDecimal.ZERO) == 0) {
                listColor.add(ContextCompat.getColor(applicationContext, R.color.colorBlack))
            } else if (metas[index].qtd >= metas[index].meta) {
                listColor.add(ContextCompat.getColor(applicationContext, R.color.colorValor))
            } else if (metas[index].qtd < metas[index].meta) {
                listColor.add(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.vermelhoReprovado
                    )
                )
            } else {
                listColor.add(ContextCompat.getColor(applicationContext, R.color.colorBlack))
            }
        }

        val set = BarDataSet(entries, "")
        set.colors = listColor
        // The value labels reuse the bar colors, so listColor must hold exactly one color per
        // entry, in entry order.
        set.setValueTextColors(listColor)
        set.valueTextSize = 10f
        set.axisDependency = YAxis.AxisDependency.LEFT

        val data = BarData(set)
        // Bars sit at whole-number x values, so a width of 0.9 leaves a 0.1 gap between
        // neighbouring months.
        data.barWidth = 0.9f // set custom bar width

        return data
    }

    private fun changeMsgDescricao() {

        if(btnEmissao.isSelected){
            textViewDescricao.text = "* Os dados acima representam as metas mensais do usuário e os valores atingidos pelo mesmo, calculadas através da emissão dos pedidos.\n\n* Os valores acima são consideravelmente aproximados, porém podem apresentar algum resquício de inexatidão."
        } else {
            textViewDescricao.text = "* Os dados acima representam as metas mensais do usuário e os valores atingidos pelo mesmo, calculadas através da previsão de faturamento dos pedidos.\n\n* Os valores acima são consideravelmente aproximados, porém podem apresentar algum resquício de inexatidão."
        }

    }

    private fun compartilhar() {

        // Sharing goes ahead only when both permissions are granted. Otherwise requestPermission
        // asks for both.
        val permissionCheck1 =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionCheck2 =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)

        if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {

            try {

                // The size comes from the container's current layout. A width or height of 0 makes
                // createBitmap throw, and the outer catch then shows the message.
                val bitmap = Bitmap.createBitmap(containerGraph.width, containerGraph.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Painted white first because JPEG has no alpha, so transparent areas would
                // otherwise not come out as white.
                canvas.drawColor(Color.WHITE)
                // The view is drawn on the UI thread, and only the finished bitmap is handed to
                // the worker thread.
                containerGraph.draw(canvas)

                Thread {
                    try {
                        File(cacheDir, "images").mkdirs()
                        // The same file name is used every time, so each share overwrites the
                        // previous image.
                        val file = File(File(cacheDir, "images"), "compartilhar.jpeg")
                        val outputStream = FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                        outputStream.flush()
                        outputStream.close()

                        // Recycled once it has been compressed, since from here on only the file
                        // is used.
                        bitmap.recycle()
                        System.gc()

                        runOnUiThread {

                            val sharingIntent = Intent(Intent.ACTION_SEND)
                            // The authority string has to match a FileProvider configured to
                            // expose this cache directory, or getUriForFile throws.
                            val photoURI = FileProvider.getUriForFile(
                                this@ActivityVendaAnual,
                                "br.com.norrivel.divalentini.fileprovider",
                                file
                            )
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                            // Lets the receiving app read the cached file through the content URI.
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            sharingIntent.type = "image/jpeg"
                            startActivity(sharingIntent)

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The Toast is posted back to the UI thread because this catch runs on the
                        // worker thread.
                        runOnUiThread {
                            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
            }

        } else {
            requestPermission()
        }

    }

    private fun requestPermission() {

        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // A request is made at once when at least one of the two permissions has no rationale
        // pending. When both would show a rationale, an explanation is shown first and the request
        // follows it.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) || !ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            // The outcome comes back through onRequestPermissionsResult under SOLICITA_PERMISSOES.
            ActivityCompat.requestPermissions(this@ActivityVendaAnual, permissions, Keys.SOLICITA_PERMISSOES)
        } else {
            // Uses the same request code, so a later grant reaches the same handler and restarts
            // compartilhar.
            explicaEPedePermissoes(R.string.no_sd_permission, permissions, Keys.SOLICITA_PERMISSOES)
        }

    }

}
