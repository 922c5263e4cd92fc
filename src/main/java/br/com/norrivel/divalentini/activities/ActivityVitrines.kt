/*
 * Lists vitrines: the action bar offers up navigation, a search field and an add button that opens
 * ActivityVitrine for a result. CarregaVitrinesAsync runs once in onCreate, and again whenever
 * that result comes back OK with data, after its message is shown in a toast. The task reaches the
 * activity only through a WeakReference, which it reads in each of its stages.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.helper.TranslateMessage
import java.lang.ref.WeakReference

class ActivityVitrines : AppCompatActivity() {
    /**
     * Request code 0 is sent with the add button and matched in onActivityResult, so both sides
     * must read this same field.
     */
    private var RESULT_NOVA_VITRINE: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vitrines)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        CarregaVitrinesAsync(this).execute()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> this@ActivityVitrines.finish()
            R.id.btn_adicionar_vitrine -> startActivityForResult(Intent(applicationContext, ActivityVitrine::class.java), RESULT_NOVA_VITRINE)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_vitrines, menu)

        val itemProcurar = menu.findItem(R.id.btn_pesquisar)
        // findItem returns null when the inflated menu has no search item, and the search setup is
        // then skipped.
        if (itemProcurar != null) {
            // The item's action view must be the androidx SearchView, or this cast throws.
            val searchView = itemProcurar.actionView as SearchView
            searchView.queryHint = getString(R.string.procurar)
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves both submit and text changes to SearchView's default
                // handling.
                override fun onQueryTextSubmit(query: String?) = false
                override fun onQueryTextChange(newText: String?): Boolean {
                    newText?.trim()
                    return false
                }
            })
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result, or one without data, shows no toast and starts no reload.
        if (requestCode == RESULT_NOVA_VITRINE && resultCode == Activity.RESULT_OK && data != null) {
            Toast.makeText(applicationContext, data.getStringExtra("mensagem"), Toast.LENGTH_SHORT).show()
            CarregaVitrinesAsync(this).execute()
        }
    }

    private class CarregaVitrinesAsync(activity: ActivityVitrines) : AsyncTask<Any, Void, TranslateMessage>() {

        /**
         * The weak reference lets the activity be garbage-collected while the task is pending, in
         * which case get() returns null.
         */
        private val mActivity = WeakReference(activity)

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val vitrines = mActivity.get()
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val vitrines = mActivity.get()
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val vitrines = mActivity.get()
        }
    }
}
