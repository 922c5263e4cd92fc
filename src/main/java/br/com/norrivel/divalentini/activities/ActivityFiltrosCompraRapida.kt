/*
 * Lets the user pick filters for a product search: a title text, one of five fixed price ranges,
 * one campaign and any number of categories. It returns them to the caller as a result Intent.
 * onCreate fills the form from the launching Intent's extras and starts two AsyncTasks that load
 * campaigns and categories through the DAOs. Those tasks build the radio buttons and checkboxes
 * and pre-check those named in the same extras. filtrar reads the widgets back into extras under
 * the same keys and closes with "acao" set to "FILTRAR", while limparFiltros closes with only
 * "LIMPAR". Each section has a header that collapses it and an indicator view that is shown only
 * while something in that section is selected.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.CampanhaDAO
import br.com.norrivel.divalentini.dao.CategoriaCompraRapidaDao
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Campanha
import br.com.norrivel.divalentini.model.CategoriaCompraRapida

import kotlinx.android.synthetic.main.activity_filtros_compra_rapida.*

import java.lang.ref.WeakReference

class ActivityFiltrosCompraRapida : AppCompatActivity() {

    /**
     * Id of the price RadioButton picked by the previous click, or -1 when none is picked. A
     * RadioGroup cannot uncheck by tapping, so the price click listeners compare against this
     * value to turn a second tap on the same option into a clear.
     */
    var oldIdPrecoSelecionado = -1
    /**
     * Same role as oldIdPrecoSelecionado, but for the campaign radio buttons built in
     * CarregaCampanhasAsync. It is also preset there when the Intent names a campaign, so the
     * first tap on that preselected option clears it.
     */
    var oldIdCampanhaSelecionado = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filtros_compra_rapida)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        btnProntoFiltrar.setOnClickListener { filtrar() }
        btnLimparFiltros.setOnClickListener { limparFiltros() }

        // Each header toggles its section: it is shown with the arrow at 0 degrees and hidden with
        // the arrow at 90 degrees. The content's current visibility decides which way the toggle
        // goes, so no extra state is kept.
        layoutContainerHeaderCampanha.setOnClickListener {
            if (radioGroupCampanhas.visibility == View.GONE) {
                radioGroupCampanhas.visibility = View.VISIBLE
                imageViewArrowCampanha.rotation = 0f
            } else {
                radioGroupCampanhas.visibility = View.GONE
                imageViewArrowCampanha.rotation = 90f
            }
        }

        layoutContainerHeaderPreco.setOnClickListener {
            if (radioGroupPreco.visibility == View.GONE) {
                radioGroupPreco.visibility = View.VISIBLE
                imageViewArrowPreco.rotation = 0f
            } else {
                radioGroupPreco.visibility = View.GONE
                imageViewArrowPreco.rotation = 90f
            }
        }

        layoutContainerCategorias.setOnClickListener {
            if (linearLayoutCkCategorias.visibility == View.GONE) {
                linearLayoutCkCategorias.visibility = View.VISIBLE
                imageViewArrowCategorias.rotation = 0f
            } else {
                linearLayoutCkCategorias.visibility = View.GONE
                imageViewArrowCategorias.rotation = 90f
            }
        }

        // Fires for user picks and also for clearCheck, which reports -1. Because of that, the
        // indicator also hides when the unselect-on-second-tap logic clears the group.
        radioGroupCampanhas.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == -1)
                viewIndicadorCampanha.visibility = View.GONE
            else
                viewIndicadorCampanha.visibility = View.VISIBLE
        }

        radioGroupPreco.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == -1)
                viewIndicadorPreco.visibility = View.GONE
            else
                viewIndicadorPreco.visibility = View.VISIBLE
        }

        // Clicking the already selected price option unchecks it
        radioButton0para49.setOnClickListener {
            // A click has already checked the button when this runs. If its id equals the stored
            // one, this is a repeat tap, so the group is cleared and the stored id reset.
            // Otherwise the id is remembered for the next tap. Example: tap 0–49, stored id
            // becomes that id. Tap it again, the ids match, and the group clears back to -1.
            if (radioButton0para49.isChecked) {
                if (radioButton0para49.id == oldIdPrecoSelecionado) {
                    oldIdPrecoSelecionado = -1
                    viewIndicadorPreco.visibility = View.GONE
                    radioGroupPreco.clearCheck()
                } else {
                    oldIdPrecoSelecionado = radioButton0para49.id
                }
            }
        }
        // Same repeat-tap logic as the first price option. Each of the five buttons needs its own
        // listener because the stored id is shared across all of them.
        radioButton50para99.setOnClickListener {
            if (radioButton50para99.isChecked) {
                if (radioButton50para99.id == oldIdPrecoSelecionado) {
                    oldIdPrecoSelecionado = -1
                    viewIndicadorPreco.visibility = View.GONE
                    radioGroupPreco.clearCheck()
                } else {
                    oldIdPrecoSelecionado = radioButton50para99.id
                }
            }
        }
        radioButton100para199.setOnClickListener {
            if (radioButton100para199.isChecked) {
                if (radioButton100para199.id == oldIdPrecoSelecionado) {
                    oldIdPrecoSelecionado = -1
                    viewIndicadorPreco.visibility = View.GONE
                    radioGroupPreco.clearCheck()
                } else {
                    oldIdPrecoSelecionado = radioButton100para199.id
                }
            }
        }
        radioButton200para299.setOnClickListener {
            if (radioButton200para299.isChecked) {
                if (radioButton200para299.id == oldIdPrecoSelecionado) {
                    oldIdPrecoSelecionado = -1
                    viewIndicadorPreco.visibility = View.GONE
                    radioGroupPreco.clearCheck()
                } else {
                    oldIdPrecoSelecionado = radioButton200para299.id
                }
            }
        }
        radioButton300para399.setOnClickListener {
            if (radioButton300para399.isChecked) {
                if (radioButton300para399.id == oldIdPrecoSelecionado) {
                    oldIdPrecoSelecionado = -1
                    viewIndicadorPreco.visibility = View.GONE
                    radioGroupPreco.clearCheck()
                } else {
                    oldIdPrecoSelecionado = radioButton300para399.id
                }
            }
        }

        val extras = intent

        // Pre-fills the title search with the text the caller sent back from an earlier filtering.
        if (extras.hasExtra("texto_pesquisa")) {
            editTextPesquisaTitulo.setText(extras.getStringExtra("texto_pesquisa"))
        }

        // A price range is restored only when both bounds are present. A lone bound is ignored.
        if (extras.hasExtra("menor_preco") && extras.hasExtra("maior_preco")) {
            val menorPreco = extras.getFloatExtra("menor_preco", 0f)
            val maiorPreco = extras.getFloatExtra("maior_preco", 0f)

            // The bounds are matched by exact float equality against the same literals filtrar
            // writes. For example, 100f and 199.99f map to radioButton100para199, while a pair
            // such as 100f and 200f matches nothing.
            val checkedId =
                    when {
                        menorPreco == 0f && maiorPreco == 49.99f -> R.id.radioButton0para49
                        menorPreco == 50f && maiorPreco == 99.99f -> R.id.radioButton50para99
                        menorPreco == 100f && maiorPreco == 199.99f -> R.id.radioButton100para199
                        menorPreco == 200f && maiorPreco == 299.99f -> R.id.radioButton200para299
                        menorPreco == 300f && maiorPreco == 399.99f -> R.id.radioButton300para399
                        else -> -1
                    }

            // An unmatched pair leaves the group unchecked. Setting oldIdPrecoSelecionado for a
            // matched pair makes the first tap on that restored option clear it.
            if (checkedId != -1) {
                radioGroupPreco.check(checkedId)
                viewIndicadorPreco.visibility = View.VISIBLE
                oldIdPrecoSelecionado = checkedId
            }
        }

        // Both loads run off the main thread and fill the lists later. If filtrar runs before they
        // finish, no campaign is selected and the category list is whatever the container holds at
        // that moment.
        CarregaCampanhasAsync(this).execute()
        CarregaCategoriasAsync(this).execute()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Closing through the Up arrow sets no result, so the caller receives RESULT_CANCELED and
        // no filter extras.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the FILTRAR result from the current widget state, returns it with RESULT_OK and
     * closes the screen. A filter the user left empty is sent as a missing extra rather than as a
     * default value, except for "texto_pesquisa" and "categorias".
     */
    private fun filtrar() {
        val data = Intent()
        data.putExtra("acao", "FILTRAR")
        data.putExtra("texto_pesquisa", editTextPesquisaTitulo.text?.toString())

        // checkedRadioButtonId is -1 when nothing in the group is checked, so neither lookup below
        // adds anything in that case.
        val checkedIdPreco = radioGroupPreco.checkedRadioButtonId
        val checkedIdCampanha = radioGroupCampanhas.checkedRadioButtonId
        val ckIdCategorias = arrayListOf<Int>()

        // The bounds written here are the ones onCreate matches when it restores the selection.
        // Without a checked range, "menor_preco" and "maior_preco" are left out entirely.
        when (checkedIdPreco) {
            R.id.radioButton0para49 -> {
                data.putExtra("menor_preco", 0f)
                data.putExtra("maior_preco", 49.99f)
            }

            R.id.radioButton50para99 -> {
                data.putExtra("menor_preco", 50f)
                data.putExtra("maior_preco", 99.99f)
            }

            R.id.radioButton100para199 -> {
                data.putExtra("menor_preco", 100f)
                data.putExtra("maior_preco", 199.99f)
            }

            R.id.radioButton200para299 -> {
                data.putExtra("menor_preco", 200f)
                data.putExtra("maior_preco", 299.99f)
            }

            R.id.radioButton300para399 -> {
                data.putExtra("menor_preco", 300f)
                data.putExtra("maior_preco", 399.99f)
            }
        }

        // The campaign's full Long id is read back from the tag. The view id only holds its Int
        // conversion.
        if (checkedIdCampanha != -1) {
            val radioButton = radioGroupCampanhas.findViewById<RadioButton>(checkedIdCampanha)
            data.putExtra("id_campanha", radioButton.tag as Long)
        }

        // Each child is cast to CheckBox and its Long tag is narrowed to Int. Any exception in the
        // loop skips "categorias" and shows a toast, but the result below is still sent.
        try {
            for (v in linearLayoutCkCategorias.children) {
                val checkBox = v as CheckBox

                if (checkBox.isChecked)
                    ckIdCategorias.add((checkBox.tag as Long).toInt())
            }

            data.putExtra("categorias", ckIdCategorias)
        } catch (ex: Exception) {
            ex.printStackTrace()
            Toast.makeText(applicationContext, ex.localizedMessage, Toast.LENGTH_LONG).show()
        }

        // Runs whether or not the category loop failed, so the caller always receives RESULT_OK
        // with at least "acao" and "texto_pesquisa".
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Returns only "acao" = "LIMPAR" with RESULT_OK. No filter extras are included, so the caller
     * decides what clearing means.
     */
    private fun limparFiltros() {
        val data = Intent()
        data.putExtra("acao", "LIMPAR")
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Loads campaigns on a background thread and builds one RadioButton per campaign. It shows a
     * text line instead when the list is empty, the DAO reports a failure, or building throws.
     */
    private class CarregaCampanhasAsync(activityRef: ActivityFiltrosCompraRapida) :
            AsyncTask<Any, Any, TranslateMessage?>() {
        /**
         * Held weakly so the task does not keep a finished activity alive. Each phase re-reads it
         * and does nothing once it is gone.
         */
        private val ref: WeakReference<ActivityFiltrosCompraRapida> = WeakReference(activityRef)

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = ref.get()

            if (activity != null) {
                activity.progressBarHeaderCampanhas.visibility = View.VISIBLE
            }
        }

        /**
         * The DAO call gets the application context, not the activity. A null return means the
         * activity was already gone.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = ref.get()

            return if (activity != null) CampanhaDAO.getCampanhas(activity.applicationContext)
            else null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val activity = ref.get()

            // With no activity or no result there is nothing to update, and the progress bar is
            // left as it was.
            if (activity == null || result == null) return

            // A codigo of 0 takes the list path, where obj is cast to the campaign list. Any other
            // value shows the result's mensagem.
            if (result.codigo == 0) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val campanhas = result.obj as ArrayList<Campanha>

                    // An empty list puts a message in the campaign container instead of radio
                    // buttons, and stops early after hiding the progress bar.
                    if (campanhas.size == 0) {
                        val tv = TextView(activity.applicationContext)
                        tv.setText(R.string.nenhuma_campanha_encontrada)
                        tv.setTextColor(
                                ContextCompat.getColor(
                                        activity.applicationContext,
                                        R.color.colorEscuroAtenuado
                                )
                        )
                        val paramsTv =
                                LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                        // topMargin is in raw pixels, so this gap is 8 px at every screen density.
                        paramsTv.topMargin = 8
                        tv.layoutParams = paramsTv

                        activity.layoutContainerCampanhas.addView(tv)
                        activity.progressBarHeaderCampanhas.visibility = View.GONE

                        return
                    }

                    val extras = activity.intent
                    // -1 stands for "no campaign sent". It is checked before comparing so it can
                    // never select anything.
                    val idCampanhaIntent = extras.getLongExtra("id_campanha", -1)
                    val layoutInflater = activity.layoutInflater
                    var hasCheckedCampanha = false

                    for (campanha in campanhas) {
                        val radioButton =
                                layoutInflater.inflate(
                                                R.layout.fragment_radiobutton_trb,
                                                activity.radioGroupCampanhas,
                                                false
                                        )
                                        as
                                        RadioButton

                        // The view id is the campaign id truncated to Int, so check() below must
                        // use the same toInt() conversion to find the button.
                        radioButton.id = campanha.idCampanha.toInt()
                        radioButton.tag = campanha.idCampanha
                        radioButton.text = campanha.titulo

                        // Clicking the already selected campaign unchecks it
                        radioButton.setOnClickListener {
                            // Unlike the price buttons, this listener does not test isChecked. A
                            // tap on the remembered id clears the group, and any other tap becomes
                            // the new remembered id.
                            if (activity.oldIdCampanhaSelecionado == radioButton.id) {
                                activity.oldIdCampanhaSelecionado = -1
                                activity.viewIndicadorCampanha.visibility = View.GONE
                                activity.radioGroupCampanhas.clearCheck()
                            } else {
                                activity.oldIdCampanhaSelecionado = radioButton.id
                            }
                        }

                        // Remembers the preselected campaign so the first tap on it clears it.
                        // Only a flag is set here because the button is not yet in the group.
                        if (idCampanhaIntent != -1L && idCampanhaIntent == campanha.idCampanha) {
                            activity.oldIdCampanhaSelecionado = radioButton.id
                            hasCheckedCampanha = true
                        }

                        activity.radioGroupCampanhas.addView(radioButton)
                    }

                    // Checking happens after the loop because RadioGroup.check needs the button to
                    // already be a child of the group.
                    if (hasCheckedCampanha) {
                        activity.radioGroupCampanhas.check(idCampanhaIntent.toInt())
                        activity.viewIndicadorCampanha.visibility = View.VISIBLE
                    }

                    activity.progressBarHeaderCampanhas.visibility = View.GONE
                } catch (ex: Exception) {
                    // A bad cast or a build error shows the exception message in the campaign
                    // container. Buttons added before the failure stay in place.
                    ex.printStackTrace()

                    activity.progressBarHeaderCampanhas.visibility = View.GONE

                    val tv = TextView(activity.applicationContext)
                    tv.text = ex.localizedMessage
                    tv.setTextColor(
                            ContextCompat.getColor(
                                    activity.applicationContext,
                                    R.color.colorEscuroAtenuado
                            )
                    )
                    val paramsTv =
                            LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                    paramsTv.topMargin = 8
                    tv.layoutParams = paramsTv

                    activity.layoutContainerCampanhas.addView(tv)
                }
            } else {
                // A non-zero codigo hides the progress bar and shows the DAO's message text in
                // place of the list.
                activity.progressBarHeaderCampanhas.visibility = View.GONE
                val tv = TextView(activity.applicationContext)
                tv.text = result.mensagem
                tv.setTextColor(
                        ContextCompat.getColor(
                                activity.applicationContext,
                                R.color.colorEscuroAtenuado
                        )
                )
                val paramsTv =
                        LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                paramsTv.topMargin = 8
                tv.layoutParams = paramsTv

                activity.layoutContainerCampanhas.addView(tv)
            }
        }
    }

    /**
     * Same flow as CarregaCampanhasAsync, but it builds one CheckBox per category, allows several
     * to be pre-checked, and keeps the category indicator in step through
     * validaIndicadorCategoria.
     */
    private class CarregaCategoriasAsync(activityRef: ActivityFiltrosCompraRapida) :
            AsyncTask<Any, Any, TranslateMessage?>() {
        private val ref: WeakReference<ActivityFiltrosCompraRapida> = WeakReference(activityRef)

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = ref.get()

            if (activity != null) {
                activity.progressBarHeaderCategorias.visibility = View.VISIBLE
                // Clears the checkbox container before loading, so a rerun of the task does not
                // add a second copy of the list.
                activity.linearLayoutCkCategorias.removeAllViews()
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = ref.get()

            return if (activity != null)
                    CategoriaCompraRapidaDao.getCategorias(activity.applicationContext)
            else null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val activity = ref.get()

            if (activity == null || result == null) return

            if (result.codigo == 0) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val categorias = result.obj as ArrayList<CategoriaCompraRapida>

                    if (categorias.size == 0) {
                        val tv = TextView(activity.applicationContext)
                        tv.setText(R.string.nenhuma_categoria_encontrada)
                        tv.setTextColor(
                                ContextCompat.getColor(
                                        activity.applicationContext,
                                        R.color.colorEscuroAtenuado
                                )
                        )
                        val paramsTv =
                                LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                        paramsTv.topMargin = 8
                        tv.layoutParams = paramsTv

                        activity.linearLayoutCkCategorias.addView(tv)
                        activity.progressBarHeaderCategorias.visibility = View.GONE

                        return
                    }

                    val layoutInflater = activity.layoutInflater
                    val extras = activity.intent
                    // Null when the caller sent no categories, and in that case every box starts
                    // unchecked.
                    val checkedCategorias = extras.getIntegerArrayListExtra("categorias")
                    var hasCheckedCategoria = false

                    for (categoria in categorias) {
                        val ck =
                                layoutInflater.inflate(
                                        R.layout.fragment_checkbox_trb,
                                        activity.linearLayoutCkCategorias,
                                        false
                                ) as
                                        CheckBox

                        ck.tag = categoria.idCategoria
                        ck.text = categoria.titulo

                        // The incoming ids are Ints, so the category's Long id is narrowed before
                        // the lookup. For example, a category with id 7 is checked when the list
                        // holds 7.
                        if (checkedCategorias != null &&
                                        checkedCategorias.isNotEmpty() &&
                                        checkedCategorias.contains(categoria.idCategoria.toInt())
                        ) {
                            hasCheckedCategoria = true
                            ck.isChecked = true
                        } else {
                            ck.isChecked = false
                        }

                        // The listener is attached after isChecked is set, so pre-checking does
                        // not call it. The indicator for preselected categories comes from
                        // hasCheckedCategoria instead.
                        ck.setOnCheckedChangeListener { _, _ ->
                            activity.validaIndicadorCategoria()
                        }

                        activity.linearLayoutCkCategorias.addView(ck)
                    }

                    // Shows the indicator only if at least one category was pre-checked from the
                    // Intent. Otherwise it keeps its layout state.
                    if (hasCheckedCategoria)
                            activity.viewIndicadorCategorias.visibility = View.VISIBLE

                    activity.progressBarHeaderCategorias.visibility = View.GONE
                } catch (ex: Exception) {
                    // Shows the exception message inside the checkbox container. filtrar and
                    // validaIndicadorCategoria later meet this TextView when they cast the
                    // container's children.
                    ex.printStackTrace()

                    activity.progressBarHeaderCategorias.visibility = View.GONE

                    val tv = TextView(activity.applicationContext)
                    tv.text = ex.localizedMessage
                    tv.setTextColor(
                            ContextCompat.getColor(
                                    activity.applicationContext,
                                    R.color.colorEscuroAtenuado
                            )
                    )
                    val paramsTv =
                            LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                    paramsTv.topMargin = 8
                    tv.layoutParams = paramsTv

                    activity.linearLayoutCkCategorias.addView(tv)
                }
            } else {
                // A non-zero codigo shows the DAO's message text where the checkboxes would go.
                activity.progressBarHeaderCategorias.visibility = View.GONE

                val tv = TextView(activity.applicationContext)
                tv.text = result.mensagem
                tv.setTextColor(
                        ContextCompat.getColor(
                                activity.applicationContext,
                                R.color.colorEscuroAtenuado
                        )
                )
                val paramsTv =
                        LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                paramsTv.topMargin = 8
                tv.layoutParams = paramsTv

                activity.linearLayoutCkCategorias.addView(tv)
            }
        }
    }

    /**
     * Shows the category indicator while any checkbox is checked and hides it otherwise. It stops
     * at the first checked box.
     */
    private fun validaIndicadorCategoria() {
        var temCategoriaMarcada = false

        try {
            for (v in linearLayoutCkCategorias.children) {
                // A child that is not a CheckBox, such as the message TextView added by the
                // loader, throws here. The indicator then reflects only the boxes checked before
                // that child.
                val checkBox = v as CheckBox

                if (checkBox.isChecked) {
                    temCategoriaMarcada = true
                    break
                }
            }
        } catch (ex: Exception) {
            // A failure is only logged, and the indicator still updates from whatever was found
            // before the throw.
            ex.printStackTrace()
        }

        if (temCategoriaMarcada) viewIndicadorCategorias.visibility = View.VISIBLE
        else viewIndicadorCategorias.visibility = View.GONE
    }
}
