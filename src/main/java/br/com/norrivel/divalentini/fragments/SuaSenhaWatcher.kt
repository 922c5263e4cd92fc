/*
 * Removes the current-password TextInputLayout error after each edit that leaves its EditText
 * non-empty.
 */
package br.com.norrivel.divalentini.fragments

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

class SuaSenhaWatcher(private val editTextSuaSenha: EditText, private val textInputLayoutSuaSenha: TextInputLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // Checks the EditText rather than s. Clearing the field leaves any error in place.
        if (!TextUtils.isEmpty(editTextSuaSenha.text.toString())) {
            textInputLayoutSuaSenha.error = null
        }
    }
}
