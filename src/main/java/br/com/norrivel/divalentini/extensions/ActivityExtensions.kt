package br.com.norrivel.divalentini.extensions

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import br.com.norrivel.divalentini.R

/**
 * Activity extensions. Callers import explicaEPedePermissoes.
 */
object ActivityExtensions {

    /**
     * For when every rationale is due, where a request alone would show nothing: an "Atenção"
     * dialog with mensagem, whose "Entendido" asks for permissoes again with codigo.
     */
    fun Activity.explicaEPedePermissoes(mensagem: Int, permissoes: Array<String>, codigo: Int) {
        AlertDialog.Builder(this).setTitle(R.string.atencao)
            .setMessage(mensagem)
            .setPositiveButton(R.string.entendido) { _, _ -> ActivityCompat.requestPermissions(this, permissoes, codigo) }
            .show()
    }
}
