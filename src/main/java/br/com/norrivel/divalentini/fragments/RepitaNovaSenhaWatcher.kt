/*
 * Clears the error on the repeated-new-password TextInputLayout after each edit, once its EditText
 * is non-empty.
 */
package br.com.norrivel.divalentini.fragments

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

class RepitaNovaSenhaWatcher(private val editTextRepitaNovaSenha: EditText, private val textInputLayoutRepitaNovaSenha: TextInputLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // Reads the EditText's text instead of s. When the field becomes empty, any existing error
        // is left in place.
        if (!TextUtils.isEmpty(editTextRepitaNovaSenha.text.toString())) {
            textInputLayoutRepitaNovaSenha.error = null
        }
    }
}
