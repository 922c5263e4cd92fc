/*
 * Shows the trainings of one category and opens a tapped training in a viewer chosen by its tipo
 * code. onCreate sets up the RecyclerView with this activity as the click listener, reads the
 * category from the intent, then calls carregaTreinamento. carregaTreinamento calls
 * TreinamentoDAO.getTreinamentos from a new thread and applies the result on the UI thread: it
 * fills the adapter, shows an empty-list message, or shows the returned error text. onClickItem
 * handles "V", "Y", "P", "N" and "S" tipos, and shows a toast when the tipo is unknown or the
 * needed content is missing.
 */
package br.com.norrivel.divalentini.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterTreinamentos
import br.com.norrivel.divalentini.dao.TreinamentoDAO
import br.com.norrivel.divalentini.helper.DateUtils
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.Treinamento
import br.com.norrivel.divalentini.model.TreinamentoCategoria
import java.io.File
import java.io.Serializable
import java.nio.charset.Charset
import java.util.Calendar

/**
 * Activity que lista todos os treinamentos de acordo com uma determinada categoria.
 */
class ActivityTreinamentos : AppCompatActivity(), RecyclerViewAdapterTreinamentos.OnTreinamentoClickListner {

    /**
     * Created in onCreate before carregaTreinamento runs, because the load callback writes its
     * treinamentos list.
     */
    lateinit var adapter: RecyclerViewAdapterTreinamentos

    /**
     * Stays null when the intent has no "args" bundle, that bundle has no "categoria" key, or the
     * value is another type; carregaTreinamento then asks for id 0.
     */
    var categoria: TreinamentoCategoria? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_treinamentos)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        adapter = RecyclerViewAdapterTreinamentos(applicationContext)
        // Routes list taps to onClickItem below.
        adapter.onTreinamentoClickListner = this
        val layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewTreinamentos).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerViewTreinamentos).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerViewTreinamentos).adapter = adapter

        // Reads the category from a nested bundle under "args" with key "categoria", the layout
        // ActivityTreinamentosCategorias.onClickItem builds; both sides must change together.
        intent.getBundleExtra("args")?.let {
            if (!it.containsKey("categoria"))
                return@let

            val extra = it.getSerializable("categoria")
            // The type check leaves c null instead of throwing a ClassCastException when the
            // stored value is not a TreinamentoCategoria.
            val c = if (extra is TreinamentoCategoria) extra else null

            c?.also {
                categoria = it
            }
        }

        // Runs after categoria is read, since the load uses its id.
        carregaTreinamento()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow closes this screen, and super still gets the event.
        if(item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    /**
     * tipo is compared ignoring case, so "v" and "V" both match. For V, Y, P and N only the first
     * element of conteudos is used; a null or empty list, or a null url or arquivo, falls through
     * to the toast.
     */
    override fun onClickItem(treinamento: Treinamento) {

        if (treinamento.tipo.equals("V", true)) {

            // The URL goes to ActivityVideoPlayer under "url_arquivo", with "web" and
            // "compartilhar" set to true.
            treinamento.conteudos?.firstOrNull()?.url?.also {
                val intent = Intent(applicationContext, ActivityVideoPlayer::class.java)
                intent.putExtra("url_arquivo", it)
                intent.putExtra("web", true)
                intent.putExtra("compartilhar", true)
                startActivity(intent)
            }?: run {
                Toast.makeText(applicationContext, R.string.nao_foi_possivel_abrir_este_treinamento, Toast.LENGTH_LONG).show()
            }

        } else if (treinamento.tipo.equals("Y", true)) {

            treinamento.conteudos?.firstOrNull()?.url?.also {
                // The value returned by getVideoIDYoutubeURL is put into both the vnd.youtube URI
                // and the watch?v= web URL.
                val url = StringUtils.getVideoIDYoutubeURL(it)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$url"))
                val intentBrowser = Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=$url"))

                // The vnd.youtube intent throws ActivityNotFoundException when no installed app
                // handles that scheme; the browser intent is then started instead.
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    ex.printStackTrace()
                    startActivity(intentBrowser)
                }
            }?: run {
                Toast.makeText(applicationContext, R.string.nao_foi_possivel_abrir_este_treinamento, Toast.LENGTH_LONG).show()
            }

        } else if (treinamento.tipo.equals("P", true)) {

            treinamento.conteudos?.firstOrNull()?.url?.also {
                val intent = Intent(applicationContext, ActivityPDFViewer::class.java)
                intent.putExtra("webFile", it)
                intent.putExtra("compartilhar", true)
                startActivity(intent)
            }?: run {
                Toast.makeText(applicationContext, R.string.nao_foi_possivel_abrir_este_treinamento, Toast.LENGTH_LONG).show()
            }

        } else if (treinamento.tipo.equals("N", true)) {

            // For "N" the content is the arquivo text itself rather than a URL, so it is first
            // written to a file.
            treinamento.conteudos?.firstOrNull()?.arquivo?.also { arquivo ->

                val t = this
                // File creation and writing run off the UI thread; the intent is started back on
                // the UI thread through runOnUiThread.
                Thread {
                    val context = applicationContext
                    val tmpDir = context.cacheDir
                    // The name joins "conteudo-" with the current time as HHmmssSSS, e.g.
                    // "conteudo-143005123", and createTempFile adds its own unique characters
                    // before ".txt" in the cache directory.
                    val tempFile = File.createTempFile("conteudo-"+ DateUtils.formataData(Calendar.getInstance(),"HHmmssSSS"), ".txt", tmpDir)
                    val charset: Charset = Charset.forName("UTF-8")
                    // Written as UTF-8, so non-ASCII text reaches the next screen intact.
                    tempFile.writeText(arquivo, charset)

                    runOnUiThread {
                        val intent = Intent(context, ActivityWebPresentation::class.java)
                        intent.putExtra("url_arquivo", tempFile.path) // Aqui enviamos o arquivo temporário para a próxima activity
                        intent.putExtra("titulo_tela", treinamento.nome)
                        intent.putExtra("compartilhar", true)
                        t.startActivity(intent)
                    }
                }.start()

            }?: run {
                Toast.makeText(applicationContext, R.string.nao_foi_possivel_abrir_este_treinamento, Toast.LENGTH_LONG).show()
            }

        } else if (treinamento.tipo.equals("S", true)) {

            val intent = Intent(applicationContext, ActivityDestaque::class.java)
            val args = Bundle()
            // The safe cast stores null under "treinamento" when the object is not Serializable,
            // instead of failing here.
            args.putSerializable("treinamento", (treinamento as? Serializable))
            intent.putExtra("args", args)
            startActivity(intent)

        } else {

            // Se chegou até aqui, o tipo é inválido.
            Toast.makeText(applicationContext, R.string.nao_foi_possivel_abrir_este_treinamento, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Shows the progress bar and hides the message before loading, and every callback branch hides
     * the progress bar again.
     */
    private fun carregaTreinamento(){
        findViewById<ProgressBar>(R.id.progressBarTreinamentos).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewTreinamentos).visibility = View.GONE

        val t = this
        Thread {
            val context = t.applicationContext
            // 0 is sent when there is no category or no id.
            val idCategoria = t.categoria?.id?: 0
            TreinamentoDAO.getTreinamentos(context, idCategoria) { resultado, mensagem, lista ->

                t.runOnUiThread {
                    // Any resultado other than 0 is treated as an error, and mensagem is shown as
                    // it is.
                    if(resultado == 0){

                        // A successful call with a null or empty list shows the "nothing found"
                        // text instead of an empty list.
                        if(lista != null && lista.isNotEmpty()){
                            adapter.treinamentos = lista

                            // The whole list is replaced, so the full data set is redrawn.
                            adapter.notifyDataSetChanged()
                            findViewById<ProgressBar>(R.id.progressBarTreinamentos).visibility = View.GONE
                            findViewById<TextView>(R.id.textViewTreinamentos).visibility = View.GONE
                        }else{

                            findViewById<ProgressBar>(R.id.progressBarTreinamentos).visibility = View.GONE
                            findViewById<TextView>(R.id.textViewTreinamentos).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.textViewTreinamentos).text = this.getString(R.string.nenhum_treinamento_foi_encontrado)

                        }

                    }else{

                        findViewById<ProgressBar>(R.id.progressBarTreinamentos).visibility = View.GONE
                        findViewById<TextView>(R.id.textViewTreinamentos).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textViewTreinamentos).text = mensagem

                    }
                }

            }

        }.start()
    }
}
