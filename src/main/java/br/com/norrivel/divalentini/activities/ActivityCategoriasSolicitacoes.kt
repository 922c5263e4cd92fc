/*
 * Lists request categories in a grid whose column count depends on screen size and orientation,
 * loading them in the background with CarregaCategoriasSolicitacoes. Tapping a category with tipo
 * "I" opens ActivityTiposSolicitacoes to pick a type. The returned type and the remembered
 * category are then passed to ActivitySolicitacao. Any other category opens ActivitySolicitacao
 * directly with only the category. The chosen category lives in mCategoriaTipoSolicitacao and is
 * saved in the instance state, so it is still there when the type-pick result arrives after the
 * activity has been recreated.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCategoriasSolicitacoes
import br.com.norrivel.divalentini.dao.CategoriaSolicitacaoDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.CategoriasTiposSolicitacoes
import br.com.norrivel.divalentini.model.TiposSolicitacoes
import java.lang.ref.WeakReference

class ActivityCategoriasSolicitacoes : AppCompatActivity(),
    RecyclerViewAdapterCategoriasSolicitacoes.itemClickListener {
    
    private lateinit var mAdapter: RecyclerViewAdapterCategoriasSolicitacoes
    /**
     * The category last tapped. It is written in clickItem, restored from the "categoria" key in
     * onCreate, and read in onActivityResult. It is null until a tap.
     */
    private var mCategoriaTipoSolicitacao: CategoriasTiposSolicitacoes? = null
    private val RESULT_PICK_TIPOS_SOLICITACOES = 256
    /**
     * Request code for the request-form screen; onActivityResult has no branch for it, so its
     * results are ignored.
     */
    private val RESULT_PICK_CADASTRO_SOLICITACAO = 257
    /**
     * Replaced by the loaded list in onPostExecute; starts empty.
     */
    private var mCategoriasSolicitacoes = ArrayList<CategoriasTiposSolicitacoes>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else so a pending type-pick result still finds its category. It
        // stays null on first launch.
        mCategoriaTipoSolicitacao = savedInstanceState?.getParcelable("categoria")
        setContentView(R.layout.activity_categorias_solicitacoes)
        supportActionBar?.setSubtitle(R.string.seleciona_uma_categoria)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        
        mAdapter = RecyclerViewAdapterCategoriasSolicitacoes(applicationContext)
        mAdapter.onClickItemListener = this
        
        // Starts from 3 columns. For example, a normal-size portrait screen gets 3, and the same
        // screen in landscape gets 4.
        val columns = calculateNumberOfColumns(3)
        val gridLayoutManager = GridLayoutManager(applicationContext, columns)
        
        findViewById<RecyclerView>(R.id.recyclerViewCategoriasSolicitacoes).adapter = mAdapter
        
        findViewById<RecyclerView>(R.id.recyclerViewCategoriasSolicitacoes).layoutManager = gridLayoutManager
        
        CarregaCategoriasSolicitacoes(this).execute()
        
    }
    
    /**
     * The activity may be destroyed while the type picker is open; without this, onActivityResult
     * would forward a null category.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("categoria", mCategoriaTipoSolicitacao)
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        
        super.onActivityResult(requestCode, resultCode, data)
        
        // Only a successful type pick continues. The returned Intent must carry
        // "tipo_solicitacao", otherwise a toast is shown and nothing opens.
        if (requestCode == RESULT_PICK_TIPOS_SOLICITACOES && resultCode == Activity.RESULT_OK) {
            
            if (data != null && data.hasExtra("tipo_solicitacao")) {
                val tipoSolicitacao =
                    data.getParcelableExtra<TiposSolicitacoes>("tipo_solicitacao")
                val iSolicitacao =
                    Intent(applicationContext, ActivitySolicitacao::class.java)
                iSolicitacao.putExtra("tipo_solicitacao", tipoSolicitacao)
                iSolicitacao.putExtra("categoria", mCategoriaTipoSolicitacao)
                startActivityForResult(
                    iSolicitacao,
                    RESULT_PICK_CADASTRO_SOLICITACAO
                )
            } else {
                Toast.makeText(
                    applicationContext,
                    R.string.retorno_activity_nao_encontrado,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        
    }
    
    /**
     * Adjusts the base count by size category, then multiplies by 1.6 in landscape and truncates.
     * From 3: small gives 2 (landscape 3), normal gives 3 (landscape 4), large gives 4 (landscape
     * 6), and xlarge gives 5 (landscape 8). "undefined" matches no branch, so it behaves like
     * normal.
     */
    private fun calculateNumberOfColumns(initialColumnsCount: Int): Int {
        
        val screenLayoutSize = getScreenSizeCategory()
        
        var columns = initialColumnsCount
        
        when (screenLayoutSize) {
            
            "small" -> {
                
                // The guard keeps at least one column, so a base of 1 stays 1 on small screens.
                if (columns > 1)
                    columns--
                
                return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    (columns * 1.6).toInt()
                } else
                    columns
                
            }
            
            "normal" -> {
                
            }
            
            "large" -> {
                
                columns++
                
            }
            
            "xlarge" -> {
                
                columns += 2
                
            }
            
        }
        
        // toInt() truncates, e.g. 4 * 1.6 = 6.4 becomes 6.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (columns * 1.6).toInt()
        } else
            columns
        
    }
    
    private fun getScreenSizeCategory(): String? {
        // Masks screenLayout down to its size bits, so the other layout flags do not affect the
        // match.
        return when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> "undefined"
        }
    }
    
    /**
     * Remembers the category first, because both paths below and the later type-pick result depend
     * on it.
     */
    override fun clickItem(obj: CategoriasTiposSolicitacoes, posicao: Int) {
        
        mCategoriaTipoSolicitacao = obj
        
        // Categories of tipo "I" need a request type chosen before the form; the picker gets the
        // category id and uses the title as its subtitle.
        if (obj.tipo == "I") {
            
            val iTiposSolicitacoes =
                Intent(applicationContext, ActivityTiposSolicitacoes::class.java)
            iTiposSolicitacoes.putExtra(
                "id_categoria_tipo_solicitacao",
                obj.idCategoriaTipoSolicitacao
            )
            iTiposSolicitacoes.putExtra("subtitulo", obj.titulo)
            startActivityForResult(iTiposSolicitacoes, RESULT_PICK_TIPOS_SOLICITACOES)
            
        } else {
            
            val iSolicitacao =
                Intent(applicationContext, ActivitySolicitacao::class.java)
            iSolicitacao.putExtra("categoria", mCategoriaTipoSolicitacao)
            startActivityForResult(
                iSolicitacao,
                RESULT_PICK_CADASTRO_SOLICITACAO
            )
        }
        
    }
    
    /**
     * Opens the user's existing requests without waiting for a result.
     */
    override fun clickMinhasSolicitacoes() {
        startActivity(
            Intent(
                applicationContext,
                ActivitySolicitacoes::class.java
            )
        )
    }
    
    /**
     * Keeps the activity in a weak reference, so loading never keeps a finished screen alive. Each
     * callback does nothing if the activity has been collected.
     */
    private class CarregaCategoriasSolicitacoes(activity: ActivityCategoriasSolicitacoes) :
        AsyncTask<Any, Void, TranslateMessage>() {
        
        private val mActivityRef: WeakReference<ActivityCategoriasSolicitacoes> =
            WeakReference(activity)
        
        /**
         * A null result means the activity was gone during loading. On codigo 0, param 0 must be
         * the category list; it is stored both in the activity and in the adapter before
         * notifyDataSetChanged. An empty list shows a "no category" message instead of the grid.
         * Whichever branch runs, the progress bar is hidden at the end.
         */
        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = mActivityRef.get()
            if (activity != null && result != null) {
                if (result.codigo == 0) {
                    try {
                        val categorias =
                            result.getParam(0) as ArrayList<CategoriasTiposSolicitacoes>
                        activity.mCategoriasSolicitacoes = categorias
                        val header = ArrayList<Any?>()
                        for (cat in categorias) {
                            header.add(cat.titulo)
                        }
                        activity.mAdapter.mCatSolicitacoes = categorias
                        activity.mAdapter.notifyDataSetChanged()
                        if (categorias.isEmpty()) {
                            activity.findViewById<TextView>(R.id.textViewInfoCategoriasSolicitacoes).text =
                                activity.getText(R.string.nenhuma_categoria_encontrada)
                            activity.findViewById<TextView>(R.id.textViewInfoCategoriasSolicitacoes).visibility =
                                View.VISIBLE
                        } else {
                            activity.findViewById<RecyclerView>(R.id.recyclerViewCategoriasSolicitacoes).visibility =
                                View.VISIBLE
                        }
                    } catch (e: Exception) {
                        activity.findViewById<TextView>(R.id.textViewInfoCategoriasSolicitacoes).text =
                            e.localizedMessage
                        activity.findViewById<TextView>(R.id.textViewInfoCategoriasSolicitacoes).visibility =
                            View.VISIBLE
                    }
                    
                } else {
                    activity.findViewById<TextView>(R.id.textViewInfoCategoriasSolicitacoes).text =
                        result.mensagem
                    activity.findViewById<TextView>(R.id.textViewInfoCategoriasSolicitacoes).visibility =
                        View.VISIBLE
                }
                activity.findViewById<ProgressBar>(R.id.progressBarCategoriasSolicitacoes).visibility =
                    View.GONE
            }
        }
        
        /**
         * Returns null when the activity has already been collected, which onPostExecute treats as
         * nothing to show. Exceptions from the DAO are not caught here.
         */
        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val activity = mActivityRef.get()
            return if (activity != null) {
                CategoriaSolicitacaoDAO.getCategoriasSolicitacoes(activity.applicationContext)
            } else {
                null
            }
        }
        
        /**
         * Before loading, only the progress bar is visible; onPostExecute later reveals either the
         * grid or the info text.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity = mActivityRef.get()
            if (activity != null) {
                activity.findViewById<TextView>(R.id.textViewInfoCategoriasSolicitacoes).visibility =
                    View.GONE
                activity.findViewById<RecyclerView>(R.id.recyclerViewCategoriasSolicitacoes).visibility =
                    View.GONE
                activity.findViewById<ProgressBar>(R.id.progressBarCategoriasSolicitacoes).visibility =
                    View.VISIBLE
            }
        }
        
    }
}
