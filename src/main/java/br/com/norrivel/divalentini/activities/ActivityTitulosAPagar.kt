/*
 * Lists the logged-in user's titles to pay and lets them filter the list and open a boleto PDF for
 * one title. Titles load on a background thread through TituloDAO, using the user id from the
 * "properties_keys" preferences and the current period filter, and every result is applied to the
 * views inside runOnUiThread. The search menu item opens a dialog that fetches the user's stores
 * in the background and builds one checkbox per store. Confirming the dialog saves the chosen
 * period and stores into the `periodo` and `lojas` fields and reloads the list for those store
 * ids. Tapping a title checks storage permissions and then hands the title id to BoletoDAO,
 * opening the returned file in ActivityPDFViewer.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterTitulosAPagar
import br.com.norrivel.divalentini.dao.BoletoDAO
import br.com.norrivel.divalentini.dao.EmpresaDAO
import br.com.norrivel.divalentini.dao.TituloDAO
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Titulo

class ActivityTitulosAPagar : AppCompatActivity(), RecyclerViewAdapterTitulosAPagar.OnItemClickListener {

    /**
     * Created in onCreate before the first load, so the background callbacks below can rely on it
     * being set.
     */
    private var adapter: RecyclerViewAdapterTitulosAPagar? = null
    /**
     * Stores checked when the filter dialog was last confirmed; reopening the dialog uses these
     * ids to pre-check the matching checkboxes.
     */
    private val lojas: ArrayList<Empresa> = ArrayList()
    private var periodo = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titulos_apagar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<RecyclerView>(R.id.recyclerViewTitulosAPagar).layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewTitulosAPagar).setHasFixedSize(true)

        // The click listener is set before the adapter is attached, so the first rows shown
        // already report taps to onItemClick.
        adapter = RecyclerViewAdapterTitulosAPagar(this)
        adapter!!.setOnItemClickListener(this)

        findViewById<RecyclerView>(R.id.recyclerViewTitulosAPagar).adapter = adapter

        // The first load passes no store ids (ljs is null) and uses the default period 0.
        carregaTitulos()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_titulos_a_pagar, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.btn_pesquisar -> carregaPesquisar()
        }
        // Calls super even for the handled ids, so the result is whatever the superclass returns.
        return super.onOptionsItemSelected(item)
    }

    private fun carregaPesquisar() {
        val builder = AlertDialog.Builder(this)
        // Stays null until the store fetch succeeds, so the listener and the confirm handler below
        // do nothing with it until then.
        var checkBoxes : ArrayList<CheckBox>? = null
        var ckListener : CompoundButton.OnCheckedChangeListener? = null
        builder.setTitle(R.string.filtrar_por_lojas)

        val modalContent = layoutInflater.inflate(R.layout.fragment_modal_filtro_titulos_a_pagar, null) as ScrollView
        when(periodo){
            0 -> modalContent.findViewById<RadioButton>(R.id.radioButtonTodos).isChecked = true
            7 -> modalContent.findViewById<RadioButton>(R.id.radioButton7Dias).isChecked = true
            15 -> modalContent.findViewById<RadioButton>(R.id.radioButton15Dias).isChecked = true
            30 -> modalContent.findViewById<RadioButton>(R.id.radioButton30Dias).isChecked = true
            60 -> modalContent.findViewById<RadioButton>(R.id.radioButton60Dias).isChecked = true
            else -> modalContent.findViewById<RadioButton>(R.id.radioButtonTodos).isChecked = true
        }

        // Applies the master box state to every store box, and each of those fires its own
        // listener; when unchecking, that listener finds the master already unchecked and leaves
        // it alone.
        ckListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            checkBoxes?.let {
                for (checkBox in it) {
                    checkBox.isChecked = isChecked
                }
            }
        }
        modalContent.findViewById<CheckBox>(R.id.ckSelecionarLojas).setOnCheckedChangeListener (ckListener)

        builder.setView(modalContent)

        builder.setPositiveButton(R.string.filtrar){ _, _ ->
            val idPeriodo = modalContent.findViewById<RadioGroup>(R.id.radioGroupPeriodo).checkedRadioButtonId
            // If no radio button is checked, none of these ids match and `periodo` keeps its
            // previous value.
            when(idPeriodo){
                R.id.radioButtonTodos -> periodo = 0
                R.id.radioButton7Dias -> periodo = 7
                R.id.radioButton15Dias -> periodo = 15
                R.id.radioButton30Dias -> periodo = 30
                R.id.radioButton60Dias -> periodo = 60
            }

            var aux = false
            // The previous selection is discarded even when nothing ends up checked, so confirming
            // with no stores still clears `lojas` (and has already updated `periodo`).
            lojas.clear()
            checkBoxes?.let {
                for (checkBox in it) {
                    if (checkBox.isChecked) {
                        lojas.add(checkBox.getTag(R.id.obj) as Empresa)
                        aux = true
                    }
                }
            }

            // Store ids are copied into a plain array for the DAO, e.g. checked stores with ids 3
            // and 8 give ljs = [3, 8].
            val ljs = IntArray(lojas.size)
            for (i in ljs.indices) {
                ljs[i] = lojas[i].id
            }

            // `aux` is true only if at least one box was checked; otherwise the list is not
            // reloaded and the user sees a warning instead.
            if (aux) {
                carregaTitulos(ljs)
            } else {
                alert(getString(R.string.nenhuma_loja_selecionada))
            }
        }
        builder.setNegativeButton(R.string.cancelar, null)
        val dialog = builder.create()
        // The dialog is shown before the stores are loaded; the filter area is revealed and the
        // progress bar hidden only after a successful fetch.
        dialog.show()

        val thread = Thread{
            val sharedPreferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
            // A missing user id is sent to the DAO as -1.
            val resultado = EmpresaDAO.getLojas(applicationContext, sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1))
            runOnUiThread {
                // A positive `codigo` is treated as failure: the whole dialog body is hidden, the
                // user message is toasted and any developer message is logged.
                if (resultado.codigo > 0) {
                    modalContent.visibility = View.GONE
                    Toast.makeText(applicationContext, resultado.mensagem, Toast.LENGTH_SHORT).show()
                    if (!TextUtils.isEmpty(resultado.mensagemDesenvolvedor)) {
                        Log.e("[ERRO]", resultado.mensagemDesenvolvedor!!)
                    }
                } else {
                    // If `obj` is not an ArrayList the list is treated as empty, so the dialog
                    // shows no store boxes.
                    val filiais = resultado.obj as? ArrayList<Empresa> ?: ArrayList()
                    checkBoxes = ArrayList()
                    for (empresa in filiais) {
                        val ck = CheckBox(applicationContext)
                        // trimIndent drops the leading and trailing blank lines and the shared
                        // indentation, leaving a two-line label of company name and CNPJ.
                        ck.text = """
                                ${empresa.razaoSocial}
                                ${empresa.cnpj}
                                """.trimIndent()
                        ck.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
                        ck.setTag(R.id.obj, empresa)
                        ck.setPadding(0,5,0,5)
                        // Colors are matched to states in order: checked first, then the empty set
                        // as the default; both use colorAccent, so the tint is the same whether or
                        // not the box is checked.
                        val states = Array(2) { IntArray(1) }
                        states[0] = intArrayOf(android.R.attr.state_checked)
                        states[1] = intArrayOf()
                        CompoundButtonCompat.setButtonTintList(ck, ColorStateList(
                            states, intArrayOf(
                                ContextCompat.getColor(applicationContext, R.color.colorAccent),
                                ContextCompat.getColor(applicationContext, R.color.colorAccent)
                            )
                        ))
                        // A user with exactly one store always gets it pre-checked; otherwise a
                        // box is pre-checked only if its id is among the last confirmed `lojas`.
                        if(filiais.size == 1){
                            ck.isChecked = true
                        }else{
                            for (loja in lojas){
                                if(loja.id == empresa.id){
                                    ck.isChecked =true
                                }
                            }
                        }

                        // Unchecking any store clears the master box with its listener detached,
                        // so ckListener does not fire and uncheck every other store.
                        ck.setOnCheckedChangeListener { buttonView, isChecked ->
                            if(!isChecked){
                                if(modalContent.findViewById<CheckBox>(R.id.ckSelecionarLojas).isChecked){
                                    modalContent.findViewById<CheckBox>(R.id.ckSelecionarLojas).setOnCheckedChangeListener(null)
                                    modalContent.findViewById<CheckBox>(R.id.ckSelecionarLojas).isChecked = false
                                    modalContent.findViewById<CheckBox>(R.id.ckSelecionarLojas).setOnCheckedChangeListener(ckListener)
                                }
                            }
                        }
                        checkBoxes?.add(ck)
                        modalContent.findViewById<LinearLayout>(R.id.linearLayoutLojas).addView(ck)
                    }
                    modalContent.findViewById<RelativeLayout>(R.id.relativeLayoutFiltros).visibility = View.VISIBLE
                    modalContent.findViewById<ProgressBar>(R.id.progressBarModalMeusPedidos).visibility = View.GONE
                }
            }
        }
        thread.start()
    }

    private fun carregaTitulos(ljs: IntArray? = null) {
        // Hides the error text and the list and shows the spinner while the request runs; each
        // branch below hides the spinner again.
        findViewById<TextView>(R.id.textViewInfoError).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewTitulosAPagar).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressBarTitulosAPagar).visibility = View.VISIBLE
        val thread = Thread{
            val sharedPreferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
            // Reads `periodo` from the field at the moment the thread runs, so it uses the value
            // saved by the last confirmed filter.
            val resultado = TituloDAO().getTitulos(applicationContext, sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO,-1), ljs, periodo)
            runOnUiThread {
                // A positive `codigo` means failure; its user message is shown in place of the
                // list.
                if (resultado.codigo > 0) {
                    findViewById<TextView>(R.id.textViewInfoError).text = resultado.mensagem
                    findViewById<TextView>(R.id.textViewInfoError).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBarTitulosAPagar).visibility = View.GONE
                    if (!TextUtils.isEmpty(resultado.mensagemDesenvolvedor)) {
                        Log.e("[ERRO]", resultado.mensagemDesenvolvedor!!)
                    }
                } else {
                    val titulos = resultado.obj as? ArrayList<Titulo> ?: ArrayList()
                    if (titulos.size > 0) {
                        // Replaces the adapter's whole list and redraws it; a previous result is
                        // not merged.
                        adapter?.titulos = titulos
                        adapter?.notifyDataSetChanged()
                        findViewById<RecyclerView>(R.id.recyclerViewTitulosAPagar).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.progressBarTitulosAPagar).visibility = View.GONE
                    } else {
                        // A successful but empty result is shown as the "no titles found" message
                        // rather than an empty list.
                        findViewById<TextView>(R.id.textViewInfoError).text = getString(R.string.nenhum_titulo_encontrado)
                        findViewById<TextView>(R.id.textViewInfoError).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.progressBarTitulosAPagar).visibility = View.GONE
                    }
                }
            }
        }
        thread.start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; the toast tells the user the permission is missing,
        // and the request is not retried.
        if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(applicationContext, R.string.no_sd_permission, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns true on devices below Android M or when both storage permissions are already
     * granted. Otherwise it starts the system request with code 1 and returns false at once,
     * without waiting for the answer, so the user has to tap the title again after granting.
     */
    private fun permissaoEscreverEmDiscoGarantida(): Boolean {
        val permissaoGarantida: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The array is created with empty strings and then filled with the two permission
                // names.
                ActivityCompat.requestPermissions(this, Array(2) {
                    ""
                }.apply {
                    this[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE
                    this[1] = Manifest.permission.READ_EXTERNAL_STORAGE
                }, 1)
                permissaoGarantida = false
            } else {
                permissaoGarantida = true
            }
        } else {
            permissaoGarantida = true
        }
        return permissaoGarantida
    }

    private fun alert(titulo: String, mensagem: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(titulo)
        builder.setMessage(mensagem)
        builder.setPositiveButton(R.string.entendido, null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Short form that uses the "atenção" string as the dialog title.
     */
    private fun alert(mensagem: String) {
        alert(getString(R.string.atencao), mensagem)
    }

    /**
     * Nothing happens on this tap if the permission check had to ask the user.
     */
    override fun onItemClick(titulo: Titulo) {
        if (permissaoEscreverEmDiscoGarantida()) {
            geraBoleto(titulo.id)
        }
    }

    private fun geraBoleto(idTitulo: Long?) {
        // The dialog cannot be cancelled and stays up until the BoletoDAO callback dismisses it,
        // even on failure.
        val p = ProgressDialog(this)
        p.setTitle(getString(R.string.carregando))
        p.setMessage(getString(R.string.baixando_arquivo_aguarde))
        p.setCancelable(false)
        p.show()
        val thread = Thread{
            // The callback switches to the UI thread itself; a positive `result` means failure and
            // only its message is toasted.
            BoletoDAO.geraPDF(applicationContext, idTitulo){ result, message, file ->
                runOnUiThread {
                    p.dismiss()
                    if(result > 0){
                        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                    }else{
                        // On success the viewer gets the local file path (null if no file was
                        // returned) and the "compartilhar" flag set to true.
                        val intent = Intent(applicationContext, ActivityPDFViewer::class.java)
                        intent.putExtra("pdfLocal", file?.path)
                        intent.putExtra("compartilhar", true)
                        startActivity(intent)
                    }
                }
            }
        }
        thread.start()
    }
}
