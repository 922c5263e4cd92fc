/*
 * Creates, edits or deletes one agenda event for a client. onCreateOptionsMenu reads "idEvento"
 * from the launching intent: an id of zero or more loads the event through CarregaEventoAsync, and
 * -1 builds a blank event with status "P". The client picker result, the date-then-time pickers
 * and the description watcher write directly into the shared `evento` field and hide their
 * validation labels. Saving and deleting both send `evento` through EventoDao.enviaEvento on an
 * AsyncTask that holds the activity only by WeakReference. Deleting sets status "E" before sending
 * and puts the earlier status back if the server reports an error.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.EventoDao
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Evento

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Most view lookups go through findViewById on each use instead of cached fields, so every handler
 * reads the current view state.
 */
class ActivityEventoAgenda : AppCompatActivity() {

    private var btnSalvarEvento: MenuItem? = null
    private var btnExcluirEvento: MenuItem? = null
    /**
     * Formats both the date picked here and the loaded event's date, as day/month/year with a
     * 24-hour clock.
     */
    private val sdf: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
    /**
     * Stays null until onCreateOptionsMenu runs; every listener uses a safe call, so edits made
     * before then are not stored.
     */
    private var evento: Evento? = null
    /**
     * Request code that onActivityResult checks to recognise the client selection result.
     */
    private val ACTIVITY_SELECIONA_CLIENTE = 10
    /**
     * -1 marks a new event; any value of zero or more triggers a load from EventoDao.
     */
    private var idEvento: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evento_agenda)

        // The validation labels start hidden; only salvaEvento makes them visible.
        findViewById<TextView>(R.id.textViewDataValidacao).visibility = View.GONE
        findViewById<TextView>(R.id.textViewDescricaoValidacao).visibility = View.GONE
        findViewById<TextView>(R.id.textViewClienteValidacao).visibility = View.GONE

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<TextView>(R.id.editTextCliente).setOnClickListener {
            val intent = Intent(this, ActivitySelecaoCliente::class.java)
            // The selection screen is told false for "permiteLimpar" and is expected to return the
            // client fields read in onActivityResult.
            intent.putExtra("permiteLimpar",false)
            startActivityForResult(intent, ACTIVITY_SELECIONA_CLIENTE)
        }

        findViewById<TextView>(R.id.editTextData).setOnClickListener {
            // Seeds both pickers with the current moment; this same Calendar instance is later
            // filled in and stored as the event date, and a new one is made on each tap.
            val mcurrentTime = Calendar.getInstance(Locale.getDefault())

            // The time picker opens from inside the date callback, so the event date changes only
            // after both a date and a time are confirmed; cancelling either keeps the previous
            // value.
            val datePickerDialog = DatePickerDialog(this,
                { datePicker, year, month, dayOfMonth ->

                    TimePickerDialog(this,
                            { timePicker, hourOfDay, minute ->

                                mcurrentTime.set(Calendar.YEAR,year)
                                // The month from DatePickerDialog is already zero-based, matching
                                // Calendar.MONTH, so it is passed through unchanged.
                                mcurrentTime.set(Calendar.MONTH,month)
                                mcurrentTime.set(Calendar.DAY_OF_MONTH,dayOfMonth)
                                mcurrentTime.set(Calendar.HOUR_OF_DAY,hourOfDay)
                                mcurrentTime.set(Calendar.MINUTE,minute)

                                // SECOND and MILLISECOND are never set, so they keep the values
                                // from when the Calendar was created.
                                evento?.dataEvento = mcurrentTime

                                findViewById<TextView>(R.id.editTextData).text = sdf.format(mcurrentTime.time)

                                // Picking a value clears any earlier "required" or "past date"
                                // error straight away.
                                if (findViewById<TextView>(R.id.textViewDataValidacao).visibility == View.VISIBLE)
                                    findViewById<TextView>(R.id.textViewDataValidacao).visibility = View.GONE
                            },
                            mcurrentTime.get(Calendar.HOUR_OF_DAY),
                            mcurrentTime.get(Calendar.MINUTE),
                            true
                    ).show()

                },
                mcurrentTime.get(Calendar.YEAR),
                mcurrentTime.get(Calendar.MONTH),
                mcurrentTime.get(Calendar.DAY_OF_MONTH)
            )

            datePickerDialog.show()
        }

        findViewById<EditText>(R.id.editTextDescricao).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                findViewById<TextView>(R.id.textViewDescricaoValidacao).run {
                    if (visibility == View.VISIBLE)
                        visibility = View.GONE

                }

                // Every keystroke is copied into the event, but salvaEvento checks the EditText
                // text itself rather than this field.
                evento?.descricao = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                //nothing to do
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //nothing to do
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_evento_agenda, menu)

        // Read here, not in onCreate, because the load path toggles btnSalvarEvento and
        // btnExcluirEvento, which exist only once the menu is inflated below.
        idEvento = intent.getIntExtra("idEvento", -1)

        btnSalvarEvento = menu.findItem(R.id.btn_salvar_evento)
        btnExcluirEvento = menu.findItem(R.id.btn_excluir_evento)

        // A loaded event decides its own form state and menu visibility in
        // CarregaEventoAsync.onPostExecute.
        if (idEvento > -1) {
            CarregaEventoAsync(this).execute()
        }else{

            // A new event has nothing to delete, so the delete item is hidden below.
            evento = Evento().apply {
                idEvento = -1
                status = "P"
            }

            findViewById<ScrollView>(R.id.scrollViewContainer).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewInfoEventoAgenda).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progressEventoAgenda).visibility = View.GONE
            findViewById<TextView>(R.id.textViewClienteValidacao).visibility = View.GONE
            findViewById<TextView>(R.id.textViewDataValidacao).visibility = View.GONE
            findViewById<TextView>(R.id.textViewDescricaoValidacao).visibility = View.GONE

            btnExcluirEvento?.setVisible(false)

            findViewById<TextView>(R.id.editTextCliente).requestFocus()
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled selection or missing data leaves the previously chosen client in place.
        if (requestCode == ACTIVITY_SELECIONA_CLIENTE && resultCode == Activity.RESULT_OK && data != null) {
            val empresa: Empresa = Empresa()

            // An absent "idCliente" extra gives an id of -1; the string fields may be null.
            empresa.id = data.getIntExtra("idCliente", -1)
            empresa.cnpj = data.getStringExtra("cnpj")
            empresa.razaoSocial = data.getStringExtra("razaoSocial")
            empresa.logo = data.getStringExtra("logo")
            empresa.nomeFantasia = data.getStringExtra("nomeFantasia")

            // Setting the client clears the condition that makes salvaEvento show the client
            // error.
            evento?.empresa = empresa

            findViewById<TextView>(R.id.editTextCliente).text = empresa.razaoSocial

            if (findViewById<TextView>(R.id.textViewClienteValidacao).visibility == View.VISIBLE)
                findViewById<TextView>(R.id.textViewClienteValidacao).visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Every branch falls through to super, so the item is also passed on after being
            // handled.
            android.R.id.home -> finish()
            R.id.btn_salvar_evento -> salvaEvento()
            R.id.btn_excluir_evento -> excluiEvento()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Loads the event chosen by idEvento in the background and builds the form in read-only or
     * editable mode from its isEditavel result.
     */
    private class CarregaEventoAsync(activity: ActivityEventoAgenda) : AsyncTask<Any, Void, Any?>() {

        private val mActivityRef = WeakReference<ActivityEventoAgenda>(activity)
        override fun doInBackground(vararg params: Any?): Any? {
            val activity = mActivityRef.get()
            return if (activity != null)
                // Reads idEvento from the activity while on the background thread; the result is
                // expected to be a TranslateMessage.
                EventoDao.getEvento(activity, activity.idEvento)
            else
                null
        }

        override fun onPreExecute() {
            super.onPreExecute()

            // Hides the form and any earlier info text while the progress bar is shown.
            mActivityRef.get()?.run {
                findViewById<ScrollView>(R.id.scrollViewContainer).visibility = View.GONE
                findViewById<TextView>(R.id.textViewInfoEventoAgenda).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressEventoAgenda).visibility = View.VISIBLE

            }
        }

        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            mActivityRef.get()?.run {
                try {
                    // A null result, such as when the activity was gone during loading, or any
                    // other type fails this cast and ends in the catch block, which shows the
                    // exception message.
                    val msg: TranslateMessage = result as TranslateMessage
                    // A code above zero is an error; its message replaces the form in the info
                    // text view.
                    if (msg.codigo > 0) {
                        findViewById<ProgressBar>(R.id.progressEventoAgenda).visibility = View.GONE
                        findViewById<TextView>(R.id.textViewInfoEventoAgenda).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textViewInfoEventoAgenda).text = msg.mensagem
                    } else {
                        // On success the loaded Evento is carried as the first parameter of the
                        // message.
                        val evento = msg.getParam(0) as Evento
                        // A non-editable event shows its data with all fields disabled and both
                        // menu items hidden.
                        val visualizacao: Boolean = !evento.isEditavel()

                        findViewById<TextView>(R.id.editTextCliente).text = evento.empresa?.razaoSocial
                        findViewById<TextView>(R.id.editTextData).text = sdf.format(evento.dataEvento?.time)
                        // setText fires the TextWatcher before the assignment below, so that write
                        // goes to the previous `evento` value, which is null on the first load.
                        findViewById<EditText>(R.id.editTextDescricao).setText(evento.descricao)

                        if (visualizacao) {
                            findViewById<TextView>(R.id.editTextCliente).isEnabled = false
                            findViewById<TextView>(R.id.editTextData).isEnabled = false
                            findViewById<EditText>(R.id.editTextDescricao).isEnabled = false
                            btnSalvarEvento?.setVisible(false)
                            btnExcluirEvento?.setVisible(false)
                        }else{
                            findViewById<TextView>(R.id.editTextCliente).isEnabled = true
                            findViewById<TextView>(R.id.editTextData).isEnabled = true
                            findViewById<EditText>(R.id.editTextDescricao).isEnabled = true
                            btnSalvarEvento?.setVisible(true)
                            btnExcluirEvento?.setVisible(true)
                        }

                        supportActionBar?.run {
                            title = getString(R.string.detalhes_evento)
                        }

                        // The field is replaced only after the views are filled, and from then on
                        // the listeners edit the loaded object.
                        this.evento = evento
                        findViewById<ProgressBar>(R.id.progressEventoAgenda).visibility = View.GONE
                        findViewById<ScrollView>(R.id.scrollViewContainer).visibility = View.VISIBLE
                    }
                } catch (exp: Exception) {
                    findViewById<ProgressBar>(R.id.progressEventoAgenda).visibility = View.GONE
                    findViewById<TextView>(R.id.textViewInfoEventoAgenda).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewInfoEventoAgenda).text = exp.localizedMessage
                }
            }
        }
    }

    private fun salvaEvento() {

        // A loaded event that is not editable is refused; a null event falls through and fails the
        // client check below.
        if (evento != null && !evento!!.isEditavel()){
            Toast.makeText(this,R.string.status_evento_nao_permite_alteracao, Toast.LENGTH_SHORT).show()
            return
        }


        val descricao: Editable? = findViewById<EditText>(R.id.editTextDescricao).text

        // All checks run before returning, so every invalid field shows its label at once.
        var valido: Boolean = true

        if (this.evento?.empresa == null){
            valido = false
            findViewById<TextView>(R.id.textViewClienteValidacao).text = getString(R.string.campo_obrigatorio)
            findViewById<TextView>(R.id.textViewClienteValidacao).visibility = View.VISIBLE
        }

        if (this.evento?.dataEvento == null){
            valido = false
            findViewById<TextView>(R.id.textViewDataValidacao).text = getString(R.string.campo_obrigatorio)
            findViewById<TextView>(R.id.textViewDataValidacao).visibility = View.VISIBLE
        }else{
            val dataEvento: Date? = this.evento?.dataEvento?.time
            val agora: Date = Calendar.getInstance(Locale.getDefault()).time

            // The date is compared with the moment Save is tapped, so a time set to the current
            // minute can already count as past.
            if (dataEvento?.before(agora) == true){
                valido = false
                findViewById<TextView>(R.id.textViewDataValidacao).text = getString(R.string.dt_nao_pode_inferior_dt_atual)
                findViewById<TextView>(R.id.textViewDataValidacao).visibility = View.VISIBLE
            }
        }

        // Only an empty text fails; text made only of spaces passes.
        if (descricao == null || descricao.isEmpty()){
            valido = false
            findViewById<TextView>(R.id.textViewDescricaoValidacao).text = getString(R.string.campo_obrigatorio)
            findViewById<TextView>(R.id.textViewDescricaoValidacao).visibility = View.VISIBLE
        }

        if (!valido)
            return

        // Reaching this point means the client check passed, so `evento` is not null when the task
        // dereferences it.
        SalvaEventoAsync(this).execute()
    }

    private class SalvaEventoAsync(activity: ActivityEventoAgenda) : AsyncTask<Any?, Void?, TranslateMessage?>() {
        private val mActivityRef: WeakReference<ActivityEventoAgenda> = WeakReference(activity)
        /**
         * Created in onPreExecute and dismissed and cleared in onPostExecute, so it stays up for
         * the whole request.
         */
        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()

            mActivityRef.get()?.run {
                // The dialog is indeterminate and shown before doInBackground starts.
                progressDialog = ProgressDialog(this).apply {
                    setTitle(R.string.aguarde)
                }

                progressDialog?.run {
                    setMessage(getText(R.string.salvando_evento))
                }

                progressDialog?.run {
                    isIndeterminate = true
                }

                progressDialog?.run {
                    show()
                }
            }

        }

        override fun doInBackground(vararg p0: Any?): TranslateMessage? {

            //envia o evento
            mActivityRef.get()?.run {
                // The return inside the inline run block leaves doInBackground with the DAO
                // result.
                return EventoDao.enviaEvento(
                    applicationContext,
                    this.evento!!
                )
            }

            // Reached only when the activity has already been collected.
            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            mActivityRef.get()?.run {

                progressDialog?.let {
                    it.dismiss()
                    progressDialog = null
                }

                // A null result counts as code 2, so it goes down the error path with the generic
                // message; for example, result null gives 2 > 0 and the Toast shows
                // erro_processar_dados_servidor.
                val exibirMensagem: Boolean = (result?.codigo?:2) > 0

                if (exibirMensagem) {

                    Toast.makeText(
                        this,
                        result?.mensagem ?: getString(R.string.erro_processar_dados_servidor),
                        Toast.LENGTH_LONG
                    ).show()

                } else {
                    // On success the server message is passed back to the calling screen before
                    // closing.
                    setResult(Activity.RESULT_OK, Intent().putExtra("mensagem", result?.mensagem))
                    finish()
                }
            }
        }
    }

    private fun excluiEvento() {

        // Deleting needs a loaded editable event; a new event has no saved record to delete.
        if (evento == null || !evento!!.isEditavel()){
            Toast.makeText(this,R.string.status_evento_nao_permite_alteracao, Toast.LENGTH_SHORT).show()
            return
        }


        AlertDialog.Builder(this)
            .setTitle(R.string.atencao)
            .setMessage(R.string.voce_deseja_excluir_evento)
            .setNegativeButton(R.string.cancelar, null)
            .setPositiveButton(R.string.confirmar) { dialog, _ ->
                dialog.dismiss()

                // Runs only after the user confirms; cancelling just closes the dialog.
                ExcluiEventoAsync(this).execute()
            }
            .create()
            .show()
    }

    private class ExcluiEventoAsync(activity: ActivityEventoAgenda) : AsyncTask<Any?, Void?, TranslateMessage?>() {
        private val mActivityRef: WeakReference<ActivityEventoAgenda> = WeakReference(activity)
        private var progressDialog: ProgressDialog? = null
        /**
         * Holds the status from before deletion so a failed request can restore it.
         */
        private var statusAnterior: String? = null

        override fun onPreExecute() {
            super.onPreExecute()

            mActivityRef.get()?.run {
                progressDialog = ProgressDialog(this).apply {
                    setTitle(R.string.aguarde)
                }

                progressDialog?.run {
                    setMessage(getText(R.string.excluindo_evento))
                }

                progressDialog?.run {
                    isIndeterminate = true
                }

                progressDialog?.run {
                    show()
                }

                statusAnterior = evento?.status

                // Deletion is sent as an update with status "E" through the same enviaEvento call
                // used for saving.
                evento?.status = "E"
            }

        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {

            //envia o evento
            mActivityRef.get()?.run {
                return EventoDao.enviaEvento(
                    applicationContext,
                    this.evento!!
                )
            }

            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            mActivityRef.get()?.run {

                progressDialog?.let {
                    it.dismiss()
                    progressDialog = null
                }

                // Same rule as in SalvaEventoAsync: a null result is treated as code 2 and fails.
                val exibirMensagem: Boolean = (result?.codigo?:2) > 0

                if (exibirMensagem) {

                    // Restores the status so the event stays editable after a failure, using "P"
                    // when none was recorded.
                    evento?.status = statusAnterior?: "P"

                    Toast.makeText(
                        this,
                        result?.mensagem ?: getString(R.string.erro_processar_dados_servidor),
                        Toast.LENGTH_LONG
                    ).show()

                } else {
                    // On success the activity closes and returns the server message, like a save
                    // does.
                    setResult(Activity.RESULT_OK, Intent().putExtra("mensagem", result?.mensagem))
                    finish()
                }
            }
        }
    }
}
