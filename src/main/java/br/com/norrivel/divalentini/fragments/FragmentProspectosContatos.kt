/*
 * Builds a form screen that collects a phone number, e-mail and Instagram user, masks the phone as
 * it is typed, and hands the values to the hosting activity once they pass validation. Arguments
 * from newInstance prefill the fields in onViewCreated. The activity, captured as listener in
 * onAttach, receives enviaContatos either from the next button or from the Done or Enter key on
 * the e-mail field. validaContatosProspecto checks the fields in order and shows the error text of
 * the first one that fails.
 */
package br.com.norrivel.divalentini.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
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
import br.com.norrivel.divalentini.helper.StringUtils

import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

/**
 * Needs a host activity that implements FragmentProspectosContatosListener; otherwise validated
 * contacts go nowhere.
 */
class FragmentProspectosContatos : Fragment() {
    /**
     * Bundle keys shared by newInstance and the prefill in onViewCreated.
     */
    private val TELEFONE = "TELEFONE"
    private val EMAIL = "EMAIL"
    private val INSTAGRAM = "INSTAGRAM"

    /**
     * Set in onAttach and cleared in onDetach, so it is null while detached or when the activity
     * lacks the interface, and calls through it are then skipped.
     */
    private var listener: FragmentProspectosContatosListener? = null

    /**
     * Receives the phone as digits only, plus the e-mail and Instagram text exactly as typed.
     */
    interface FragmentProspectosContatosListener {
        fun enviaContatos(telefone: String, email: String, instagram: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_prospectos_contatos, container, false)
    }

    /**
     * All behaviour is wired here once the layout exists; prefill comes last, so the phone text
     * set from arguments already passes through the mask watcher.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val buttonProximo: Button = view.findViewById(R.id.buttonProximoFragmentProspectoContatos)
        val editTextInsereTelefone: EditText = view.findViewById(R.id.editTextInsereTelefone)
        val editTextInsereEmail: EditText = view.findViewById(R.id.editTextInsereEmail)
        val editTextInsereInstagram: EditText = view.findViewById(R.id.editTextInsereInstagram)

        editTextInsereTelefone.addTextChangedListener(object : TextWatcher {
            // setText below fires this watcher again; the flag makes that nested call only record
            // the digits and return, instead of masking again without end.
            var isUpdating: Boolean = false
            // Ten digits take the landline mask and eleven the mobile one.
            val maskTELEFONE: String = "(##) ####.####"
            val maskCELULAR: String = "(##) #####.####"

            // digits of the previous text, used to tell typing from deleting
            var old: String = ""

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // A null result is treated as no digits.
                var string = StringUtils.removeNaoNumericos(charSequence.toString())
                var resultado = ""

                if (string == null)
                    string = ""

                var mask: String? = getDefaultMask(string)

                if (mask == null)
                    mask = ""

                // string holds only the digits of the entered number

                when (string.length) {
                    10 -> mask = maskTELEFONE
                    11 -> mask = maskCELULAR
                }

                // Runs on the nested call caused by setText, after the mask was chosen but before
                // any text is built.
                if (isUpdating) {
                    old = string
                    isUpdating = false
                    return
                }
                // itm is the index of the next digit of string to copy into the mask
                var itm = 0

                // The loop ends at the mask's end, so digits beyond eleven are dropped: twelve
                // digits still yield the eleven-digit mobile format.
                for (a in mask.toCharArray()) {
                    // Literal mask characters are copied while digits grow, or otherwise until
                    // every digit is placed. Example: deleting from "(11) 9" leaves digits
                    // "11" against old "119", giving "(11" rather than "(11) ", so a trailing
                    // separator cannot block further deletes.
                    if (a != '#' && string.length > old.length || a != '#' && string.length <= old.length && string.length != itm) {
                        resultado += a
                        continue
                    }
                    // Running out of digits throws here and ends the text. Example: typing "11"
                    // after "1" gives "(", "1", "1", ")", " ", then the next '#' fails, leaving
                    // "(11) ".
                    try {
                        resultado += string[itm]
                    } catch (e: Exception) {
                        break
                    }

                    itm++
                }
                // Set before setText so that the call it triggers is taken as the echo of this
                // update.
                isUpdating = true
                editTextInsereTelefone.setText(resultado)
                // Keeps the cursor at the end of the rebuilt text.
                editTextInsereTelefone.setSelection(resultado.length)
            }

            // More than ten digits means mobile, anything shorter is formatted as landline.
            private fun getDefaultMask(str: String): String {
                return if (str.length > 10)
                    maskCELULAR
                else
                    maskTELEFONE
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })

        // Returning true consumes Done or Enter; other actions fall through to the default
        // handling.
        editTextInsereEmail.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                escondeTeclado()
                editTextInsereEmail.clearFocus()
                // Here the phone is validated as shown, mask included, while only digits are sent
                // to the listener.
                if (validaContatosProspecto(view,
                                editTextInsereTelefone.text.toString(),
                                editTextInsereEmail.text.toString(),
                                editTextInsereInstagram.text.toString())) {
                    listener?.enviaContatos(
                            StringUtils.removeNaoNumericos(editTextInsereTelefone.text.toString()),
                            editTextInsereEmail.text.toString(),
                            editTextInsereInstagram.text.toString())
                }
                return@OnEditorActionListener true
            }
            false
        })

        // Validates and sends the phone as digits only; nothing is sent if any field fails.
        buttonProximo.setOnClickListener {
            if (validaContatosProspecto(view,
                            StringUtils.removeNaoNumericos(editTextInsereTelefone.text.toString()),
                            editTextInsereEmail.text.toString(),
                            editTextInsereInstagram.text.toString())) {
                listener?.enviaContatos(
                        StringUtils.removeNaoNumericos(editTextInsereTelefone.text.toString()),
                        editTextInsereEmail.text.toString(),
                        editTextInsereInstagram.text.toString())
            }
        }

        // Missing or empty values become empty text.
        val bundle: Bundle? = arguments
        bundle?.let {
            editTextInsereTelefone.setText(if (StringUtils.isEmpty(it.getString(TELEFONE)))
                ""
            else
                it.getString(TELEFONE))
            editTextInsereEmail.setText(if (StringUtils.isEmpty(it.getString(EMAIL)))
                ""
            else
                it.getString(EMAIL))
            editTextInsereInstagram.setText(if (!StringUtils.isEmpty(it.getString(INSTAGRAM)))
                it.getString(INSTAGRAM)
            else
                "")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Checks the activity rather than the given context; on mismatch only a toast appears and
        // listener stays null.
        if (activity is FragmentProspectosContatosListener) {
            listener = activity as? FragmentProspectosContatosListener
        } else {
            Toast.makeText(context, "Erro", Toast.LENGTH_LONG).show()
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Checks phone, then e-mail, then Instagram, and stops at the first failure. Each passing
     * field hides its error text, while the error texts after the failing field keep their
     * previous visibility. Returns true only when all three pass.
     */
    private fun validaContatosProspecto(view: View, telefone: String, email: String, instagram: String): Boolean {
        if (!TextUtils.isEmpty(telefone) && Patterns.PHONE.matcher(telefone).matches()) {
            view.findViewById<TextView>(R.id.textViewErroTelefone).visibility = View.GONE
            if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                view.findViewById<TextView>(R.id.textViewErroEmail).visibility = View.GONE

                // An empty result from validarInstagram means valid; context!! requires the
                // fragment to still be attached.
                if (TextUtils.isEmpty(validarInstagram(context!!, instagram))) {
                    view.findViewById<TextView>(R.id.textViewErroInstagram).visibility = View.GONE

                    return true
                } else {
                    view.findViewById<TextView>(R.id.textViewErroInstagram).visibility = View.VISIBLE
                }
            } else {
                view.findViewById<TextView>(R.id.textViewErroEmail).visibility = View.VISIBLE
            }
        } else {
            view.findViewById<TextView>(R.id.textViewErroTelefone).visibility = View.VISIBLE
        }

        return false
    }

    /**
     * Hides the soft keyboard from whichever view holds focus; does nothing when no view is
     * focused.
     */
    private fun escondeTeclado() {
        // Escondendo o teclado quando clicar em ENTER
        val view = activity?.currentFocus
        val imm: InputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (view != null) {
            try {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun validarInstagram(context: Context, usuario: String): String {
        val caracteres: CharArray = usuario.toCharArray()

        if (TextUtils.isEmpty(usuario))
            return ""

        // caracteres is not empty here, because empty input has already returned.
        if (caracteres.isNotEmpty() && caracteres[0] != '@')
            return context.getString(R.string.usuario_comecar_a)

        if (caracteres.size > 1 && caracteres[1] == '.')
            return context.getString(R.string.usuario_nao_comecar_ponto)

        // Safe indexing: at least one character is known to be present.
        if (caracteres[caracteres.size - 1] == '.')
            return context.getString(R.string.usuario_nao_terminar_ponto)

        // Counts every dot, so one dot anywhere in the middle is allowed but a second is rejected.
        var pontos = 0
        for (ch: Char in caracteres) {
            if (ch == '.')
                pontos += 1

        }
        if (pontos > 1)
            return context.getString(R.string.nao_haver_mais_um_ponto)

        // Last rule: the whole text is tested against the pattern and rejected when nothing
        // matches.
        if (!Pattern.compile("^+@[A-Za-z0-9._]+$", Pattern.CASE_INSENSITIVE).matcher(usuario).find())
            return context.getString(R.string.deve_conter_apenas_letras_digitos_sublinhados_pontos)

        return ""
    }

    companion object {
        /**
         * Inside apply the receiver is the new fragment, so TELEFONE, EMAIL and INSTAGRAM resolve
         * to its private keys; null values are stored and later read as empty.
         */
        @JvmStatic
        fun newInstance(telefone: String?, email: String?, instagram: String?) =
                FragmentProspectosContatos().apply {
                    arguments = Bundle().apply {
                        putString(TELEFONE, telefone)
                        putString(EMAIL, email)
                        putString(INSTAGRAM, instagram)
                    }
                }
    }
}
