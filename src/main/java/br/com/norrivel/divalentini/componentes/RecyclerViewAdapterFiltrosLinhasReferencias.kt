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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.CalendarExtensions
import br.com.norrivel.divalentini.extensions.StringExtensions
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Representada

import java.util.Calendar

/**
 * The context is kept for inflating rows, reading preferences, resolving strings and colours, and
 * opening date pickers.
 */
class RecyclerViewAdapterFiltrosLinhasReferencias(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemCount, getItemViewType and the Control/Check bind branches all switch on this value;
     * filtro gives the form, and each other value gives a checklist of the list with the same
     * name.
     */
    enum class Modo {
        filtro,
        representadas,
        clientes,
        prepostos
    }

    /**
     * Each holder only keeps its root layout; onBindViewHolder chooses its branch by holder class,
     * so Check and Radio rows share a layout yet bind differently.
     */
    class FiltroViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    class SegmentViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    class ControlViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    class CheckViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    class RadioViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    class TituloViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

    /**
     * These codes are returned by getItemViewType and matched in onCreateViewHolder; they must
     * stay distinct or two kinds of row would inflate the same holder.
     */
    private val VIEW_TYPE_FILTRO = 1
    private val VIEW_TYPE_SEGMENT = 2
    private val VIEW_TYPE_SELECAO = 3
    private val VIEW_TYPE_CONTROL = 4
    private val VIEW_TYPE_RADIO = 5
    private var VIEW_TYPE_TITULO = 0

    private val mLayoutInflater: LayoutInflater
    private val mContext: Context
    /**
     * Preferences file read once in init, only to learn the user's profile.
     */
    private val config: SharedPreferences
    /**
     * Setting this directly does not refresh the list; trocaSelecao and aplicaSelecao change it
     * and then call notifyDataSetChanged.
     */
    var modo = Modo.filtro
    var filtros: HashMap<String, Any?> // tipo_data, data_inicial, data_final, representadas, clientes, prepostos
    /**
     * The list order matches the radio rows, so the first radio row shows index 0; "tag" is what
     * gets stored in filtros["ordenacao"] and "nome" is the shown label.
     */
    private var ordenacao = arrayListOf(hashMapOf("tag" to "PARES", "nome" to "Quant. de Pares"),
                                        hashMapOf("tag" to "CLIENTES", "nome" to "Quant. Clientes"),
                                        hashMapOf("tag" to "REPRESENTANTES", "nome" to "Quant. Representantes"),
                                        hashMapOf("tag" to "PREPOSTOS", "nome" to "Quant. Prepostos"))
    /**
     * Holds entity ids (Representada.id or Empresa.id). A null Representada id
     * is stored as 0. The same id may appear more than once, and removal uses removeAll, so every
     * copy is dropped on uncheck.
     */
    var idsSelecionados = arrayListOf<Int>()
    /**
     * Source lists stay null until atualizaFiltros; a null list makes its checklist hold only the
     * control row.
     */
    private var representadas: ArrayList<Representada>? = null
    private var clientes: ArrayList<Empresa>? = null
    private var prepostos: ArrayList<Empresa>? = null
    /**
     * Fixed at construction, so a later change of the stored profile is not reflected in the row
     * layout.
     */
    private val isRep: Boolean

    init {
        mContext = context
        mLayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        config = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
        // A missing profile key reads as the empty default, which does not match REPRESENTANTE, so
        // the shorter 11-row form is used.
        isRep = config.getString(Keys.USUARIO.TIPO_PERFIL, "") == Keys.ID_PADRAO.REPRESENTANTE
        filtros = hashMapOf(
            "tipo_data" to "1", // 1:Emissão 2:PrevEntrega
            "geral" to "1", // 1:Geral 2:Meus
            "data_inicial" to with(CalendarExtensions) { Calendar.getInstance().adiciona(Calendar.MONTH, -1) },
            "data_final" to Calendar.getInstance(),
            "representadas" to null,
            "prepostos" to null,
            "clientes" to null,
            "ordenacao" to null
        )
    }

    /**
     * Example: in clientes mode with 3 loaded clients this returns 3 + 1 = 4, and with clientes
     * still null it returns 1.
     */
    override fun getItemCount(): Int {
        var retorno = when (modo) {
            Modo.filtro -> if (isRep) 14 else 11
            Modo.representadas -> 0 + (representadas?.size ?: 0)
            Modo.clientes -> 0 + (clientes?.size ?: 0)
            Modo.prepostos -> 0 + (prepostos?.size ?: 0)
        }

        if (modo != Modo.filtro)
            retorno += 1

        return retorno
    }

    /**
     * Branches in a when are tried in order, and the first match wins.
     */
    override fun getItemViewType(position: Int): Int {
        // representantes têm as linhas extras de clientes, autoria e prepostos
        return if (modo == Modo.filtro){
            when (position) {
                // Representative layout: 0 dates title, 1 date type, 2-3 dates, 4 filter title, 5
                // representadas, 6 clientes, 7 authorship, 8 prepostos, 9 sort title, 10-13 sort
                // radios; otherwise 6 is the sort title and 7-10 are the radios.
                0,4,if (isRep) 9 else 6 -> VIEW_TYPE_TITULO
                // For non-representatives both values are 1, so only position 1 is a segment;
                // position 7 becomes a segment only when isRep is true.
                1,if (isRep) 7 else 1 -> VIEW_TYPE_SEGMENT
                in (if (isRep) listOf(10,11,12,13) else listOf(7,8,9,10)) -> VIEW_TYPE_RADIO
                else -> VIEW_TYPE_FILTRO
            }
        } else {
            // In a checklist every row after the control row is a checkbox row for one entity.
            when (position) {
                0 -> VIEW_TYPE_CONTROL
                else -> VIEW_TYPE_SELECAO
            }
        }
    }

    /**
     * Inflates with attachToRoot false so the RecyclerView adds the row itself; every layout is
     * cast to ConstraintLayout, so each must have that root.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_TITULO -> {
                val layout = mLayoutInflater.inflate(R.layout.fragment_titulo, parent, false) as ConstraintLayout
                TituloViewHolder(layout)
            }
            VIEW_TYPE_SEGMENT -> {
                val layout = mLayoutInflater.inflate(R.layout.fragment_titulo_segment, parent, false) as ConstraintLayout
                SegmentViewHolder(layout)
            }
            VIEW_TYPE_SELECAO -> {
                // Selection and radio rows inflate the same checkbox layout; only the holder class
                // differs, and that class picks the bind branch.
                val layout = mLayoutInflater.inflate(R.layout.fragment_titulo_checkbox, parent, false) as ConstraintLayout
                CheckViewHolder(layout)
            }
            VIEW_TYPE_RADIO -> {
                val layout = mLayoutInflater.inflate(R.layout.fragment_titulo_checkbox, parent, false) as ConstraintLayout
                RadioViewHolder(layout)
            }
            VIEW_TYPE_CONTROL -> {
                val layout = mLayoutInflater.inflate(R.layout.fragment_segment, parent, false) as ConstraintLayout
                ControlViewHolder(layout)
            }
            else -> {
                val layout = mLayoutInflater.inflate(R.layout.fragment_titulo_detalhe, parent, false) as ConstraintLayout
                FiltroViewHolder(layout)
            }
        }
    }

    /**
     * Holders are recycled between positions, so every branch resets texts, states and listeners
     * on each bind instead of relying on earlier binds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ControlViewHolder -> {
                holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).text = with(StringExtensions) { mContext.getString(R.string.todos).capitalizaPalavras }
                holder.mLayout.findViewById<Button>(R.id.btnDireito).text = with(StringExtensions) { mContext.getString(R.string.nenhum).capitalizaPalavras }
                holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).setOnClickListener {
                    when (modo) {
                        Modo.representadas -> {
                            if (representadas != null)
                                idsSelecionados.addAll(representadas!!.map { it.id ?: 0 })
                        }
                        Modo.clientes -> {
                            if (clientes != null)
                                idsSelecionados.addAll(clientes!!.map { it.id })
                        }
                        Modo.prepostos -> {
                            if (prepostos != null)
                                idsSelecionados.addAll(prepostos!!.map { it.id })
                        }
                        else -> {}
                    }
                    notifyDataSetChanged()
                }
                // Nenhum empties the selection for the current list and redraws every row
                // unchecked.
                holder.mLayout.findViewById<Button>(R.id.btnDireito).setOnClickListener {
                    idsSelecionados.removeAll { true }
                    notifyDataSetChanged()
                }
            }
            is CheckViewHolder -> {
                // Position 0 is the control row, so position 3 maps to list index 2.
                val ordem = position - 1
                // The checkbox is display only; the row listener below toggles it so the box and
                // idsSelecionados change together.
                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isClickable = false
                when (modo) {
                    Modo.representadas -> {
                        representadas?.get(ordem)?.let { representada ->
                            holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = representada.nome
                            // A Representada with a null id is looked up as 0, matching how it is
                            // stored.
                            holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = (idsSelecionados.firstOrNull { it == (representada.id ?: 0) }) != null
                            holder.mLayout.setOnClickListener {
                                // The current box state decides add or remove; the box is updated
                                // directly, so no notify call is needed.
                                if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked){
                                    idsSelecionados.removeAll { it == (representada.id ?: 0) }
                                    holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
                                } else {
                                    idsSelecionados.add(representada.id ?: 0)
                                    holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
                                }
                            }
                        }
                    }
                    Modo.clientes -> {
                        // Same toggle as for representadas, keyed on Empresa.id and labelled with
                        // razaoSocial.
                        clientes?.get(ordem)?.let { cliente ->
                            holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = cliente.razaoSocial
                            holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = (idsSelecionados.firstOrNull { it == cliente.id }) != null
                            holder.mLayout.setOnClickListener {
                                if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked){
                                    idsSelecionados.removeAll { it == cliente.id }
                                    holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
                                } else {
                                    idsSelecionados.add(cliente.id)
                                    holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
                                }
                            }
                        }
                    }
                    Modo.prepostos -> {
                        // Same toggle as for clientes, keyed on Empresa.id and labelled with
                        // razaoSocial.
                        prepostos?.get(ordem)?.let { preposto ->
                            holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = preposto.razaoSocial
                            holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = (idsSelecionados.firstOrNull { it == preposto.id }) != null
                            holder.mLayout.setOnClickListener {
                                if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked){
                                    idsSelecionados.removeAll { it == preposto.id }
                                    holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
                                } else {
                                    idsSelecionados.add(preposto.id)
                                    holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
            is RadioViewHolder -> {
                // Display only; a tap on the row does the selecting.
                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isClickable = false
                // Maps radio rows to ordenacao indexes, e.g. a representative's position 12 gives
                // 12 - 10 = 2, the "REPRESENTANTES" entry.
                val ordem = position - (if (isRep) 10 else 7)
                val titulo = ordenacao[ordem]
                holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = titulo["nome"]
                // Checked only when this row's tag equals the stored one, so with the default null
                // no radio is checked.
                holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = titulo["tag"] == filtros["ordenacao"]

                holder.mLayout.setOnClickListener {
                    // A full refresh rebinds every radio, which unchecks the one chosen before, so
                    // only one stays checked.
                    filtros["ordenacao"] = titulo["tag"]
                    notifyDataSetChanged()
                }
            }
            is FiltroViewHolder -> {
                // Clears the listener and resets the colours first, because row 8 can leave a
                // grey, listener-less holder that is later recycled into another row.
                holder.mLayout.setOnClickListener(null)
                holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                when (position) {
                    2 -> {
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.data_inicial)
                        // Shows the date as dd/MM/yyyy, or nothing when the stored value is not a
                        // Calendar.
                        holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = with(CalendarExtensions) { (filtros["data_inicial"] as? Calendar)?.toString("dd/MM/yyyy") }

                        holder.mLayout.setOnClickListener {
                            // Uses the stored Calendar object itself, so picking a date changes it
                            // in place; a fresh Calendar is used only when none is stored.
                            val calendar = ((filtros["data_inicial"] as? Calendar) ?: Calendar.getInstance())
                            // DatePickerDialog months start at 0 like Calendar.MONTH, so values
                            // pass straight through; the time of day of the reused Calendar is
                            // kept.
                            DatePickerDialog(mContext, { _, ano, mes, dia ->
                                calendar.set(Calendar.YEAR, ano)
                                calendar.set(Calendar.MONTH, mes)
                                calendar.set(Calendar.DAY_OF_MONTH, dia)
                                filtros["data_inicial"] = calendar
                                // Rebinds only this row so its detail text shows the new date.
                                notifyItemChanged(position)
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
                        }
                    }
                    3 -> {
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.data_final)
                        holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = with(CalendarExtensions) { (filtros["data_final"] as? Calendar)?.toString("dd/MM/yyyy") }

                        holder.mLayout.setOnClickListener {
                            // Same in-place update for the end date; the two dates are not checked
                            // against each other.
                            val calendar = (filtros["data_final"] as? Calendar) ?: Calendar.getInstance()
                            DatePickerDialog(mContext, { _, ano, mes, dia ->
                                calendar.set(Calendar.YEAR, ano)
                                calendar.set(Calendar.MONTH, mes)
                                calendar.set(Calendar.DAY_OF_MONTH, dia)
                                filtros["data_final"] = calendar
                                notifyItemChanged(position)
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
                        }
                    }
                    5 ->{
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.representadas)
                        (filtros["representadas"] as? ArrayList<*>).let { lista ->
                            holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (lista != null) {
                                // When representadas is still null the sizes never match, so any
                                // non-null list shows its count.
                                if (lista.size == representadas?.size){
                                    mContext.getString(R.string.todos)
                                } else {
                                    "${lista.size} ${mContext.getString(R.string.selecionados)}"
                                }
                            } else {
                                mContext.getString(R.string.todos)
                            }
                        }
                        // Switches to the representadas checklist; trocaSelecao seeds the checks
                        // and redraws.
                        holder.mLayout.setOnClickListener {
                            modo = Modo.representadas
                            trocaSelecao()
                        }
                    }
                    // Reached only for representatives, because for others position 6 is bound as
                    // the sort title.
                    6 -> {
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.clientes)
                        (filtros["clientes"] as? ArrayList<*>).let { lista ->
                            holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (lista != null) {
                                if (lista.size == clientes?.size){
                                    mContext.getString(R.string.todos)
                                } else {
                                    "${lista.size} ${mContext.getString(R.string.selecionados)}"
                                }
                            } else {
                                mContext.getString(R.string.todos)
                            }
                        }
                        holder.mLayout.setOnClickListener {
                            modo = Modo.clientes
                            trocaSelecao()
                        }
                    }
                    // Prepostos row, present only in the representative layout; it uses the same
                    // summary rule as the other list rows.
                    8 ->{
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.prepostos)
                        (filtros["prepostos"] as? ArrayList<Empresa?>).let { lista ->
                            holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (lista != null) {
                                if (lista.size == prepostos?.size){
                                    mContext.getString(R.string.todos)
                                } else {
                                    "${lista.size} ${mContext.getString(R.string.selecionados)}"
                                }
                            } else {
                                mContext.getString(R.string.todos)
                            }
                        }
                        // With authorship set to all orders the row is greyed out and gets no
                        // listener (it was cleared above), so the prepostos checklist cannot be
                        // opened.
                        if (filtros["geral"] == "1"){
                            holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).setTextColor(ContextCompat.getColor(mContext, R.color.cinzaFraco))
                            holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).setTextColor(ContextCompat.getColor(mContext, R.color.cinzaFraco))
                        } else {
                            holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                            holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                            // The listener is attached only in this branch, so prepostos can be
                            // chosen only after switching authorship to "2".
                            holder.mLayout.setOnClickListener {
                                modo = Modo.prepostos
                                trocaSelecao()
                            }
                        }
                    }
                }
            }
            is SegmentViewHolder -> {
                when (position) {
                    1 -> {
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.tipo_data)
                        holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).text = mContext.getString(R.string.emissao)
                        holder.mLayout.findViewById<Button>(R.id.btnDireito).text = mContext.getString(R.string.prev_entrega)
                        // Left means "1" (emissão) and right means "2"; exactly one button is
                        // selected.
                        holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = filtros["tipo_data"] == "1"
                        holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected

                        // One listener flips both buttons, so any tap on the row or either button
                        // toggles, even a tap on the button already selected.
                        val listener = View.OnClickListener {
                            holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected
                            holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected

                            // The stored code follows the new selection directly, with no refresh,
                            // since the buttons were already updated.
                            filtros["tipo_data"] = if (holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected) "1" else "2"
                        }
                        holder.mLayout.setOnClickListener(listener)
                        holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).setOnClickListener(listener)
                        holder.mLayout.findViewById<Button>(R.id.btnDireito).setOnClickListener(listener)
                    }
                    7 -> {
                        holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.autoria_de_pedidos)
                        holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).text = mContext.getString(R.string.todos_pedidos)
                        holder.mLayout.findViewById<Button>(R.id.btnDireito).text = mContext.getString(R.string.meus_pedidos)
                        // Left means "1" (all orders) and right means "2" (own orders).
                        holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = filtros["geral"] == "1"
                        holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected

                        val listener = View.OnClickListener {
                            holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected
                            holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected

                            filtros["geral"] = if (holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected) "1" else "2"
                            // Rebinds the prepostos row just below (position 8) so its grey state
                            // and listener follow the new authorship value.
                            notifyItemChanged(position + 1)
                        }
                        holder.mLayout.setOnClickListener(listener)
                        holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).setOnClickListener(listener)
                        holder.mLayout.findViewById<Button>(R.id.btnDireito).setOnClickListener(listener)
                    }
                }
            }
            is TituloViewHolder -> {
                when (position) {
                    // Section headers are fixed texts chosen only by position.
                    0 -> holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text =
                        mContext.getString(R.string.data_por)
                    4 -> holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text =
                        mContext.getString(R.string.filtrar_por)
                    // Position 6 is the sort header for the 11-row layout and 9 for the 14-row
                    // one; for representatives position 6 is a list row and never reaches this
                    // branch.
                    6,9 -> holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text =
                        mContext.getString(R.string.ordenar_por)
                }
            }
        }
    }

    /**
     * Keeps the given lists and map as they are, not copies, so later edits to dates, toggles,
     * sort order and selections are written into the caller's filtros map.
     */
    fun atualizaFiltros(representadas: ArrayList<Representada>?, clientes: ArrayList<Empresa>?, prepostos: ArrayList<Empresa>?, filtros: HashMap<String, Any?>){
        this.representadas = representadas
        this.clientes = clientes
        this.prepostos = prepostos
        this.filtros = filtros

        notifyDataSetChanged()
    }

    /**
     * Must run while modo is still a list mode, because the branch chosen depends on it.
     */
    fun aplicaSelecao(){
        when (modo) {
            Modo.representadas -> {
                // Filtering the source list keeps its order and ignores repeated ids, since only
                // membership in idsSelecionados is tested.
                this.representadas?.filter { idsSelecionados.contains(it.id ?: 0) }?.let { selecionados ->
                    val lista = (this.filtros["representadas"] as? ArrayList<Any>)
                    if (lista != null){
                        lista.removeAll { true }
                        lista.addAll(selecionados)
                    }
                }
            }
            Modo.clientes -> {
                this.clientes?.filter { idsSelecionados.contains(it.id) }?.let { selecionados ->
                    val lista = (this.filtros["clientes"] as? ArrayList<Any>)
                    if (lista != null){
                        lista.removeAll { true }
                        lista.addAll(selecionados)
                    }
                }
            }
            Modo.prepostos -> {
                this.prepostos?.filter { idsSelecionados.contains(it.id) }?.let { selecionados ->
                    val lista = (this.filtros["prepostos"] as? ArrayList<Any>)
                    if (lista != null){
                        lista.removeAll { true }
                        lista.addAll(selecionados)
                    }
                }
            }
            else -> {}
        }

        // Cleared only after filtering, since the filter reads it; this also leaves the next
        // trocaSelecao starting from an empty selection.
        idsSelecionados.removeAll { true }
        modo = Modo.filtro
        notifyDataSetChanged()
    }

    /**
     * Expects modo to be set just before; it adds to idsSelecionados without clearing it.
     */
    private fun trocaSelecao(){
        when (modo) {
            Modo.representadas -> {
                val lista = (this.filtros["representadas"] as? ArrayList<*>)
                if (lista != null){
                    // Each element is cast to Representada, so a list holding another type throws
                    // ClassCastException; null ids become 0 to match the checklist rows.
                    idsSelecionados.addAll(lista.map { (it as Representada).id ?: 0 })
                }
            }
            Modo.clientes -> {
                val lista = (this.filtros["clientes"] as? ArrayList<*>)
                if (lista != null){
                    idsSelecionados.addAll(lista.map { (it as Empresa).id })
                }
            }
            Modo.prepostos -> {
                val lista = (this.filtros["prepostos"] as? ArrayList<*>)
                if (lista != null){
                    idsSelecionados.addAll(lista.map { (it as Empresa).id })
                }
            }
            else -> {}
        }

        // A full refresh is needed because the item count and every view type change with the
        // mode.
        notifyDataSetChanged()
    }
}
