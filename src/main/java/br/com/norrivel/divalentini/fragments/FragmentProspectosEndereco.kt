/*
 * Collects the address step of a prospect wizard and passes the validated values to the host
 * activity through FragmentProspectosEnderecoListener. onViewCreated wires the fields: a CEP
 * watcher formats the postal code and, once eight digits are present, starts a background ViaCEP
 * lookup whose result fills street, district, city, complement and UF on the main thread. A UF
 * watcher rebuilds the city suggestions from the host's city list, and both the Done key on the
 * complement field and the Next button run the same read, validate and send sequence. newInstance
 * stores prior values in the arguments so that an edit restores them into the fields.
 */
package br.com.norrivel.divalentini.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityWizardProspectos
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.Cidade

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 */
class FragmentProspectosEndereco : Fragment() {
    /**
     * Last CEP (digits only) that was restored from the arguments or filled by a successful
     * lookup; afterTextChanged skips the lookup while the typed CEP equals it, so the same code is
     * not requested again.
     */
    private var cepEdit: String? = null
    /**
     * Host activity, set in onAttach and cleared in onDetach; it stays null when the host does not
     * implement the interface, and every call through ?. is then skipped.
     */
    private var listener: FragmentProspectosEnderecoListener? = null
    /**
     * Keys for the arguments bundle, shared by newInstance (write) and onViewCreated (read).
     */
    private val CEP = "CEP"
    private val UF = "UF"
    private val CIDADE = "CIDADE"
    private val ENDERECO = "ENDERECO"
    private val BAIRRO = "BAIRRO"
    private val NUMERO = "NUMERO"
    private val COMPLEMENTO = "COMPLEMENTO"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment manager adds the view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_prospectos_endereco, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All views are looked up once here and captured by the listeners below, which is why the
        // text watchers can refer to them directly.
        val buttonProximo: Button =
            view.findViewById(R.id.buttonProximoFragmentProspectoEndereco)

        var editTextInsereCEP: EditText =
            view.findViewById(R.id.editTextInsereCEP)
        var editTextInsereUF: AutoCompleteTextView =
            view.findViewById(R.id.editTextInsereUF)
        var editTextInsereCidade: AutoCompleteTextView =
            view.findViewById(R.id.editTextInsereCidade)
        var editTextInsereEndereco: EditText =
            view.findViewById(R.id.editTextInsereEndereco)
        var editTextInsereBairro: EditText =
            view.findViewById(R.id.editTextInsereBairro)
        var editTextInsereNumero: EditText =
            view.findViewById(R.id.editTextInsereNumero)
        var editTextInsereComplemento: EditText =
            view.findViewById(R.id.editTextInsereComplemento)


        // Reformats the CEP as the user types and triggers the address lookup when it is complete.
        editTextInsereCEP.addTextChangedListener(object : TextWatcher {

            // Each '#' takes the next digit; any other character is a literal inserted between
            // digits.
            private val maskCEP = "#####-###" // Mascara utilizada no componente EditText
            // Set just before the watcher calls setText on its own field, so the nested
            // onTextChanged that call causes only records the result instead of formatting again.
            private var isUpdating: Boolean = false
            // Digits seen after the previous formatting; comparing lengths with it tells whether
            // the user is typing or deleting.
            private var old = ""

            override fun onTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Only digits are kept, so any hyphen the user types or deletes is rebuilt from
                // the mask.
                var str: String = StringUtils.removeNaoNumericos(sequence.toString())
                var resultado: String = ""

                if (str == null) {
                    str = ""
                }

                // Nested call caused by setText below: the text is already formatted, so only the
                // digit count is stored.
                if (isUpdating) {
                    old = str
                    isUpdating = false
                } else {
                    var i = 0
                    for (m: Char in maskCEP.toCharArray()) {
                        // The hyphen is added while typing, and while deleting unless the digits
                        // end just before it. Example: old "1234", str "12345" gives "12345-"; old
                        // "123456", str "12345" stops at the hyphen with i = 5 and gives "12345",
                        // so a backspace can remove the hyphen.
                        if ((m != '#' && str.length > old.length) || (m != '#' && str.length < old.length && str.length != i)) {
                            resultado += m
                            continue
                        }

                        try {
                            // When the digits run out, get throws and the loop stops, so the
                            // result holds at most as many digits as were typed; digits beyond
                            // eight are dropped because the mask has eight '#'.
                            resultado += str.get(i)
                        } catch (e: Exception) {
                            break
                        }

                        i++
                    }

                    isUpdating = true
                    // Triggers this watcher again, so isUpdating must already be true at this
                    // point.
                    editTextInsereCEP.setText(resultado)
                    // Moves the cursor to the end, because setText would otherwise put it at the
                    // start.
                    editTextInsereCEP.setSelection(resultado.length)
                }
            }

            override fun afterTextChanged(editable: Editable?) {
                // Example: "12345-678" gives "12345678", eight digits, so the lookup runs unless
                // cepEdit already holds that value.
                val novoCEP: String = StringUtils.removeNaoNumericos(editable.toString())

                if (novoCEP.length == 8 && cepEdit != novoCEP)
                    buscaCepEnderecoCliente(novoCEP)
            }

            override fun beforeTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })

        // Rebuilds the city suggestions whenever the UF text changes.
        editTextInsereUF.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val stringsCidadePadrao: MutableList<String> = mutableListOf()

                // The cast requires the host to be ActivityWizardProspectos, the same activity
                // that supplies the UF list below.
                val cidades: ArrayList<Cidade> =
                    (activity as ActivityWizardProspectos).cidades

                for (cidade: Cidade in cidades) {
                    // UF matching ignores case, so "sp" and "SP" select the same cities; cities
                    // with an empty name are skipped, which makes the !! below non-null.
                    if (!StringUtils.isEmpty(cidade.nome) &&
                        cidade.uf.equals(editTextInsereUF.text.toString(), true)
                    )
                        stringsCidadePadrao.add(cidade.nome!!)

                }

                // A new adapter replaces the previous one, so the suggestions never mix cities of
                // two UFs.
                activity?.let {
                    val adapter =
                        ArrayAdapter(it, android.R.layout.simple_expandable_list_item_1, stringsCidadePadrao)

                    editTextInsereCidade.setAdapter(adapter)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })


        // UF suggestions come from the host's list; activity is null before attach, and the
        // adapter is then not set.
        activity?.let {
            val ufs =
                (activity as ActivityWizardProspectos).UFs

            val adapter = ArrayAdapter(it, android.R.layout.simple_expandable_list_item_1, ufs)

            editTextInsereUF.setAdapter(adapter)
        }

        //Método para ação de teclado na editTextInsereComplemento
        editTextInsereComplemento.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                var cep: String

                // The keyboard is hidden before clearFocus because escondeTeclado takes its window
                // token from the view that currently has focus.
                escondeTeclado()
                editTextInsereComplemento.clearFocus()

                cep = editTextInsereCEP.text.toString()
                cep = StringUtils.removeNaoNumericos(cep)
                val estado: String = editTextInsereUF.text.toString()
                // Accents are removed from the city before validation and sending, as the lookup
                // also does when it fills this field.
                var cidade: String? = StringUtils.removerAcentos(editTextInsereCidade.text.toString())
                if (cidade == null)
                    cidade = ""

                val endereco: String = editTextInsereEndereco.text.toString()
                val bairro: String = editTextInsereBairro.text.toString()
                val numero: String = editTextInsereNumero.text.toString()
                val complemento: String = editTextInsereComplemento.text.toString()

                // The listener is called only when validation passes; otherwise an error label is
                // shown and nothing is sent.
                if (this.validaEnderecoProspecto(
                        view, cep, estado, cidade, endereco, bairro, numero
                    )
                ) {
                    listener?.enviaEndereco(
                        cep,
                        estado,
                        cidade,
                        endereco,
                        bairro,
                        numero,
                        complemento
                    )
                }

                // Returning true consumes the Done or Enter event; false leaves other actions to
                // the default handling.
                true
            } else {
                false
            }

        }

        //Método para ação de Click no button buttonProximo
        buttonProximo.setOnClickListener {
            // Repeats the same read, validate and send steps as the Done key on the complement
            // field.
            var cep: String

            cep = editTextInsereCEP.text.toString()
            cep = StringUtils.removeNaoNumericos(cep)
            val estado: String = editTextInsereUF.text.toString()
            var cidade: String = StringUtils.removerAcentos(editTextInsereCidade.text.toString())
            if (cidade == null)
                cidade = ""

            val endereco: String = editTextInsereEndereco.text.toString()
            val bairro: String = editTextInsereBairro.text.toString()
            val numero: String = editTextInsereNumero.text.toString()
            val complemento: String = editTextInsereComplemento.text.toString()

            if (this.validaEnderecoProspecto(
                    view, cep, estado, cidade, endereco, bairro, numero
                )
            ) {
                listener?.enviaEndereco(
                    cep,
                    estado,
                    cidade,
                    endereco,
                    bairro,
                    numero,
                    complemento
                )
            }
        }

        //Método para recuperar dados do prospecto em caso de edição
        this.arguments?.let {
            // Set before the CEP text so the watcher does not look up the restored CEP
            cepEdit = if (StringUtils.isEmpty(it.getString(CEP))) "" else it.getString(
                CEP
            )

            // Restored values replace null or empty arguments with "", and the street has its
            // accents removed as the city does elsewhere.
            editTextInsereCEP.setText(
                if (StringUtils.isEmpty(it.getString(CEP))) "" else it.getString(
                    CEP
                )
            )
            editTextInsereUF.setText(
                if (StringUtils.isEmpty(it.getString(UF))) "" else it.getString(
                    UF
                )
            )
            editTextInsereCidade.setText(
                if (StringUtils.isEmpty(
                        it.getString(CIDADE)
                    )
                ) "" else it.getString(CIDADE)
            )
            editTextInsereEndereco.setText(
                if (StringUtils.isEmpty(
                        it.getString(ENDERECO)
                    )
                ) "" else StringUtils.removerAcentos(it.getString(ENDERECO))
            )
            editTextInsereBairro.setText(
                if (StringUtils.isEmpty(
                        it.getString(BAIRRO)
                    )
                ) "" else it.getString(BAIRRO)
            )
            editTextInsereNumero.setText(
                if (StringUtils.isEmpty(
                        it.getString(NUMERO)
                    )
                ) "" else it.getString(NUMERO)
            )
            editTextInsereComplemento.setText(
                if (StringUtils.isEmpty(
                        it.getString(COMPLEMENTO)
                    )
                ) "" else it.getString(COMPLEMENTO)
            )
        }


    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If the host does not implement the listener, only a toast is shown and the fragment
        // still works, but nothing is ever sent.
        if (activity is FragmentProspectosEnderecoListener)
            this.listener = activity as? FragmentProspectosEnderecoListener
        else
            Toast.makeText(context, "Erro", Toast.LENGTH_LONG).show()
    }

    override fun onDetach() {
        super.onDetach()

        // Dropping the reference keeps a detached fragment from holding the activity.
        this.listener = null
    }

    /**
     * Looks up an eight-digit CEP in the ViaCEP web service and fills the address fields with the
     * answer.
     */
    private fun buscaCepEnderecoCliente(cep: String) {
        val url = "https://viacep.com.br/ws/${cep}/json"

        // The request runs on a new thread, because Android does not allow network access on the
        // main thread.
        Thread {
            try {
                val obj: URL
                val con: HttpURLConnection
                val json: JSONObject

                obj = URL(url)
                con = obj.openConnection() as HttpURLConnection
                // Gives up connecting after seven seconds; the exception is caught below and the
                // fields stay as they were.
                con.connectTimeout = 7000
                json = JSONObject(con.inputStream.bufferedReader().use { it.readText() })

                if (activity != null) {
                    // Views may only be changed on the main thread, so the result is posted there.
                    activity?.runOnUiThread {
                        // The fragment may have been detached or its view destroyed while the
                        // request was pending, and requireView would then throw.
                        if (!isAdded || view == null) return@runOnUiThread
                        // An answer with an "erro" key means the CEP does not exist; only a
                        // message is shown and cepEdit is left unchanged, so the same CEP can be
                        // tried again.
                        if (json.has("erro")) {
                            Toast.makeText(
                                context,
                                getString(R.string.cep_nao_encontrado),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            requireView().findViewById<EditText>(R.id.editTextInsereEndereco)
                                .setText(json.getString("logradouro"))
                            requireView().findViewById<EditText>(R.id.editTextInsereBairro)
                                .setText(json.getString("bairro"))
                            requireView().findViewById<AutoCompleteTextView>(R.id.editTextInsereCidade)
                                .setText(
                                    StringUtils.removerAcentos(
                                        json.getString(
                                            "localidade"
                                        )
                                    )
                                )
                            requireView().findViewById<EditText>(R.id.editTextInsereComplemento)
                                .setText(json.getString("complemento"))
                            // Setting UF last fires the UF watcher after the city is filled, which
                            // rebuilds the city suggestions for the new UF.
                            requireView().findViewById<AutoCompleteTextView>(R.id.editTextInsereUF)
                                .setText(json.getString("uf"))
                            // Recorded only after a successful fill, so retyping the same CEP does
                            // not repeat the request.
                            this.cepEdit = cep
                        }
                    }
                }
            } catch (e: Exception) {
                // Network, HTTP and JSON failures, including a missing key in getString, all end
                // here: the trace is printed and no field is changed.
                e.printStackTrace()
            }
        }.start()
    }

    //Método privado para validar prospecto.
    private fun validaEnderecoProspecto(
        view: View,
        cep: String,
        uf: String,
        cidade: String,
        endereco: String,
        bairro: String,
        numero: String
    ): Boolean {

        // Checks stop at the first failure. Earlier labels are hidden again, while later ones keep
        // their previous state. Only CEP, UF and city are checked; street, district and number are
        // accepted as given.
        if (TextUtils.isEmpty(cep) || (cep.length != 8 && cep.length != 9)) {
            val textViewErroCEP = view.findViewById<TextView>(R.id.textViewErroCEP)
            textViewErroCEP.setVisibility(View.VISIBLE)
            return false
        } else {
            val textViewErroCEP = view.findViewById<TextView>(R.id.textViewErroCEP)
            textViewErroCEP.setVisibility(View.GONE)
        }

        // UF must have exactly two characters, such as "SP".
        if (TextUtils.isEmpty(uf) || uf.length != 2) {
            val textViewErroUF = view.findViewById<TextView>(R.id.textViewErroUF)
            textViewErroUF.setVisibility(View.VISIBLE)
            return false
        } else {
            val textViewErroUF = view.findViewById<TextView>(R.id.textViewErroUF)
            textViewErroUF.setVisibility(View.GONE)
        }

        // The city only has to be non-empty; it is not checked against the suggestion list.
        if (TextUtils.isEmpty(cidade)) {
            val textViewErroCidade = view.findViewById<TextView>(R.id.textViewErroCidade)
            textViewErroCidade.setVisibility(View.VISIBLE)
            return false
        } else {
            val textViewErroCidade = view.findViewById<TextView>(R.id.textViewErroCidade)
            textViewErroCidade.setVisibility(View.GONE)
        }

        // True means all three error labels checked so far are hidden and the values can be sent.
        return true
    }

    //Métoto usado para esconder o teclado virtual do android.
    private fun escondeTeclado() {
        // The focused view is taken from the activity, so the keyboard is hidden for whatever
        // field holds focus at that moment.
        val view: View? = activity?.currentFocus

        // The as cast fails when context is null, before the fragment is attached.
        val imm: InputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // With no focused view there is no window token, and nothing is hidden.
        if (view != null) {
            try {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Implemented by the host activity to receive the address once it is valid; the CEP arrives as
     * digits only and the city without accents.
     */
    interface FragmentProspectosEnderecoListener {

        /**
         * Called from both the Done key and the Next button, only after validaEnderecoProspecto
         * returns true.
         */
        fun enviaEndereco(cep: String, uf: String, cidade: String, endereco: String, bairro: String, numero: String, complemento: String)
    }

    /**
     * newInstance creates the fragment with values to restore; a null value is stored as is and
     * appears as an empty field.
     */
    companion object {
        @JvmStatic
        fun newInstance(cep: String?, uf: String?, cidade: String?, endereco: String?, bairro: String?, numero: String?, complemento: String?) =
            FragmentProspectosEndereco().apply {
                arguments = Bundle().apply {
                    putString(CEP, cep)
                    putString(UF, uf)
                    putString(CIDADE, cidade)
                    putString(ENDERECO, endereco)
                    putString(BAIRRO, bairro)
                    putString(NUMERO, numero)
                    putString(COMPLEMENTO, complemento)
                }
            }
    }
}
