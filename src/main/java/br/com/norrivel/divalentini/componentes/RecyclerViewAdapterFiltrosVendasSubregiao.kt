/*
 * Drives a RecyclerView that edits a shared filter map and lets the user pick items for its list
 * entries. In Modo.filtro it shows a fixed set of rows whose positions depend on the profile read
 * at construction. Tapping a list row switches modo, trocaSelecao seeds idsSelecionados from the
 * current filter, and the view becomes a control row followed by one checkbox row per item.
 * aplicaSelecao copies the checked items into the filter list, clears the ids and returns to
 * Modo.filtro. Date, date-type and sort rows write straight into filtros, which is the map last
 * passed to atualizaFiltros.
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.CalendarExtensions.adiciona
import br.com.norrivel.divalentini.extensions.CalendarExtensions.toString
import br.com.norrivel.divalentini.extensions.StringExtensions.capitalizaPalavras
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.RedeLoja
import br.com.norrivel.divalentini.model.Representada
import java.util.Calendar

/**
 * One adapter serves every mode: getItemCount, getItemViewType and onBindViewHolder each branch on
 * modo, so any change to modo must be followed by a notify call, as aplicaSelecao and trocaSelecao
 * do.
 */
class RecyclerViewAdapterFiltrosVendasSubregiao(context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	private val config: SharedPreferences

	/**
	 * Read once in init and never refreshed. It chooses between the 13-row and the 10-row filter
	 * layout, and the position maps in getItemViewType, onBindViewHolder and the RadioViewHolder
	 * offset must agree with that choice.
	 */
	private val isRep: Boolean

	private val mLayoutInflater: LayoutInflater

	private val mContext: Context

	/**
	 * Public and mutable, but setting it from outside changes what getItemCount reports without
	 * any notify, so the list stays stale until something calls notifyDataSetChanged.
	 */
	var modo: Modo = Modo.filtro

	/**
	 * View type constants used by getItemViewType and onCreateViewHolder. Only their distinctness
	 * matters, not their values.
	 */
	private val VIEW_TYPE_FILTRO = 1

	private val VIEW_TYPE_SEGMENT = 2

	private val VIEW_TYPE_SELECAO = 3

	private val VIEW_TYPE_TITULO = 0

	private val VIEW_TYPE_CONTROL = 4

	private val VIEW_TYPE_RADIO = 5

	/**
	 * Sort options shown as radio rows. The list index is derived from the row position, and the
	 * "tag" value is what gets stored in filtros["ordenacao"].
	 */
	private var ordenacao = arrayListOf(
		hashMapOf("tag" to "PARES", "nome" to "Quant. de Pares"),
		hashMapOf("tag" to "CLIENTES", "nome" to "Quant. Clientes"),
		hashMapOf("tag" to "VENDAS", "nome" to "Quant. Vendas")
	)

	var filtros: HashMap<String, Any?>

	/**
	 * Source lists for the selection modes, set only through atualizaFiltros. A null list yields
	 * just the control row in that mode.
	 */
	private var representadas: ArrayList<Representada>? = null

	private var clientes: ArrayList<Empresa>? = null

	private var redeLojas: ArrayList<RedeLoja>? = null

	private var prepostos: ArrayList<Empresa>? = null

	var idsSelecionados = ArrayList<Int>()

	init {

		mContext = context

		mLayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

		// Profile type is looked up under Keys.USUARIO.TIPO_PERFIL in this preferences file. Only
		// an exact match with Keys.ID_PADRAO.REPRESENTANTE turns isRep on.
		config = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

		isRep = config.getString(Keys.USUARIO.TIPO_PERFIL, "") == Keys.ID_PADRAO.REPRESENTANTE

		// Default filter: tipo_data "1", a start date derived with adiciona(Calendar.MONTH, -1),
		// today as the end date, and all list entries null. While an entry is null, aplicaSelecao
		// has no list to fill, so a caller that wants selections kept must supply ArrayLists
		// through atualizaFiltros.
		filtros = hashMapOf(
			"tipo_data" to "1",
			"data_inicial" to Calendar.getInstance().adiciona(Calendar.MONTH, -1),
			"data_final" to Calendar.getInstance(),
			"representadas" to null,
			"prepostos" to null,
			"clientes" to null,
			"rede_lojas" to null,
			"ordenacao" to null
		)
	}

	/**
	 * Replaces the source lists and the whole filter map by reference, without copying. After this
	 * call the adapter edits the caller's HashMap and the ArrayLists inside it, then redraws
	 * everything.
	 */
	fun atualizaFiltros(representadas: ArrayList<Representada>?, clientes: ArrayList<Empresa>?, redeLojas: ArrayList<RedeLoja>?, prepostos: ArrayList<Empresa>?, filtros: HashMap<String, Any?>) {
		this.representadas = representadas
		this.clientes = clientes
		this.redeLojas = redeLojas
		this.prepostos = prepostos
		this.filtros = filtros
		notifyDataSetChanged()
	}

	/**
	 * Commits the checkbox state of the current mode. It filters the source list by
	 * idsSelecionados and replaces the contents of the existing filter list in place, keeping that
	 * list's identity. For example, with three clients and ids [2] saved, filtros["clientes"] ends
	 * up holding only client 2. In Modo.filtro it only clears the ids and redraws.
	 */
	fun aplicaSelecao() {
		when (modo) {
			Modo.representadas -> {
				representadas?.let { lista ->
					val selecionados = lista.filter { idsSelecionados.contains(it.id) }
					(filtros["representadas"] as? ArrayList<Representada>)?.let {
						// Clears and refills the same ArrayList instead of assigning a new one, so
						// any holder of that list reference sees the new selection. A null entry
						// is skipped by the safe cast, and nothing is stored.
						it.removeAll {true}
						it.addAll(selecionados)
					}
				}
			}
			Modo.clientes -> {
				clientes?.let { lista ->
					val selecionados = lista.filter { idsSelecionados.contains(it.id) }
					(filtros["clientes"] as? ArrayList<Empresa>)?.let {
						it.removeAll {true}
						it.addAll(selecionados)
					}
				}
			}
			Modo.grupos -> {
				redeLojas?.let { lista ->
					val selecionados = lista.filter { idsSelecionados.contains(it.codigo) }
					(filtros["rede_lojas"] as? ArrayList<RedeLoja>)?.let {
						it.removeAll {true}
						it.addAll(selecionados)
					}
				}
			}
			Modo.prepostos -> {
				prepostos?.let { lista ->
					val selecionados = lista.filter { idsSelecionados.contains(it.id) }
					(filtros["prepostos"] as? ArrayList<Empresa>)?.let {
						it.removeAll {true}
						it.addAll(selecionados)
					}
				}
			}
			else -> {}
		}
		// Clearing here leaves idsSelecionados empty for the next trocaSelecao, which only
		// appends.
		idsSelecionados.removeAll {true}
		modo = Modo.filtro
		notifyDataSetChanged()
	}

	/**
	 * Seeds idsSelecionados from the current filter before the selection list is shown. A null
	 * filter entry starts with nothing checked. A Representada without id is stored as 0.
	 */
	private fun trocaSelecao() {
		// Appends to idsSelecionados without clearing it first, so ids left over from a mode that
		// was never applied would carry into this one.
		when (modo) {
			Modo.representadas -> {
				(filtros["representadas"] as? ArrayList<Representada>)?.let { itens ->
					idsSelecionados.addAll(itens.map { it.id ?: 0 })
				}
			}
			Modo.clientes -> {
				(filtros["clientes"] as? ArrayList<Empresa>)?.let { itens ->
					idsSelecionados.addAll(itens.map { it.id })
				}
			}
			Modo.grupos -> {
				(filtros["rede_lojas"] as? ArrayList<RedeLoja>)?.let { itens ->
					idsSelecionados.addAll(itens.map { it.codigo })
				}
			}
			Modo.prepostos -> {
				(filtros["prepostos"] as? ArrayList<Empresa>)?.let { itens ->
					idsSelecionados.addAll(itens.map { it.id })
				}
			}
			else -> {}
		}
		notifyDataSetChanged()
	}

	override fun getItemCount(): Int {
		// nos modos de seleção a primeira linha é o controle "todos/nenhum"
		return when (modo) {
			// Filter rows by profile. Representante: 0 title, 1 date type, 2–3 dates, 4 title, 5–8
			// representadas, clientes, rede_loja and prepostos, 9 title, 10–12 sort. Otherwise: 0
			// title, 1 date type, 2–3 dates, 4 title, 5 representadas, 6 title, 7–9 sort.
			Modo.filtro -> if (isRep) 13 else 10
			Modo.representadas -> (representadas?.size ?: 0) + 1
			Modo.clientes -> (clientes?.size ?: 0) + 1
			Modo.grupos -> (redeLojas?.size ?: 0) + 1
			Modo.prepostos -> (prepostos?.size ?: 0) + 1
		}
	}

	/**
	 * Resolves the row kind from position alone. Any position that is not listed as a title, the
	 * segment or a radio row falls back to VIEW_TYPE_FILTRO, so adding a row means updating this
	 * method, getItemCount and the bind branches together.
	 */
	override fun getItemViewType(position: Int): Int {
		return if (modo == Modo.filtro) {
			when {
				listOf(0, 4, if (isRep) 9 else 6).contains(position) -> VIEW_TYPE_TITULO
				listOf(1).contains(position) -> VIEW_TYPE_SEGMENT
				(isRep && listOf(10, 11, 12).contains(position)) || (!isRep && listOf(7, 8, 9).contains(position)) -> VIEW_TYPE_RADIO
				else -> VIEW_TYPE_FILTRO
			}
		} else {
			// In list modes, position 0 is the control row and position n is item n-1.
			if (position == 0) VIEW_TYPE_CONTROL else VIEW_TYPE_SELECAO
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when {
			viewType == VIEW_TYPE_TITULO -> {
				TituloViewHolder(mLayoutInflater.inflate(R.layout.fragment_titulo, parent, false) as ConstraintLayout)
			}
			viewType == VIEW_TYPE_SEGMENT -> {
				SegmentViewHolder(mLayoutInflater.inflate(R.layout.fragment_titulo_segment, parent, false) as ConstraintLayout)
			}
			viewType == VIEW_TYPE_SELECAO -> {
				CheckViewHolder(mLayoutInflater.inflate(R.layout.fragment_titulo_checkbox, parent, false) as ConstraintLayout)
			}
			viewType == VIEW_TYPE_RADIO -> {
				// Radio rows reuse the checkbox layout. Only binding differs: a radio row writes a
				// single value to filtros, while a check row toggles an id.
				RadioViewHolder(mLayoutInflater.inflate(R.layout.fragment_titulo_checkbox, parent, false) as ConstraintLayout)
			}
			viewType == VIEW_TYPE_CONTROL -> {
				ControlViewHolder(mLayoutInflater.inflate(R.layout.fragment_segment, parent, false) as ConstraintLayout)
			}
			else -> {
				FiltroViewHolder(mLayoutInflater.inflate(R.layout.fragment_titulo_detalhe, parent, false) as ConstraintLayout)
			}
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		when {
			holder is ControlViewHolder -> {
				holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).text = mContext.getString(R.string.todos).capitalizaPalavras
				holder.mLayout.findViewById<Button>(R.id.btnDireito).text = mContext.getString(R.string.nenhum).capitalizaPalavras
				holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).setOnClickListener {
					when (modo) {
						Modo.representadas -> {
							representadas?.let { idsSelecionados.addAll(it.map { it.id ?: 0 }) }
						}
						Modo.clientes -> {
							clientes?.let { idsSelecionados.addAll(it.map { it.id }) }
						}
						Modo.grupos -> {
							redeLojas?.let { idsSelecionados.addAll(it.map { it.codigo }) }
						}
						Modo.prepostos -> {
							prepostos?.let { idsSelecionados.addAll(it.map { it.id }) }
						}
						else -> {}
					}
					notifyDataSetChanged()
				}
				// "Nenhum" empties the selection. Applying it then leaves the filter list empty
				// rather than null.
				holder.mLayout.findViewById<Button>(R.id.btnDireito).setOnClickListener {
					idsSelecionados.removeAll {true}
					notifyDataSetChanged()
				}
			}
			holder is CheckViewHolder -> {
				// Shifts past the control row: position 3 binds item 2 of the source list.
				val indice = position - 1
				// The checkbox ignores taps; the row's listener toggles both idsSelecionados and
				// the box. No notify is needed because only this row changes.
				holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isClickable = false
				when (modo) {
					Modo.representadas -> {
						representadas?.get(indice)?.run {
							holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = this.nome
							holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = idsSelecionados.any {it == this.id}

							holder.mLayout.setOnClickListener {
								// Reads the box state, not idsSelecionados, to decide the toggle.
								// This works because both were set together when the row was
								// bound.
								if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked) {
									idsSelecionados.removeAll {it == this.id}
									holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
								} else {
									idsSelecionados.add(this.id ?: 0)
									holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
								}
							}
						}
					}
					Modo.clientes -> {
						clientes?.get(indice)?.run {
							holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = this.razaoSocial
							holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = idsSelecionados.any {it == this.id}

							holder.mLayout.setOnClickListener {
								if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked) {
									idsSelecionados.removeAll {it == this.id}
									holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
								} else {
									idsSelecionados.add(this.id)
									holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
								}
							}
						}
					}
					Modo.grupos -> {
						redeLojas?.get(indice)?.run {
							holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = this.nome
							holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = idsSelecionados.any {it == this.codigo}

							holder.mLayout.setOnClickListener {
								if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked) {
									idsSelecionados.removeAll {it == this.codigo}
									holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
								} else {
									idsSelecionados.add(this.codigo)
									holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
								}
							}
						}
					}
					Modo.prepostos -> {
						prepostos?.get(indice)?.run {
							holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = this.razaoSocial
							holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = idsSelecionados.any {it == this.id}

							holder.mLayout.setOnClickListener {
								if (holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked) {
									idsSelecionados.removeAll {it == this.id}
									holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = false
								} else {
									idsSelecionados.add(this.id)
									holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = true
								}
							}
						}
					}
					else -> {}
				}
			}
			holder is RadioViewHolder -> {
				holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isClickable = false
				// as opções de ordenação vêm logo após o título "ordenar por"
				val ordem = position - if (isRep) 10 else 7
				// With isRep, position 11 gives index 1, the CLIENTES option. Without it, position
				// 8 gives the same index.
				ordenacao[ordem].run {
					holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = this["nome"]
					holder.mLayout.findViewById<CheckBox>(R.id.checkBox).isChecked = this["tag"] == (filtros["ordenacao"] as? String)

					holder.mLayout.setOnClickListener {
						// Stores the tag and redraws everything, so the previously checked option
						// is unchecked on rebind and only one option shows as selected.
						filtros["ordenacao"] = this["tag"]
						notifyDataSetChanged()
					}
				}
			}
			holder is FiltroViewHolder -> {
				// Recycled rows keep old listeners, so the listener is reset first. Rows that set
				// none stay inert, which includes the prepostos row when geral is "1".
				holder.mLayout.setOnClickListener(null)
				holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
				holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
				when (position) {
					2 -> {
						holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.data_inicial)
						// If the value is missing or not a Calendar, the detail text is null and
						// the row shows no date.
						holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = (filtros["data_inicial"] as? Calendar)?.toString("dd/MM/yyyy")
						holder.mLayout.setOnClickListener {
							(filtros["data_inicial"] as? Calendar ?: Calendar.getInstance()).run {
								// The picker edits the Calendar already stored in filtros in
								// place; a new instance is created only when none was stored.
								// DatePicker months are 0-based like Calendar.MONTH, so mes is
								// passed through unchanged.
								DatePickerDialog(mContext, { DatePicker, ano: Int, mes: Int, dia: Int ->
									this.set(Calendar.YEAR, ano)
									this.set(Calendar.MONTH, mes)
									this.set(Calendar.DAY_OF_MONTH, dia)
									filtros["data_inicial"] = this
									// Only this row shows the date, so a single-item refresh is
									// enough.
									notifyItemChanged(position)
								}, this.get(Calendar.YEAR), this.get(Calendar.MONTH), this.get(Calendar.DAY_OF_MONTH)).show()
							}
						}
					}
					3 -> {
						holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.data_final)
						holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = (filtros["data_final"] as? Calendar)?.toString("dd/MM/yyyy")

						holder.mLayout.setOnClickListener {
							(filtros["data_final"] as? Calendar ?: Calendar.getInstance()).run {
								DatePickerDialog(mContext, { DatePicker, ano: Int, mes: Int, dia: Int ->
									this.set(Calendar.YEAR, ano)
									this.set(Calendar.MONTH, mes)
									this.set(Calendar.DAY_OF_MONTH, dia)
									filtros["data_final"] = this
									notifyItemChanged(position)
								}, this.get(Calendar.YEAR), this.get(Calendar.MONTH), this.get(Calendar.DAY_OF_MONTH)).show()
							}
						}
					}
					5 -> {
						holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.representadas)
						val arr = filtros["representadas"] as? ArrayList<*>
						holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (arr != null) {
							if (representadas?.size == arr!!.size)
								mContext.getString(R.string.todos)
							else arr!!.size.toString() + " " + mContext.getString(R.string.selecionados)
						} else mContext.getString(R.string.todos)
						// Opens the selection list. trocaSelecao must run after modo is set
						// because it branches on modo to choose which entry to seed from.
						holder.mLayout.setOnClickListener {
							modo = Modo.representadas
							trocaSelecao()
						}
					}
					6 -> {
						holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.clientes)
						val arr = filtros["clientes"] as? ArrayList<*>
						holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (arr != null) {
							if (clientes?.size == arr!!.size)
								mContext.getString(R.string.todos)
							else arr!!.size.toString() + " " + mContext.getString(R.string.selecionados)
						} else mContext.getString(R.string.todos)
						holder.mLayout.setOnClickListener {
							// The same flow for clients, seeded from filtros["clientes"] by
							// Empresa.id.
							modo = Modo.clientes
							trocaSelecao()
						}
					}
					7 -> {
						holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.rede_loja)
						val arr = filtros["rede_lojas"] as? ArrayList<*>
						holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (arr != null) {
							if (redeLojas?.size == arr!!.size)
								mContext.getString(R.string.todos)
							else arr!!.size.toString() + " " + mContext.getString(R.string.selecionados)
						} else mContext.getString(R.string.todos)
						holder.mLayout.setOnClickListener {
							modo = Modo.grupos
							trocaSelecao()
						}
					}
					8 -> {
						holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.prepostos)
						val arr = filtros["prepostos"] as? ArrayList<*>
						holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).text = if (arr != null) {
							if (prepostos?.size == arr!!.size)
								mContext.getString(R.string.todos)
							else arr!!.size.toString() + " " + mContext.getString(R.string.selecionados)
						} else mContext.getString(R.string.todos)
						// com "todos os pedidos" selecionado o filtro de prepostos fica desabilitado
						if ((filtros["geral"] as? String) == "1") {
							// Grey text marks the row as disabled. No listener is attached in this
							// case, so the cleared listener from the top of the branch stays in
							// effect.
							holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).setTextColor(ContextCompat.getColor(mContext, R.color.cinzaFraco))
							holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).setTextColor(ContextCompat.getColor(mContext, R.color.cinzaFraco))
						} else {
							holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
							holder.mLayout.findViewById<TextView>(R.id.textViewDetalhes).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
							holder.mLayout.setOnClickListener {
								modo = Modo.prepostos
								trocaSelecao()
							}
						}
					}
				}
			}
			holder is SegmentViewHolder -> {
				// Only position 1 is ever bound as a segment, because getItemViewType returns
				// VIEW_TYPE_SEGMENT for that position alone.
				if (position == 1) {
					holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.tipo_data)
					holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).text = mContext.getString(R.string.emissao)
					holder.mLayout.findViewById<Button>(R.id.btnDireito).text = mContext.getString(R.string.prev_entrega)
					// Any tipo_data other than "1", including a missing one, shows the right
					// button as selected.
					holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = (filtros["tipo_data"] as? String)=="1"
					holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected

					// Every tap flips both buttons, even a tap on the button already selected, and
					// writes "1" for the left button or "2" for the right one. No notify is needed
					// because only this row shows the value.
					val clickListener = View.OnClickListener {
						holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected
						holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected
						filtros["tipo_data"] = if (holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected) "1" else "2"
					}

					// The whole row and both buttons share one listener, so a tap anywhere on the
					// row flips the choice.
					holder.mLayout.setOnClickListener(clickListener)
					holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).setOnClickListener(clickListener)
					holder.mLayout.findViewById<Button>(R.id.btnDireito).setOnClickListener(clickListener)
				} else if (position == 7) {
					holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.autoria_de_pedidos)
					holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).text = mContext.getString(R.string.todos_pedidos)
					holder.mLayout.findViewById<Button>(R.id.btnDireito).text = mContext.getString(R.string.meus_pedidos)
					holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = (filtros["geral"] as? String) == "1"
					holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected

					val clickListener = View.OnClickListener {
						holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected
						holder.mLayout.findViewById<Button>(R.id.btnDireito).isSelected = !holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected
						filtros["geral"] = if (holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).isSelected) "1" else "2"
						notifyItemChanged(position + 1)
					}

					holder.mLayout.setOnClickListener(clickListener)
					holder.mLayout.findViewById<Button>(R.id.btnEsquerdo).setOnClickListener(clickListener)
					holder.mLayout.findViewById<Button>(R.id.btnDireito).setOnClickListener(clickListener)
				}
			}
			holder is TituloViewHolder -> {

				when (position) {
					0 -> holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.data_por)
					4 -> holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.filtrar_por)
					// Position 6 is a title only in the 10-row layout, and position 9 only in the
					// 13-row layout. Each places the "ordenar por" heading just above the sort
					// options.
					6 -> holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.ordenar_por)
					9 -> holder.mLayout.findViewById<TextView>(R.id.textViewTitulo).text = mContext.getString(R.string.ordenar_por)
				}
			}
		}
	}

	/**
	 * Each holder only keeps its root layout. Child views are looked up on every bind and in every
	 * listener with findViewById.
	 */
	class FiltroViewHolder(val mLayout: ConstraintLayout) : RecyclerView.ViewHolder(mLayout)

	class SegmentViewHolder(val mLayout: ConstraintLayout): RecyclerView.ViewHolder(mLayout)

	class ControlViewHolder(val mLayout: ConstraintLayout): RecyclerView.ViewHolder(mLayout)

	class CheckViewHolder(val mLayout: ConstraintLayout): RecyclerView.ViewHolder(mLayout)

	class RadioViewHolder(val mLayout: ConstraintLayout): RecyclerView.ViewHolder(mLayout)

	class TituloViewHolder(val mLayout: ConstraintLayout): RecyclerView.ViewHolder(mLayout)

	/**
	 * filtro is the editing view. Each other value names the filter list being picked, and grupos
	 * corresponds to redeLojas and the "rede_lojas" key.
	 */
	enum class Modo {
		filtro,
		representadas,
		clientes,
		grupos,
		prepostos
	}
}
