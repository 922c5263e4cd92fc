/*
 * Shows a person's agenda events in a vertical list, loaded from EventoDao starting two months
 * before the current month. newInstance puts the person id in the fragment arguments, onCreate
 * reads it back, and onCreateView builds the list and starts the first load. carregaEventos shows
 * a progress bar, queries on a background thread and switches to the list, an empty message or an
 * error text on the UI thread. Tapping an event of type "N" opens its detail screen, and an OK
 * result from that screen triggers a reload.
 */
package br.com.norrivel.divalentini.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityAgenda
import br.com.norrivel.divalentini.activities.ActivityEventoAgenda
import br.com.norrivel.divalentini.componentes.RecyclerViewAgendaAdapter
import br.com.norrivel.divalentini.dao.EventoDao
import br.com.norrivel.divalentini.model.Evento
import java.util.Calendar
import java.util.Locale

/**
 * Bundle key shared by newInstance, which writes the person id, and onCreate, which reads it.
 */
private const val ARG_ID_PESSOA = "idPessoa"

class FragmentEventos : Fragment(), RecyclerViewAgendaAdapter.itemClickListener {
    /**
     * Stays null when the fragment has no arguments; carregaEventos then queries with id 0.
     */
    private var paramIdPessoa: Int? = null
    lateinit var recyclerViewEventos: RecyclerView
    lateinit var textViewFragEventos: TextView
    lateinit var progressBarFragEventos: ProgressBar
    lateinit var adapter: RecyclerViewAgendaAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paramIdPessoa = it.getInt(ARG_ID_PESSOA)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_eventos, container, false)
        val tvData = view.findViewById<TextView>(R.id.textViewData)
        // The date and period labels of the shared layout are hidden here.
        tvData.visibility = View.GONE
        val tvPeriodo = view.findViewById<TextView>(R.id.textViewPeriodo)
        tvPeriodo .visibility = View.GONE

        recyclerViewEventos = view.findViewById(R.id.recyclerViewEventos)
        textViewFragEventos = view.findViewById(R.id.textViewFragEventos)
        progressBarFragEventos = view.findViewById(R.id.progressBarFragEventos)

        recyclerViewEventos.setHasFixedSize(true)
        recyclerViewEventos.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = RecyclerViewAgendaAdapter(context!!)
        // Item taps come back to clickAgendaItem.
        adapter.onClickItemListener = this
        recyclerViewEventos.adapter = adapter
        // Called each time the view is built, so recreating the view reloads the events.
        carregaEventos()

        return view
    }

    private fun carregaEventos(){
        // The list and message stay hidden and the progress bar shows until the callback picks one
        // of three outcomes.
        recyclerViewEventos.visibility = View.GONE
        textViewFragEventos.visibility = View.GONE
        progressBarFragEventos.visibility = View.VISIBLE
        Thread{
            // Events from the first day of the month two months ago
            val calendario = Calendar.getInstance(Locale("pt", "BR"))
            // Moves to the first of the current month at midnight before going back, so any day in
            // May gives 1 March as the start.
            calendario.set(Calendar.DAY_OF_MONTH, 1)
            calendario.set(Calendar.HOUR_OF_DAY, 0)
            calendario.set(Calendar.MINUTE, 0)
            calendario.set(Calendar.MILLISECOND, 0)
            calendario.add(Calendar.MONTH, -2)
            // Leaves the thread without querying when the fragment has no context; the callback's
            // UI work needs the activity and is skipped if it is gone.
            EventoDao.getEventosPessoa(idPessoa = paramIdPessoa ?: 0, context = context ?: return@Thread, periodo = ActivityAgenda.TabAgendaSelecionada.Mes, data = calendario){codRetorno, mensagemErro, listaEventos ->
                activity?.runOnUiThread {
                    try {
                        // A return code of 0 means success; any other code shows the DAO's error
                        // text instead of the list.
                        if (codRetorno == 0) {
                            if (listaEventos == null || listaEventos.isEmpty()) {
                                textViewFragEventos .text = activity?.getText(R.string.nenhum_evento_encontrado)
                                textViewFragEventos .visibility = View.VISIBLE
                                progressBarFragEventos.visibility = View.GONE
                            } else {
                                textViewFragEventos .visibility = View.GONE
                                progressBarFragEventos.visibility = View.GONE
                                // The DAO result is cast to ArrayList before the adapter takes it.
                                adapter.atualizaLista(listaEventos as ArrayList<Evento>)
                                recyclerViewEventos.visibility = View.VISIBLE
                            }
                        } else {
                            textViewFragEventos.text = mensagemErro
                            textViewFragEventos.visibility = View.VISIBLE
                            progressBarFragEventos.visibility = View.GONE
                        }
                    } catch (err: Exception) {
                        err.printStackTrace()
                        textViewFragEventos.text = err.localizedMessage
                        textViewFragEventos.visibility = View.VISIBLE
                        progressBarFragEventos.visibility = View.GONE
                    }
                }
            }
        }.start()
    }

    override fun clickAgendaItem(evento: Evento) {
        // Only events of type "N", in either case, open a detail screen; taps on other types do
        // nothing.
        if (evento.tipo.equals("N", ignoreCase = true)){
            val intent = Intent(context, ActivityEventoAgenda::class.java)
            intent.putExtra("idEvento", evento.idEvento)
            startActivityForResult(intent, ActivityAgenda.ACTIVITY_EVENTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ActivityAgenda.ACTIVITY_EVENTO) {
            if (resultCode == Activity.RESULT_OK) {
                // The detail screen may return an optional message, shown as a short toast.
                if (data != null && data.hasExtra("mensagem")){
                    Toast.makeText(context, data.getStringExtra("mensagem"), Toast.LENGTH_SHORT).show()
                }
                // Reloads only for this request code with RESULT_OK, so cancelling the detail
                // screen keeps the current list.
                carregaEventos()
            }
        }
    }

    companion object {
        /**
         * Stores the id in the arguments Bundle instead of a field, so it is still there when
         * Android recreates the fragment.
         */
        fun newInstance(paramIdPessoa: Int) =
                FragmentEventos().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_ID_PESSOA, paramIdPessoa)
                    }
                }
    }
}
