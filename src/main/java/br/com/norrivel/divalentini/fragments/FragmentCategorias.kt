/*
 * Shows shop categories in a grid whose column count follows the screen size and orientation, and
 * opens ActivityCompraRapidaProdutos for a tapped category. onViewCreated binds the views, builds
 * the adapter with this fragment as its click listener, and calls carregaCategorias. That method
 * fetches the categories on a plain thread and gives the result to the adapter on the UI thread.
 * recarregaCategorias empties the list and fetches it again, but it depends on onViewCreated
 * having run first, because that is where the adapter is set.
 */
package br.com.norrivel.divalentini.fragments

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityCompraRapidaProdutos
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterCategorias
import br.com.norrivel.divalentini.dao.CategoriaCompraRapidaDao
import br.com.norrivel.divalentini.model.CategoriaCompraRapida

/**
 * A simple [Fragment] subclass.
 */
class FragmentCategorias : Fragment(), RecyclerViewAdapterCategorias.OnItemClickListener {

    /**
     * Replaced by each successful load and cleared by recarregaCategorias before it fetches again.
     */
    var categorias = ArrayList<CategoriaCompraRapida>()

    private lateinit var recyclerViewCategorias: RecyclerView
    private lateinit var textViewCategorias: TextView
    private lateinit var progressBarCategorias: ProgressBar

    private lateinit var adapter: RecyclerViewAdapterCategorias

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment FragmentCategorias.
         */
        @JvmStatic
        fun newInstance(): FragmentCategorias {
            return FragmentCategorias().apply {
                arguments = Bundle()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_categorias, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerViewCategorias = view.findViewById(R.id.recyclerViewCategorias)
        textViewCategorias = view.findViewById(R.id.textViewCategorias)
        progressBarCategorias = view.findViewById(R.id.progressBarCategorias)

        adapter = RecyclerViewAdapterCategorias(context!!)
        adapter.itemClickListener = this

        // Starts from three columns, which calculateNumberOfColumns adjusts for the screen size
        // and orientation.
        val span = calculateNumberOfColumns(3)
        val layout = GridLayoutManager(context!!, span)

        recyclerViewCategorias.setHasFixedSize(true)
        recyclerViewCategorias.layoutManager = layout
        recyclerViewCategorias.adapter = adapter

        carregaCategorias()
    }

    private fun carregaCategorias() {
        // Without a context the load is skipped; capturing the context here lets the background
        // thread use it without reading it from the fragment again.
        val ctx = this.context ?: return
        Thread(Runnable {
            val translateMessage = CategoriaCompraRapidaDao.getCategorias(ctx)
            // If the fragment has been detached by the time the fetch ends, activity is null and
            // the result is dropped.
            val activity = this.activity
            activity?.runOnUiThread {
                // A positive codigo is treated as an error and shown in a toast; zero or below is
                // taken as success with the list in obj.
                if (translateMessage.codigo > 0) {
                    Toast.makeText(context, translateMessage.mensagem, Toast.LENGTH_SHORT).show()
                } else {
                    categorias = translateMessage.obj as ArrayList<CategoriaCompraRapida>
                    adapter.categorias = categorias
                    adapter.notifyDataSetChanged()
                }
            }
        }).start()
    }

    fun recarregaCategorias() {
        categorias.clear()
        // Notifies the adapter before the new fetch, so the grid redraws while the load runs.
        adapter.notifyDataSetChanged()
        carregaCategorias()
    }

    override fun onItemClick(categoria: CategoriaCompraRapida, position: Int) {
        val intent = Intent(context, ActivityCompraRapidaProdutos::class.java)
        // The products screen receives the category id and title under the "id_categoria" and
        // "nome_categoria" extras.
        intent.putExtra("id_categoria", categoria.idCategoria)
        intent.putExtra("nome_categoria", categoria.titulo)
        this.startActivity(intent)
    }

    /**
     * Example: a base of 3 on an xlarge screen gives 5, and in landscape 5 * 1.6 = 8.0 gives 8; on
     * a small screen in landscape, 2 * 1.6 = 3.2 truncates to 3. The small case subtracts only
     * when the base is above 1, while "normal" and "undefined" leave it unchanged.
     */
    private fun calculateNumberOfColumns(baseValue: Int): Int {
        var base = baseValue
        val screenSize = getScreenSizeCategory()
        if (screenSize != null) {
            when (screenSize) {
                "small" -> if (base > 1) {
                    base -= 1
                }
                "normal" -> {
                }
                "large" -> base += 1
                "xlarge" -> base += 2
            }
        }
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // toInt truncates the product toward zero.
            base = (base * 1.6).toInt()
        }
        return base
    }

    private fun getScreenSizeCategory(): String {
        // Keeps only the size bits of screenLayout, which also packs other layout flags.
        val sl = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return when (sl) {
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> "undefined"
        }
    }
}
