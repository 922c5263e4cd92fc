/*
 * Shows the home screen as a vertical list whose adapter holds a slide row followed by category
 * rows. Both are filled from DestaqueDAO on two background threads and applied on the UI thread.
 * onViewCreated builds the adapter, registers this fragment as its click listener and starts the
 * load. recarregaHome clears and reloads the lists, and atualizaHome patches per-category counts
 * in place. Taps are routed by each item's type code to a news page built from a cached text file,
 * a video player, YouTube, a PDF viewer, a gallery, a detail screen, an external link or a
 * category screen.
 */
package br.com.norrivel.divalentini.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityCategoriaDestaques
import br.com.norrivel.divalentini.activities.ActivityDestaque
import br.com.norrivel.divalentini.activities.ActivityDestaqueGaleria
import br.com.norrivel.divalentini.activities.ActivityPDFViewer
import br.com.norrivel.divalentini.activities.ActivityVideoPlayer
import br.com.norrivel.divalentini.activities.ActivityWebPresentation
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterHome
import br.com.norrivel.divalentini.dao.DestaqueDAO
import br.com.norrivel.divalentini.helper.DateUtils
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.Atualizacoes
import br.com.norrivel.divalentini.model.CategoriaDestaque
import br.com.norrivel.divalentini.model.Destaque
import java.io.File
import java.nio.charset.Charset
import java.util.Calendar

class FragmentHome : Fragment(), RecyclerViewAdapterHome.itemClickListener {

    private lateinit var recyclerViewHome: RecyclerView
    private lateinit var textViewHome: TextView
    private lateinit var progressBarHome: ProgressBar

    private lateinit var adapter: RecyclerViewAdapterHome

    /**
     * Null until the first successful slide load; afterwards holds the list the DAO returned,
     * which recarregaHome empties in place.
     */
    var slides: ArrayList<Destaque>? = null
    /**
     * Null until the first successful category load; atualizaHome searches it by id and edits the
     * qtd of its entries directly.
     */
    var categoriaDestaques: ArrayList<CategoriaDestaque>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerViewHome = view.findViewById(R.id.recyclerViewHome)
        textViewHome = view.findViewById(R.id.textViewHome)
        progressBarHome = view.findViewById(R.id.progressBarHome)

        adapter = RecyclerViewAdapterHome(requireContext())
        // Registering this fragment as listener routes taps back to clickSlide and
        // clickCategoriaDestaque.
        adapter.onClickItemListener = this

        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        recyclerViewHome.apply {
            setHasFixedSize(true)
        }
        recyclerViewHome.layoutManager = layoutManager
        recyclerViewHome.adapter = adapter

        // Loading starts only after the adapter exists, since both result callbacks write into it.
        carregaHome()
    }

    private fun carregaHome() {
        // Returns without loading when the fragment is not attached, because the preferences and
        // the DAO both need a context.
        if (context == null) return

        val sharedPreference =
            requireContext().getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

        // -1 is passed on to the DAO when no user id is stored.
        var idUsuario = sharedPreference.getInt(Keys.USUARIO.ID_USUARIO, -1)

        // Slides and categories load on separate threads with no ordering between them; whichever
        // finishes first sets its own adapter list and redraws the whole list.
        Thread {
            //SLIDES
            val message = requireContext().run {
                DestaqueDAO.getDestaquesHome(this, idUsuario)
            }

            // Results are applied on the UI thread; if the fragment has lost its activity by then,
            // activity is null and the result is dropped.
            activity?.runOnUiThread {

                // A codigo above zero means the DAO reported a failure: its mensagem is shown and
                // the previously shown slides stay as they were.
                if (message!!.codigo > 0) {
                    Toast.makeText(context, message.mensagem, Toast.LENGTH_SHORT).show()
                } else {

                    slides = message.obj as ArrayList<Destaque>?
                    if (slides != null && slides!!.isNotEmpty())
                        // Jumps back to the top only when there is something to show.
                        recyclerViewHome.scrollToPosition(0)

                    // A null result is stored in the adapter as an empty list, so the adapter's
                    // list is never null.
                    adapter.mSlides = slides ?: ArrayList()

                    adapter.notifyDataSetChanged()
                }
            }
        }.start()

        //CATEGORIA DESTAQUES
        Thread {

            val message = requireContext().run {
                DestaqueDAO.getCategoriasDestaques(this, idUsuario)
            }

            activity?.runOnUiThread {
                // Same handling as the slides: a positive codigo keeps the old categories and only
                // shows the message.
                if (message.codigo > 0) {
                    Toast.makeText(context, message.mensagem, Toast.LENGTH_SHORT).show()
                } else {
                    categoriaDestaques = message.obj as ArrayList<CategoriaDestaque>?
                    if (categoriaDestaques != null && categoriaDestaques!!.isNotEmpty())
                        recyclerViewHome.scrollToPosition(0)

                    // The category rows follow the slide row, and their number may have changed.
                    adapter.mCatDestaques = categoriaDestaques ?: ArrayList()
                    adapter.notifyDataSetChanged()
                }
            }

        }.start()

    }

    /**
     * Clears both held lists and redraws before reloading, so the list shows empty while the
     * threads run; the adapter must already exist, so this may be called only after onViewCreated.
     */
    fun recarregaHome() {
        slides?.clear()
        categoriaDestaques?.clear()

        adapter.notifyDataSetChanged()
        carregaHome()
    }


    companion object {

        @JvmStatic
        fun newInstance() = FragmentHome()
    }

    override fun clickSlide(destaque: Destaque, position: Int) {
        // Type codes are matched ignoring case and tested in order, so the first match wins: an N
        // item opens as news even if isYoutube is set, while a P or G item with isYoutube set goes
        // to YouTube.
        if (destaque.tipo.equals("N", true)) {

            // The content file is written off the UI thread; only the activity start is posted
            // back.
            Thread {
                // The name carries the current time down to milliseconds, e.g. conteudo-143005123,
                // and createTempFile adds its own random part before .txt; with no context the
                // directory is null and Java's default temp directory is used.
                val tempFile =
                    File.createTempFile(
                        "conteudo-" + DateUtils.formataData(
                            Calendar.getInstance(),
                            "HHmmssSSS"
                        ),
                        ".txt",
                        context?.getCacheDir()
                    )
                val text = destaque.conteudo

                tempFile.writeText(text, Charset.forName("UTF-8"))

                activity?.runOnUiThread {
                    val intent = Intent(context, ActivityWebPresentation::class.java)
                    // The news screen receives the path of the written file rather than the text
                    // itself.
                    intent.putExtra("url_arquivo", tempFile.path)
                    intent.putExtra("titulo_tela", "Notícia")
                    intent.putExtra("imagem", destaque.imagem)
                    intent.putExtra("titulo", destaque.titulo)
                    intent.putExtra(
                        "data_inicial",
                        DateUtils.convertDataParaSQLite(destaque.dataInicial)
                    )
                    intent.putExtra("compartilhar",destaque.isCompartilhar)

                    // If the fragment was detached while the file was written, activity is null
                    // and nothing opens.
                    activity?.apply {
                        startActivity(intent)
                    }
                }
            }.start()

        } else if (destaque.tipo.equals("V", true) && !destaque.isYoutube) {
            // The application context only names the target class; the start itself goes through
            // the activity.
            val intent = Intent(requireActivity().applicationContext, ActivityVideoPlayer::class.java)
            intent.putExtra("url_arquivo",destaque.urlArquivo)
            intent.putExtra("web",true)
            intent.putExtra("compartilhar",destaque.isCompartilhar)

            requireActivity().startActivity(intent)
        } else if (destaque.isYoutube){
            //VIDEO POR YOUTUBE
            val idVideo = StringUtils.getVideoIDYoutubeURL(destaque.urlArquivo)
            // Tries the YouTube app first through the vnd.youtube scheme; if no app handles it,
            // the same video id opens as a watch page in a browser.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse( "vnd.youtube:" + idVideo))
            val intentBrowser = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + idVideo))
            try {
                requireActivity().startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                requireActivity().startActivity(intentBrowser)
            }
        } else if (destaque.tipo.equals("P",true)){
            //PDF
            val intent = Intent(requireActivity().applicationContext,ActivityPDFViewer::class.java)
            intent.putExtra("webFile",destaque.urlArquivo)

            intent.putExtra("compartilhar",destaque.isCompartilhar)
            requireActivity().startActivity(intent)
        }else if (destaque.tipo.equals(("G"), true)) {
            val intent = Intent(requireActivity().applicationContext, ActivityDestaqueGaleria::class.java)
            // The gallery screen gets only the id, under id_destaque, whereas the detail screen
            // below uses idDestaque.
            intent.putExtra("id_destaque", destaque.id)

            requireActivity().startActivity(intent)
        }else {
            // Any other type code opens the generic detail screen by id and title.
            val intent = Intent(requireActivity().applicationContext, ActivityDestaque::class.java)
            intent.putExtra("idDestaque", destaque.id)
            intent.putExtra("tituloDestaque", destaque.titulo)

            requireActivity().startActivity(intent)
        }
    }

    override fun clickCategoriaDestaque(catDestaque: CategoriaDestaque, posicao: Int) {
        // Category type codes are compared case-sensitively, unlike the slide codes: L is an
        // external link, F wraps a single Destaque, and anything else opens the category's own
        // list screen.
        if (catDestaque.tipo == "L") {

            try {
                    // A malformed link or one that no installed app can open throws, and its
                    // message is shown as a toast instead.
                    val uri: Uri = Uri.parse(catDestaque.link)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    requireActivity().startActivity(intent)

                } catch (e: Exception) {
                    Toast.makeText(
                        requireActivity().applicationContext,
                        e.localizedMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                }


        } else if (catDestaque.tipo == "F"){
            // The try covers the dispatch on this thread; work inside the started thread, such as
            // the file write, runs outside it.
            try {
                // The wrapped Destaque goes through the same type order and targets as clickSlide.
                var destaque = catDestaque.destaque
                if (destaque.tipo.equals("N", true)) {

                    Thread {
                        val tempFile =
                            File.createTempFile(
                                "conteudo-" + DateUtils.formataData(
                                    Calendar.getInstance(),
                                    "HHmmssSSS"
                                ),
                                ".txt",
                                context?.getCacheDir()
                            )
                        val text = destaque.conteudo

                        tempFile.writeText(text, Charset.forName("UTF-8"))

                        activity?.runOnUiThread {
                            val intent = Intent(context, ActivityWebPresentation::class.java)
                            intent.putExtra("url_arquivo", tempFile.path)
                            intent.putExtra("titulo_tela", "Notícia")
                            intent.putExtra("imagem", destaque.imagem)
                            intent.putExtra("titulo", destaque.titulo)
                            intent.putExtra(
                                "data_inicial",
                                DateUtils.convertDataParaSQLite(destaque.dataInicial)
                            )
                            intent.putExtra("compartilhar",destaque.isCompartilhar)

                            activity?.apply {
                                startActivity(intent)
                            }
                        }
                    }.start()

                } else if (destaque.tipo.equals("V", true) && !destaque.isYoutube) {
                    val intent = Intent(context, ActivityVideoPlayer::class.java)
                    intent.putExtra("url_arquivo",destaque.urlArquivo)
                    intent.putExtra("web",true)
                    intent.putExtra("compartilhar",destaque.isCompartilhar)

                    activity?.startActivity(intent)
                } else if (destaque.isYoutube){
                    //VIDEO POR YOUTUBE
                    val idVideo = StringUtils.getVideoIDYoutubeURL(destaque.urlArquivo)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse( "vnd.youtube:" + idVideo))
                    val intentBrowser = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + idVideo))
                    try {
                        activity?.startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        activity?.startActivity(intentBrowser)
                    }
                } else if (destaque.tipo.equals("P",true)){
                    //PDF
                    val intent = Intent(context, ActivityPDFViewer::class.java)
                    intent.putExtra("webFile",destaque.urlArquivo)

                    intent.putExtra("compartilhar",destaque.isCompartilhar)
                    activity?.startActivity(intent)
                } else if (destaque.tipo.equals(("G"), true)) {
                    val intent = Intent(requireActivity().applicationContext, ActivityDestaqueGaleria::class.java)
                    intent.putExtra("id_destaque", destaque.id)

                    requireActivity().startActivity(intent)
                } else {
                    val intent = Intent(context, ActivityDestaque::class.java)
                    intent.putExtra("idDestaque", destaque.id)
                    intent.putExtra("tituloDestaque", destaque.titulo)

                    activity?.startActivity(intent)
                }
            }catch (e: Exception){
                Toast.makeText(this.activity?.applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }else {
            // Any type other than L or F opens the category list screen by id and title.
            val intent = Intent(context, ActivityCategoriaDestaques::class.java)
            intent.putExtra("idCategoriaDestaques", catDestaque.id)
            intent.putExtra("titulo", catDestaque.titulo)

            activity?.startActivity(intent)
        }
    }

    /**
     * Applies new item counts per category without reloading: each entry is matched by id against
     * categoriaDestaques and only rows whose count changed are redrawn.
     */
    fun atualizaHome(atualizacoes: List<Atualizacoes>) {
        // Remap category ids 8, 16, 17 and 25 to 32, 33, 34 and 35
        for (atualizacao in atualizacoes) {
            // The ids are rewritten on the passed objects themselves, before any lookup, so the
            // caller's list keeps the new ids afterwards.
            if (atualizacao.idCategoria == 8) atualizacao.idCategoria = 32
            if (atualizacao.idCategoria == 16) atualizacao.idCategoria = 33
            if (atualizacao.idCategoria == 17) atualizacao.idCategoria = 34
            if (atualizacao.idCategoria == 25) atualizacao.idCategoria = 35
        }

        for (atualizacao in atualizacoes) {
            // -1 when the categories were never loaded or no category has this id; such entries
            // are skipped.
            val posicao = categoriaDestaques?.indexOfFirst { it.id == atualizacao.idCategoria } ?: -1

            // A qtd of zero or less is ignored, so this method never lowers a stored count to
            // zero.
            if (atualizacao.qtd > 0 && posicao != -1){
                val categoria = categoriaDestaques?.get(posicao)

                // Equal counts need no redraw: stored 5 with incoming 5 is skipped, while stored 3
                // with incoming 5 becomes 5 and is redrawn.
                if (categoria != null && categoria.qtd == atualizacao.qtd) continue
                categoria?.qtd = atualizacao.qtd

                // Offsets by the slide row, which exists only when slides are present: with
                // slides, category index 2 is adapter position 3; without, it is position 2.
                val pos = if (adapter.mSlides.size > 0) 1 else 0
                adapter.notifyItemChanged(posicao + pos)
            }
        }

    }
}
