/*
 * Builds a bottom sheet, filled to the display's height, where report filters including rede_lojas
 * are edited through RecyclerViewAdapterFiltrosPosicaoPedidos. Its state is set by newInstance:
 * the delegate activity, four option lists (representadas, clientes, redeLojas, prepostos) and a
 * copy of the caller's filtros. onViewCreated passes these to the adapter once both buttons are
 * wired. The adapter's modo decides what each button does, so the sheet only routes clicks by
 * mode. Results return only through aplicarFiltro, and onDismiss drops the delegate.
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
import br.com.norrivel.divalentini.activities.ActivityRelatorioPosicaoPedido
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterFiltrosPosicaoPedidos
import br.com.norrivel.divalentini.extensions.CalendarExtensions
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.RedeLoja
import br.com.norrivel.divalentini.model.Representada
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

class BottomSheetFiltrosPosicaoPedidos : BottomSheetDialogFragment() {

    /**
     * Null unless newInstance got an activity; it is the only way edited filters leave the sheet.
     */
    private var delegate: BottomSheetFiltrosDelegate? = null
    private var adapter: RecyclerViewAdapterFiltrosPosicaoPedidos? = null
    private var representadas: ArrayList<Representada>? = null
    private var clientes: ArrayList<Empresa>? = null
    private var redeLojas: ArrayList<RedeLoja>? = null
    private var prepostos: ArrayList<Empresa>? = null
    /**
     * Fallback map, with no geral or ordenacao keys, that newInstance's copy replaces. data_final
     * is the creation time and data_inicial comes from CalendarExtensions.adiciona with MONTH and
     * -1.
     */
    private var filtros: HashMap<String, Any?> = hashMapOf(
        "tipo_data" to "1",
        "data_inicial" to CalendarExtensions.adiciona(Calendar.getInstance(), Calendar.MONTH, -1),
        "data_final" to Calendar.getInstance(),
        "representadas" to null,
        "rede_lojas" to null,
        "prepostos" to null,
        "clientes" to null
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
        // Fetches display metrics through the activity's default display; without an activity
        // nothing is filled in.
        this.activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // The root's height becomes the display height in pixels, for example 2340 on a 1080x2340
        // screen, with width matching the parent.
        view.layoutParams = android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels)

        //CONFIGURAÇÕES INICIAIS
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFiltros).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFiltros).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false)
        // Built only when a context exists; otherwise each adapter?. call below is skipped.
        adapter = context?.let { RecyclerViewAdapterFiltrosPosicaoPedidos(it) }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFiltros).adapter = adapter

        //CONFIGURA BOTÃO APLICAR
        requireView().findViewById<TextView>(R.id.textViewAplicar).setOnClickListener{
            // Aplicar in filtro mode sends the adapter's map, if non-null, to the delegate, then
            // dismisses either way.
            if(adapter?.modo == RecyclerViewAdapterFiltrosPosicaoPedidos.Modo.filtro){
                adapter?.filtros?.let { f ->
                    delegate?.aplicarFiltro(f)
                }
                this.dismiss()
            }else{
                // While a selection list is shown, Aplicar leaves the sheet open and defers to
                // aplicaSelecao.
                adapter?.aplicaSelecao()
            }
        }

        //CONFIGURA BOTÃO LIMPAR
        requireView().findViewById<TextView>(R.id.textViewLimpar).setOnClickListener{
            // Limpar in filtro mode just closes, with no delegate call. From a selection list it
            // returns to filtro mode, empties idsSelecionados and refreshes all rows.
            if(adapter?.modo == RecyclerViewAdapterFiltrosPosicaoPedidos.Modo.filtro){
                this.dismiss()
            }else{
                adapter?.modo = RecyclerViewAdapterFiltrosPosicaoPedidos.Modo.filtro
                // removeAll with an always-true predicate clears the list in place rather than
                // swapping in a new one.
                adapter?.idsSelecionados?.removeAll { true }
                // Refreshes every row, since both the mode and each row's selected state changed.
                adapter?.notifyDataSetChanged()
            }
        }

        //ATUALIZA LISTA DE FILTROS
        adapter?.atualizaFiltros(representadas, clientes, redeLojas, prepostos, filtros)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Dropped on dismiss so the sheet keeps no reference to the activity afterwards.
        delegate = null
        super.onDismiss(dialog)
    }

    companion object {
        fun newInstance(act: ActivityRelatorioPosicaoPedido? = null, representadas: ArrayList<Representada>?
                        , clientes: ArrayList<Empresa>?, redeLojas:ArrayList<RedeLoja>?, prepostos:ArrayList<Empresa>?
                        , filtros: HashMap<String, Any?>) =
            BottomSheetFiltrosPosicaoPedidos().apply {
                act?.let{
                    this.delegate = act
                }
                // The lists are shared with the caller, not copied.
                this.representadas = representadas
                this.clientes = clientes
                this.redeLojas = redeLojas
                this.prepostos = prepostos
                // a copy: the sheet's edits reach the caller only through aplicarFiltro
                this.filtros = HashMap(filtros.mapValues { (_, v) -> if (v is ArrayList<*>) ArrayList(v) else if (v is Calendar) v.clone() else v })
            }
    }
}
