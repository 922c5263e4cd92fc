/*
 * Lets the user pick a sort order and hands it back to the caller. onCreate reads the "ordenacao"
 * extra, defaulting to "PADRAO", and checks the matching radio button. A listener then keeps
 * ordenacao in step with the selection, and the Pronto button returns it under the same key with
 * RESULT_OK. Leaving through Up finishes without setResult, so the caller receives
 * RESULT_CANCELED.
 */
package br.com.norrivel.divalentini.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity

import br.com.norrivel.divalentini.R

class ActivityOrdenacaoCompraRapida : AppCompatActivity() {
    /**
     * Set from the incoming extra and then by the listener; the key strings in both when blocks
     * must match each other and the caller's.
     */
    private lateinit var ordenacao:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ordenacao_compra_rapida)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        ordenacao=intent.getStringExtra("ordenacao")?:"PADRAO"
        // A missing or unknown value checks radioButtonPadrao. The listener is attached only
        // afterwards, so this check does not fire it, and ordenacao keeps the incoming string
        // until the user picks another option.
        when (ordenacao) {
            "MAIOR_PRECO" -> findViewById<RadioGroup>(R.id.radioGroupOrdenacao).check(R.id.radioButtonMaiorPreco)
            "NOME_DECRESCENTE" -> findViewById<RadioGroup>(R.id.radioGroupOrdenacao).check(R.id.radioButtonNomeDecrescente)
            "MAIS_VENDIDOS" -> findViewById<RadioGroup>(R.id.radioGroupOrdenacao).check(R.id.radioButtonMaisVendidos)
            "MAIS_RECENTES" -> findViewById<RadioGroup>(R.id.radioGroupOrdenacao).check(R.id.radioButtonRecentes)
            "NOME_CRESCENTE" -> findViewById<RadioGroup>(R.id.radioGroupOrdenacao).check(R.id.radioButtonNomeCrescente)
            "MENOR_PRECO" -> findViewById<RadioGroup>(R.id.radioGroupOrdenacao).check(R.id.radioButtonMenorPreco)
            else -> {
                findViewById<RadioGroup>(R.id.radioGroupOrdenacao).check(R.id.radioButtonPadrao)
            }
        }
        // Any other id, including -1 when the group is cleared, maps to "PADRAO".
        findViewById<RadioGroup>(R.id.radioGroupOrdenacao).setOnCheckedChangeListener{ _, checkId ->
            when (checkId) {
                R.id.radioButtonMaiorPreco -> {
                    ordenacao="MAIOR_PRECO"
                }
                R.id.radioButtonMaisVendidos -> {
                    ordenacao="MAIS_VENDIDOS"
                }
                R.id.radioButtonMenorPreco -> {
                    ordenacao="MENOR_PRECO"
                }
                R.id.radioButtonNomeCrescente -> {
                    ordenacao="NOME_CRESCENTE"
                }
                R.id.radioButtonNomeDecrescente -> {
                    ordenacao="NOME_DECRESCENTE"
                }
                R.id.radioButtonRecentes -> {
                    ordenacao="MAIS_RECENTES"
                }
                else -> {
                    ordenacao="PADRAO"
                }
            }
        }
        // Returns whatever key is current as the "ordenacao" extra.
        findViewById<Button>(R.id.btnProntoOrdenar).setOnClickListener {
            val resultado=Intent()
            resultado.putExtra("ordenacao",ordenacao)
            setResult(RESULT_OK,resultado)
            finish()
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val idMenuItemSelecionado = item.itemId
        // Up closes the screen without setting a result.
        if(idMenuItemSelecionado==android.R.id.home){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
