/*
 * Shows a bottom sheet sized to the full display height, whose RecyclerView, driven by
 * RecyclerViewAdapterFiltrosLinhasReferencias, lets the user edit report filters. newInstance must
 * build it, since only there are the delegate, the representadas, clientes and prepostos lists and
 * a copy of the caller's filtros set. onViewCreated wires both buttons first and then hands all of
 * that to the adapter. Aplicar and Limpar branch on the adapter's modo: in filtro mode they finish
 * the sheet, otherwise they act on the open selection list.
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
import br.com.norrivel.divalentini.activities.ActivityRelatorioLinhasReferencias
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterFiltrosLinhasReferencias
import br.com.norrivel.divalentini.extensions.CalendarExtensions
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Representada
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

class BottomSheetFiltrosLinhasReferencias : BottomSheetDialogFragment() {

    /**
     * Receives the edited map on Aplicar. It is set only by newInstance when an activity is
     * passed, and cleared in onDismiss.
     */
    private var delegate: BottomSheetFiltrosDelegate? = null
    private var adapter: RecyclerViewAdapterFiltrosLinhasReferencias? = null
    private var representadas: ArrayList<Representada>? = null
    private var clientes: ArrayList<Empresa>? = null
    private var prepostos: ArrayList<Empresa>? = null
    /**
     * Defaults that matter only when the fragment is created without newInstance, which replaces
     * the whole map. data_final is the creation time and data_inicial comes from
     * CalendarExtensions.adiciona with MONTH and -1.
     */
    private var filtros: HashMap<String, Any?> = hashMapOf(
        "tipo_data" to "1",
        "geral" to "1",
        "data_inicial" to CalendarExtensions.adiciona(Calendar.getInstance(), Calendar.MONTH, -1),
        "data_final" to Calendar.getInstance(),
        "representadas" to null,
        "prepostos" to null,
        "clientes" to null,
        "ordenacao" to null,
    )

    interface BottomSheetFiltrosDelegate {
        fun aplicarFiltro(filtros: HashMap<String, Any?>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BackgroundBottomSheetStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BackgroundBottomSheetStyle)

        return inflater.inflate(R.layout.bottom_sheet_fragment_filtros, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val displayMetrics = DisplayMetrics()
        this.activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // Replaces the root's layout params so the filter list gets the whole display height in
        // pixels, with width matching the parent.
        view.layoutParams = android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels)

        //CONFIGURAÇÕES INICIAIS
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFiltros).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFiltros).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false)
        // Null when the fragment has no context; every later adapter?. call, including
        // atualizaFiltros, then does nothing.
        adapter = context?.let { RecyclerViewAdapterFiltrosLinhasReferencias(it) }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFiltros).adapter = adapter

        //CONFIGURA BOTÃO APLICAR
        requireView().findViewById<TextView>(R.id.textViewAplicar).setOnClickListener{
            if(adapter?.modo == RecyclerViewAdapterFiltrosLinhasReferencias.Modo.filtro){
                // A null filtros skips the delegate, but the sheet still closes.
                adapter?.filtros?.let { f ->
                    delegate?.aplicarFiltro(f)
                }
                this.dismiss()
            }else{
                // In a selection list, Aplicar keeps the sheet open and passes the current choice
                // to aplicaSelecao.
                adapter?.aplicaSelecao()
            }
        }

        //CONFIGURA BOTÃO LIMPAR
        requireView().findViewById<TextView>(R.id.textViewLimpar).setOnClickListener{
            if(adapter?.modo == RecyclerViewAdapterFiltrosLinhasReferencias.Modo.filtro){
                this.dismiss()
            }else{
                adapter?.modo = RecyclerViewAdapterFiltrosLinhasReferencias.Modo.filtro
                // Empties the list in place, so the adapter sees the cleared selection through its
                // own reference.
                adapter?.idsSelecionados?.removeAll { true }
                adapter?.notifyDataSetChanged()
            }
        }

        //ATUALIZA LISTA DE FILTROS
        adapter?.atualizaFiltros(representadas, clientes, prepostos, filtros)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Once cleared, any later aplicarFiltro path finds no delegate and sends nothing.
        delegate = null
        super.onDismiss(dialog)
    }

    companion object {
        fun newInstance(act: ActivityRelatorioLinhasReferencias? = null, representadas: ArrayList<Representada>?
                        , clientes: ArrayList<Empresa>?, prepostos:ArrayList<Empresa>?
                        , filtros: HashMap<String, Any?>) =
            BottomSheetFiltrosLinhasReferencias().apply {
                act?.let{
                    this.delegate = act
                }
                // The option lists are kept by reference, unlike filtros below.
                this.representadas = representadas
                this.clientes = clientes
                this.prepostos = prepostos
                // a copy: the sheet's edits reach the caller only through aplicarFiltro
                this.filtros = HashMap(filtros.mapValues { (_, v) -> if (v is ArrayList<*>) ArrayList(v) else if (v is Calendar) v.clone() else v })
            }
    }
}
