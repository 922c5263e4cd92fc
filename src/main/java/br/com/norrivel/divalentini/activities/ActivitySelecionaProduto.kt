/*
 * Lets the user pick up to a set number of products from a three-column grid, either to hand back
 * to the caller or to build a template file for an editor screen. onCreate builds the Template
 * from intent extras, sets up the adapter and starts CarregaProdutosAsync, which loads the
 * products for template.idTema. The full list is kept in mProdutos and the search box filters it
 * through the adapter. Taps go to clickSelecionaProduto, which edits the adapter's selected list.
 * The floating button then returns a JSON result or writes a JSON file and opens
 * ActivityEdicaoTemplate.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterProdutos
import br.com.norrivel.divalentini.dao.ProdutoPfDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.ProdutoPF
import br.com.norrivel.divalentini.model.Template

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONObject

class ActivitySelecionaProduto : AppCompatActivity(), RecyclerViewAdapterProdutos.itemClickListener{

    /**
     * Holds the full, unfiltered list from the last successful load, so every search starts from
     * all products and clearing the query shows them all again.
     */
    private var mProdutos : ArrayList<ProdutoPF> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seleciona_produto)

        supportActionBar?.setSubtitle(R.string.selecione_os_produtos)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Fields come from intent extras with fallbacks: a missing id_template gives 0, which
        // later selects result mode, and a missing maximo_produtos gives a limit of 1.
        template = Template()
        template.idTemplate = intent.getLongExtra("id_template", 0L)
        template.qtdProdutos = intent.getIntExtra("maximo_produtos", 1)
        template.tipoPost = intent.getStringExtra("tipo_post")
        template.tipoTemplate = "T"
        template.template = intent.getStringExtra("template")
        template.titulo = intent.getStringExtra("titulo")
        template.idTema = intent.getLongExtra("id_tema", 0)

        // For example, qtdProdutos 3 formats the plural text with 3, while 1 or any smaller value
        // uses the single-product text.
        if(template.qtdProdutos > 1){
            supportActionBar?.subtitle = String.format(
                getString(R.string.selecione_x_produtos),
                template.qtdProdutos
            )
        }else{
            supportActionBar?.setSubtitle(R.string.selecione_um_produto)
        }

        // Configura o click do botao que finaliza a selecao dos produtos
        findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            // This is the adapter's live selection list, read when the button is pressed, so it
            // reflects every toggle made in clickSelecionaProduto.
            val produtos = adapter.mProdutosSelecionados
            if(produtos.isEmpty()){
                Toast.makeText(applicationContext, R.string.selecione_ao_menos_um_produto, Toast.LENGTH_SHORT).show()
            }else{
                // With idTemplate 0 the caller gets the picks back as a JSON array string in the
                // "produtos" extra, one object per product with id_produto, titulo and url_imagem,
                // in selection order.
                if(template.idTemplate == 0L){
                    val produtosJsonArray = JSONArray()
                    for(produto in produtos){
                        val produtoJson = JSONObject()
                            produtoJson.put("id_produto", produto.idProduto)
                            produtoJson.put("titulo", produto.titulo)
                            produtoJson.put("url_imagem", produto.urlImagem)
                        produtosJsonArray.put(produtoJson)
                    }

                    val resultadoIntent = Intent()
                    resultadoIntent.putExtra("produtos", produtosJsonArray.toString())
                    setResult(Activity.RESULT_OK, resultadoIntent)
                    finish()
                }else{
                    // Building the JSON and writing the file run off the main thread; the screen
                    // switch is posted back to the UI thread afterwards.
                    Thread(Runnable {
                        val json = JSONObject()

                        val templateJson = JSONObject()
                            templateJson.put("id_template", template.idTemplate)
                            templateJson.put("maximo_produtos", template.qtdProdutos)
                            templateJson.put("tipo_post", template.tipoPost)
                            templateJson.put("tipo_template", template.tipoTemplate)
                            templateJson.put("template", template.template)
                            templateJson.put("titulo", template.titulo)

                        val produtosArray = JSONArray()
                        for(produto in produtos){
                            val produtoJson = JSONObject()
                                produtoJson.put("id_produto", produto.idProduto)
                                produtoJson.put("titulo", produto.titulo)
                                produtoJson.put("url_imagem", produto.urlImagem)
                            produtosArray.put(produtoJson)
                        }

                        // The written document has the shape {"produtos":[...],"template":{...}},
                        // with the template object built from the intent-derived fields above.
                        json.put("produtos", produtosArray)
                        json.put("template", templateJson)

                        try {
                            // createTempFile uses the current millis as a prefix and adds its own
                            // unique part, so two taps in the same millisecond still get separate
                            // files in the cache directory.
                            val filenameStr = System.currentTimeMillis().toString()
                            val file = File.createTempFile(filenameStr,".sdvp", cacheDir)
                            val outputStream = file.outputStream()
                            val outputStreamWriter = OutputStreamWriter(outputStream)
                            // use closes the writer, and with it the file stream, even if write
                            // throws, so the file is complete before its path is handed on.
                            outputStreamWriter.use { it.write(json.toString()) }

                            // The editor gets only the file path. Calling finish removes this
                            // screen, so pressing back from the editor does not return here.
                            runOnUiThread {
                                val intent = Intent(applicationContext, ActivityEdicaoTemplate::class.java)
                                intent.putExtra("shared_file_path", file.path)
                                startActivity(intent)
                                finish()
                            }
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                            runOnUiThread {
                                Toast.makeText(applicationContext, exception.localizedMessage, Toast.LENGTH_LONG).show()
                            }
                        }
                    }).start()
                }
            }
        }

        // The same view is looked up again each time. It gets a fixed size and a three-column grid
        // before the adapter is attached.
        findViewById<RecyclerView>(R.id.recyclerViewSelecionaProduto).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewSelecionaProduto).layoutManager =
            GridLayoutManager(applicationContext, 3)

        // The adapter must exist before the load task starts, because onPostExecute and the search
        // listener both call atualizaLista on it.
        adapter = RecyclerViewAdapterProdutos(applicationContext)
        adapter.onClickItemListener = this
        findViewById<RecyclerView>(R.id.recyclerViewSelecionaProduto).adapter = adapter

        // The task hides the list and the message, shows the progress bar, then loads the products
        // in the background.
        CarregaProdutosAsync(this).execute()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_clientes, menu)

        // The search box filters mProdutos on each keystroke. Text is trimmed and a null query
        // becomes an empty string.
        menu?.findItem(R.id.btn_procurar)?.let { it.actionView as SearchView }?.apply {
            queryHint = getString(R.string.procurar)
            setOnQueryTextListener(object: SearchView.OnQueryTextListener{
                // Returning false leaves submit handling to the SearchView itself, since filtering
                // already happens as the text changes.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    adapter.atualizaLista(mProdutos, newText?.trim() ?: "")
                    return false
                }
            })
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // Finishing here without setResult gives the caller RESULT_CANCELED.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Toggles a product's selection while enforcing the qtdProdutos cap. When the cap is reached
     * and a new product is tapped, the most recently added pick is dropped first. For example,
     * with a max of 2 and [A, B] selected, tapping C gives [A, C]. With a max of 1, each tap
     * replaces the pick. contains and remove rely on ProdutoPF equality.
     */
    override fun clickSelecionaProduto(produto: ProdutoPF, position: Int) {
        val maxProdutos = template.qtdProdutos
        if(adapter.mProdutosSelecionados.size >= maxProdutos && !adapter.mProdutosSelecionados.contains(produto)){
            val lastSelected = adapter.mProdutosSelecionados.last()
            // The previous pick is found by idProduto in the adapter's current list so its row can
            // be redrawn. If that list does not contain it, the selection is still dropped but no
            // row is redrawn.
            val index = adapter.mProdutos.indexOfLast { it.idProduto == lastSelected.idProduto }
            adapter.mProdutosSelecionados.remove(lastSelected)
            if(index != -1){
                adapter.notifyItemChanged(index)
            }
        }
        // Tapping an already selected product deselects it, which works even when the cap is
        // reached.
        if(adapter.mProdutosSelecionados.contains(produto))
            adapter.mProdutosSelecionados.remove(produto)
        else
            adapter.mProdutosSelecionados.add(produto)

        // Only the tapped row and any displaced row are redrawn. The finish button is visible only
        // while at least one product is selected.
        adapter.notifyItemChanged(position)
        if(adapter.mProdutosSelecionados.isEmpty())
            findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.GONE
        else
            findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.VISIBLE
    }

    /**
     * Holds the activity through a WeakReference so a pending load does not keep a closed screen
     * in memory. Each step does nothing if the activity is already gone.
     */
    private class CarregaProdutosAsync(activity: ActivitySelecionaProduto) : AsyncTask<Any, Void, TranslateMessage>(){

        private val mActivityRef : WeakReference<ActivitySelecionaProduto> = WeakReference(activity)

        override fun onPreExecute() {
            super.onPreExecute()
            mActivityRef.get()?.apply {
                findViewById<TextView>(R.id.textViewInfoSelecionaProduto).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerViewSelecionaProduto).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBarSelecionaProduto).visibility = View.VISIBLE
            }
        }

        /**
         * Runs the DAO query for the template's theme on the background thread and returns null if
         * the activity has been released.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            return mActivityRef.get()?.run {
                ProdutoPfDAO.getProdutos(applicationContext, template.idTema)
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            mActivityRef.get()?.apply {
                result?.apply {
                    // A codigo of 0 means success, with the product list in parameter 0. Any other
                    // code shows the returned mensagem in the info text.
                    if(codigo == 0){
                        try {
                            // If the parameter is not a product list, the exception's message is
                            // shown in place of the grid.
                            @Suppress("UNCHECKED_CAST")
                            mProdutos = getParam(0) as ArrayList<ProdutoPF>
                            adapter.atualizaLista(mProdutos, null)
                            // An empty result shows the "no products" text and keeps the grid
                            // hidden.
                            if(mProdutos.size == 0){
                                findViewById<TextView>(R.id.textViewInfoSelecionaProduto).text = getText(R.string.nenhum_produto_encontrado)
                                findViewById<TextView>(R.id.textViewInfoSelecionaProduto).visibility = View.VISIBLE
                            }else{
                                findViewById<RecyclerView>(R.id.recyclerViewSelecionaProduto).visibility = View.VISIBLE
                            }
                        }catch (exception: Exception){
                            findViewById<TextView>(R.id.textViewInfoSelecionaProduto).text = exception.localizedMessage
                            findViewById<TextView>(R.id.textViewInfoSelecionaProduto).visibility = View.VISIBLE
                        }
                    }else{
                        findViewById<TextView>(R.id.textViewInfoSelecionaProduto).text = mensagem
                        findViewById<TextView>(R.id.textViewInfoSelecionaProduto).visibility = View.VISIBLE
                    }
                    // The progress bar is hidden after success, an empty list, an error code or a
                    // caught exception alike.
                    findViewById<ProgressBar>(R.id.progressBarSelecionaProduto).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Both lateinit fields are assigned in onCreate before anything reads them. Reading them
     * earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var template : Template
    private lateinit var adapter: RecyclerViewAdapterProdutos
}
