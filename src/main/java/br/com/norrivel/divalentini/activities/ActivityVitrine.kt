package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import br.com.norrivel.divalentini.R

/**
 * New-showcase screen. It has no fields; Save returns RESULT_OK with the "mensagem" that ActivityVitrines shows.
 */
class ActivityVitrine : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vitrines)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_salvar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.btn_salvar -> {
                setResult(Activity.RESULT_OK, Intent().putExtra("mensagem", getString(R.string.alteracoes_salvas_com_sucesso)))
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
