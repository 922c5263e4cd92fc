/*
 * Shows a bottom sheet where the user edits sales filters for ActivityVendasSubregiao, through a
 * list run by RecyclerViewAdapterFiltrosVendasSubregiao, and hands the result back through
 * BottomSheetFiltrosDelegate. Callers build it with newInstance, which stores the option lists, a
 * copy of the filter map and the activity as delegate. onViewCreated then creates the adapter,
 * wires the two buttons and loads the data into it. The adapter switches between its filtro mode
 * and a selection mode, and the buttons act differently in each.
 */
package br.com.norrivel.divalentini.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityVendasSubregiao
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterFiltrosVendasSubregiao
import br.com.norrivel.divalentini.extensions.CalendarExtensions
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.RedeLoja
import br.com.norrivel.divalentini.model.Representada
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.ArrayList
import java.util.Calendar

class BottomSheetFiltrosVendasSubregiao : BottomSheetDialogFragment() {
    /**
     * Receives the final filter map. It is set only when newInstance gets an activity and is
     * cleared in onDismiss; without it, Aplicar just closes the sheet.
     */
    private var delegate: BottomSheetFiltrosDelegate? = null

    private var representadas: ArrayList<Representada>? = null
    private var clientes: ArrayList<Empresa>? = null
    private var redeLojas: ArrayList<RedeLoja>? = null
    private var prepostos: ArrayList<Empresa>? = null
    /**
     * Holds the filter keys the adapter reads. These defaults apply only when newInstance does not
     * replace the map: date type "1", a start date from adiciona with MONTH and -1, today as the
     * end date and no other criteria.
     */
    private var filtros: HashMap<String, Any?> = hashMapOf(
        Pair("tipo_data", "1"),
        Pair("data_inicial", with(CalendarExtensions) { Calendar.getInstance().adiciona(Calendar.MONTH, -1) }),
        Pair("data_final", Calendar.getInstance()),
        Pair("representadas", null),
        Pair("prepostos", null),
        Pair("clientes", null),
        Pair("rede_lojas", null),
        Pair("ordenacao", null)
    )

    private var adapter: RecyclerViewAdapterFiltrosVendasSubregiao? = null

    /**
     * Implemented by the caller to receive the edited map when Aplicar is pressed in filtro mode.
     */
    interface BottomSheetFiltrosDelegate {
        fun aplicarFiltro(filtros: HashMap<String, Any?>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here, before the dialog is created, so the sheet uses the custom background style.
        setStyle(STYLE_NORMAL, R.style.BackgroundBottomSheetStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this.setStyle(STYLE_NORMAL, R.style.BackgroundBottomSheetStyle)
        return inflater.inflate(R.layout.bottom_sheet_fragment_filtros, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        // Gives the sheet the full display height; if no activity is attached, the metrics keep
        // their zero defaults.
        view.layoutParams =
            android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels)

        requireView().findViewById<RecyclerView>(R.id.recyclerViewFiltros).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFiltros).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Null when there is no context; every later adapter call is a safe call and then does
        // nothing.
        adapter = context?.let { RecyclerViewAdapterFiltrosVendasSubregiao(it) }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFiltros).adapter = adapter

        requireView().findViewById<TextView>(R.id.textViewAplicar).setOnClickListener {
            // Outside filtro mode the adapter is showing a selection list, so Aplicar commits that
            // selection instead of leaving the sheet.
            if (adapter?.modo != RecyclerViewAdapterFiltrosVendasSubregiao.Modo.filtro) {
                adapter?.aplicaSelecao()
            } else {
                adapter?.filtros?.let {filtros ->
                    delegate?.aplicarFiltro(filtros)
                }
                this.dismiss()
            }
        }
        requireView().findViewById<TextView>(R.id.textViewLimpar).setOnClickListener {
            if (adapter?.modo != RecyclerViewAdapterFiltrosVendasSubregiao.Modo.filtro) {
                adapter?.modo = RecyclerViewAdapterFiltrosVendasSubregiao.Modo.filtro
                // Discards the pending choices before returning to the filter list, and
                // notifyDataSetChanged redraws the whole list for the new mode.
                adapter?.idsSelecionados?.removeAll { true }
                adapter?.notifyDataSetChanged()
            } else {
                this.dismiss()
            }
        }

        // Runs after the listeners are set; any of the lists may be null, and the map is the copy
        // made in newInstance.
        adapter?.atualizaFiltros(representadas,
            clientes,
            redeLojas,
            prepostos,
            filtros)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cleared so the dismissed sheet keeps no reference to the activity.
        delegate = null
        super.onDismiss(dialog)
    }

    companion object {
        fun newInstance(
            act: ActivityVendasSubregiao? = null,
            representadas: ArrayList<Representada>?,
            clientes: ArrayList<Empresa>?,
            redeLojas: ArrayList<RedeLoja>?,
            prepostos: ArrayList<Empresa>?,
            filtros: HashMap<String, Any?>
        ): BottomSheetFiltrosVendasSubregiao {
            val fragment = BottomSheetFiltrosVendasSubregiao()
            act?.let { fragment.delegate = it }
            fragment.representadas = representadas
            fragment.clientes = clientes
            fragment.redeLojas = redeLojas
            fragment.prepostos = prepostos
            // a copy: the sheet's edits reach the caller only through aplicarFiltro
            fragment.filtros = HashMap(filtros.mapValues { (_, v) -> if (v is ArrayList<*>) ArrayList(v) else if (v is Calendar) v.clone() else v })
            return fragment
        }
    }
}
