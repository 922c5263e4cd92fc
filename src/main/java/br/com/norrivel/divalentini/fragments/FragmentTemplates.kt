/*
 * Loads the templates for one theme, template type and post type on a background task and shows
 * them in a three-column grid, or a message when loading fails or finds none. The load goes
 * through TemplateDAO, and its result comes back as a TranslateMessage that the task's
 * onPostExecute turns into either the grid or an error text. Tapping a template either opens
 * product selection, with the template's fields as intent extras, or writes the template as JSON
 * to a cache file and opens the editor with that file's path. onCreateView must bind the views
 * before the task starts, because every task callback writes to them.
 */
package br.com.norrivel.divalentini.fragments

import android.content.Intent
import android.os.AsyncTask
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
import br.com.norrivel.divalentini.activities.ActivityEdicaoTemplate
import br.com.norrivel.divalentini.activities.ActivitySelecionaProduto
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterTemplates
import br.com.norrivel.divalentini.dao.TemplateDAO
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Template

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * newInstance and onCreate both use these keys, so the values written into the Bundle are the ones
 * read back.
 */
private const val ARG_ID_TEMA = "id_tema"
private const val ARG_TIPO_POST = "tipoPost"
private const val ARG_TIPO_TEMPLATE = "tipoTemplate"

/**
 * A simple [Fragment] subclass.
 * Use the [FragmentTemplates.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragmentTemplates : Fragment(), RecyclerViewAdapterTemplates.itemClickListener {
    /**
     * Assigned only in onPostExecute after a successful load; reading it earlier throws because it
     * is lateinit.
     */
    private lateinit var adapter : RecyclerViewAdapterTemplates
    /**
     * These stay null when the fragment has no arguments, and doInBackground then sends 0 or "" to
     * the DAO.
     */
    private var paramIdTema: Long? = null
    private var paramTipoTemplate: String? = null
    private var paramTipoPost: String? = null
    private lateinit var recyclerViewTemplates: RecyclerView
    private lateinit var textViewFragTemplates: TextView
    private lateinit var progressBarFragTemplates: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paramIdTema = it.getLong(ARG_ID_TEMA)
            paramTipoTemplate = it.getString(ARG_TIPO_TEMPLATE)
            paramTipoPost = it.getString(ARG_TIPO_POST)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_templates, container, false)
        recyclerViewTemplates = view.findViewById(R.id.recyclerViewTemplates)
        textViewFragTemplates = view.findViewById(R.id.textViewFragTemplates)
        progressBarFragTemplates = view.findViewById(R.id.progressBarFragTemplates)

        recyclerViewTemplates.setHasFixedSize(true)
        // Three templates per row.
        recyclerViewTemplates.layoutManager = GridLayoutManager(context!!, 3)

        // Runs again each time the view is recreated, so a fresh view gets its own load.
        CarregaTemplates(this).execute()

        return view
    }

    override fun clickSelecionaTemplate(template: Template, position: Int) {
        // The wizard path needs both a type other than "P" and segueWizard set, so a "P" template
        // always goes to the editor.
        if(template.tipoTemplate != "P" && template.segueWizard){
            val intent = Intent(context, ActivitySelecionaProduto::class.java)
            intent.putExtra("id_template", template.idTemplate)
            intent.putExtra("maximo_produtos", template.qtdProdutos)
            intent.putExtra("tipo_post", template.tipoPost)
            intent.putExtra("tipo_template", template.tipoTemplate)
            intent.putExtra("template", template.template)
            intent.putExtra("titulo", template.titulo)
            intent.putExtra("descricao", template.descricao)
            intent.putExtra("id_tema", template.idTema)
            startActivity(intent)
            // The hosting activity is finished, so going back from the next screen does not return
            // to this list.
            activity?.finish()
        }else{
            // JSON building and file I/O run off the main thread, and only the navigation is
            // posted back to the UI thread.
            Thread{
                val jsonTemplate = JSONObject()
                val jsonInfoTemplate = JSONObject()
                jsonInfoTemplate.put("id_template", template.idTemplate)
                jsonInfoTemplate.put("maximo_produtos", template.qtdProdutos)
                jsonInfoTemplate.put("tipo_post", template.tipoPost)
                jsonInfoTemplate.put("tipo_template", template.tipoTemplate)
                jsonInfoTemplate.put("template", template.template)
                jsonInfoTemplate.put("titulo", template.titulo)
                // The result has the shape {"template": {...}}, and unlike the wizard extras it
                // carries no descricao or id_tema.
                jsonTemplate.put("template", jsonInfoTemplate)

                try{
                    // createTempFile adds its own unique part between this prefix and ".sdvp", so
                    // two taps in the same millisecond still get separate files.
                    val fileName = System.currentTimeMillis().toString()
                    val file = File.createTempFile(fileName, ".sdvp", activity!!.cacheDir)
                    val osw = OutputStreamWriter(FileOutputStream(file))
                    // use closes the writer and its stream even if the write throws.
                    osw.use { it.write(jsonTemplate.toString()) }

                    // If the fragment has been detached by now, activity is null and nothing
                    // starts.
                    activity?.runOnUiThread{
                        val intent = Intent(context, ActivityEdicaoTemplate::class.java)
                        intent.putExtra("shared_file_path", file.path)
                        startActivity(intent)
                        activity?.finish()
                    }
                }catch (ex: java.lang.Exception){
                    ex.printStackTrace()
                    activity?.runOnUiThread{
                        Toast.makeText(context, ex.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
    }

    private class CarregaTemplates(fragment: FragmentTemplates) : AsyncTask<Any, Void, TranslateMessage?>() {

        /**
         * The task keeps only a weak reference, so it does not hold the fragment alive, and each
         * callback does nothing once the fragment is collected.
         */
        private val mFragRef: WeakReference<FragmentTemplates> = WeakReference(fragment)

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val frag = mFragRef.get()
            if(frag != null && result != null) {
                // A positive codigo means an error and its mensagem replaces the grid; zero or a
                // negative value means obj holds the template list.
                if(result.codigo > 0){
                    frag.progressBarFragTemplates.visibility = View.GONE
                    frag.textViewFragTemplates.text = result.mensagem
                    frag.textViewFragTemplates.visibility = View.VISIBLE
                }else{
                    try {
                        // If obj is not an ArrayList, the ClassCastException is caught below and
                        // its text is shown.
                        val templates = result.obj as ArrayList<Template>
                        frag.adapter = RecyclerViewAdapterTemplates(frag.context!!, templates)
                        frag.adapter.onClickItemListener = frag
                        frag.recyclerViewTemplates.adapter = frag.adapter
                        frag.progressBarFragTemplates.visibility = View.GONE
                        frag.recyclerViewTemplates.visibility = View.VISIBLE
                        // With an empty list the grid is visible but empty, and the message is
                        // shown alongside it.
                        if (templates.size == 0){
                            frag.textViewFragTemplates.setText(R.string.nenhum_template_encontrado)
                            frag.textViewFragTemplates.visibility = View.VISIBLE
                        }
                    }catch (ex: java.lang.Exception){
                        frag.progressBarFragTemplates.visibility = View.GONE
                        frag.textViewFragTemplates.text = ex.toString()
                        frag.textViewFragTemplates.visibility = View.VISIBLE
                    }
                }
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val frag = mFragRef.get()
            if(frag != null)
                // A null context returns null, and onPostExecute then skips every update, so the
                // progress bar stays visible.
                return TemplateDAO.getTemplates(frag.context ?: return null, frag.paramIdTema ?: 0, frag.paramTipoTemplate ?: "", frag.paramTipoPost ?: "")
            return null
        }

        /**
         * Runs on the UI thread before doInBackground, so only the progress bar shows while the
         * load is running.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val frag = mFragRef.get()
            if(frag != null){
                frag.recyclerViewTemplates.visibility = View.GONE
                frag.textViewFragTemplates.visibility = View.GONE
                frag.progressBarFragTemplates.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment FragmentTemplates.
         */
        fun newInstance(paramIdTema: Long, paramTipoTemplate: String, paramTipoPost: String) =
            FragmentTemplates().apply {
                // Values set as fragment arguments are restored when the system recreates the
                // fragment, and onCreate reads them back from there.
                arguments = Bundle().apply {
                    putLong(ARG_ID_TEMA, paramIdTema)
                    putString(ARG_TIPO_TEMPLATE, paramTipoTemplate)
                    putString(ARG_TIPO_POST, paramTipoPost)
                }
            }
    }
}
