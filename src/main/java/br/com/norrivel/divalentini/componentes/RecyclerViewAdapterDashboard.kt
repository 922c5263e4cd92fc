/*
 * Renders a scrollable sales dashboard as a RecyclerView: adapter position 0 is a header showing
 * the selected month, and positions 1 to 10 are cards taken from mObjetoDashboard at position - 1.
 * The hosting code fills the nullable data fields (vendasGerais, metas, monthly lists, rankings)
 * and the flags syncImage and compartilhar, then rebinds; onBindViewHolder reads those fields to
 * build a pie chart, bar chart, horizontal bar chart or inflated row list inside each card's
 * viewGraph frame. The header's arrow buttons move periodoMin and periodoMax by one month and,
 * through stopTimerReload and startTimerReload, ask the listener to reload only after one second
 * without another tap. In share mode a tap toggles a card in mObjetoDashboardSelecionados. Outside
 * share mode a long press adds the card. Each added entry is a copy holding a bitmap snapshot of
 * the card, and the new selection count goes to the itemClickListener.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.MetaDados
import br.com.norrivel.divalentini.model.dashboard.MaiorCliente
import br.com.norrivel.divalentini.model.dashboard.MaisVendida
import br.com.norrivel.divalentini.model.dashboard.ObjetoDashboard
import br.com.norrivel.divalentini.model.dashboard.QuantMensal
import br.com.norrivel.divalentini.model.dashboard.SubRegiao
import br.com.norrivel.divalentini.model.dashboard.VendasGerais
import br.com.norrivel.mentoranalytics.helper.ColorUtils
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Keeps the Context for resources, chart views and image loading, and shares its mutable fields
 * with the hosting screen, which sets data and flags before asking the RecyclerView to rebind.
 */
class RecyclerViewAdapterDashboard(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks this adapter raises back to the hosting screen; every call goes through the
     * nullable onClickItemListener, so with no listener set the events are dropped silently.
     */
    interface itemClickListener {
        /**
         * Receives a ready-to-show message, used here when a card is tapped or long-pressed while
         * it is still loading.
         */
        fun showAlert(msg: String)
        /**
         * Receives the tapped card's own position value after its selection state was toggled in
         * share mode.
         */
        fun notifyItem(position: Int?)
        /**
         * Receives the selection size after a share-mode tap, for example 3 when three cards are
         * selected.
         */
        fun selectItem(total: Int)
        /**
         * Receives the selection size right after a long press has appended the pressed card.
         */
        fun longClick(total: Int)
        /**
         * Fired once, one second after the last month change, from the Timer's own thread rather
         * than the main thread.
         */
        fun trocaPeriodo()
    }

    /**
     * Fixed card list in display order: entry i appears at adapter position i + 1, and
     * onBindViewHolder picks the chart by the entry's id. Every card starts with the same "no data
     * found" string as its fallback message, shown whenever its data field is null, empty or all
     * zero.
     */
    var mObjetoDashboard = arrayListOf(
        ObjetoDashboard(0, 1, "Vendas Gerais", context.getString(R.string.nenhum_dado_encontrado)),
        ObjetoDashboard(
            1,
            2,
            "Metas Definidas e Realizadas",
            context.getString(R.string.nenhum_dado_encontrado)
        ),
        ObjetoDashboard(2, 3, "Pronta Entrega", context.getString(R.string.nenhum_dado_encontrado)),
        ObjetoDashboard(
            3,
            4,
            "Clientes Atendidos",
            context.getString(R.string.nenhum_dado_encontrado)
        ),
        ObjetoDashboard(4, 5, "Novos Clientes", context.getString(R.string.nenhum_dado_encontrado)),
        ObjetoDashboard(
            5,
            6,
            "Vendas por Sub-Região",
            context.getString(R.string.nenhum_dado_encontrado)
        ),
        ObjetoDashboard(
            6,
            7,
            "Cidades Atendidas",
            context.getString(R.string.nenhum_dado_encontrado)
        ),
        ObjetoDashboard(
            7,
            8,
            "Maiores Clientes",
            context.getString(R.string.nenhum_dado_encontrado)
        ),
        ObjetoDashboard(
            8,
            9,
            "Linhas Mais Vendidas",
            context.getString(R.string.nenhum_dado_encontrado)
        ),
        ObjetoDashboard(
            9,
            10,
            "Referencias Mais Vendidas",
            context.getString(R.string.nenhum_dado_encontrado)
        )
    )

    /**
     * View-type codes returned by getItemViewType; DASH and DASH_FREE both bind through
     * ObjetoViewHolder and differ only in the layout that is inflated.
     */
    val VIEW_TYPE_DASH_FREE = 2
    val VIEW_TYPE_DASH = 1
    /**
     * Header type is 0, matching the single position that getItemViewType maps to it.
     */
    var VIEW_TYPE_HEADER = 0
        private set

    /**
     * Cards picked for sharing, kept as copies carrying a bitmap snapshot; entries are matched
     * against the live cards by id, not by reference.
     */
    var mObjetoDashboardSelecionados = arrayListOf<ObjetoDashboard>()

    /**
     * Data for the individual cards; a null value, or an empty or too short list, makes the
     * matching card show its msgBackground text instead of a chart.
     */
    var subregioes: ArrayList<SubRegiao>? = null
    var vendasGerais: VendasGerais? = null
    var metasProntaEntrega: MetaDados? = null
    var metasReaDef: MetaDados? = null
    var novosClientes: ArrayList<QuantMensal>? = null
    var clientesAtendidos: ArrayList<QuantMensal>? = null
    var cidadesAtendidas: ArrayList<QuantMensal>? = null
    var maioresClientes: ArrayList<MaiorCliente>? = null
    var linhaMaisVendidas: ArrayList<MaisVendida>? = null
    var referenciasMaisVendidas: ArrayList<MaisVendida>? = null

    /**
     * Optional receiver for selection, alert and reload events; nothing is required to be set.
     */
    var onClickItemListener: itemClickListener? = null

    /**
     * When true, the row lists use a bitmap already stored on each item instead of loading its
     * image through Glide.
     */
    var syncImage = false
    /**
     * Pending one-shot reload timer, or null when none is scheduled.
     */
    var timerReload: Timer? = null

    /**
     * This class only ever sets this to true, when a month step lands in another calendar year
     * (December to January or back).
     */
    var carregaAno = false
    /**
     * Share mode: when true, cards show a checkbox and a tap toggles selection; when false, a long
     * press adds a card instead.
     */
    var compartilhar = false
    private val mContext: Context

    /**
     * Start and end of the selected month; the header arrow buttons mutate these same instances in
     * place, so anything holding a reference sees the change.
     */
    var periodoMin = Calendar.getInstance()
    var periodoMax = Calendar.getInstance()

    /**
     * Inflater taken from the system service of the constructor context, used for the header, the
     * cards and every row or sub-layout added to a card.
     */
    private val mLayoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Bar-chart x-axis labels: index 0 ("Jan") is month number 1, so a QuantMensal with mes = 3
     * lands on the bar labelled "Mar".
     */
    var months = arrayListOf("Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez")

    init {
        mContext = context
    }

    /**
     * Header type gets the header layout and DASH the standard card. Any other type (here only
     * DASH_FREE) falls through to the free layout, which must contain the same view ids as the
     * standard card because both bind through ObjetoViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_HEADER -> return HeaderViewHolder(
                mLayoutInflater.inflate(
                    R.layout.fragment_header_dashboard,
                    parent,
                    false
                ) as ConstraintLayout
            )
            // Both card layouts are cast to ConstraintLayout; a layout whose root is another type
            // would throw ClassCastException here.
            VIEW_TYPE_DASH -> return ObjetoViewHolder(
                mLayoutInflater.inflate(
                    R.layout.fragment_objeto_dashboard, parent, false
                ) as ConstraintLayout
            )
        }

        // Reached for VIEW_TYPE_DASH_FREE, since the two earlier branches already returned.
        return ObjetoViewHolder(
            mLayoutInflater.inflate(
                R.layout.fragment_objeto_dashboard_free, parent, false
            ) as ConstraintLayout
        )
    }

    /**
     * Position 0 is the header. Positions 1, 6, 8, 9 and 10 map to list entries 0, 5, 7, 8 and 9
     * (Vendas Gerais, Sub-Região, Maiores Clientes, Linhas and Referências), which use the free
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            VIEW_TYPE_HEADER
        } else {
            if (arrayListOf(1, 6, 8, 9, 10).contains(position)) {
                VIEW_TYPE_DASH_FREE
            } else {
                VIEW_TYPE_DASH
            }
        }
    }

    /**
     * One extra slot for the header ahead of the ten cards, giving 11 items.
     */
    override fun getItemCount(): Int {
        return mObjetoDashboard.size + 1
    }

    /**
     * Views are recycled, so every branch first clears what an earlier bind may have left (titles,
     * visibility, child charts) before rebuilding the card from the current fields.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val mLayout = (holder as HeaderViewHolder).mLayout
            // Month name and year of periodoMin with the first letter upper-cased, so a lower-case
            // month name such as "janeiro 2024" shows as "Janeiro 2024".
            var dataExibir = StringUtils.formataData(periodoMin, "MMMM yyyy")
            dataExibir = dataExibir.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(
                    Locale.getDefault()
                ) else it.toString()
            }
            mLayout.findViewById<TextView>(R.id.textViewData).text = dataExibir

            // Forward arrow. The steps below update the header text directly without notifying the
            // adapter; the cards are refreshed only after the listener's trocaPeriodo reload.
            mLayout.findViewById<ImageButton>(R.id.btnAvancarData).setOnClickListener {
                stopTimerReload()
                // Copy of the old start date, kept only to detect whether the step crossed into
                // another year.
                val dataAnterior = Calendar.getInstance()
                dataAnterior.timeInMillis = periodoMin.timeInMillis
                periodoMin.add(Calendar.MONTH, 1)
                // Normalising to day 1 after the month shift keeps periodoMin on the first of the
                // month even if it started mid-month.
                periodoMin.set(Calendar.DAY_OF_MONTH, 1)
                // periodoMax is copied from the new start and moved to that month's last day, so
                // February ends on 28 or 29 and April on 30.
                periodoMax.time = periodoMin.time
                periodoMax.set(
                    Calendar.DAY_OF_MONTH,
                    periodoMax.getActualMaximum(Calendar.DAY_OF_MONTH)
                )

                // Moving forward from December gives a YEAR different from the saved copy, which
                // raises carregaAno.
                if (periodoMin[Calendar.YEAR] != dataAnterior[Calendar.YEAR]) {
                    carregaAno = true
                }

                var dataExibir = StringUtils.formataData(periodoMin, "MMMM yyyy")
                dataExibir = dataExibir.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(
                        Locale.getDefault()
                    ) else it.toString()
                }
                mLayout.findViewById<TextView>(R.id.textViewData).text = dataExibir
                // Cancel first, then reschedule: three quick taps leave only the last timer alive,
                // so trocaPeriodo fires once, one second after the final tap.
                startTimerReload()
            }

            // Back arrow, mirroring the forward arrow with a one-month step backwards; from
            // January it lands on December of the previous year and raises carregaAno.
            mLayout.findViewById<ImageButton>(R.id.btnVoltarData).setOnClickListener {
                stopTimerReload()
                val dataAnterior = Calendar.getInstance()
                dataAnterior.timeInMillis = periodoMin.timeInMillis
                periodoMin.add(Calendar.MONTH, -1)
                periodoMin.set(Calendar.DAY_OF_MONTH, 1)
                periodoMax.time = periodoMin.time
                periodoMax.set(
                    Calendar.DAY_OF_MONTH,
                    periodoMax.getActualMaximum(Calendar.DAY_OF_MONTH)
                )

                if (periodoMin[Calendar.YEAR] != dataAnterior[Calendar.YEAR]) {
                    carregaAno = true
                }

                var dataExibir = StringUtils.formataData(periodoMin, "MMMM yyyy")
                dataExibir = dataExibir.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(
                        Locale.getDefault()
                    ) else it.toString()
                }
                mLayout.findViewById<TextView>(R.id.textViewData).text = dataExibir
                startTimerReload()
            }
        } else {
            // Adapter position p shows list entry p - 1 because position 0 is taken by the header.
            val itemObjeto = mObjetoDashboard[position - 1]
            val mLayout = (holder as ObjetoViewHolder).mLayout

            mLayout.findViewById<TextView>(R.id.textViewDashTitulo).text = itemObjeto.titulo
            // Reset to the default state; only the branches that need the message or the total
            // make them visible again.
            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility = View.GONE
            mLayout.findViewById<TextView>(R.id.textViewTotal).visibility = View.GONE
            // Removes the chart or row list built by a previous bind of this recycled holder;
            // without this, new charts would stack on old ones.
            mLayout.findViewById<FrameLayout>(R.id.viewGraph).removeAllViews()

            // While loading, the graph frame is made INVISIBLE rather than GONE, so it keeps its
            // space and the card does not change size when the data arrives.
            if (itemObjeto.carregando) {
                mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility = View.INVISIBLE
                mLayout.findViewById<ProgressBar>(R.id.progressBarDash).visibility = View.VISIBLE
            } else {
                mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility = View.VISIBLE
                mLayout.findViewById<ProgressBar>(R.id.progressBarDash).visibility = View.GONE

                // Dispatches on the entry's id, not its position. Each branch either fills
                // viewGraph and leaves it VISIBLE, or hides it and shows msgBackground.
                when (itemObjeto.id) {
                    0 -> { //Vendas Gerais
                        val vg = vendasGerais
                        // Shown if any of the four counters is above zero; precoMedioBruto is not
                        // part of this test, so a card with only a gross price counts as empty.
                        if (vg != null && (vg.qtdPedidos > 0 || vg.qtdPares > 0 || vg.prazoMedio > 0.0 || vg.precoMedioLiquido > BigDecimal.ZERO)) {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.VISIBLE
                            val layout = mLayoutInflater.inflate(
                                R.layout.fragment_vendas_gerais,
                                mLayout.findViewById(R.id.viewGraph),
                                false
                            ) as LinearLayoutCompat
                            layout.layoutParams =
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).addView(layout)

                            layout.findViewById<TextView>(R.id.textViewQtdPedidosValor).text =
                                vg.qtdPedidos.toString()
                            layout.findViewById<TextView>(R.id.textViewQtdParesValor).text =
                                vg.qtdPares.toString()
                            // prazoMedio is truncated by toInt, so 29.9 shows as "29" followed by
                            // the localized word for days.
                            layout.findViewById<TextView>(R.id.textViewPrazoMedioValor).text =
                                "${vg.prazoMedio.toInt()} ${mContext.getString(R.string.dias)}"
                            layout.findViewById<TextView>(R.id.textViewPrecoLiquidoValor).text =
                                StringUtils.formataDinheiro(vg.precoMedioLiquido, Locale("pt", "BR"))

                            // Both prices are formatted with Brazilian Portuguese currency rules,
                            // regardless of the device locale.
                            layout.findViewById<TextView>(R.id.textViewPrecoBrutoValor).text =
                                StringUtils.formataDinheiro(vg.precoMedioBruto, Locale("pt", "BR"))
                        } else {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.INVISIBLE
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).text =
                                itemObjeto.msgBackground
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility =
                                View.VISIBLE
                        }
                    }
                    1 -> { //Meta Definida x Realizado
                        // Total target, kept at zero when the target or its quantity is null, so
                        // the chart below is drawn only for a positive target.
                        var qtdMetaTotal = BigDecimal.ZERO

                        if (metasReaDef?.qtdMeta != null) {
                            qtdMetaTotal = metasReaDef!!.qtdMeta!!
                        }

                        // Realised-versus-target pie: one green slice for the quantity sold and
                        // one red slice for what is still missing.
                        if (metasReaDef != null && qtdMetaTotal > BigDecimal.ZERO) {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.VISIBLE
                            // The chart view is created in code on every bind and added to the
                            // cleared viewGraph frame.
                            val pieChart = PieChart(mContext)
                            pieChart.setNoDataText(mContext.getString(R.string.nenhum_dado_encontrado))
                            pieChart.layoutParams =
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).addView(pieChart)

                            // The legend is custom and always lists both labels (done and
                            // missing), even when one of the slices is left out below.
                            val legend =
                                ArrayList<LegendEntry>()
                            val legendeEntry = LegendEntry()
                            legendeEntry.label = mContext.getString(R.string.realizado)
                            legendeEntry.formColor =
                                ContextCompat.getColor(mContext, R.color.colorValor)
                            legendeEntry.formSize = 16F
                            val legendeEntry1 = LegendEntry()
                            legendeEntry1.label = mContext.getString(R.string.falta)
                            legendeEntry1.formColor =
                                ContextCompat.getColor(mContext, R.color.vermelhoReprovado)
                            legendeEntry1.formSize = 16F
                            legend.add(legendeEntry)
                            legend.add(legendeEntry1)
                            pieChart.legend.setCustom(legend)

                            // colors is filled in step with pieEntry, so color i belongs to slice
                            // i and stays aligned when a slice is skipped.
                            val colors = ArrayList<Int>()
                            val pieEntry = ArrayList<PieEntry>()

                            // Inside this branch qtdMeta is already known to be positive, so
                            // metaReal is that target and the ONE fallback is not used here.
                            val metaReal = metasReaDef?.qtdMeta ?: BigDecimal.ONE
                            val metaIndicada = metasReaDef?.qtdVendida ?: BigDecimal.ZERO
                            // Missing quantity = target - sold; for example a target of 200 with
                            // 150 sold leaves 50.
                            var metaFalta =
                                metasReaDef?.qtdMeta?.subtract(metasReaDef?.qtdVendida)
                                    ?: BigDecimal.ZERO
                            var metaFaltaPerc = BigDecimal.ZERO

                            // Shortfalls below one unit, including targets already exceeded
                            // (negative values), become zero so no red slice is drawn; selling 250
                            // of 200 leaves only the green slice.
                            if (metaFalta < BigDecimal.ONE) {
                                metaFalta = BigDecimal.ZERO
                                metaFaltaPerc = BigDecimal.ZERO
                            } else {
                                // Missing share of the target with two decimals: 50 × 100 / 200 =
                                // 25.00, later shown as "25.0%".
                                metaFaltaPerc = (metaFalta.multiply(BigDecimal(100))).divide(
                                    metaReal,
                                    2,
                                    RoundingMode.HALF_EVEN
                                )
                            }

                            // The green slice's size is the quantity sold, but its label is
                            // percMetaAtingida from the model rounded to one decimal, not a value
                            // computed here.
                            if (metaIndicada > BigDecimal.ZERO) {
                                pieEntry.add(
                                    PieEntry(
                                        metaIndicada.toFloat(),
                                        "${metasReaDef?.percMetaAtingida?.setScale(1, RoundingMode.HALF_EVEN)}%"
                                    )
                                )
                                colors.add(
                                    ContextCompat.getColor(
                                        mContext,
                                        R.color.colorValor
                                    )
                                )
                            }
                            // Red slice sized by the missing quantity and labelled with
                            // metaFaltaPerc; with target 200 and 150 sold the two slice sizes are
                            // 150 and 50.
                            if (metaFalta > BigDecimal.ZERO) {
                                pieEntry.add(
                                    PieEntry(
                                        metaFalta.toFloat(),
                                        "${metaFaltaPerc.setScale(1, RoundingMode.HALF_EVEN)}%"
                                    )
                                )
                                colors.add(
                                    ContextCompat.getColor(
                                        mContext,
                                        R.color.vermelhoReprovado
                                    )
                                )
                            }

                            val pieDataSet = PieDataSet(pieEntry, " ")
                            // Every slice value is drawn in white at 13 sp on top of its slice.
                            pieDataSet.colors = colors
                            pieDataSet.valueTextSize = 13f
                            pieDataSet.valueTextColors =
                                arrayListOf(
                                    ContextCompat.getColor(
                                        mContext,
                                        R.color.colorBranco
                                    )
                                )

                            // The total line shows the target with one decimal, e.g. 200 becomes
                            // "200.0", inserted into the meta_total_x_pares template.
                            mLayout.findViewById<TextView>(R.id.textViewTotal).text = String.format(
                                mContext.getString(R.string.meta_total_x_pares),
                                metaReal.setScale(1, RoundingMode.HALF_EVEN).toString()
                            )
                            mLayout.findViewById<TextView>(R.id.textViewTotal).visibility =
                                View.VISIBLE

                            // Description is cleared and notifyDataSetChanged is called so the
                            // chart recomputes from the new data set.
                            pieChart.data = PieData(pieDataSet)
                            pieChart.description = null
                            pieChart.notifyDataSetChanged()

                        } else {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.INVISIBLE
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).text =
                                itemObjeto.msgBackground
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility =
                                View.VISIBLE
                        }
                    }
                    // Same pie logic as the previous card, driven by metasProntaEntrega instead of
                    // metasReaDef.
                    2 -> { //Meta Definida x Realizado Pronta Entrega
                        var qtdMetaTotal = BigDecimal.ZERO

                        if (metasProntaEntrega?.qtdMeta != null) {
                            qtdMetaTotal = metasProntaEntrega!!.qtdMeta!!
                        }

                        // Drawn only when metasProntaEntrega exists and its target quantity is
                        // above zero; otherwise the fallback message is shown.
                        if (metasProntaEntrega != null && qtdMetaTotal > BigDecimal.ZERO) {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.VISIBLE
                            val pieChart = PieChart(mContext)
                            pieChart.setNoDataText(mContext.getString(R.string.nenhum_dado_encontrado))
                            pieChart.layoutParams =
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).addView(pieChart)

                            val legend =
                                ArrayList<LegendEntry>()
                            val legendeEntry = LegendEntry()
                            legendeEntry.label = mContext.getString(R.string.realizado)
                            legendeEntry.formColor =
                                ContextCompat.getColor(mContext, R.color.colorValor)
                            legendeEntry.formSize = 16F
                            val legendeEntry1 = LegendEntry()
                            legendeEntry1.label = mContext.getString(R.string.falta)
                            legendeEntry1.formColor =
                                ContextCompat.getColor(mContext, R.color.vermelhoReprovado)
                            legendeEntry1.formSize = 16F
                            legend.add(legendeEntry)
                            legend.add(legendeEntry1)
                            pieChart.legend.setCustom(legend)

                            val colors = ArrayList<Int>()
                            val pieEntry = ArrayList<PieEntry>()

                            // Same derivation as the realised-target card: slice sizes are sold
                            // and missing quantities, and the missing percentage is computed
                            // against the target.
                            val metaReal = metasProntaEntrega?.qtdMeta ?: BigDecimal.ONE
                            val metaIndicada = metasProntaEntrega?.qtdVendida ?: BigDecimal.ZERO
                            var metaFalta =
                                metasProntaEntrega?.qtdMeta?.subtract(metasProntaEntrega?.qtdVendida)
                                    ?: BigDecimal.ZERO
                            var metaFaltaPerc = BigDecimal.ZERO

                            // Below one unit of shortfall (or over the target) the red slice and
                            // its percentage are dropped.
                            if (metaFalta < BigDecimal.ONE) {
                                metaFalta = BigDecimal.ZERO
                                metaFaltaPerc = BigDecimal.ZERO
                            } else {
                                metaFaltaPerc = (metaFalta.multiply(BigDecimal(100))).divide(
                                    metaReal,
                                    2,
                                    RoundingMode.HALF_EVEN
                                )
                            }

                            if (metaIndicada > BigDecimal.ZERO) {
                                pieEntry.add(
                                    PieEntry(
                                        metaIndicada.toFloat(),
                                        "${metasProntaEntrega?.percMetaAtingida?.setScale(1, RoundingMode.HALF_EVEN)}%"
                                    )
                                )
                                colors.add(
                                    ContextCompat.getColor(
                                        mContext,
                                        R.color.colorValor
                                    )
                                )
                            }
                            if (metaFalta > BigDecimal.ZERO) {
                                pieEntry.add(
                                    PieEntry(
                                        metaFalta.toFloat(),
                                        "${metaFaltaPerc.setScale(1, RoundingMode.HALF_EVEN)}%"
                                    )
                                )
                                colors.add(
                                    ContextCompat.getColor(
                                        mContext,
                                        R.color.vermelhoReprovado
                                    )
                                )
                            }

                            val pieDataSet = PieDataSet(pieEntry, " ")
                            pieDataSet.colors = colors
                            pieDataSet.valueTextSize = 13f
                            pieDataSet.valueTextColors =
                                arrayListOf(
                                    ContextCompat.getColor(
                                        mContext,
                                        R.color.colorBranco
                                    )
                                )

                            mLayout.findViewById<TextView>(R.id.textViewTotal).text = String.format(
                                mContext.getString(R.string.meta_total_x_pares),
                                metaReal.setScale(1, RoundingMode.HALF_EVEN).toString()
                            )
                            mLayout.findViewById<TextView>(R.id.textViewTotal).visibility =
                                View.VISIBLE

                            pieChart.data = PieData(pieDataSet)
                            pieChart.description = null
                            pieChart.notifyDataSetChanged()

                        } else {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.INVISIBLE
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).text =
                                itemObjeto.msgBackground
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility =
                                View.VISIBLE
                        }
                    }
                    3 -> { //Clientes Atendidos
                        // True only when the list is non-null and has at least one element; null
                        // or empty lists fall to the message branch.
                        if (clientesAtendidos?.isNullOrEmpty() == false) {
                            // The title gains the year of periodoMin, e.g. "Clientes Atendidos -
                            // 2024", so it changes when the header crosses a year.
                            mLayout.findViewById<TextView>(R.id.textViewDashTitulo).text =
                                "${itemObjeto.titulo} - ${periodoMin.get(Calendar.YEAR)}"
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.VISIBLE

                            val chart = BarChart(mContext)
                            chart.setMinOffset(0f)
                            chart.setExtraTopOffset(8f)
                            chart.setNoDataText(mContext.getString(R.string.nenhum_dado_encontrado))
                            chart.description.isEnabled = false
                            chart.setDrawBarShadow(false)
                            chart.isHighlightFullBarEnabled = false
                            // An empty custom legend hides the single unnamed data set's legend
                            // entry.
                            chart.legend.setCustom(arrayOf())

                            val layoutParams = ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            layoutParams.setMargins(16, 0, 16, 16)

                            chart.layoutParams = layoutParams

                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).addView(chart)

                            val xAxis: XAxis = chart.xAxis
                            // One label per whole index, taken from months, so the twelve bars
                            // read Jan to Dez.
                            xAxis.position = XAxis.XAxisPosition.BOTH_SIDED
                            xAxis.granularity = 1F
                            xAxis.isGranularityEnabled = true
                            xAxis.valueFormatter = IndexAxisValueFormatter(months)

                            // One unit of padding on each side of the x range, so the first and
                            // last bars are not clipped at the chart edges.
                            xAxis.spaceMax = 1f
                            xAxis.spaceMin = 1f

                            if (clientesAtendidos?.isNotEmpty() == true) {
                                val clientesAtendidos = clientesAtendidos!!

                                val dados = ArrayList<BarEntry>()

                                // Always yields exactly twelve bars: month index i looks for the
                                // first record with mes == i + 1, and months with no record get a
                                // zero bar. If a month appears twice, only the first record
                                // counts.
                                months.forEachIndexed { index, mes ->
                                    val achei =
                                        clientesAtendidos.firstOrNull { (index + 1) == it.mes }

                                    // Example: a record with mes = 3 and qtd = 5 becomes
                                    // BarEntry(2, 5), drawn over "Mar".
                                    if (achei != null) {
                                        dados.add(BarEntry(index.toFloat(), achei.qtd.toFloat()))
                                    } else {
                                        dados.add(BarEntry(index.toFloat(), 0.toFloat()))
                                    }

                                }

                                // Single data set in one fixed color, with value labels in the
                                // accent color at 10 sp.
                                val set1 = BarDataSet(dados, " ")
                                set1.colors =
                                    arrayListOf(
                                        ContextCompat.getColor(
                                            mContext,
                                            R.color.verdeEscuro
                                        )
                                    )
                                set1.valueTextColors =
                                    arrayListOf(
                                        ContextCompat.getColor(
                                            mContext,
                                            R.color.colorAccent
                                        )
                                    )
                                set1.valueTextSize = 10f
                                set1.axisDependency = YAxis.AxisDependency.LEFT

                                val data = BarData(set1)
                                // Bars take 0.8 of each one-unit slot, leaving a gap of 0.2
                                // between neighbouring months.
                                data.barWidth = 0.8f

                                chart.data = data
                            }
                        } else {
                            // With no monthly data the frame is hidden and the card's fallback
                            // message is shown instead.
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.INVISIBLE
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).text =
                                itemObjeto.msgBackground
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility =
                                View.VISIBLE
                        }
                    }
                    // Same twelve-month bar chart as Clientes Atendidos, fed by novosClientes and
                    // drawn in the softened accent color.
                    4 -> { //Novos Clientes
                        if (novosClientes?.isNullOrEmpty() == false) {
                            mLayout.findViewById<TextView>(R.id.textViewDashTitulo).text =
                                "${itemObjeto.titulo} - ${periodoMin.get(Calendar.YEAR)}"
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.VISIBLE

                            val chart = BarChart(mContext)
                            chart.setMinOffset(0f)
                            chart.setExtraTopOffset(8f)
                            chart.setNoDataText(mContext.getString(R.string.nenhum_dado_encontrado))
                            chart.description.isEnabled = false
                            chart.setDrawBarShadow(false)
                            chart.isHighlightFullBarEnabled = false
                            chart.legend.setCustom(arrayOf())

                            val layoutParams = ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            layoutParams.setMargins(16, 0, 16, 16)

                            chart.layoutParams = layoutParams

                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).addView(chart)

                            val xAxis: XAxis = chart.xAxis
                            xAxis.position = XAxis.XAxisPosition.BOTH_SIDED
                            xAxis.granularity = 1F
                            xAxis.isGranularityEnabled = true
                            xAxis.valueFormatter = IndexAxisValueFormatter(months)

                            xAxis.spaceMax = 1f
                            xAxis.spaceMin = 1f

                            if (novosClientes?.isNotEmpty() == true) {
                                val novosClientes = novosClientes!!

                                val dados = ArrayList<BarEntry>()

                                months.forEachIndexed { index, mes ->
                                    val achei =
                                        novosClientes.firstOrNull { (index + 1) == it.mes }

                                    if (achei != null) {
                                        dados.add(BarEntry(index.toFloat(), achei.qtd.toFloat()))
                                    } else {
                                        dados.add(BarEntry(index.toFloat(), 0.toFloat()))
                                    }

                                }

                                val set1 = BarDataSet(dados, " ")
                                // Only the bar color differs from the other monthly charts.
                                set1.colors =
                                    arrayListOf(
                                        ContextCompat.getColor(
                                            mContext,
                                            R.color.colorAccentAtenuado
                                        )
                                    )
                                set1.valueTextColors =
                                    arrayListOf(
                                        ContextCompat.getColor(
                                            mContext,
                                            R.color.colorAccent
                                        )
                                    )
                                set1.valueTextSize = 10f
                                set1.axisDependency = YAxis.AxisDependency.LEFT

                                val data = BarData(set1)
                                data.barWidth = 0.8f

                                chart.data = data
                            }
                        } else {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.INVISIBLE
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).text =
                                itemObjeto.msgBackground
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility =
                                View.VISIBLE
                        }
                    }
                    // Horizontal bar chart with one bar per sub-region; it needs at least two
                    // sub-regions, so a single one shows the fallback message.
                    5 -> { //SubRegioes
                        if (subregioes != null && subregioes!!.size > 1) {
                            // Works on a reversed copy, so the stored list keeps its own order.
                            val subregioes = subregioes!!.reversed()

                            // The chart height starts from the frame's current width in pixels,
                            // making it roughly square.
                            var heightView =
                                mLayout.findViewById<FrameLayout>(R.id.viewGraph).width

                            // Above six bars, each extra bar adds 80 px: with nine sub-regions and
                            // a width of 600 the chart is 600 + 3 × 80 = 840 px tall.
                            if (subregioes.size > 6) {
                                heightView += (subregioes.size - 6) * 80
                            }

                            val chart = HorizontalBarChart(mContext)
                            chart.setMinOffset(0f)
                            chart.setNoDataText(mContext.getString(R.string.nenhum_dado_encontrado))
                            chart.description.isEnabled = false
                            chart.setDrawBarShadow(false)
                            chart.isHighlightFullBarEnabled = false
                            chart.setExtraTopOffset(8f)

                            val layoutParams = ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                heightView
                            )

                            chart.layoutParams = layoutParams

                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).addView(chart)

                            val xAxis: XAxis = chart.xAxis
                            xAxis.textSize = 8f
                            // One label per bar, and the label text at index i is the name of the
                            // sub-region at reversed index i, so labels line up with bars; null
                            // names are allowed in the list.
                            xAxis.labelCount = subregioes.size
                            xAxis.setDrawAxisLine(true)
                            xAxis.setDrawLabels(true)
                            xAxis.granularity = 1F
                            xAxis.isGranularityEnabled = true
                            // The label list is built from the reversed copy, matching the bar
                            // indices built below.
                            xAxis.valueFormatter =
                                IndexAxisValueFormatter(ArrayList<String?>().apply {
                                    subregioes.forEach {
                                        add(it.nome)
                                    }
                                })

                            if (subregioes.isNotEmpty()) {
                                val dados = ArrayList<BarEntry>()
                                val coresTabela = ArrayList<Int>()
                                val nomesLegendas = ArrayList<LegendEntry>()

                                // Bar i gets the sale count of the sub-region at reversed position
                                // i; its legend entry and color are built in the same pass so all
                                // three stay index-aligned.
                                subregioes.forEachIndexed { index, subRegiao ->
                                    dados.add(
                                        BarEntry(
                                            index.toFloat(),
                                            subRegiao.qtdVendas.toFloat()
                                        )
                                    )
                                    val nomeCategoria =
                                        "${subRegiao.nome ?: ""} - ${subRegiao.qtdVendas}"

                                    // The color is derived from the label text by
                                    // ColorUtils.basedString and used both for the bar and its
                                    // legend swatch, so each bar matches its legend entry.
                                    val colorCategory = ColorUtils.basedString(nomeCategoria)
                                    val legendeEntry = LegendEntry()
                                    legendeEntry.label = nomeCategoria
                                    legendeEntry.formColor = colorCategory
                                    legendeEntry.formSize = 14F
                                    nomesLegendas.add(legendeEntry)
                                    coresTabela.add(colorCategory)
                                }

                                // Reversing the legend entries undoes the earlier reversal, so the
                                // legend lists the sub-regions in the stored list's original
                                // order.
                                nomesLegendas.reverse()
                                chart.setExtraBottomOffset(8F)
                                chart.legend.yEntrySpace = 8F
                                chart.legend.isWordWrapEnabled = true
                                chart.legend.verticalAlignment =
                                    Legend.LegendVerticalAlignment.BOTTOM
                                // A word-wrapped horizontal legend below the chart, drawn outside
                                // the plot so long labels do not cover the bars.
                                chart.legend.orientation = Legend.LegendOrientation.HORIZONTAL
                                chart.legend.setDrawInside(false)
                                chart.legend.setCustom(nomesLegendas)

                                val set1 = BarDataSet(dados, " ")
                                // One color per bar, in the same order as the entries.
                                set1.colors = coresTabela

                                set1.valueTextColors =
                                    arrayListOf(
                                        ContextCompat.getColor(
                                            mContext,
                                            R.color.colorAccent
                                        )
                                    )
                                set1.valueTextSize = 10f
                                set1.axisDependency = YAxis.AxisDependency.LEFT

                                val data = BarData(set1)
                                data.barWidth = 0.8f

                                chart.data = data
                            }
                        } else {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.INVISIBLE
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).text =
                                itemObjeto.msgBackground
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility =
                                View.VISIBLE
                        }
                    }
                    // Same twelve-month bar chart as Clientes Atendidos, fed by cidadesAtendidas
                    // and drawn in blue.
                    6 -> { //Cidades Atendidas
                        if (cidadesAtendidas?.isNullOrEmpty() == false) {
                            mLayout.findViewById<TextView>(R.id.textViewDashTitulo).text =
                                "${itemObjeto.titulo} - ${periodoMin.get(Calendar.YEAR)}"
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.VISIBLE

                            val chart = BarChart(mContext)
                            chart.setMinOffset(0f)
                            chart.setExtraTopOffset(8f)
                            chart.setNoDataText(mContext.getString(R.string.nenhum_dado_encontrado))
                            chart.description.isEnabled = false
                            chart.setDrawBarShadow(false)
                            chart.isHighlightFullBarEnabled = false
                            chart.legend.setCustom(arrayOf())

                            val layoutParams = ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            layoutParams.setMargins(16, 0, 16, 16)

                            chart.layoutParams = layoutParams

                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).addView(chart)

                            val xAxis: XAxis = chart.xAxis
                            xAxis.position = XAxis.XAxisPosition.BOTH_SIDED
                            xAxis.granularity = 1F
                            xAxis.isGranularityEnabled = true
                            xAxis.valueFormatter = IndexAxisValueFormatter(months)

                            xAxis.spaceMax = 1f
                            xAxis.spaceMin = 1f

                            if (cidadesAtendidas?.isNotEmpty() == true) {
                                val cidadesAtendidas = cidadesAtendidas!!

                                val dados = ArrayList<BarEntry>()

                                months.forEachIndexed { index, mes ->
                                    val achei =
                                        cidadesAtendidas.firstOrNull { (index + 1) == it.mes }

                                    if (achei != null) {
                                        dados.add(BarEntry(index.toFloat(), achei.qtd.toFloat()))
                                    } else {
                                        dados.add(BarEntry(index.toFloat(), 0.toFloat()))
                                    }

                                }

                                val set1 = BarDataSet(dados, " ")
                                // Only the bar color differs from the other monthly charts.
                                set1.colors =
                                    arrayListOf(
                                        ContextCompat.getColor(
                                            mContext,
                                            R.color.azulConcluido
                                        )
                                    )
                                set1.valueTextColors =
                                    arrayListOf(
                                        ContextCompat.getColor(
                                            mContext,
                                            R.color.colorAccent
                                        )
                                    )
                                set1.valueTextSize = 10f
                                set1.axisDependency = YAxis.AxisDependency.LEFT

                                val data = BarData(set1)
                                data.barWidth = 0.8f

                                chart.data = data
                            }
                        } else {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.INVISIBLE
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).text =
                                itemObjeto.msgBackground
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility =
                                View.VISIBLE
                        }
                    }
                    // Horizontal ranking chart of the top customers, built like the sub-region
                    // chart, including the same height rule of 80 px per bar beyond six.
                    7 -> { //Maiores Clientes
                        // Needs at least two customers; a single customer shows the fallback
                        // message.
                        if (maioresClientes != null && maioresClientes!!.size > 1) {
                            // Reversed copy; the stored list keeps its order, and the legend is
                            // reversed back to that order further down.
                            val cliDados = maioresClientes!!.reversed()

                            var heightView =
                                mLayout.findViewById<FrameLayout>(R.id.viewGraph).width

                            if (cliDados.size > 6) {
                                heightView += (cliDados.size - 6) * 80
                            }

                            val chart = HorizontalBarChart(mContext)
                            chart.setMinOffset(0f)
                            chart.setNoDataText(mContext.getString(R.string.nenhum_dado_encontrado))
                            chart.description.isEnabled = false
                            chart.setDrawBarShadow(false)
                            chart.isHighlightFullBarEnabled = false
                            chart.setExtraTopOffset(8f)

                            val layoutParams = ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                heightView
                            )

                            chart.layoutParams = layoutParams

                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).addView(chart)

                            val xAxis: XAxis = chart.xAxis
                            xAxis.textSize = 8f
                            xAxis.labelCount = cliDados.size
                            xAxis.setDrawAxisLine(true)
                            xAxis.setDrawLabels(true)
                            xAxis.granularity = 1F
                            xAxis.isGranularityEnabled = true
                            xAxis.valueFormatter =
                                IndexAxisValueFormatter(ArrayList<String?>().apply {
                                    cliDados.forEach {
                                        // The axis label prefers fantasia, then razaoSocial, then
                                        // an empty string.
                                        val nomeExibir =
                                            it.fantasia ?: it.razaoSocial ?: ""

                                        // A one-word name is shown whole; a longer one is cut to
                                        // its first and last words, so "Casa Nova Calçados"
                                        // becomes "Casa Calçados".
                                        if (nomeExibir.split(" ").size == 1) {
                                            add(it.fantasia ?: it.razaoSocial ?: "")
                                        } else {
                                            add("${nomeExibir.split(" ").firstOrNull() ?: ""} ${nomeExibir.split(" ").lastOrNull() ?: ""}")
                                        }
                                    }
                                })

                            if (cliDados.isNotEmpty()) {
                                val dados = ArrayList<BarEntry>()
                                val coresTabela = ArrayList<Int>()
                                val nomesLegendas = ArrayList<LegendEntry>()

                                cliDados.forEachIndexed { index, maiorCliente ->

                                    dados.add(
                                        BarEntry(
                                            index.toFloat(),
                                            maiorCliente.qtdTotal.toFloat()
                                        )
                                    )

                                    // The legend uses razaoSocial plus the total, not the shorter
                                    // axis label, so legend and axis can show different names for
                                    // the same customer.
                                    val nomeCategoria =
                                        "${maiorCliente.razaoSocial ?: ""} - ${maiorCliente.qtdTotal}"

                                    val colorCategory = ColorUtils.basedString(nomeCategoria)
                                    val legendeEntry = LegendEntry()
                                    legendeEntry.label = nomeCategoria
                                    legendeEntry.formColor = colorCategory
                                    // Slightly smaller legend swatches (12) than the sub-region
                                    // chart (14).
                                    legendeEntry.formSize = 12F
                                    nomesLegendas.add(legendeEntry)
                                    coresTabela.add(colorCategory)
                                }

                                nomesLegendas.reverse()
                                chart.setExtraBottomOffset(8F)
                                chart.legend.yEntrySpace = 8F
                                chart.legend.isWordWrapEnabled = true
                                chart.legend.verticalAlignment =
                                    Legend.LegendVerticalAlignment.BOTTOM
                                chart.legend.orientation = Legend.LegendOrientation.HORIZONTAL
                                chart.legend.setDrawInside(false)
                                chart.legend.setCustom(nomesLegendas)

                                val set1 = BarDataSet(dados, " ")
                                set1.colors = coresTabela

                                set1.valueTextColors =
                                    arrayListOf(
                                        ContextCompat.getColor(
                                            mContext,
                                            R.color.colorAccent
                                        )
                                    )
                                set1.valueTextSize = 10f
                                set1.axisDependency = YAxis.AxisDependency.LEFT

                                val data = BarData(set1)
                                data.barWidth = 0.8f

                                chart.data = data
                            }
                        } else {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.INVISIBLE
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).text =
                                itemObjeto.msgBackground
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility =
                                View.VISIBLE
                        }
                    }
                    // A vertical list of inflated rows, one per product line, instead of a chart.
                    8 -> { //Linhas Mais Vendidas
                        if (linhaMaisVendidas?.isNullOrEmpty() == false) {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.VISIBLE
                            // The container stacks the rows; the frame only holds this one child.
                            val viewLayout = LinearLayout(mContext)
                            viewLayout.orientation = LinearLayout.VERTICAL
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).addView(viewLayout)

                            linhaMaisVendidas?.forEach {
                                // viewGraph is passed as the parent only so the row's XML layout
                                // params are resolved; attachToRoot is false, and the row is added
                                // to viewLayout afterwards.
                                val linhaView = mLayoutInflater.inflate(
                                    R.layout.fragment_item_linha_mais_vendida,
                                    mLayout.findViewById<FrameLayout>(R.id.viewGraph),
                                    false
                                ) as ConstraintLayout
                                // The inflated params are replaced so each row fills the width and
                                // wraps its own height.
                                linhaView.layoutParams =
                                    ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    )

                                // Null fields fall back to localized "not informed" texts instead
                                // of showing empty cells.
                                linhaView.findViewById<TextView>(R.id.textViewLinhaValor).text =
                                    it.nome ?: mContext.getString(R.string.nao_informado)
                                linhaView.findViewById<TextView>(R.id.textViewFotoValor).text =
                                    it.foto ?: mContext.getString(R.string.modelo_nao_informado)
                                linhaView.findViewById<TextView>(R.id.textViewLinhaQtd).text =
                                    it.qtd.toString()

                                // Items without a link load a fixed default image from the server.
                                val imageUrl = if (it.linkImagem.isNullOrEmpty()) {
                                    "http://server.example:8080/WSLojistas/imagens/nobody.jpg"
                                } else {
                                    it.linkImagem!!
                                }
                                // With syncImage on and a bitmap already stored on the item, that
                                // bitmap is shown directly; otherwise Glide loads the URL, showing
                                // no_photo while loading.
                                if (syncImage && it.bitmap != null) {
                                    linhaView.findViewById<AppCompatImageView>(R.id.imageViewLinha)
                                        .setImageBitmap(it.bitmap)
                                } else {
                                    GlideApp.with(mContext)
                                        .load(imageUrl)
                                        .placeholder(R.drawable.no_photo)
                                        .into(linhaView.findViewById<ImageView>(R.id.imageViewLinha))
                                }

                                viewLayout.addView(linhaView)
                            }
                        } else {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.INVISIBLE
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).text =
                                itemObjeto.msgBackground
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility =
                                View.VISIBLE
                        }
                    }
                    // Same row-list layout as the product-line card, with a reference row that has
                    // no model text.
                    9 -> { //Referencias Mais Vendidas
                        if (referenciasMaisVendidas?.isNullOrEmpty() == false) {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.VISIBLE
                            val viewLayout = LinearLayout(mContext)
                            viewLayout.orientation = LinearLayout.VERTICAL
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).addView(viewLayout)

                            referenciasMaisVendidas?.forEach {
                                val linhaView = mLayoutInflater.inflate(
                                    R.layout.fragment_item_referencia_mais_vendida,
                                    mLayout.findViewById<FrameLayout>(R.id.viewGraph),
                                    false
                                ) as ConstraintLayout
                                linhaView.layoutParams =
                                    ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    )

                                linhaView.findViewById<TextView>(R.id.textViewReferenciaValor).text =
                                    it.nome ?: mContext.getString(R.string.nao_informado)
                                linhaView.findViewById<TextView>(R.id.textViewReferenciaQtd).text =
                                    it.qtd.toString()

                                // Unlike the product-line card, a missing link becomes an empty
                                // string that is passed to Glide, with no_photo as the
                                // placeholder.
                                val imageUrl = if (it.linkImagem.isNullOrEmpty()) {
                                    ""
                                } else {
                                    it.linkImagem!!
                                }

                                // Stored bitmaps take priority only when syncImage is on; in every
                                // other case the image goes through Glide.
                                if (syncImage && it.bitmap != null) {
                                    linhaView.findViewById<AppCompatImageView>(R.id.imageViewReferencia)
                                        .setImageBitmap(it.bitmap)
                                } else {
                                    GlideApp.with(mContext)
                                        .load(imageUrl)
                                        .placeholder(R.drawable.no_photo)
                                        .into(linhaView.findViewById<ImageView>(R.id.imageViewReferencia))
                                }

                                viewLayout.addView(linhaView)
                            }
                        } else {
                            mLayout.findViewById<FrameLayout>(R.id.viewGraph).visibility =
                                View.INVISIBLE
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).text =
                                itemObjeto.msgBackground
                            mLayout.findViewById<TextView>(R.id.textViewMsgBackground).visibility =
                                View.VISIBLE
                        }
                    }
                }
            }

            // Click and long-click handlers are reset on every bind, because a recycled holder
            // would otherwise keep the handlers of the other mode.
            if (compartilhar) {
                // In share mode the long press is removed, so only a tap changes the selection.
                mLayout.setOnLongClickListener(null)
                mLayout.findViewById<AppCompatImageView>(R.id.checkboxDash).visibility = View.VISIBLE

                // The checkbox icon reflects whether a copy with this card's id is already
                // selected.
                val checkIndex =
                    mObjetoDashboardSelecionados.indexOfFirst { it.id == itemObjeto.id }

                if (checkIndex == -1) {
                    mLayout.findViewById<AppCompatImageView>(R.id.checkboxDash).setImageDrawable(
                        AppCompatResources.getDrawable(mContext, R.drawable.ic_unchecked)
                    )
                } else {
                    mLayout.findViewById<AppCompatImageView>(R.id.checkboxDash).setImageDrawable(
                        AppCompatResources.getDrawable(mContext, R.drawable.ic_checked)
                    )
                }

                // Tap toggles the selection; cards still loading are refused with a waiting
                // message.
                mLayout.setOnClickListener {
                    // Loading cards would capture a spinner instead of data, so they cannot be
                    // selected.
                    if (!itemObjeto.carregando) {
                        val idxObjSel =
                            mObjetoDashboardSelecionados.indexOfFirst { it.id == itemObjeto.id }

                        if (idxObjSel == -1) {
                            // A copy is stored so the bitmap can be attached without touching the
                            // live list entry.
                            val objCopia = itemObjeto.copy()
                            mLayout.findViewById<AppCompatImageView>(R.id.checkboxDash)
                                .setImageDrawable(
                                    AppCompatResources.getDrawable(
                                        mContext,
                                        R.drawable.ic_checked
                                    )
                                )
                            // The checkbox is hidden before the snapshot so it does not appear in
                            // the shared image, then shown again right after.
                            mLayout.findViewById<AppCompatImageView>(
                                R.id.checkboxDash
                            ).visibility =
                                View.GONE
                            // Captures the card at its current on-screen size; may be null when
                            // the capture fails.
                            objCopia.bitmap = geraBitmap(mLayout)
                            mLayout.findViewById<AppCompatImageView>(
                                R.id.checkboxDash
                            ).visibility =
                                View.VISIBLE
                            // Appended at the end, so the selection order follows tap order.
                            mObjetoDashboardSelecionados.add(objCopia)
                        } else {
                            mLayout.findViewById<AppCompatImageView>(R.id.checkboxDash)
                                .setImageDrawable(
                                    AppCompatResources.getDrawable(
                                        mContext,
                                        R.drawable.ic_unchecked
                                    )
                                )
                            // The selected copy is removed by the index found through matching
                            // ids.
                            mObjetoDashboardSelecionados.removeAt(idxObjSel)
                        }

                        // The listener first gets the card's own position value, then the new
                        // selection size.
                        onClickItemListener?.notifyItem(itemObjeto.position)
                        onClickItemListener?.selectItem(mObjetoDashboardSelecionados.size)
                    } else {
                        onClickItemListener?.showAlert(mContext.getString(R.string.aguarde_item_carregar))
                    }
                }
            } else {
                // Outside share mode taps do nothing and the checkbox is hidden.
                mLayout.setOnClickListener(null)
                mLayout.findViewById<AppCompatImageView>(R.id.checkboxDash).visibility = View.GONE
            }

            // Outside share mode a long press starts a selection by adding this card.
            if (!compartilhar) {
                // Each long press appends another copy; the selection is not checked for an
                // existing entry with the same id here.
                mLayout.setOnLongClickListener {
                    if (!itemObjeto.carregando) {
                        val objCopia = itemObjeto.copy()
                        mLayout.findViewById<AppCompatImageView>(
                            R.id.checkboxDash
                        ).visibility =
                            View.GONE
                        // Same capture sequence as in share mode: hide the checkbox, draw the card
                        // to a bitmap, show the checkbox again.
                        objCopia.bitmap = geraBitmap(mLayout)
                        mLayout.findViewById<AppCompatImageView>(
                            R.id.checkboxDash
                        ).visibility =
                            View.VISIBLE
                        // The count passed to longClick includes this new copy.
                        mObjetoDashboardSelecionados.add(objCopia)

                        onClickItemListener?.longClick(mObjetoDashboardSelecionados.size)
                    } else {
                        onClickItemListener?.showAlert(mContext.getString(R.string.aguarde_item_carregar))
                    }

                    // Returning true consumes the long press, so no ordinary click is delivered
                    // afterwards.
                    true
                }
            }
        }
    }

    /**
     * One decimal with a dot separator regardless of the device locale, e.g. 3.14159 gives "3.1".
     */
    private fun getValue(doubleValue: Double): String {
        return String.format(Locale.US, "%.1f", doubleValue)
    }

    /**
     * Holds the card's root layout; the children are looked up with findViewById on every bind.
     */
    class ObjetoViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout: ConstraintLayout = layout
    }

    /**
     * Holds the header's root layout, looked up the same way.
     */
    class HeaderViewHolder(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val mLayout: ConstraintLayout = layout
    }

    /**
     * Draws a view into a new bitmap of its current width and height; the result is null when
     * creation or drawing throws.
     */
    private fun geraBitmap(viewPrint: View): Bitmap? {
        var returnedBitmap: Bitmap? = null

        try {
            // Bitmap.createBitmap throws for a zero width or height, so a view that has not been
            // laid out yet ends in the catch block and returns null.
            returnedBitmap = Bitmap.createBitmap(
                viewPrint.width,
                viewPrint.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(returnedBitmap)
            // White background first, so transparent parts of the card come out white instead of
            // transparent in the shared image.
            canvas.drawColor(Color.WHITE)
            viewPrint.draw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
            returnedBitmap = null
        }

        return returnedBitmap
    }

    /**
     * Schedules one trocaPeriodo call 1000 ms from now on a new Timer; the header buttons call
     * stopTimerReload first, so only one timer is pending at a time.
     */
    fun startTimerReload() {
        timerReload = Timer()
        // The task runs once on the Timer's own background thread, not on the main thread.
        timerReload?.schedule(object : TimerTask() {
            override fun run() {
                onClickItemListener?.trocaPeriodo()
            }
        }, 1000)
    }

    /**
     * Cancels any pending reload and drops the reference; this is harmless when no timer is
     * scheduled.
     */
    fun stopTimerReload() {
        // A cancelled Timer cannot schedule again, which is why startTimerReload always creates a
        // new one.
        timerReload?.cancel()
        timerReload = null
    }
}
