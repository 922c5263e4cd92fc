/*
 * Shows a sales ranking for a chosen period and represented company, and lets the user share it as
 * a PDF. Two Calendar fields, dtInicio and dtFim, hold the range; the period buttons and the back
 * and forward arrows change them in place, update the date label and then start a
 * CarregaRankingAsync. That task hides the screen, fetches the ranking through PessoaDao on a
 * background thread, and then fills the adapter, the search list and the list of represented
 * companies. Sharing is a chain: compartilhar checks the storage permissions,
 * CompartilharAsyncTask draws the header and every ranking row into one JPEG, and GeraPdfAsyncTask
 * turns that image into a PDF and hands it to a send intent. The tipo extra decides whether the
 * short period is a Sunday-to-Saturday week or a half month.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.util.LruCache
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterRankingVendas
import br.com.norrivel.divalentini.dao.PessoaDao
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Pessoa
import br.com.norrivel.divalentini.model.Representada
import br.com.norrivel.divalentini.reports.CompartilhaRankingPDF

import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

//=================================================================================================================================================================
//=================================================================================================================================================================
class ActivityRankingVendas : AppCompatActivity() {
    /**
     * Chosen represented company. It stays null until the first successful load, which picks the
     * first entry of the returned list. Its id, or 0 while it is null, is sent with every ranking
     * query.
     */
    private var mRepresentadaSelecionado: Representada? = null
    var ptBr = Locale("pt", "BR")
    var dtFormatCurto = SimpleDateFormat("dd/MM/yyyy", ptBr)
    /**
     * dtInicio and dtFim are the only record of the displayed range. The same instances, not
     * copies, are passed to each CarregaRankingAsync, so that task reads whatever values they hold
     * when its doInBackground runs.
     */
    var dtInicio = Calendar.getInstance(ptBr)
    var dtFim = Calendar.getInstance(ptBr)
    /**
     * Set from the "TIPO" extra in onCreate. The click handlers compare it ignoring case, while
     * CarregaRankingAsync compares it exactly with "EMISSAO".
     */
    var tipo = "EMISSAO"
    var adapter: RecyclerViewAdapterRankingVendas? = null
    /**
     * Full, unfiltered result of the last successful load. The search box filters this list
     * through the adapter, so it is replaced on every successful load.
     */
    private val mPessoas = ArrayList<Pessoa>()
    /**
     * The two menu items are captured in onCreateOptionsMenu and are null before that, which is
     * why the tasks reach them with safe calls.
     */
    private var btnCompartilhar: MenuItem? = null
    private var btnAlterarRepresentada: MenuItem? = null

    /**
     * Semana stands for the Sunday-to-Saturday week when tipo is EMISSAO and for a half month
     * otherwise. Mes is always a whole calendar month.
     */
    private enum class Periodo {
        Semana,
        Mes
    }

    private var mRepresentadas = ArrayList<Representada>()
    /**
     * Starts as Mes to match the button selection and the month range that onCreate sets up.
     */
    private var periodoSelecionado = Periodo.Mes

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking_vendas)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        // When the extra is missing, tipo becomes an empty string and takes the else branch, which
        // is the half-month mode.
        tipo = intent.getStringExtra("TIPO") ?: ""
        if (tipo.equals("EMISSAO", ignoreCase = true)) {
            actionBar?.setSubtitle(R.string.emissao)
            findViewById<Button>(R.id.btnSemana).text = getString(R.string.semana)
        } else {
            actionBar?.setSubtitle(R.string.previsao_faturamento)
            findViewById<Button>(R.id.btnSemana).text = getString(R.string.quinzena)
        }

        // Short-period button. It builds either a week or a half month around dtInicio and reloads
        // the ranking.
        findViewById<Button>(R.id.btnSemana).setOnClickListener { v: View ->
            findViewById<Button>(R.id.btnMes).isSelected = false
            v.isSelected = true
            periodoSelecionado = Periodo.Semana
            val dtAtual = Calendar.getInstance(ptBr)
            if (tipo.equals("EMISSAO", ignoreCase = true)) {
                // The start jumps to today only when the range being shown lies in the current
                // month and year. Otherwise it keeps its day in the viewed month. Example: while
                // viewing March in month mode (dtInicio on 1 March), tapping here gives the week
                // that contains 1 March.
                if (dtAtual[Calendar.MONTH] == dtInicio[Calendar.MONTH] && dtAtual[Calendar.YEAR] == dtInicio[Calendar.YEAR]) {
                    dtInicio.timeInMillis = dtAtual.timeInMillis
                }
                // The time of day is zeroed before the day is snapped, so every range starts at
                // 00:00.
                dtInicio.set(Calendar.HOUR_OF_DAY, 0)
                dtInicio.clear(Calendar.MINUTE)
                dtInicio.clear(Calendar.SECOND)
                dtInicio.clear(Calendar.MILLISECOND)
                // With pt-BR weeks starting on Sunday, this moves back to
                // the Sunday of the same week: a Wednesday goes to the Sunday three days earlier,
                // which may fall in the previous month.
                dtInicio.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                // The end starts from the snapped Sunday at 00:00 and gains 6 days, ending on
                // Saturday at 00:00. Example: Sunday the 3rd gives Saturday the 9th.
                dtFim.timeInMillis = dtInicio.timeInMillis
                dtFim.set(Calendar.HOUR_OF_DAY, 0)
                dtFim.clear(Calendar.MINUTE)
                dtFim.clear(Calendar.SECOND)
                dtFim.clear(Calendar.MILLISECOND)
                // Adding to DAY_OF_WEEK moves whole days and rolls into the next month when
                // needed. Example: Sunday 28 June plus 6 gives Saturday 4 July.
                dtFim.add(Calendar.DAY_OF_WEEK, 6)
            } else {
                if (dtAtual[Calendar.MONTH] == dtInicio[Calendar.MONTH] && dtAtual[Calendar.YEAR] == dtInicio[Calendar.YEAR]) {
                    dtInicio.timeInMillis = dtAtual.timeInMillis
                }
                // The half is chosen from today's day of the month, not from dtInicio's. Example:
                // if today is the 20th while March is shown, the range becomes 16 to 31 March.
                if (dtAtual[Calendar.DAY_OF_MONTH] <= 15) {
                    dtInicio.set(Calendar.HOUR_OF_DAY, 0)
                    dtInicio.clear(Calendar.MINUTE)
                    dtInicio.clear(Calendar.SECOND)
                    dtInicio.clear(Calendar.MILLISECOND)
                    dtInicio.set(Calendar.DAY_OF_MONTH, 1)
                    dtFim.timeInMillis = dtInicio.timeInMillis
                    dtFim.set(Calendar.HOUR_OF_DAY, 0)
                    dtFim.clear(Calendar.MINUTE)
                    dtFim.clear(Calendar.SECOND)
                    dtFim.clear(Calendar.MILLISECOND)
                    dtFim.set(Calendar.DAY_OF_MONTH, 15)
                } else {
                    dtInicio.set(Calendar.HOUR_OF_DAY, 0)
                    dtInicio.clear(Calendar.MINUTE)
                    dtInicio.clear(Calendar.SECOND)
                    dtInicio.clear(Calendar.MILLISECOND)
                    dtInicio.set(Calendar.DAY_OF_MONTH, 16)
                    dtFim.timeInMillis = dtInicio.timeInMillis
                    dtFim.set(Calendar.HOUR_OF_DAY, 0)
                    dtFim.clear(Calendar.MINUTE)
                    dtFim.clear(Calendar.SECOND)
                    dtFim.clear(Calendar.MILLISECOND)
                    // getActualMaximum on dtInicio gives the length of its month, so the second
                    // half ends on the 28th, 29th, 30th or 31st.
                    dtFim.set(Calendar.DAY_OF_MONTH, dtInicio.getActualMaximum(Calendar.DAY_OF_MONTH))
                }
            }
            // The label shows both ends in dd/MM/yyyy through the de_0_ate_1 format string.
            findViewById<TextView>(R.id.textViewData).text = String.format(getString(R.string.de_0_ate_1), dtFormatCurto.format(dtInicio.time), dtFormatCurto.format(dtFim.time))
            CarregaRankingAsync(this@ActivityRankingVendas).execute(dtInicio, dtFim)
        }
        // Month button. It snaps to day 1 of whatever month dtInicio is in. Example: a week
        // starting Sunday 28 June becomes 1 to 30 June.
        findViewById<Button>(R.id.btnMes).setOnClickListener { v: View ->
            findViewById<Button>(R.id.btnSemana).isSelected = false
            v.isSelected = true
            periodoSelecionado = Periodo.Mes
            dtInicio.set(Calendar.HOUR_OF_DAY, 0)
            dtInicio.clear(Calendar.MINUTE)
            dtInicio.clear(Calendar.SECOND)
            dtInicio.clear(Calendar.MILLISECOND)
            dtInicio.set(Calendar.DAY_OF_MONTH, 1)
            // dtFim is rebuilt from dtInicio, so both ends always fall in the same month in month
            // mode.
            dtFim.timeInMillis = dtInicio.timeInMillis
            dtFim.set(Calendar.HOUR_OF_DAY, 0)
            dtFim.clear(Calendar.MINUTE)
            dtFim.clear(Calendar.SECOND)
            dtFim.clear(Calendar.MILLISECOND)
            dtFim.set(Calendar.DAY_OF_MONTH, dtInicio.getActualMaximum(Calendar.DAY_OF_MONTH))
            findViewById<TextView>(R.id.textViewData).text = String.format(getString(R.string.de_0_ate_1), dtFormatCurto.format(dtInicio.time), dtFormatCurto.format(dtFim.time))
            CarregaRankingAsync(this@ActivityRankingVendas).execute(dtInicio, dtFim)
        }
        // Initial state is month mode for the current month. Both Calendars hold the construction
        // time, so dtFim only needs its time cleared and its day moved to the month's last day.
        findViewById<Button>(R.id.btnSemana).isSelected = false
        findViewById<Button>(R.id.btnMes).isSelected = true
        dtInicio.set(Calendar.HOUR_OF_DAY, 0)
        dtInicio.clear(Calendar.MINUTE)
        dtInicio.clear(Calendar.SECOND)
        dtInicio.clear(Calendar.MILLISECOND)
        dtInicio.set(Calendar.DAY_OF_MONTH, 1)
        dtFim.set(Calendar.HOUR_OF_DAY, 0)
        dtFim.clear(Calendar.MINUTE)
        dtFim.clear(Calendar.SECOND)
        dtFim.clear(Calendar.MILLISECOND)
        dtFim.set(Calendar.DAY_OF_MONTH, dtInicio.getActualMaximum(Calendar.DAY_OF_MONTH))
        findViewById<TextView>(R.id.textViewData).text = String.format(getString(R.string.de_0_ate_1), dtFormatCurto.format(dtInicio.time), dtFormatCurto.format(dtFim.time))
        // Back arrow. Month mode always keeps dtInicio on day 1, so stepping one month back lands
        // on day 1 of the previous month, and dtFim follows it.
        findViewById<ImageButton>(R.id.btnVoltarData).setOnClickListener { v: View? ->
            if (periodoSelecionado == Periodo.Mes) {
                dtInicio.add(Calendar.MONTH, -1)
                dtFim.timeInMillis = dtInicio.timeInMillis
                dtFim.set(Calendar.HOUR_OF_DAY, 0)
                dtFim.clear(Calendar.MINUTE)
                dtFim.clear(Calendar.SECOND)
                dtFim.clear(Calendar.MILLISECOND)
                dtFim.set(Calendar.DAY_OF_MONTH, dtInicio.getActualMaximum(Calendar.DAY_OF_MONTH))
            } else if (periodoSelecionado == Periodo.Semana) {
                if (tipo.equals("EMISSAO", ignoreCase = true)) {
                    // In week mode the Sunday-to-Saturday shape is kept by shifting both ends by
                    // exactly 7 days.
                    dtInicio.add(Calendar.DATE, -7)
                    dtFim.add(Calendar.DATE, -7)
                } else {
                    // Half-month stepping is keyed on the start day. From day 1, the previous half
                    // is the 16th to the end of the prior month; from the 16th, it is the 1st to
                    // the 15th of the same month. Example: 1–15 April goes back to 16–31 March.
                    if (dtInicio[Calendar.DAY_OF_MONTH] == 1) {
                        dtInicio.set(Calendar.HOUR_OF_DAY, 0)
                        dtInicio.clear(Calendar.MINUTE)
                        dtInicio.clear(Calendar.SECOND)
                        dtInicio.clear(Calendar.MILLISECOND)
                        // The month is stepped back before the day is set to 16. Every month has a
                        // 16th, so no clamping can occur.
                        dtInicio.add(Calendar.MONTH, -1)
                        dtInicio.set(Calendar.DAY_OF_MONTH, 16)
                        dtFim.timeInMillis = dtInicio.timeInMillis
                        dtFim.set(Calendar.HOUR_OF_DAY, 0)
                        dtFim.clear(Calendar.MINUTE)
                        dtFim.clear(Calendar.SECOND)
                        dtFim.clear(Calendar.MILLISECOND)
                        dtFim.set(Calendar.DAY_OF_MONTH, dtInicio.getActualMaximum(Calendar.DAY_OF_MONTH))
                    } else {
                        dtInicio.set(Calendar.HOUR_OF_DAY, 0)
                        dtInicio.clear(Calendar.MINUTE)
                        dtInicio.clear(Calendar.SECOND)
                        dtInicio.clear(Calendar.MILLISECOND)
                        dtInicio.set(Calendar.DAY_OF_MONTH, 1)
                        dtFim.timeInMillis = dtInicio.timeInMillis
                        dtFim.set(Calendar.HOUR_OF_DAY, 0)
                        dtFim.clear(Calendar.MINUTE)
                        dtFim.clear(Calendar.SECOND)
                        dtFim.clear(Calendar.MILLISECOND)
                        dtFim.set(Calendar.DAY_OF_MONTH, 15)
                    }
                }
            }
            findViewById<TextView>(R.id.textViewData).text = String.format(getString(R.string.de_0_ate_1), dtFormatCurto.format(dtInicio.time), dtFormatCurto.format(dtFim.time))
            CarregaRankingAsync(this@ActivityRankingVendas).execute(dtInicio, dtFim)
        }
        // Forward arrow. It mirrors the back arrow: month mode steps dtInicio on by one month from
        // day 1, and dtFim is recomputed from it.
        findViewById<ImageButton>(R.id.btnAvancarData).setOnClickListener { v: View? ->
            if (periodoSelecionado == Periodo.Mes) {
                dtInicio.add(Calendar.MONTH, 1)
                dtFim.timeInMillis = dtInicio.timeInMillis
                dtFim.set(Calendar.HOUR_OF_DAY, 0)
                dtFim.clear(Calendar.MINUTE)
                dtFim.clear(Calendar.SECOND)
                dtFim.clear(Calendar.MILLISECOND)
                dtFim.set(Calendar.DAY_OF_MONTH, dtInicio.getActualMaximum(Calendar.DAY_OF_MONTH))
            } else if (periodoSelecionado == Periodo.Semana) {
                if (tipo.equals("EMISSAO", ignoreCase = true)) {
                    // In week mode both ends move forward 7 days, keeping the Sunday-to-Saturday
                    // shape.
                    dtInicio.add(Calendar.DATE, 7)
                    dtFim.add(Calendar.DATE, 7)
                } else {
                    // From day 1, the next half is the 16th to the end of the same month. From the
                    // 16th, it is the 1st to the 15th of the next month. Example: 16–31 January
                    // goes forward to 1–15 February.
                    if (dtInicio[Calendar.DAY_OF_MONTH] == 1) {
                        dtInicio.set(Calendar.HOUR_OF_DAY, 0)
                        dtInicio.clear(Calendar.MINUTE)
                        dtInicio.clear(Calendar.SECOND)
                        dtInicio.clear(Calendar.MILLISECOND)
                        dtInicio.set(Calendar.DAY_OF_MONTH, 16)
                        dtFim.timeInMillis = dtInicio.timeInMillis
                        dtFim.set(Calendar.HOUR_OF_DAY, 0)
                        dtFim.clear(Calendar.MINUTE)
                        dtFim.clear(Calendar.SECOND)
                        dtFim.clear(Calendar.MILLISECOND)
                        dtFim.set(Calendar.DAY_OF_MONTH, dtInicio.getActualMaximum(Calendar.DAY_OF_MONTH))
                    } else {
                        dtInicio.set(Calendar.HOUR_OF_DAY, 0)
                        dtInicio.clear(Calendar.MINUTE)
                        dtInicio.clear(Calendar.SECOND)
                        dtInicio.clear(Calendar.MILLISECOND)
                        dtInicio.set(Calendar.DAY_OF_MONTH, 1)
                        // The day is set to 1 before the month is added, so the result is always
                        // day 1 of the following month.
                        dtInicio.add(Calendar.MONTH, 1)
                        dtFim.timeInMillis = dtInicio.timeInMillis
                        dtFim.set(Calendar.HOUR_OF_DAY, 0)
                        dtFim.clear(Calendar.MINUTE)
                        dtFim.clear(Calendar.SECOND)
                        dtFim.clear(Calendar.MILLISECOND)
                        dtFim.set(Calendar.DAY_OF_MONTH, 15)
                    }
                }
            }
            findViewById<TextView>(R.id.textViewData).text = String.format(getString(R.string.de_0_ate_1), dtFormatCurto.format(dtInicio.time), dtFormatCurto.format(dtFim.time))
            CarregaRankingAsync(this@ActivityRankingVendas).execute(dtInicio, dtFim)
        }
        val context = applicationContext
        // The adapter is built with the application context, and it exists before any load runs,
        // because the first load is only started from onCreateOptionsMenu.
        adapter = RecyclerViewAdapterRankingVendas(context)
        findViewById<RecyclerView>(R.id.recyclerViewRanking).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewRanking).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewRanking).adapter = adapter
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Besides inflating the menu, this stores the share and company items and starts the first
        // ranking load, so no data appears until the menu has been created.
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_activity_ranking_vendas, menu)
        val btnProcurar = menu.findItem(R.id.btn_procurar)
        btnCompartilhar = menu.findItem(R.id.btn_compartilhar)
        if (btnProcurar != null) {
            val searchView = btnProcurar.actionView as SearchView
            searchView.queryHint = getString(R.string.procurar)
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // A null query becomes an empty filter. Filtering always starts from the full
                    // mPessoas list and reuses the adapter's current mVencedor as the third
                    // argument.
                    val filtro = newText?.trim() ?: ""
                    adapter?.atualizaLista(mPessoas, filtro, adapter?.mVencedor)
                    return false
                }
            })
        }
        // Kept so that CarregaRankingAsync can show this item only when more than one company is
        // available.
        btnAlterarRepresentada = menu.findItem(R.id.btn_alterar_representada)
        // First load of the screen, using the current-month range that onCreate built.
        CarregaRankingAsync(this@ActivityRankingVendas).execute(dtInicio, dtFim)
        return super.onCreateOptionsMenu(menu)
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item still falls through to super. The up arrow closes the screen.
        when (item.itemId) {
            android.R.id.home -> finish()

            R.id.btn_compartilhar -> compartilhar()

            R.id.btn_alterar_representada -> abreSelecaoRepresentada()
        }
        return super.onOptionsItemSelected(item)
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
    private fun requestPermission() {
        // Asks for both storage permissions under Keys.SOLICITA_PERMISSOES. The answer arrives in
        // onRequestPermissionsResult.
        val permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The request is made at once unless a rationale is due for both permissions. In that case
        // an explanation is shown first and the request follows it.
        if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            ActivityCompat.requestPermissions(this, permission, Keys.SOLICITA_PERMISSOES)
        } else {
            explicaEPedePermissoes(R.string.no_sd_permission, permission, Keys.SOLICITA_PERMISSOES)
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE given the order of
            // the request array. On a grant, compartilhar runs again and re-checks both
            // permissions itself.
            Keys.SOLICITA_PERMISSOES -> if (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder(this).setTitle(R.string.atencao).setMessage(R.string.no_sd_permission).setPositiveButton(R.string.entendido, null).show()
            } else {
                compartilhar()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
    private fun abreSelecaoRepresentada() {
        // With exactly one company it is selected silently and no reload starts. With several, a
        // list dialog lets the user pick one and reloads. With none, a short toast is shown.
        if (mRepresentadas.size == 1) {
            mRepresentadaSelecionado = mRepresentadas[0]
        } else if (mRepresentadas.size > 1) {
            // Names come straight from the model and may be null, hence the nullable array type.
            val array: Array<String?> = Array(mRepresentadas.size) {mRepresentadas[it].nome}
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.selecione_uma_representada)
                .setItems(array) { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    // The selection must be stored before the task starts, because doInBackground
                    // reads mRepresentadaSelecionado to build the query.
                    mRepresentadaSelecionado = mRepresentadas[which]
                    CarregaRankingAsync(this@ActivityRankingVendas).execute(dtInicio, dtFim)
                }
            val fornecedorDialog = builder.create()
            fornecedorDialog.show()
        } else {
            Toast.makeText(applicationContext, R.string.nenhuma_representada_encontrado, Toast.LENGTH_SHORT).show()
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
    private fun compartilhar() {
        // Both permissions must already be granted. Otherwise the permission request is made and
        // sharing resumes from onRequestPermissionsResult.
        val write = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val read = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (write != PackageManager.PERMISSION_GRANTED || read != PackageManager.PERMISSION_GRANTED) {
            requestPermission()
        } else {
            val compartilharAsync = CompartilharAsyncTask(this@ActivityRankingVendas)
            compartilharAsync.execute()
        }
        // Cleared in both branches. The share task sets syncImage to true only while it renders
        // rows, and clears it again when it finishes.
        adapter?.syncImage = false
    }

    //=============================================================================================================================================================
    private class CarregaRankingAsync(activityRef: ActivityRankingVendas) : AsyncTask<Any, Void, TranslateMessage?>() {
        /**
         * Held weakly so the task does not keep the activity alive. Each phase does nothing when
         * the activity is gone.
         */
        private val mActivityRef: WeakReference<ActivityRankingVendas> = WeakReference(activityRef)

        /**
         * Hides the list, the date controls, the message and both menu items, and shows only the
         * progress bar until the result arrives.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity = mActivityRef.get()
            if (activity != null) {
                activity.btnCompartilhar?.isVisible = false
                activity.findViewById<RecyclerView>(R.id.recyclerViewRanking).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewData).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.linearLayoutPeriodo).visibility = View.GONE
                activity.findViewById<ImageButton>(R.id.btnVoltarData).visibility = View.GONE
                activity.findViewById<ImageButton>(R.id.btnAvancarData).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewRankingVendas).visibility = View.GONE
                activity.findViewById<ProgressBar>(R.id.progressBarRankingVendas).visibility = View.VISIBLE
                activity.btnAlterarRepresentada?.isVisible = false
            }
        }

        /**
         * A null result, returned when the activity was gone or no dates were passed, changes
         * nothing on screen. Codigo 0 means success, and params is read as [0] the list of Pessoa,
         * [1] an optional Pessoa, and [2] the list of Representada.
         */
        override fun onPostExecute(tm: TranslateMessage?) {
            super.onPostExecute(tm)
            val activity = mActivityRef.get()
            if (activity != null && tm != null) {
                if (tm.codigo == 0) try {
                    val pessoas = tm.params[0] as ArrayList<Pessoa>
                    // kept for the search, which filters this full list
                    activity.mPessoas.apply { clear(); addAll(pessoas) }
                    // The second entry is read only when it exists and is non-null. Index 2 is
                    // read without a size check, so a result with fewer than three params ends in
                    // the catch block.
                    var metaVendedor: Pessoa? = null
                    if (tm.params.size > 1 && tm.params[1] != null) {
                        metaVendedor = tm.params[1] as Pessoa
                    }
                    activity.adapter?.atualizaLista(pessoas, null, metaVendedor)
                    activity.mRepresentadas = tm.params[2] as ArrayList<Representada>
                    // Only the first load picks a default company. Later loads keep whatever the
                    // user chose.
                    if (activity.mRepresentadaSelecionado == null && activity.mRepresentadas.size > 0) {
                        activity.mRepresentadaSelecionado = activity.mRepresentadas.first()
                    }
                    activity.findViewById<RecyclerView>(R.id.recyclerViewRanking).visibility = View.VISIBLE
                    activity.findViewById<TextView>(R.id.textViewData).visibility = View.VISIBLE
                    activity.findViewById<LinearLayout>(R.id.linearLayoutPeriodo).visibility = View.VISIBLE
                    activity.findViewById<ImageButton>(R.id.btnVoltarData).visibility = View.VISIBLE
                    activity.findViewById<ImageButton>(R.id.btnAvancarData).visibility = View.VISIBLE
                    activity.findViewById<ProgressBar>(R.id.progressBarRankingVendas).visibility = View.GONE
                    val ab = activity.supportActionBar
                    // The subtitle is the company name plus a space, then the mode text. Example:
                    // a company named X gives "X " followed by the emission text; with no company,
                    // only the mode text is shown.
                    if (activity.tipo == "EMISSAO") {
                        ab?.subtitle = (activity.mRepresentadaSelecionado?.nome?.plus(' ') ?: "") + activity.getText(R.string.emissao)
                    } else {
                        ab?.subtitle = (activity.mRepresentadaSelecionado?.nome?.plus(' ') ?: "") + activity.getText(R.string.previsao_faturamento)
                    }
                    // Sharing is offered only when the list has rows. An empty result instead
                    // shows the no-data text in the message view.
                    activity.btnCompartilhar?.isVisible = true
                    if (pessoas.size == 0) {
                        activity.btnCompartilhar?.isVisible = false
                        activity.findViewById<TextView>(R.id.textViewRankingVendas).text = activity.getString(R.string.info_metas_nao_disponiveis)
                        activity.findViewById<TextView>(R.id.textViewRankingVendas).visibility = View.VISIBLE
                    }
                    // The change-company item appears only when there is more than one company to
                    // choose from.
                    activity.btnAlterarRepresentada?.isVisible = activity.mRepresentadas.size > 1
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity.findViewById<ProgressBar>(R.id.progressBarRankingVendas).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.textViewRankingVendas).text = e.localizedMessage
                    activity.findViewById<TextView>(R.id.textViewRankingVendas).visibility = View.VISIBLE
                }
                else {
                    // A non-zero codigo shows the message from the DAO, or from doInBackground's
                    // own catch, in place of the list.
                    activity.findViewById<ProgressBar>(R.id.progressBarRankingVendas).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.textViewRankingVendas).text = tm.mensagem
                    activity.findViewById<TextView>(R.id.textViewRankingVendas).visibility = View.VISIBLE
                }
            }
        }

        /**
         * Returns null when the activity is gone or no dates were passed.
         */
        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val activity = mActivityRef.get()
            if (activity != null && params.isNotEmpty()) {
                try {
                    // The query receives "2" when tipo is exactly "EMISSAO" and "1" otherwise,
                    // then a fixed "2", then the selected company id, or 0 when none is selected.
                    val tipo = if (activity.tipo == "EMISSAO") "2" else "1"
                    val context = activity.applicationContext
                    return PessoaDao.getRankingVendas(context,
                        params[0] as Calendar,
                        params[1] as Calendar,
                        tipo, "2", activity.mRepresentadaSelecionado?.id ?: 0)
                } catch (e: Exception) {
                    // Any exception becomes codigo 2, with the localized message, or toString when
                    // that is null, so onPostExecute shows it as text.
                    e.printStackTrace()
                    val erro = TranslateMessage()
                    erro.setCodigo(2)
                    erro.setMensagem(e.localizedMessage ?: e.toString())
                    return erro
                }
            }
            return null
        }
    }

    //=============================================================================================================================================================
    private class CompartilharAsyncTask(act: ActivityRankingVendas) : AsyncTask<Any, Any?, TranslateMessage>() {
        /**
         * The dialog is created non-cancelable in onPreExecute and dismissed in onPostExecute. tm
         * is the single result object that doInBackground fills and returns.
         */
        private var progressDialog: ProgressDialog? = null
        private val ref: WeakReference<ActivityRankingVendas> = WeakReference(act)
        private val tm = TranslateMessage()

        override fun onPreExecute() {
            val activity = ref.get()
            if (activity != null) {
                progressDialog = ProgressDialog(activity)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(activity.getText(R.string.processando_img))
                progressDialog?.setIndeterminate(true)
                progressDialog?.setCancelable(false)
                progressDialog?.show()

            }
        }

        /**
         * Renders every row by creating and binding a fresh view holder for each index, measuring
         * it off-screen and copying its drawing cache into bitmapCache under the index as a
         * string. The header controls are then drawn on top of one tall bitmap, with the rows
         * stacked below.
         */
        override fun doInBackground(vararg params: Any): TranslateMessage {
            val activity = ref.get()
            if (activity != null) {
                try {
                    val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerViewRanking)
                    var bitmap: Bitmap? = null
                    if (activity.adapter != null) {
                        activity.adapter?.syncImage = true
                        val itemCount = activity.adapter?.itemCount ?: 0
                        val paint = Paint()
                        // maxMemory is in KiB. Since this LruCache does not override sizeOf, each
                        // entry counts as 1, so cacheSize caps the number of row bitmaps. Example:
                        // a 256 MiB heap gives 262144 / 8 = 32768 rows.
                        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
                        // Use 1/8th of the available memory for this memory cache.
                        val cacheSize = maxMemory / 8
                        val bitmapCache = LruCache<String, Bitmap>(cacheSize)
                        var totalHeight = 0
                        for (i in 0 until itemCount) {
                            val viewHolder = activity.adapter!!.createViewHolder(recyclerView, activity.adapter!!.getItemViewType(i))
                            activity.adapter!!.onBindViewHolder(viewHolder, i)
                            // The width is fixed at the list's width and the height is
                            // unspecified, so each row takes its natural height.
                            viewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED))
                            viewHolder.itemView.layout(0, 0, viewHolder.itemView.measuredWidth, viewHolder.itemView.measuredHeight)
                            viewHolder.itemView.isDrawingCacheEnabled = true
                            viewHolder.itemView.buildDrawingCache()
                            val drawingCache = viewHolder.itemView.drawingCache
                            if (drawingCache != null) {
                                // createBitmap copies the cache, so the copy survives
                                // destroyDrawingCache a few lines below. A row whose cache is null
                                // gets no entry.
                                bitmapCache.put(i.toString(), Bitmap.createBitmap(drawingCache))
                            }
                            // The height is added even when no bitmap was cached, so the total
                            // always covers every row.
                            totalHeight += viewHolder.itemView.measuredHeight
                            viewHolder.itemView.isDrawingCacheEnabled = false
                            viewHolder.itemView.destroyDrawingCache()
                        }
                        // Canvas height equals the rows plus the week button and the date label.
                        // Example: 10 rows of 120 px, a 96 px button and a 60 px label give 1356
                        // px.
                        val fragmentBitmapHeight = totalHeight + activity.findViewById<Button>(R.id.btnSemana).height + activity.findViewById<TextView>(R.id.textViewData).height
                        // ARGB_8888 uses 4 bytes per pixel. Example: 1080 × 1356 px needs about
                        // 5.9 MB.
                        bitmap = Bitmap.createBitmap(recyclerView.measuredWidth, fragmentBitmapHeight, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)
                        // Filled white first, since JPEG keeps no alpha channel.
                        canvas.drawColor(Color.WHITE)
                        val bitmapSemana = activity.findViewById<Button>(R.id.btnSemana).drawToBitmap()
                        val lpSemana = activity.findViewById<Button>(R.id.btnSemana).layoutParams
                        var lpStart = 0
                        if (lpSemana is ViewGroup.MarginLayoutParams) {
                            lpStart = MarginLayoutParamsCompat.getMarginStart(lpSemana)
                        }
                        // The week button is drawn at its start margin, 5 px from the top. The
                        // month button is drawn at half the list width.
                        canvas.drawBitmap(bitmapSemana, lpStart.toFloat(), 0f + 5, paint)
                        canvas.drawBitmap(activity.findViewById<Button>(R.id.btnMes).drawToBitmap(), recyclerView.measuredWidth / 2f, 0f + 5, paint)
                        // The date label sits below the week button. Its x is the label's start
                        // margin plus the back arrow's width plus the back arrow's start margin,
                        // which places it where it appears next to that arrow.
                        val dvTopo = 0f + activity.findViewById<Button>(R.id.btnSemana).height
                        val lpData = activity.findViewById<TextView>(R.id.textViewData).layoutParams
                        val lpVoltar = activity.findViewById<ImageButton>(R.id.btnVoltarData).layoutParams
                        canvas.drawBitmap(activity.findViewById<TextView>(R.id.textViewData).drawToBitmap(),
                                ((if (lpData is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginStart(lpData) else 0) +
                                        activity.findViewById<ImageButton>(R.id.btnVoltarData).width +
                                        (if (lpVoltar is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginStart(lpVoltar) else 0)).toFloat(), dvTopo + 5, paint)
                        // Rows start under the label and are stacked in index order. Each row
                        // bitmap is recycled once drawn.
                        var dvTopoLista = dvTopo + activity.findViewById<TextView>(R.id.textViewData).height
                        for (i in 0 until itemCount) {
                            // A row missing from the cache makes b null here, and the whole task
                            // then ends in the catch block.
                            val b = bitmapCache[i.toString()]
                            canvas.drawBitmap(b, 0f, dvTopoLista, paint)
                            dvTopoLista += b.height
                            b.recycle()
                        }
                    }
                    // The path is fixed, so each share replaces the previous image. The File
                    // reaches GeraPdfAsyncTask through tm.obj.
                    val cachePath = File(activity.cacheDir, "images")
                    cachePath.mkdirs() // don't forget to make the directory
                    val path = File(cachePath, "compartilhar.jpeg")
                    val stream = FileOutputStream(path) // overwrites this image every time
                    if (bitmap != null) {
                        // Compressed at quality 80. The stream is flushed and closed only on this
                        // branch.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                        stream.flush()
                        stream.close()
                        bitmap.recycle()
                        System.gc()
                        // Codigo 0 together with the File in obj is what onPostExecute treats as
                        // success.
                        tm.setCodigo(0)
                        tm.setMensagem("Imagem gerada")
                        tm.setObj(path)
                    } else {
                        // Reached only when the adapter was null, since every other path either
                        // creates the bitmap or throws.
                        tm.setCodigo(2)
                        tm.setMensagem("Não foi possivel gerar a imagem")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // On any exception, the full stack trace text becomes the message that
                    // onPostExecute shows in a long toast.
                    val errors = StringWriter()
                    e.printStackTrace(PrintWriter(errors))
                    tm.setCodigo(2)
                    tm.setMensagem(errors.toString())
                }
                // Cleared after both success and failure while the activity is still reachable.
                activity.adapter?.syncImage = false
            }
            return tm
        }

        override fun onPostExecute(tm: TranslateMessage) {
            val activity = ref.get()
            if (activity != null) {
                // The dialog is closed before the next step, because GeraPdfAsyncTask opens its
                // own.
                progressDialog?.dismiss()
                progressDialog = null
                try {
                    if (tm.codigo == 0) {
                        // On success the image file is passed to GeraPdfAsyncTask. Otherwise the
                        // message is shown as a toast.
                        val arquivo = tm.obj as File
                        val gerarPdfAsyncTask = GeraPdfAsyncTask(activity)
                        gerarPdfAsyncTask.execute(arquivo)
                    } else {
                        Toast.makeText(activity.applicationContext, tm.mensagem, Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    //=============================================================================================================================================================
    private class GeraPdfAsyncTask(actFav: ActivityRankingVendas) : AsyncTask<Any, Any?, TranslateMessage>() {
        /**
         * mensagemErro keeps the exception text from doInBackground, for use when no
         * TranslateMessage comes back.
         */
        var progressDialog: ProgressDialog? = null
        private val ref: WeakReference<ActivityRankingVendas> = WeakReference(actFav)
        var mensagemErro: String? = null

        /**
         * Any failure while showing the dialog is reported as a toast and does not stop the task.
         */
        override fun onPreExecute() {
            val activity = ref.get()
            if (activity != null) {
                try {
                    progressDialog = ProgressDialog(activity)
                    progressDialog?.setTitle(R.string.aguarde)
                    progressDialog?.setMessage(activity.getText(R.string.gerando_pdf))
                    progressDialog?.setIndeterminate(true)
                    progressDialog?.setCancelable(false)
                    progressDialog?.show()

                } catch (e: Exception) {
                    Toast.makeText(activity.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val activity = ref.get()
            if (activity != null) {
                try {
                    // The PDF is built from the image file passed by CompartilharAsyncTask. Null
                    // is returned when the activity is gone or an exception was caught.
                    return CompartilhaRankingPDF(activity.applicationContext, params[0] as File).gerarArquivo()
                } catch (e: Exception) {
                    mensagemErro = e.localizedMessage
                }
            }
            return null
        }

        override fun onPostExecute(tm: TranslateMessage?) {
            val activity = ref.get()
            if (activity != null) {
                progressDialog?.dismiss()
                progressDialog = null
                try {
                    // For a null result the comparison is false, so the else branch shows
                    // mensagemErro.
                    if (tm?.codigo == 0) {
                        val arquivo = tm?.obj as File
                        // The authority must match the one the app's FileProvider is registered
                        // under, or getUriForFile throws, which lands in the catch toast.
                        val uri = FileProvider.getUriForFile(activity.applicationContext, "br.com.norrivel.divalentini.fileprovider", arquivo)
                        val intentShareFile = Intent(Intent.ACTION_SEND)
                        intentShareFile.putExtra(Intent.EXTRA_STREAM, uri)
                        // The read grant lets the receiving app open the content URI without
                        // holding any storage permission.
                        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intentShareFile.type = "application/pdf"
                        // Sent without a chooser. If no app handles the intent, the exception is
                        // caught and shown as a toast.
                        activity.startActivity(intentShareFile)
                    } else {
                        Toast.makeText(activity.applicationContext, tm?.mensagem ?: mensagemErro, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
