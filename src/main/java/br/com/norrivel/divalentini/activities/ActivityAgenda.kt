/*
 * Shows a calendar, a day, week and month tab bar and a list of agenda events for the chosen
 * period. Changing the date or the tab, returning from the event screen and the first creation all
 * lead to carregaAgenda. It reads the selected period and date, loads events on a worker thread
 * through EventoDao and applies the result on the UI thread. Each load takes a new generation
 * number, so only the latest of several overlapping loads may update the screen.
 */
package br.com.norrivel.divalentini.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CalendarView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAgendaAdapter
import br.com.norrivel.divalentini.dao.EventoDao
import br.com.norrivel.divalentini.model.Evento

import com.google.android.material.tabs.TabLayout

import java.util.Calendar
import java.util.Locale

class ActivityAgenda : AppCompatActivity(), RecyclerViewAgendaAdapter.itemClickListener {

    companion object {
        /**
         * Request code shared by adding and editing, so onActivityResult reloads the list after
         * either one returns RESULT_OK.
         */
        val ACTIVITY_EVENTO = 10
    }

    var adapter: RecyclerViewAgendaAdapter? = null
    /**
     * Period passed to EventoDao; tab positions 0, 1 and 2 map to Dia, Semana and Mes, and it
     * starts on Dia, the period of tab 0.
     */
    private var agendaSelecionada = TabAgendaSelecionada.Dia
    /**
     * Changed in place by the date listener and copied for the worker thread that loads events.
     */
    private val diaSelecionado = Calendar.getInstance(Locale("pt", "BR"))
    /**
     * Incremented by each carregaAgenda call; a finished load whose number no longer equals this
     * value is discarded. It is only read and written on the UI thread.
     */
    private var geracaoCarga = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agenda)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<CalendarView>(R.id.calendarViewAgenda).setOnDateChangeListener { _, ano, mes, dia ->
            diaSelecionado.set(ano, mes, dia)
            val tab = findViewById<TabLayout>(R.id.tabLayoutAgenda).getTabAt(0)
            tab?.let {
                // Only the first tab's label changes, to the chosen day of the month.
                it.text = String.format(getString(R.string.dia_d), dia)
            }
            carregaAgenda()
        }

        findViewById<TabLayout>(R.id.tabLayoutAgenda).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                val tabSelecionada = tab?.position
                // A null tab or a position outside 0 to 2 leaves the period unchanged, but the
                // list still reloads.
                when(tabSelecionada) {
                    0 -> {
                        agendaSelecionada = TabAgendaSelecionada.Dia
                    }

                    1 -> {
                        agendaSelecionada = TabAgendaSelecionada.Semana
                    }

                    2 -> {
                        agendaSelecionada = TabAgendaSelecionada.Mes
                    }
                }
                carregaAgenda()
            }
        })

        adapter = RecyclerViewAgendaAdapter(applicationContext)
        adapter!!.onClickItemListener = this

        findViewById<RecyclerView>(R.id.recyclerViewAgenda).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewAgenda).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewAgenda).adapter = adapter

        findViewById<CalendarView>(R.id.calendarViewAgenda).setDate(diaSelecionado.timeInMillis, true, true)

        // The first tab's label is set here by hand to match the starting day held in
        // diaSelecionado.
        val tab = findViewById<TabLayout>(R.id.tabLayoutAgenda).getTabAt(0)
        tab?.let {
            it.text = String.format(getString(R.string.dia_d), diaSelecionado[Calendar.DAY_OF_MONTH])
        }

        carregaAgenda()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_agenda, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> {
                // After finishing, control still falls through to the super call below, which
                // supplies the return value.
                finish()
            }

            R.id.btn_adicionar_evento -> {
                startActivityForResult(Intent(applicationContext, ActivityEventoAgenda::class.java), ACTIVITY_EVENTO)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ACTIVITY_EVENTO && resultCode == RESULT_OK) {

            if (data != null) {
                if (data.hasExtra("mensagem")) {
                    // A message returned by the event screen is shown before the list reloads.
                    Toast.makeText(this, data.getStringExtra("mensagem"), Toast.LENGTH_SHORT).show()
                }
            }

            carregaAgenda()
        }
    }

    override fun clickAgendaItem(evento: Evento) {

        /** Permite editar somente eventos do tipo "N". */
        if (evento.tipo == "N") {
            val intent = Intent(applicationContext, ActivityEventoAgenda::class.java)
            intent.putExtra("idEvento", evento.idEvento)
            startActivityForResult(intent, ACTIVITY_EVENTO)
        }
    }

    private fun carregaAgenda() {

        findViewById<ProgressBar>(R.id.progressBarAgenda).visibility = View.VISIBLE
        // Both the message and the list are hidden while loading, so only the branch taken below
        // makes one of them visible again.
        findViewById<TextView>(R.id.textViewInfoAgenda).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewAgenda).visibility = View.GONE

        // The generation, period and a copy of the date are captured now, so later taps cannot
        // change the values this load uses. Example: picking day 5 and then day 6 starts loads 1
        // and 2. If load 1 finishes last, its callback sees geracao 1 against geracaoCarga 2 and
        // returns without touching the views.
        val geracao = ++geracaoCarga
        val agenda = agendaSelecionada
        val dia = diaSelecionado.clone() as Calendar
        Thread {
            EventoDao.getEventos(applicationContext, agenda, dia) { codigo, mensagem, eventos ->
                runOnUiThread {
                    if (geracao != geracaoCarga) return@runOnUiThread
                    findViewById<ProgressBar>(R.id.progressBarAgenda).visibility = View.GONE
                    // codigo 0 means success, and an empty or null list then shows the "no
                    // events" text. Any other value shows the returned message instead of the
                    // list.
                    if (codigo == 0) {
                        if (eventos != null && eventos.isNotEmpty()) {
                            findViewById<RecyclerView>(R.id.recyclerViewAgenda).visibility = View.VISIBLE
                            // The adapter takes an ArrayList, so the returned list must be one at
                            // run time for this cast to succeed.
                            adapter?.atualizaLista(eventos as ArrayList<Evento>)
                        } else {
                            findViewById<TextView>(R.id.textViewInfoAgenda).text = getString(R.string.nenhum_evento_encontrado)
                            findViewById<TextView>(R.id.textViewInfoAgenda).visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<TextView>(R.id.textViewInfoAgenda).text = mensagem
                        findViewById<TextView>(R.id.textViewInfoAgenda).visibility = View.VISIBLE
                    }
                }
            }
        }.start()
    }

    /**
     * Passed to EventoDao.getEventos to choose which period of events is loaded for
     * diaSelecionado.
     */
    enum class TabAgendaSelecionada {
        Dia,
        Semana,
        Mes
    }
}
