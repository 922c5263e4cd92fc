/*
 * Shows the available themes in a two-column grid and lets the user pick one, then choose between
 * two kinds of template. CarregaTemas does the loading. Before the work starts it hides the grid
 * and info text and shows the progress bar. It then calls TemaDAO.getTemas off the main thread
 * and, back on it, either shows the returned message or fills the grid with an adapter that
 * reports taps to this activity. A tap opens a dialog with two buttons. Each sends a theme-choice
 * event to MetricsService and opens ActivityTemplate with the theme id and a template kind.
 */
package br.com.norrivel.divalentini.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterTemas
import br.com.norrivel.divalentini.dao.TemaDAO
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Tema
import br.com.norrivel.divalentini.services.MetricsService
import kotlinx.android.synthetic.main.activity_temas.*
import kotlinx.android.synthetic.main.fragment_modal_selecao_templates.view.*
import java.lang.ref.WeakReference
import java.util.ArrayList

class ActivityTemas : AppCompatActivity(), RecyclerViewAdapterTemas.itemClickListener{

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temas)

        supportActionBar?.setSubtitle(R.string.selecione_um_tema)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // MONTAR A RECYCLER VIEW
        recyclerViewTemas.setHasFixedSize(true)
        // Two items per row; fixed size was set above because item changes never resize the
        // RecyclerView itself.
        recyclerViewTemas.layoutManager = GridLayoutManager(applicationContext, 2)

        // A new load runs on every onCreate, including recreation after rotation, and its result
        // lands in onPostExecute below.
        CarregaTemas(this).execute()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.menu_temas, menu)
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Both handled items still fall through to super, whose return value is what the menu
     * framework receives.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when(item.itemId) {

            android.R.id.home -> {
                finish()
            }

            R.id.btn_galeria -> {

                val intent = Intent(applicationContext, ActivityGaleria::class.java)
                startActivity(intent)
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by RecyclerViewAdapterTemas because onPostExecute registers this activity as its
     * onClickItemListener.
     */
    override fun clickSelecionaTema(tema: Tema) {

        // containerTemas is given only for layout parameters; attachToRoot is false so the view
        // can become the dialog's content.
        val layoutDialog = layoutInflater.inflate(R.layout.fragment_modal_selecao_templates, containerTemas, false)

        // With a null or empty cover URL the image view keeps whatever the layout defines, and
        // Glide is not called.
        if(!TextUtils.isEmpty(tema.urlImagemCapa)) {

            GlideApp.with(applicationContext)
                .load(tema.urlImagemCapa)
                .placeholder(R.drawable.logo_di_valentini)
                .into(layoutDialog.imageViewSelecaoTempalte)
        }

        val dialog = Dialog(this)
        dialog.setContentView(layoutDialog)

        layoutDialog.btnSelecaoTemplates.setOnClickListener {

            dialog.dismiss()

            // EVENTO MÉTRICO
            val servico = Intent()
                servico.setClass(
                    applicationContext,
                    MetricsService::class.java)

            val preferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                servico.putExtra("ACAO", "ESCOLHA_TEMA")
                servico.putExtra("ID_TEMA", tema.idTema)
                // A user id of -1 is sent when none is stored under Keys.USUARIO.ID_USUARIO.
                servico.putExtra("ID_USUARIO", preferences.getInt(Keys.USUARIO.ID_USUARIO, -1))
            startService(servico)

            // INICIAR TIPO DE TEMPLATE
            val intent = Intent(
                applicationContext,
                ActivityTemplate::class.java)
                intent.putExtra("id_tema", tema.idTema)
                // "T" here and "P" in the second button's handler are the only difference between
                // the two handlers.
                intent.putExtra("tipoTemplate", "T")
            startActivity(intent)
        }

        layoutDialog.btnSelecaoTemplatesProntos.setOnClickListener {

            dialog.dismiss()

            // EVENTO MÉTRICO
            val servico = Intent()
            servico.setClass(
                applicationContext,
                MetricsService::class.java)

            val preferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
            servico.putExtra("ACAO", "ESCOLHA_TEMA")
            servico.putExtra("ID_TEMA", tema.idTema)
            servico.putExtra("ID_USUARIO", preferences.getInt(Keys.USUARIO.ID_USUARIO, -1))
            startService(servico)

            // INICIAR TIPO DE TEMPLATE
            val intent = Intent(
                applicationContext,
                ActivityTemplate::class.java)
                intent.putExtra("id_tema", tema.idTema)
                intent.putExtra("tipoTemplate", "P")
            startActivity(intent)
        }

        layoutDialog.btnSelecaoTemplatesCancelar.setOnClickListener {
            dialog.dismiss()
        }

        // The window background is made transparent so only the inflated layout's own drawing is
        // visible around the content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Reports a TranslateMessage whose codigo decides between the error path and the list path.
     */
    private class CarregaTemas constructor(activity: ActivityTemas) : AsyncTask<Any, Void, TranslateMessage?>() {

        /**
         * Held weakly so the background task does not keep a finished activity alive; each
         * callback re-reads it and skips the work when it is gone.
         */
        private val mActivityRef = WeakReference(activity)
        override fun doInBackground(vararg params: Any): TranslateMessage? {

            // Yields null when the activity was collected, which makes onPostExecute do nothing.
            return mActivityRef.get()?.let { TemaDAO.getTemas(it.applicationContext) }
        }

        override fun onPreExecute() {
            super.onPreExecute()

            mActivityRef.get()?.recyclerViewTemas?.visibility = View.GONE
            mActivityRef.get()?.textViewInfoTemas?.visibility = View.GONE
            mActivityRef.get()?.progressBarTemas?.visibility = View.VISIBLE
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            var temas: ActivityTemas? = mActivityRef.get()
            if(temas != null && result != null) {

                // A positive codigo counts as a failure and its mensagem is shown; zero or
                // negative goes on to build the list.
                if(result.codigo > 0) {

                    temas.progressBarTemas?.visibility = View.GONE
                    temas.textViewInfoTemas?.text = result.mensagem
                    temas.textViewInfoTemas?.visibility = View.VISIBLE
                }
                else {

                    try {

                        // The cast checks only ArrayList, not the element type; a wrong type in
                        // obj fails here and its text is shown in the info view.
                        val adapter = RecyclerViewAdapterTemas(temas, result.obj as ArrayList<Tema>)
                            adapter.onClickItemListener = temas

                        temas.recyclerViewTemas?.adapter = adapter
                        temas.progressBarTemas?.visibility = View.GONE
                        temas.recyclerViewTemas?.visibility = View.VISIBLE
                    }
                    catch (e: Exception) {

                        temas.progressBarTemas?.visibility = View.GONE
                        temas.textViewInfoTemas?.text = e.toString()
                        temas.textViewInfoTemas?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
