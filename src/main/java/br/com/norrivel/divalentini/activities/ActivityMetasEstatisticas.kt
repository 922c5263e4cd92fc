/*
 * Shows one month's target-versus-realized figures for a selected Representada, with a summary and
 * a three-bar chart, and lets the user step between months, switch Representada and share a
 * screenshot. The activity holds the period bounds (dtInicio, dtFim) and the selected Representada
 * as mutable state. CarregaMetasEstatisticasAsync reads that state in doInBackground and writes
 * the results and the Representada list back in onPostExecute. The first load starts in
 * onCreateOptionsMenu, after the menu item for switching Representada has been captured. Sharing
 * draws the content container into a bitmap, writes it as a JPEG on a worker thread, then sends it
 * through a FileProvider URI, asking for storage permissions first when they are missing.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.UsuarioDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.MetaDados
import br.com.norrivel.divalentini.model.Representada
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import kotlinx.android.synthetic.main.activity_metas_estatisticas.*
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Every reload goes through CarregaMetasEstatisticasAsync, which reads dtInicio, dtFim and
 * mRepresentadaSelecionado at the moment it runs, so these fields must be set before execute() is
 * called.
 */
class ActivityMetasEstatisticas : AppCompatActivity() {
    var ptBr = Locale("pt", "BR")
    var dtFormatCurto = SimpleDateFormat("dd/MM/yyyy", ptBr)
    /**
     * Both bounds start as the current instant; onCreate trims dtInicio to day 1 at 00:00 and
     * dtFim to the last day of the same month.
     */
    var dtInicio = Calendar.getInstance(ptBr)
    var dtFim = Calendar.getInstance(ptBr)
    private var mRepresentadas: ArrayList<Representada> = arrayListOf()
    /**
     * Stays null until the first successful load picks the first Representada in the list; while
     * null, the DAO receives id 0.
     */
    private var mRepresentadaSelecionado: Representada? = null
    /**
     * Assigned only in onCreateOptionsMenu, so it is null before the menu exists; every use goes
     * through ?. for that reason.
     */
    private var btnAlterarRepresentada: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metas_estatisticas)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        this.barChartMetas.setNoDataText(getString(R.string.dados_nao_encontrados))
        this.barChartMetas.setNoDataTextColor(
            ContextCompat.getColor(
                this.applicationContext,
                R.color.colorAccentAtenuado
            )
        )

        // These two buttons only toggle their selected state; neither listener changes the period
        // or starts a reload.
        this.btnSemana.setSelected(true)
        this.btnSemana.setOnClickListener { view ->
            this.btnMes.setSelected(false)
            view.setSelected(true)
        }

        this.btnMes.setOnClickListener { view ->
            this.btnSemana.setSelected(false)
            view.setSelected(true)
        }


        // The period row stays hidden, and the chart shows no grid lines, no axis labels and no
        // description.
        this.linearLayoutPeriodo.visibility = View.GONE
        this.barChartMetas.xAxis.setDrawGridLines(false);
        this.barChartMetas.xAxis.setDrawLabels(false);
        this.barChartMetas.axisLeft.setDrawLabels(false);
        this.barChartMetas.description = null

        // Midnight of day 1: a Calendar on day 17 becomes day 1 at 00:00:00.000. Because dtInicio
        // is always on day 1, adding or subtracting whole months later never clamps the day.
        dtInicio.set(Calendar.HOUR_OF_DAY, 0)
        dtInicio.clear(Calendar.MINUTE)
        dtInicio.clear(Calendar.SECOND)
        dtInicio.clear(Calendar.MILLISECOND)
        dtInicio.set(Calendar.DAY_OF_MONTH, 1)

        dtFim.set(Calendar.HOUR_OF_DAY, 0)
        dtFim.clear(Calendar.MINUTE)
        dtFim.clear(Calendar.SECOND)
        dtFim.clear(Calendar.MILLISECOND)
        // Uses the month's actual length, so the end falls on day 28 or 29 in February, 30 in
        // April and 31 in January.
        dtFim.set(Calendar.DAY_OF_MONTH, dtFim.getActualMaximum(Calendar.DATE))

        this.textViewData.text = String.format(
            getString(R.string.de_0_ate_1),
            dtFormatCurto.format(dtInicio.time),
            dtFormatCurto.format(dtFim.time)
        )

        // Moves back one month. dtFim is rebuilt from dtInicio rather than shifted, so it always
        // ends on the last day of dtInicio's month.
        this.btnVoltarData.setOnClickListener { view ->
            dtInicio.add(Calendar.MONTH, -1)

            // dtFim takes dtInicio's month first, so getActualMaximum below measures the new
            // month.
            dtFim.setTime(dtInicio.time)
            dtFim.set(Calendar.HOUR_OF_DAY, 0)
            dtFim.clear(Calendar.MINUTE)
            dtFim.clear(Calendar.SECOND)
            dtFim.clear(Calendar.MILLISECOND)
            dtFim.set(Calendar.DAY_OF_MONTH, dtInicio.getActualMaximum(Calendar.DATE))

            this.textViewData.text = String.format(
                getString(R.string.de_0_ate_1),
                dtFormatCurto.format(dtInicio.time),
                dtFormatCurto.format(dtFim.time)
            )

            // Each click starts a new task; an earlier task still running is not cancelled, and
            // whichever finishes last fills the screen.
            CarregaMetasEstatisticasAsync(this).execute()
        }

        // Rebuilding dtFim matters most here: adding one month to an end of 30 April would give 30
        // May, while rebuilding from dtInicio gives 31 May.
        this.btnAvancarData.setOnClickListener { view ->
            dtInicio.add(Calendar.MONTH, 1)
            dtFim.setTime(dtInicio.time)
            dtFim.set(Calendar.HOUR_OF_DAY, 0)
            dtFim.clear(Calendar.MINUTE)
            dtFim.clear(Calendar.SECOND)
            dtFim.clear(Calendar.MILLISECOND)
            dtFim.set(Calendar.DAY_OF_MONTH, dtInicio.getActualMaximum(Calendar.DATE))


            this.textViewData.text = String.format(
                getString(R.string.de_0_ate_1),
                dtFormatCurto.format(dtInicio.time),
                dtFormatCurto.format(dtFim.time)
            )

            CarregaMetasEstatisticasAsync(this).execute()

        }
    }

    /**
     * The first data load starts here rather than in onCreate, so btnAlterarRepresentada is
     * already set when onPreExecute hides it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_metas_estatisticas, menu)
        btnAlterarRepresentada = menu.findItem(R.id.btn_alterar_representada)
        CarregaMetasEstatisticasAsync(this).execute()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * After handling the item, control still falls through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> finish()
            R.id.btn_alterar_representada -> abreSelecaoRepresentada()
            R.id.btn_compartilhar -> compartilhar()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun requestPermission() {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        );

        // The request is made at once unless a rationale should be shown for both permissions; then
        // an explanation is shown first.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) || !ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            // Keys.SOLICITA_PERMISSOES is the code that onRequestPermissionsResult matches to
            // decide whether to retry the share.
            ActivityCompat.requestPermissions(this, permissions, Keys.SOLICITA_PERMISSOES);
        } else {
            explicaEPedePermissoes(R.string.no_sd_permission, permissions, Keys.SOLICITA_PERMISSOES)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            Keys.SOLICITA_PERMISSOES -> {
                // Only the first result, the write permission, is checked. On a grant compartilhar
                // runs again and re-checks both permissions, so it asks again if the read
                // permission was denied.
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    compartilhar();
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.atencao)
                        .setMessage(R.string.no_sd_permission)
                        .setPositiveButton(R.string.entendido, null)
                        .show()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Behaviour depends on the list size. With one Representada it is selected without a reload.
     * With several, a chooser dialog opens. With none, a toast is shown.
     */
    private fun abreSelecaoRepresentada() {
        if (mRepresentadas.size == 1) {
            mRepresentadaSelecionado = mRepresentadas[0]
        } else if (mRepresentadas.size > 1) {
            // The names array is parallel to mRepresentadas, so the dialog's `which` index maps
            // straight back to the chosen object.
            val representadas = arrayOfNulls<CharSequence>(mRepresentadas.size)

            for (i in 0 until mRepresentadas.size) {
                representadas[i] = mRepresentadas[i].nome
            }

            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.selecione_uma_representada)
                .setItems(representadas){ dialog, which ->
                    dialog.dismiss()
                    mRepresentadaSelecionado = mRepresentadas[which]
                    // The new selection only takes effect through this reload, which sends its id
                    // to the DAO.
                    CarregaMetasEstatisticasAsync(this).execute()
                }
            val dialog = builder.create()
            dialog.show()

        } else {
            Toast.makeText(
                this.applicationContext,
                R.string.nenhuma_representada_encontrado,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Sharing needs both storage permissions. Without them it only starts the request, and the
     * share is retried from onRequestPermissionsResult.
     */
    private fun compartilhar() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            || (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermission();
            return;
        }

        try {
            val constraintLayoutContainerMetasEstatisticas = findViewById<ConstraintLayout>(R.id.constraintLayoutContainerMetasEstatisticas)
            // The view is drawn on the UI thread. A container not yet laid out, with width or
            // height 0, makes createBitmap throw, and the outer catch shows that as a toast.
            val bitmap = Bitmap.createBitmap(constraintLayoutContainerMetasEstatisticas.width, constraintLayoutContainerMetasEstatisticas.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The background is filled with white first because JPEG has no alpha, so transparent
            // areas would otherwise not stay white.
            canvas.drawColor(Color.WHITE)
            constraintLayoutContainerMetasEstatisticas.draw(canvas);

            // Compression and file writing run off the main thread. Anything touching the UI,
            // whether the share intent or an error toast, is posted back with runOnUiThread.
            Thread(Runnable {
                try {
                val imagesFolder = File(cacheDir, "images")
                imagesFolder.mkdirs()

                // The fixed name means each share overwrites the previous image in the cache
                // folder.
                val file = File(imagesFolder, "compartilhar.jpeg")

                FileOutputStream(file).use { fileOutputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
                    fileOutputStream.flush()
                }

                // The bitmap is recycled only after compression has finished, and it is not
                // touched afterwards.
                bitmap.recycle()
                System.gc()

                this@ActivityMetasEstatisticas.runOnUiThread(Runnable {
                    try {
                    // The authority string must match the FileProvider configuration, and the file
                    // must lie in a path that provider exposes; otherwise getUriForFile throws and
                    // the catch below shows a toast.
                    val bmpUri = FileProvider.getUriForFile(this, "br.com.norrivel.divalentini.fileprovider", file)

                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_STREAM, bmpUri)
                        // This flag lets the receiving app read the content URI without holding
                        // storage permissions of its own.
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        type = "image/jpeg"
                    }

                    startActivity(shareIntent)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        Toast.makeText(this@ActivityMetasEstatisticas.applicationContext, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show()
                    }
                })
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    this@ActivityMetasEstatisticas.runOnUiThread(Runnable {
                        Toast.makeText(this@ActivityMetasEstatisticas.applicationContext, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show()
                    })
                }

            }).start()

        } catch (ex: Exception) {
            ex.printStackTrace()
            Toast.makeText(this.applicationContext, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Holds the activity through a WeakReference, and each callback returns early once it has been
     * collected. A result with codigo > 0 carries an error message. Otherwise parameter 0 is the
     * MetaDados and parameter 1 is the Representada list.
     */
    private class CarregaMetasEstatisticasAsync(activityRef: ActivityMetasEstatisticas) : AsyncTask<Any, Void, TranslateMessage>() {
        private val mActivityRef: WeakReference<ActivityMetasEstatisticas> = WeakReference(activityRef)

        override fun onPreExecute() {
            super.onPreExecute()

            // Hides the content and message views and the switch item while the progress bar
            // shows.
            val activity = mActivityRef.get() ?: return

            activity.scrollViewContainerMetasEstatisticas.visibility = View.GONE
            activity.textViewMetasEstatisticas.visibility = View.GONE
            activity.progressBarMetasEstatisticas.visibility = View.VISIBLE
            activity.btnAlterarRepresentada?.setVisible(false);
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val activity = mActivityRef.get() ?: return

            // A null result returns before the progress bar is hidden, so the screen stays in its
            // loading state.
            if (result == null) {
                return
            }

            activity.progressBarMetasEstatisticas.visibility = View.GONE

            try {
                // A positive code shows only the message; the scroll view stays hidden from
                // onPreExecute.
                if (result.codigo > 0) {
                    activity.textViewMetasEstatisticas.text = result.mensagem
                    activity.textViewMetasEstatisticas.visibility = View.VISIBLE

                } else {
                    val itemPares = result.getParam(0) as MetaDados

                    val formatMesAno = SimpleDateFormat("MMMM/yyyy", activity.ptBr)

                    activity.textViewObjetivoMeta.text = StringUtils.formataNumero(itemPares.qtdMeta)
                    // formataDinheiro can yield null, and "R$ 0,00" is used then; the same
                    // fallback applies to the realized commission below.
                    activity.textViewObjetivoEstimativa.text = StringUtils.formataDinheiro(itemPares.valorTotalLiquido, activity.ptBr) ?: "R$ 0,00"
                    activity.textViewObjetivoVendaDiaria.text = StringUtils.formataNumero(itemPares.qtdMetaDiaUtil)
                    activity.textViewObjetivoDiasUteis.text = StringUtils.formataNumero(itemPares.qtdDiasUteis)
                    activity.textViewObjetivoDataAnalise.text = formatMesAno.format(activity.dtInicio.time)

                    activity.textViewRealizadoPares.text = StringUtils.formataNumero(itemPares.qtdVendida)
                    activity.textViewRealizadoEstimativa.text = StringUtils.formataDinheiro(itemPares.valorComissaoRealizadaLiq, activity.ptBr) ?: "R$ 0,00"
                    activity.textViewRealizadoVendaDiaria.text = StringUtils.formataNumero(itemPares.qtdVendidaDiaUtil)
                    activity.textViewRealizadoMeta.text = "${StringUtils.formataNumero(itemPares.percMetaConclusao)}%"
                    activity.textViewRealizadoEstimativaDias.text = StringUtils.formataNumero(itemPares.qtdDiasCorridos)

                    var textColor: Int

                    // Exactly 100 gives colorValor, 50 or more gives orange, anything else gives
                    // red. An over-achievement such as 120 compares as 1, not 0, so it gets
                    // orange. A null percentage becomes 0 through ?: and 0 >= 0, so it also gets
                    // orange.
                    if (itemPares.percMetaConclusao?.compareTo(BigDecimal(100)) == 0) {
                        textColor = ContextCompat.getColor(activity, R.color.colorValor)

                    } else if ((itemPares.percMetaConclusao?.compareTo(BigDecimal(50)) ?: 0) >= 0) {
                        textColor = ContextCompat.getColor(activity, R.color.colorLaranja)

                    } else {
                        textColor = ContextCompat.getColor(activity, R.color.vermelhoReprovado)
                    }

                    activity.textViewRealizadoPares.setTextColor(textColor)
                    activity.textViewRealizadoEstimativa.setTextColor(textColor)
                    activity.textViewRealizadoMeta.setTextColor(textColor)

                    // Three bars sit at x = 0, 1 and 2 for target, sold and pending. Pending is
                    // target minus sold: 200 and 150 give 50, while 200 and 230 give -30, drawn
                    // below the axis. A null target gives 0.
                    val entries = arrayListOf<BarEntry>()
                    entries.add(BarEntry(0f, itemPares.qtdMeta?.toFloat() ?: 0f))
                    entries.add(BarEntry(1f, itemPares.qtdVendida?.toFloat() ?: 0f))

                    val pendente = itemPares.qtdMeta?.subtract(itemPares.qtdVendida ?: BigDecimal(0))
                    entries.add(BarEntry(2f, pendente?.toFloat() ?: 0f))

                    val dataset = BarDataSet(entries, "")
                    // Colors apply in entry order, so the pending bar shares textColor with the
                    // realized figures and with the "Pendente" legend entry.
                    dataset.colors = listOf(
                        ContextCompat.getColor(activity, R.color.colorValor),
                        ContextCompat.getColor(activity, R.color.colorAccentAtenuado),
                        textColor
                    )
                    dataset.valueTextSize = 14f

                    // A custom legend is needed because the dataset label is empty; its three
                    // entries mirror the bar colors in the same order.
                    val legenda = arrayListOf<LegendEntry>()
                    legenda.add(LegendEntry().apply {
                        label = "Meta"
                        formColor = ContextCompat.getColor(activity, R.color.colorValor)
                        formSize = 16f
                    })

                    legenda.add(LegendEntry().apply {
                        label = "Realizado"
                        formColor = ContextCompat.getColor(activity, R.color.colorAccentAtenuado)
                        formSize = 16f
                    })

                    legenda.add(LegendEntry().apply {
                        label = "Pendente"
                        formColor = textColor
                        formSize = 16f
                    })

                    activity.barChartMetas.legend.setCustom(legenda)
                    activity.barChartMetas.data = BarData(dataset)

                    // The Representada list is replaced on every successful load.
                    activity.mRepresentadas = result.getParam(1) as ArrayList<Representada>

                    // The first Representada is chosen only when none is selected yet, so a choice
                    // made in the dialog survives later reloads.
                    if (activity.mRepresentadaSelecionado == null && activity.mRepresentadas.size > 0) {
                        activity.mRepresentadaSelecionado = activity.mRepresentadas.first()
                    }

                    activity.supportActionBar?.subtitle = activity.mRepresentadaSelecionado?.nome
                    activity.scrollViewContainerMetasEstatisticas.visibility = View.VISIBLE
                    // The switch item appears only when there is more than one Representada,
                    // matching the dialog branch of abreSelecaoRepresentada.
                    activity.btnAlterarRepresentada?.setVisible(activity.mRepresentadas.size > 1);
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
                activity.textViewMetasEstatisticas.text = ex.getLocalizedMessage()
                activity.textViewMetasEstatisticas.visibility = View.VISIBLE
            }
        }

        /**
         * Runs off the main thread but reads the activity's period and selection fields directly,
         * so it uses whatever values they hold when it starts.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = mActivityRef.get() ?: return null
            val prefs = activity.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
            // Without a stored user id this passes -1 to the DAO.
            val idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

            return UsuarioDAO.getMetaDado(
                activity.applicationContext,
                idUsuario,
                activity.dtInicio,
                activity.dtFim,
                "1",
                "2",
                activity.mRepresentadaSelecionado?.id ?: 0,
            )
        }
    }
}
