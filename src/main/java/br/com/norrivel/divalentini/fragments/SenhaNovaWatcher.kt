/*
 * Removes the new-password TextInputLayout error after each edit that leaves its EditText
 * non-empty.
 */
package br.com.norrivel.divalentini.fragments

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

class SenhaNovaWatcher(private val editTextNovaSenha: EditText, private val textInputLayoutNovaSenha: TextInputLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // Checks the EditText rather than s. An empty field keeps whatever error was set.
        if (!TextUtils.isEmpty(editTextNovaSenha.text.toString())) {
            textInputLayoutNovaSenha.error = null
        }
    }
}
