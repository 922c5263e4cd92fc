/*
 * Collects a prospect's CPF or CNPJ, company name and nickname, formats the id field as the user
 * types, and hands the result to the hosting activity. Each edit of the id field runs through the
 * TextWatcher. The watcher rebuilds the masked text from the digits alone. Once it holds 14 new
 * digits, it starts BuscaCnpjAsyncTask. That task fills the name fields and stores address and
 * contact values in this fragment's private fields. The "next" button and the nickname field's
 * Done action both run validaDadosProspectos. They then pass the form values, plus those stored
 * fields, to the listener set in onAttach. The stored fields stay null unless a lookup succeeded.
 */
package br.com.norrivel.divalentini.fragments

import android.content.Context
import android.os.AsyncTask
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
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.PessoaDao
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa

import java.lang.ref.WeakReference

class FragmentProspectosDadosPessoais : Fragment() {
    /**
     * Set in onAttach only when the host activity implements the interface, and cleared in
     * onDetach; while null, a valid form is simply not sent anywhere.
     */
    private var listener: FragmentProspectosDadosPessoaisListener? = null
    /**
     * Bundle keys shared by newInstance and onViewCreated; both must use the same names for the
     * pre-filled values to arrive.
     */
    private val CPF_CNPJ = "CPF_CNPJ"
    private val NOME_RAZAO = "NOME_RAZAO"
    private val APELIDO = "APELIDO"
    /**
     * The digits-only id that needs no lookup: the one passed in through arguments, or the one in
     * the field when a lookup last succeeded; afterTextChanged compares against it.
     */
    var cpfCnpj: String? = null
    /**
     * These hold what a successful CNPJ lookup returned and are sent unchanged with the form; none
     * of them has an input field here.
     */
    private var telefone: String? = null
    private var email: String? = null
    private var instagram: String? = null
    private var cep: String? = null
    private var uf: String? = null
    private var cidade: String? = null
    private var endereco: String? = null
    private var bairro: String? = null
    private var numero: String? = null
    private var complemento: String? = null

    companion object {
        @JvmStatic
        fun newInstance(cpfCnpj: String?, nomeRazao: String?, apelido: String?) =
            FragmentProspectosDadosPessoais().apply {
                arguments = Bundle().apply {
                    putString(CPF_CNPJ, cpfCnpj)
                    putString(NOME_RAZAO, nomeRazao)
                    putString(APELIDO, apelido)
                }
            }
    }

    /**
     * Only inflates the layout; all wiring happens in onViewCreated, after the views exist.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_prospectos_dados_pessoais, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //view componentes
        val btnProximo = view.findViewById<Button>(R.id.buttonProximoFragmentProspectoDados)
        val etCpfCnpj = view.findViewById<EditText>(R.id.editTextInsereCpfCnpj)
        val etNomeRazaoSocial = view.findViewById<EditText>(R.id.editTextInsereRazaoSocial)
        val etApelido = view.findViewById<EditText>(R.id.editTextInsereApelido)

        //inserindo mascara no campo de cpf cnpj
        view.findViewById<EditText>(R.id.editTextInsereCpfCnpj).addTextChangedListener(object : TextWatcher {
            // Set just before the watcher calls setText itself, so the nested onTextChanged that
            // call triggers only records the digits and returns instead of formatting again
            // without end.
            private var isUpdating = false
            // Digits of the last formatted text; comparing its length with the new digit count
            // tells typing from deleting in the loop below.
            private var old = ""
            private val maskCPF = "###.###.###-##"
            private val maskCNPJ = "##.###.###/####-##"

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The mask is rebuilt from the digits alone on every change, so separators the
                // user types or deletes are discarded and placed again.
                var str = StringUtils.removeNaoNumericos(s.toString()) ?: ""
                var mask: String = ""
                // Up to 11 digits use the CPF mask and 12 or more use the CNPJ mask, so the text
                // is regrouped when the 12th digit arrives: typing "123456789012" gives
                // "12.345.678/9012-".
                val defaultMask = getDefaultMask(str)
                if (defaultMask != null) {
                    mask = defaultMask
                }
                mask = when (str.length) {
                    11 -> {
                        maskCPF
                    }
                    14 -> {
                        maskCNPJ
                    }
                    else -> {
                        mask
                    }
                }
                if (isUpdating) {
                    old = str
                    isUpdating = false
                    return
                }
                var i = 0
                var resultado = ""
                // Each '#' takes the next digit; when the digits run out, indexing past the end
                // throws and the loop stops, and when there are more than 14 digits the mask ends
                // first, so any digit beyond the 14th is dropped.
                for (m in mask.toCharArray()) {
                    // A separator is added when the digit count grew. Otherwise no separator is
                    // added once every digit is placed, so the text never ends in a separator
                    // after deleting. Typing "123" gives "123.", but deleting back to
                    // "123" gives "123".
                    if (m != '#' && str.length > old.length || m != '#' && str.length <= old.length && str.length != i) {
                        resultado += m
                        continue
                    }

                    resultado = try {
                        resultado + str[i]
                    } catch (e: Exception) {
                        break
                    }
                    i++
                }

                isUpdating = true
                // The text is replaced as a whole, so the cursor is put back at the end of the new
                // text.
                view.findViewById<EditText>(R.id.editTextInsereCpfCnpj).setText(resultado)
                view.findViewById<EditText>(R.id.editTextInsereCpfCnpj).setSelection(resultado.length)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val cnpj = StringUtils.removeNaoNumericos(s.toString())

                // A lookup starts only when the field holds exactly 14 digits that differ from
                // cpfCnpj, so an id passed in as digits, or one already looked up, is not fetched
                // again.
                if (cnpj!!.length == 14) {
                    if (!cnpj.equals(cpfCnpj)) {
                        //bg task para buscar o cnpj
                        val task =
                            BuscaCnpjAsyncTask(
                                this@FragmentProspectosDadosPessoais,
                                view
                            )
                        task.execute(cnpj)
                    }
                }
            }

            // Separate from the 11/14 cases above because, for other lengths, it still picks a
            // mask by whether the digits fit a CPF.
            private fun getDefaultMask(str: String): String? {
                return if (str.length > 11) {
                    maskCNPJ
                } else {
                    maskCPF
                }
            }
        })

        //seta listener no editext de apelido
        etApelido.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // The keyboard is hidden and focus cleared before validation, so error labels
                // shown by validaDadosProspectos are not covered.
                escondeTeclado()
                etApelido.clearFocus()
                if (validaDadosProspectos(
                        view,
                        StringUtils.removeNaoNumericos(etCpfCnpj.text.toString()),
                        etNomeRazaoSocial.text.toString(),
                        etApelido.text.toString()
                    )
                ) {
                    //libera o proximo quando for marcado
                    listener?.enviaDadosPessoais(
                        StringUtils.removeNaoNumericos(etCpfCnpj.text.toString()),
                        etNomeRazaoSocial.text.toString(),
                        etApelido.text.toString(),
                        telefone,
                        email,
                        instagram,
                        cep,
                        uf,
                        cidade,
                        endereco,
                        bairro,
                        numero,
                        complemento
                    )
                }
                // The Done or Enter action is consumed even when validation fails; any other
                // action returns false and keeps its default handling.
                return@setOnEditorActionListener true

            }

            false
        }

        // Same validation and hand-off as the Done action on the nickname field, so either path
        // sends identical data.
        btnProximo.setOnClickListener {
            if (validaDadosProspectos(
                    view,
                    StringUtils.removeNaoNumericos(etCpfCnpj.text.toString()),
                    etNomeRazaoSocial.text.toString(),
                    etApelido.text.toString()
                )
            ) {
                //libera o proximo quando for marcado
                listener?.enviaDadosPessoais(
                    StringUtils.removeNaoNumericos(etCpfCnpj.text.toString()),
                    etNomeRazaoSocial.text.toString(),
                    etApelido.text.toString(),
                    telefone,
                    email,
                    instagram,
                    cep,
                    uf,
                    cidade,
                    endereco,
                    bairro,
                    numero,
                    complemento
                )
            }
        }

        //seta os componentes com se vierem algo
        val arguments = arguments
        // cpfCnpj is assigned before setText, because setText runs the watcher, whose
        // afterTextChanged then finds a matching value and skips the lookup for a digits-only id
        // that was passed in.
        if (arguments != null) {
            cpfCnpj = if (StringUtils.isEmpty(arguments.getString(CPF_CNPJ))) "" else arguments.getString(CPF_CNPJ)
            etCpfCnpj.setText(cpfCnpj)

            etNomeRazaoSocial.setText(if (StringUtils.isEmpty(arguments.getString(NOME_RAZAO))) "" else arguments.getString(NOME_RAZAO))
            etApelido.setText(if (StringUtils.isEmpty(arguments.getString(APELIDO))) "" else arguments.getString(APELIDO))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener comes from the host activity rather than from the given context; when the
        // host doesn't implement it, only a toast is shown and sends are silently dropped.
        if (activity is FragmentProspectosDadosPessoaisListener) {
            listener = activity as? FragmentProspectosDadosPessoaisListener
        } else {
            Toast.makeText(context, "Erro", Toast.LENGTH_LONG).show()
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The host receives thirteen strings: the first three come from the form, the rest come from
     * the last successful lookup or are null.
     */
    interface FragmentProspectosDadosPessoaisListener {
        fun enviaDadosPessoais(
            cpfCnpj: String?,
            nomeRazao: String?,
            apelido: String?,
            telefone: String?,
            email: String?,
            instagram: String?,
            cep: String?,
            uf: String?,
            cidade: String?,
            endereco: String?,
            bairro: String?,
            numero: String?,
            complemento: String?
        )
    }

    //AsyncTask
    private class BuscaCnpjAsyncTask constructor(act: FragmentProspectosDadosPessoais, view: View) : AsyncTask<Any, Any, TranslateMessage>() {
        /**
         * Weak references let the fragment and its view be collected while the task is still
         * running; if either is gone, the task does nothing more.
         */
        private val ref = WeakReference<FragmentProspectosDadosPessoais>(act)
        private val viewRef = WeakReference<View>(view)

        /**
         * Returns null when the fragment is already gone. Any exception from
         * PessoaDao.dadosProspecto becomes a TranslateMessage with code 2, so onPostExecute shows
         * its message rather than crashing the background thread.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val fragmentProspectosDadosPessoais = ref.get()
            if (fragmentProspectosDadosPessoais != null) {
                return try{
                    PessoaDao.dadosProspecto(fragmentProspectosDadosPessoais.context!!, params[0] as String)
                } catch (e: Exception) {
                    TranslateMessage(2, e.localizedMessage)
                }

            }

            return null
        }

        /**
         * Code 0 means success, and obj is then read as an Empresa; any other code shows the
         * message as a toast, and any exception while filling the fields is shown the same way.
         */
        override fun onPostExecute(result: TranslateMessage?) {
            val fragmentProspectosDadosPessoais = ref.get()
            val view = viewRef.get()
            if (fragmentProspectosDadosPessoais?.context != null && view != null && result != null) {
                try {
                    if (result.codigo == 0) {
                        val empresa = result.obj as Empresa
                        view.findViewById<EditText>(R.id.editTextInsereRazaoSocial).setText(empresa.razaoSocial)
                        view.findViewById<EditText>(R.id.editTextInsereApelido).setText(empresa.nomeFantasia)

                        fragmentProspectosDadosPessoais.numero = empresa.numero
                        fragmentProspectosDadosPessoais.endereco = empresa.endereco
                        fragmentProspectosDadosPessoais.bairro = empresa.bairro
                        fragmentProspectosDadosPessoais.complemento = empresa.complemento
                        fragmentProspectosDadosPessoais.cep = empresa.cep
                        fragmentProspectosDadosPessoais.telefone = empresa.contato.telefone
                        fragmentProspectosDadosPessoais.email = empresa.contato.email
                        fragmentProspectosDadosPessoais.instagram = empresa.contato.instagram
                        // Blank city names and states are stored as null, not as empty text.
                        fragmentProspectosDadosPessoais.cidade = if (StringUtils.isEmpty(empresa.cidade.nome)) null else empresa.cidade.nome!!
                        fragmentProspectosDadosPessoais.uf = if (StringUtils.isEmpty(empresa.cidade.uf)) null else empresa.cidade.uf!!
                        // Taken from the field as it stands now, so a later edit ending on the
                        // same 14 digits does not start another lookup.
                        fragmentProspectosDadosPessoais.cpfCnpj =
                                StringUtils.removeNaoNumericos(view.findViewById<EditText>(R.id.editTextInsereCpfCnpj).text.toString())


                    } else {
                        Toast.makeText(fragmentProspectosDadosPessoais.context, result.mensagem, Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(fragmentProspectosDadosPessoais.context, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Checks id, company name and nickname in that order and stops at the first failure. It shows
     * that field's error and hides the errors of fields already passed, and leaves later error
     * labels as they were. For the id it checks only the digit count: 11 or 14 passes, so 13
     * digits gives the "numbers only" message, and an empty id gives the invalid message.
     */
    private fun validaDadosProspectos(view: View, cpfCnpj: String?, nomeRazao: String, apelido: String): Boolean {
        return if (!TextUtils.isEmpty(cpfCnpj)) {
            if (cpfCnpj!!.length == 14 || cpfCnpj.length == 11) {
                view.findViewById<TextView>(R.id.textViewErroCpfCnpj).visibility = View.GONE
                if (!TextUtils.isEmpty(nomeRazao)) {
                    view.findViewById<TextView>(R.id.textViewErroNomeRazaoSocial).visibility = View.GONE
                    if (!TextUtils.isEmpty(apelido)) {
                        view.findViewById<TextView>(R.id.textViewErroNomeApelido).visibility = View.GONE
                        true
                    } else {
                        view.findViewById<TextView>(R.id.textViewErroNomeApelido).visibility = View.VISIBLE
                        false
                    }
                } else {
                    view.findViewById<TextView>(R.id.textViewErroNomeRazaoSocial).visibility = View.VISIBLE
                    false
                }
            } else {
                view.findViewById<TextView>(R.id.textViewErroCpfCnpj).text =
                    getString(R.string.insira_apenas_numeros_em_seu_formato_correto_de_identificacao)
                view.findViewById<TextView>(R.id.textViewErroCpfCnpj).visibility = View.VISIBLE
                false
            }
        } else {
            view.findViewById<TextView>(R.id.textViewErroCpfCnpj).text = getString(R.string.cpf_cnpj_invalido)
            view.findViewById<TextView>(R.id.textViewErroCpfCnpj).visibility = View.VISIBLE
            false
        }
    }

    /**
     * Uses the activity's currently focused view for the window token; with no focused view
     * nothing is hidden, and a failure while hiding is only printed.
     */
    private fun escondeTeclado(){
        val view = activity?.currentFocus
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (view != null) {
            try {
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }catch (e : Exception){
                e.printStackTrace()
            }

        }
    }
}
