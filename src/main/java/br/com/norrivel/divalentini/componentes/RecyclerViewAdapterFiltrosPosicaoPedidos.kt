/*
 * Drives a two-level filter screen for order positions inside one RecyclerView, switching its rows
 * by the current Modo. In filtro mode it shows fixed rows for the date type, the start and end
 * dates, and one summary row per list filter, all read from and written to the shared filtros map.
 * Tapping a list row switches to that list's selection mode. trocaSelecao then seeds
 * idsSelecionados from filtros, and the check rows toggle ids in it. aplicaSelecao writes the
 * chosen items back into the list held in filtros, clears the ids and returns to filtro mode.
 * atualizaFiltros must supply the source lists and the map before the list rows can show content.
 */
package br.com.norrivel.divalentini.componentes

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.CalendarExtensions
import br.com.norrivel.divalentini.extensions.StringExtensions.capitalizaPalavras
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.RedeLoja
import br.com.norrivel.divalentini.model.Representada
import java.util.Calendar

class RecyclerViewAdapterFiltrosPosicaoPedidos(context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View types returned by getItemViewType and matched again in onCreateViewHolder; FILTRO has
     * no branch of its own there and falls through to the else case.
     */
    private val VIEW_TYPE_TITULO: Int = 0
    private val VIEW_TYPE_FILTRO: Int = 1
    private val VIEW_TYPE_SEGMENT: Int = 2
    private val VIEW_TYPE_SELECAO: Int = 3
    private val VIEW_TYPE_CONTROL: Int = 4

    private val mContext: Context
    private val mLayoutInflater: LayoutInflater
    /**
     * Read in getItemCount for Keys.USUARIO.TIPO_PERFIL, which decides whether the filtro screen
     * has 9 or 6 rows.
     */
    private val config: SharedPreferences

    /**
     * Source lists for the four selection modes, set only by atualizaFiltros. While one is null,
     * its mode has only the control row, and its summary row compares the selection size against
     * -1.
     */
    private var representadas: ArrayList<Representada>? = null
    private var clientes: ArrayList<Empresa>? = null
    private var redeLojas: ArrayList<RedeLoja>? = null
    private var prepostos: ArrayList<Empresa>? = null

    var filtros: HashMap<String, Any?>
    enum class Modo {
        filtro,
        representadas,
        clientes,
        grupos,
        prepostos
    }
    /**
     * Selects both the row layout and the item count. Rows 5 to 8 change it to a list mode. Within
     * this class, only aplicaSelecao sets it back to filtro.
     */
    var modo: Modo

    /**
     * Working set of ids used while a list mode is open. Representadas and prepostos/clientes use
     * id, and grupos uses RedeLoja.codigo. A Representada with a null id is stored as 0.
     */
    var idsSelecionados: ArrayList<Int>

    init {
        mContext = context

        mLayoutInflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        config = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

        modo = Modo.filtro

        this.idsSelecionados = arrayListOf()
        // Defaults cover one month back from now up to now, with tipo_data "1", which selects the
        // emissão button. atualizaFiltros replaces this whole map.
        this.filtros = hashMapOf(
            "tipo_data" to "1",
            "data_inicial" to CalendarExtensions.adiciona(Calendar.getInstance(), Calendar.MONTH, -1),
            "data_final" to Calendar.getInstance(),
            "representadas" to null,
            "clientes" to null,
            "rede_lojas" to null,
            "prepostos" to null,
        )
    }

    override fun getItemCount(): Int {
        return when (modo) {
            // Representantes also get the clientes, rede de lojas and prepostos rows
            Modo.filtro -> if (config.getString(Keys.USUARIO.TIPO_PERFIL, "") == Keys.ID_PADRAO.REPRESENTANTE) { 9 } else { 6 }
            // One extra row at the top for the todos/nenhum controls
            Modo.representadas -> (representadas?.size ?: 0) + 1
            Modo.clientes -> (clientes?.size ?: 0) + 1
            Modo.grupos -> (redeLojas?.size ?: 0) + 1
            Modo.prepostos -> (prepostos?.size ?: 0) + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Filtro layout: 0 and 4 are section titles, 1 is the date-type segment, and 2, 3 and 5 to
        // 8 are detail rows. In list modes, row 0 is the control row and every later row is a
        // checkbox item.
        return if (this.modo == Modo.filtro) {
            if (arrayOf(0, 4).contains(position)) {
                VIEW_TYPE_TITULO
            } else if (1 == position) {
                VIEW_TYPE_SEGMENT
            } else {
                VIEW_TYPE_FILTRO
            }
        } else {
            when (position) {
                0 -> VIEW_TYPE_CONTROL
                else -> VIEW_TYPE_SELECAO
            }
        }
    }

    /**
     * Every layout is inflated with attachToRoot false, because RecyclerView attaches the views
     * itself. Each root is cast to ConstraintLayout, so each layout's root must be one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_TITULO) {
            val layout:ConstraintLayout = this.mLayoutInflater.inflate(R.layout.fragment_titulo, parent, false) as ConstraintLayout
            return TituloViewHolder(layout)
        } else if (viewType == VIEW_TYPE_SEGMENT) {
            val layout:ConstraintLayout = this.mLayoutInflater.inflate(R.layout.fragment_titulo_segment, parent, false) as ConstraintLayout
            return SegmentViewHolder(layout)
        } else if (viewType == VIEW_TYPE_SELECAO) {
            val layout:ConstraintLayout = this.mLayoutInflater.inflate(R.layout.fragment_titulo_checkbox, parent, false) as ConstraintLayout
            return CheckViewHolder(layout)
        } else if (viewType == VIEW_TYPE_CONTROL) {
            val layout:ConstraintLayout = this.mLayoutInflater.inflate(R.layout.fragment_segment, parent, false) as ConstraintLayout
            return ControlViewHolder(layout)
        } else {
            val layout:ConstraintLayout = this.mLayoutInflater.inflate(R.layout.fragment_titulo_detalhe, parent, false) as ConstraintLayout
            return FiltroViewHolder(layout)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TituloViewHolder) {
            // Only positions 0 and 4 produce TituloViewHolder, so other positions leave the text
            // untouched.
            if (position == 0) {
                holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.data_por)
            } else if (position == 4) {
                holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.filtrar_por)
            }
        } else if (holder is SegmentViewHolder) {
            if (position == 1) {
                holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.tipo_data)
                holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).text = mContext.getString(R.string.emissao)
                holder.mLayout.findViewById<Button>(R.id.btnDireito).text = mContext.getString(R.string.prev_entrega)
                // A missing or non-String tipo_data gives null, and null.equals("1") is false, so
                // the right button is selected. The two buttons always hold opposite states.
                holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = (this.filtros["tipo_data"] as? String ?: null).equals("1")
                holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected

                // One listener is shared by the row and both buttons. Any tap flips the left
                // button, sets the right one to its opposite and stores the new value. Example:
                // with "1" stored, a tap deselects emissão, selects prev_entrega and stores "2".
                val listener = View.OnClickListener {
                    holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected
                    holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected
                    filtros["tipo_data"] = if (holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected) { "1" } else { "2" }
                }

                holder.mLayout.setOnClickListener(listener)
                holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).setOnClickListener(listener)
                holder.mLayout.findViewById<Button>(R.id.btnDireito).setOnClickListener(listener)
            }
        } else if (holder is FiltroViewHolder) {
            // Holders are reused across positions, so the old listener is cleared before the
            // position-specific one is set. A position with no branch below is left with no click
            // action.
            holder.mLayout.setOnClickListener(null)
            when (position) {
                2 -> {
                    holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.data_inicial)
                    holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text =
                        (this.filtros["data_inicial"] as? Calendar)?.let {
                            CalendarExtensions.toString(it, "dd/MM/yyyy")
                        }
                    holder.mLayout.setOnClickListener {
                        // When the map holds a Calendar, the picker edits that same object and
                        // writes it back. Otherwise it starts from today and stores the new
                        // instance.
                        val calendar = this.filtros["data_inicial"] as? Calendar ?: Calendar.getInstance()
                        // DatePickerDialog months are zero-based, like Calendar.MONTH, so mes is
                        // stored unchanged. notifyItemChanged rebinds only this row to refresh the
                        // date text.
                        val picker = DatePickerDialog(mContext, { datePicker, ano, mes, dia ->
                            calendar.set(Calendar.YEAR, ano)
                            calendar.set(Calendar.MONTH, mes)
                            calendar.set(Calendar.DAY_OF_MONTH, dia)
                            this.filtros["data_inicial"] = calendar
                            notifyItemChanged(position)
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                        picker.show()
                    }
                }
                3 -> {
                    holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.data_final)
                    holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text =
                        (this.filtros["data_final"] as? Calendar)?.let {
                            CalendarExtensions.toString(it, "dd/MM/yyyy")
                        }
                    holder.mLayout.setOnClickListener {
                        // Mirrors the start-date row for data_final. The two dates are not checked
                        // against each other here.
                        val calendar = this.filtros["data_final"] as? Calendar ?: Calendar.getInstance()
                        val picker = DatePickerDialog(mContext, { datePicker, ano, mes, dia ->
                            calendar.set(Calendar.YEAR, ano)
                            calendar.set(Calendar.MONTH, mes)
                            calendar.set(Calendar.DAY_OF_MONTH, dia)
                            this.filtros["data_final"] = calendar
                            notifyItemChanged(position)
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                        picker.show()
                    }
                }
                5 -> {
                    holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.representadas)
                    val selecao = (this.filtros["representadas"] as? ArrayList<Representada> ?: null)
                    holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (selecao != null && selecao.size != this.representadas?.size ?: -1) { "${selecao.size} ${mContext.getString(R.string.selecionados)}" } else { mContext.getString(R.string.todos) }
                    // Switching modo changes getItemCount and getItemViewType, and trocaSelecao
                    // calls notifyDataSetChanged so the list redraws as checkbox rows.
                    holder.mLayout.setOnClickListener {
                        this.modo = Modo.representadas
                        this.trocaSelecao()
                    }
                }
                6 -> {
                    holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.clientes)
                    val selecao = (this.filtros["clientes"] as? ArrayList<Empresa> ?: null)
                    holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (selecao != null && selecao.size != this.clientes?.size ?: -1) { "${selecao.size} ${mContext.getString(R.string.selecionados)}" } else { mContext.getString(R.string.todos) }
                    holder.mLayout.setOnClickListener {
                        this.modo = Modo.clientes
                        this.trocaSelecao()
                    }
                }
                7 -> {
                    holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.rede_loja)
                    val selecao = (this.filtros["rede_lojas"] as? ArrayList<RedeLoja> ?: null)
                    // Same rule for rede de lojas. Selection in grupos mode is keyed by
                    // RedeLoja.codigo, not by an id field.
                    holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (selecao != null && selecao.size != this.redeLojas?.size ?: -1) { "${selecao.size} ${mContext.getString(R.string.selecionados)}" } else { mContext.getString(R.string.todos) }
                    holder.mLayout.setOnClickListener {
                        this.modo = Modo.grupos
                        this.trocaSelecao()
                    }
                }
                8 -> {
                    holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.prepostos)
                    val selecao = (this.filtros["prepostos"] as? ArrayList<Empresa> ?: null)
                    // Prepostos rows exist only when getItemCount returns 9, which happens only
                    // for the representante profile.
                    holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (selecao != null && selecao.size != this.prepostos?.size ?: -1) { "${selecao.size} ${mContext.getString(R.string.selecionados)}" } else { mContext.getString(R.string.todos) }
                    holder.mLayout.setOnClickListener {
                        this.modo = Modo.prepostos
                        this.trocaSelecao()
                    }
                }
            }
        } else if (holder is CheckViewHolder) {
            // Row 0 is the control row, so item i of the source list is shown at position i + 1.
            val index = position - 1
            when (this.modo) {
                Modo.representadas -> {
                    // get throws on an index outside the list, so the list must not shrink without
                    // notifyDataSetChanged. The ?.let skips the row only when the list itself is
                    // null.
                    this.representadas?.get(index)?.let { representada ->
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = representada.nome
                        // The checkbox ignores taps, so every toggle goes through the row listener
                        // and keeps idsSelecionados in step with the box.
                        holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isClickable = false
                        // Checked state comes from idsSelecionados on every bind, so a recycled
                        // row never keeps the box state of another item.
                        holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked =
                            this.idsSelecionados.firstOrNull { it == representada.id } != null

                        holder.mLayout.setOnClickListener {
                            if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked) {
                                this.idsSelecionados.removeAll { it == representada.id }
                                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
                            } else {
                                this.idsSelecionados.add(representada.id ?: 0)
                                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
                            }
                        }
                    }
                }
                Modo.clientes -> {
                    // Clientes rows show razaoSocial and key the selection by Empresa.id.
                    this.clientes?.get(index)?.let { cliente ->
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = cliente.razaoSocial
                        holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isClickable = false
                        holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked =
                            this.idsSelecionados.firstOrNull { it == cliente.id } != null

                        holder.mLayout.setOnClickListener {
                            if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked) {
                                this.idsSelecionados.removeAll { it == cliente.id }
                                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
                            } else {
                                this.idsSelecionados.add(cliente.id)
                                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
                            }
                        }
                    }
                }
                Modo.grupos -> {
                    // Grupos rows show the network name and key the selection by codigo.
                    this.redeLojas?.get(index)?.let { rede ->
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = rede.nome
                        holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isClickable = false
                        holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked =
                            this.idsSelecionados.firstOrNull { it == rede.codigo } != null

                        holder.mLayout.setOnClickListener {
                            if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked) {
                                this.idsSelecionados.removeAll { it == rede.codigo }
                                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
                            } else {
                                this.idsSelecionados.add(rede.codigo)
                                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
                            }
                        }
                    }
                }
                Modo.prepostos -> {
                    // Prepostos are Empresa items, handled exactly like clientes but read from the
                    // prepostos list.
                    this.prepostos?.get(index)?.let { preposto ->
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = preposto.razaoSocial
                        holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isClickable = false
                        holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked =
                            this.idsSelecionados.firstOrNull { it == preposto.id } != null

                        holder.mLayout.setOnClickListener {
                            if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked) {
                                this.idsSelecionados.removeAll { it == preposto.id }
                                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
                            } else {
                                this.idsSelecionados.add(preposto.id)
                                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
                            }
                        }
                    }
                }
                else -> {}
            }
        } else if (holder is ControlViewHolder) {
            holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).text = mContext.getString(R.string.todos).capitalizaPalavras
            holder.mLayout.findViewById<Button>(R.id.btnDireito).text = mContext.getString(R.string.nenhum).capitalizaPalavras

            holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).setOnClickListener {
                when (this.modo) {
                    Modo.representadas -> {
                        val list = this.representadas?.map { it.id ?: 0 } ?: arrayListOf()
                        this.idsSelecionados.addAll(list)
                    }
                    Modo.clientes -> {
                        val list = this.clientes?.map { it.id } ?: arrayListOf()
                        this.idsSelecionados.addAll(list)
                    }
                    Modo.grupos -> {
                        val list = this.redeLojas?.map { it.codigo } ?: arrayListOf()
                        this.idsSelecionados.addAll(list)
                    }
                    Modo.prepostos -> {
                        val list = this.prepostos?.map { it.id } ?: arrayListOf()
                        this.idsSelecionados.addAll(list)
                    }
                    else -> {}
                }
                this.notifyDataSetChanged()
            }
            // Nenhum empties the set whatever the mode, then rebinds so every box shows as
            // unchecked.
            holder.mLayout.findViewById<Button>(R.id.btnDireito).setOnClickListener {
                this.idsSelecionados.removeAll { true }
                this.notifyDataSetChanged()
            }
        }
    }

    /**
     * Replaces the source lists and the filter map in one step, then redraws. The adapter keeps
     * the caller's map and list objects, not copies, so later changes to tipo_data, the dates and
     * the selected lists are visible to the caller.
     */
    fun atualizaFiltros(representadas: ArrayList<Representada>?, clientes: ArrayList<Empresa>?, redeLojas: ArrayList<RedeLoja>?, prepostos: ArrayList<Empresa>?, filtros: HashMap<String, Any?>) {
        this.representadas = representadas
        this.clientes = clientes
        this.redeLojas = redeLojas
        this.prepostos = prepostos
        this.filtros = filtros
        this.notifyDataSetChanged()
    }

    /**
     * Call this to leave a list mode. It keeps the source items whose key is in idsSelecionados,
     * in source order. Example: sources with ids 1, 2 and 3 and a selection of [3, 1] store [item
     * 1, item 3].
     */
    fun aplicaSelecao() {
        when (this.modo) {
            Modo.representadas -> {
                val list = this.representadas?.filter { this.idsSelecionados.contains(it.id) }
                if (list != null) {
                    (filtros["representadas"] as? ArrayList<Any?>)?.let {
                        it.removeAll { true }
                        it.addAll(list)
                    }
                }
            }
            Modo.clientes -> {
                val list = this.clientes?.filter { this.idsSelecionados.contains(it.id) }
                if (list != null) {
                    (filtros["clientes"] as? ArrayList<Any?>)?.let {
                        it.removeAll { true }
                        it.addAll(list)
                    }
                }
            }
            Modo.grupos -> {
                val list = this.redeLojas?.filter { this.idsSelecionados.contains(it.codigo) }
                if (list != null) {
                    (this.filtros["rede_lojas"] as? ArrayList<Any?>)?.let {
                        it.removeAll { true }
                        it.addAll(list)
                    }
                }
            }
            Modo.prepostos -> {
                val list = this.prepostos?.filter { this.idsSelecionados.contains(it.id) }
                if (list != null) {
                    (filtros["prepostos"] as? ArrayList<Any?>)?.let {
                        it.removeAll { true }
                        it.addAll(list)
                    }
                }
            }
            else -> {}
        }
        // Clearing the set here keeps it empty for the next trocaSelecao, which adds to it without
        // clearing first. Resetting modo and redrawing shows the filtro rows again, with the new
        // counts.
        this.idsSelecionados.removeAll { true }
        this.modo = Modo.filtro
        this.notifyDataSetChanged()
    }

    /**
     * Seeds idsSelecionados from the current filter so the selection screen opens with those items
     * checked. It does not clear first; aplicaSelecao does that on exit.
     */
    private fun trocaSelecao() {
        when (this.modo) {
            Modo.representadas -> {
                (this.filtros["representadas"] as? ArrayList<Representada>)?.let {
                    // Null ids map to 0, the same key the check rows use, so seeded items show as
                    // checked.
                    val list = it.map { it.id ?: 0 }
                    this.idsSelecionados.addAll(list)
                }
            }
            Modo.clientes -> {
                (this.filtros["clientes"] as? ArrayList<Empresa>)?.let {
                    val list = it.map { it.id }
                    this.idsSelecionados.addAll(list)
                }
            }
            Modo.grupos -> {
                (this.filtros["rede_lojas"] as? ArrayList<RedeLoja>)?.let {
                    val list = it.map { it.codigo }
                    this.idsSelecionados.addAll(list)
                }
            }
            Modo.prepostos -> {
                (this.filtros["prepostos"] as? ArrayList<Empresa>)?.let {
                    val list = it.map { it.id }
                    this.idsSelecionados.addAll(list)
                }
            }
            else -> {}
        }
        this.notifyDataSetChanged()
    }

    /**
     * The five holder classes differ only in type, and each keeps the inflated root.
     * onBindViewHolder dispatches on the holder class, and each row looks up its child views by id
     * on every bind.
     */
    class FiltroViewHolder(layout: ConstraintLayout): RecyclerView.ViewHolder(layout) {
        val mLayout: ConstraintLayout
        init {
            mLayout = layout
        }
    }

    class SegmentViewHolder(layout: ConstraintLayout): RecyclerView.ViewHolder(layout) {
        val mLayout: ConstraintLayout
        init {
            mLayout = layout
        }
    }

    class ControlViewHolder(layout: ConstraintLayout): RecyclerView.ViewHolder(layout) {
        val mLayout: ConstraintLayout
        init {
            mLayout = layout
        }
    }

    class CheckViewHolder(layout: ConstraintLayout): RecyclerView.ViewHolder(layout) {
        val mLayout: ConstraintLayout
        init {
            mLayout = layout
        }
    }

    class TituloViewHolder(layout: ConstraintLayout): RecyclerView.ViewHolder(layout) {
        val mLayout: ConstraintLayout
        init {
            mLayout = layout
        }
    }
}
