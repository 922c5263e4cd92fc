/*
 * Shows the JPEG files of one storage directory as a three-column image grid and opens a tapped
 * image full screen. Loading starts in onCreateView through carregaImagens, which either runs the
 * CarregaImagens background task or first asks for read-storage permission and retries once it is
 * granted. The task hides the grid and the message text, shows the progress bar, turns each file
 * into a content URI and packs the list into a TranslateMessage. Its final step either shows an
 * error text or installs a fresh adapter that reports taps back to this fragment.
 */
package br.com.norrivel.divalentini.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityFullscreenImageGallery
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterGaleria
import br.com.norrivel.divalentini.helper.FileUtils
import br.com.norrivel.divalentini.helper.TranslateMessage

import java.io.File
import java.lang.ref.WeakReference

/**
 * Use the [FragmentGaleria.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragmentGaleria : Fragment(), RecyclerViewAdapterGaleria.itemClickListener {
    /**
     * View references are assigned in onCreateView; the background task reaches them through the
     * fragment, so they must be set before carregaImagens runs.
     */
    private lateinit var recyclerViewGaleria: RecyclerView
    private lateinit var progressBarFragGaleria: ProgressBar
    private lateinit var textViewFragGaleria: TextView
    /**
     * Replaced by a new adapter on every successful load; being lateinit, reading it before the
     * first load finishes throws.
     */
    private lateinit var  adapter: RecyclerViewAdapterGaleria

    /**
     * Each time the view is created, the storage scan runs again.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val layoutInfladed =inflater.inflate(R.layout.fragment_galeria, container, false)
        recyclerViewGaleria = layoutInfladed.findViewById(R.id.recyclerViewGaleria)
        textViewFragGaleria = layoutInfladed.findViewById(R.id.textViewFragGaleria)
        progressBarFragGaleria = layoutInfladed.findViewById(R.id.progressBarFragGaleria)
        // Tells RecyclerView that adapter changes never resize the RecyclerView itself, which
        // spares it a full layout pass on each change.
        recyclerViewGaleria.setHasFixedSize(true)
        recyclerViewGaleria.layoutManager = GridLayoutManager(context!!,3)
        // Must come after the views are assigned, because onPreExecute changes their visibility
        // straight away.
        carregaImagens()
        return layoutInfladed
    }

    /**
     * Only one permission is requested, so index 0 is READ_EXTERNAL_STORAGE; the request code is
     * not compared. On a grant, carregaImagens checks again and starts the task.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Um pedido interrompido chega com grantResults vazio e é tratado como negado
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            carregaImagens()
        } else {
            Toast.makeText(this.context!!, R.string.no_sd_permission,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called by the adapter on a tap. The viewer receives a list holding only the tapped URI
     * string, with sharing enabled and a white background.
     */
    override fun clickSelecionaImagem(imagem: String, position: Int) {
        val intent = Intent(context!!, ActivityFullscreenImageGallery::class.java)
        intent.putExtra("compartilhar",true)
        intent.putExtra("backgroundColor",Color.WHITE)
        val imagens = ArrayList<String>()
        imagens.add(imagem)
        intent.putExtra("imagens",imagens)
        context?.startActivity(intent)
    }

    /**
     * Before API 23 (M), permissions are granted at install time, so no runtime check is made.
     */
    private fun permissaoLerEmDiscoGarantida(): Boolean{
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity!!.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else{
            true
        }
    }

    private fun solicitaPermissaoLerEmDisco(){
        // A permissão para acesso ao diretório foi Negada. Vamos solicitar ao usuário.
        val permissoes : Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        requestPermissions(permissoes, 1)
        /* O callback do resultado da operação será chamado "onRequestPermissionsResult()"
        * Ele irá verificar se a permissão foi concedida e a lógica para retomar a tarefa que dependia da permissão será implementada
        * ali */
    }

    /**
     * Single entry point for loading, used both on view creation and after the permission grant.
     */
    fun carregaImagens(){
        if (permissaoLerEmDiscoGarantida()){
            CarregaImagens(this).execute() // Carrega as imagens do SD Card para um ArrayList
        } else{
            solicitaPermissaoLerEmDisco()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment FragmentGaleria.
         */
        fun newInstance() =
            FragmentGaleria().apply {
                // The arguments bundle is empty, and nothing in this class reads it.
                arguments = Bundle().apply {
                }
            }
    }

    /**
     * Holds the fragment only weakly, so a fragment that is gone can be collected while the scan
     * runs. Each phase first fetches the fragment and does nothing if it is null. The result is
     * null when the fragment vanished, codigo 0 with the URI list on success, and codigo 2 with
     * the exception text on failure.
     */
    private class CarregaImagens(fragment: FragmentGaleria) : AsyncTask<Any, Void?, TranslateMessage?>() {
        private val mFragRef: WeakReference<FragmentGaleria> = WeakReference(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentGaleria = mFragRef.get()
            if (fragmentGaleria != null){
                // Esconde os componentes visuais para ler as informações no SD Card
                fragmentGaleria.recyclerViewGaleria.visibility  = View.GONE
                fragmentGaleria.textViewFragGaleria.visibility = View.GONE
                // Exibe a progressBar
                fragmentGaleria.progressBarFragGaleria.visibility = View.VISIBLE
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val fragmentGaleria = mFragRef.get()
            var resultado: TranslateMessage? = null
            if (fragmentGaleria != null){
                try {
                    // Lê as informações no SD Card
                    val arquivos: ArrayList<File> = FileUtils.getArquivosDiretorio("dvposts", arrayOf(".jpeg"))
                    val imagens = ArrayList<String>()
                    for(arq in arquivos){
                        // Turns each File into a content URI under the app's FileProvider
                        // authority. getUriForFile throws IllegalArgumentException for a file
                        // outside the provider's configured paths; the catch below turns that into
                        // a codigo 2 result.
                        val uri =  FileProvider.getUriForFile(
                            fragmentGaleria.activity!!,
                            "br.com.norrivel.divalentini.fileprovider",
                            arq)
                        imagens.add(uri.toString())
                    }
                    // The image list goes in as the last argument; onPostExecute reads obj back
                    // and casts it to ArrayList<String>.
                    resultado = TranslateMessage(0,fragmentGaleria.getString(R.string.resultado_busca),null,imagens)
                } catch (ex: Exception){
                    //Exceção... vamos retornar um resultado com o texto da exceção
                    ex.printStackTrace()
                    // Code 2 is greater than 0, so onPostExecute shows this text instead of the
                    // grid. localizedMessage may be null.
                    resultado = TranslateMessage(2,ex.localizedMessage)
                }
            }

            return resultado
        }

        /**
         * With a null result, nothing changes here and the progress bar shown in onPreExecute
         * stays visible.
         */
        override fun onPostExecute(resultado: TranslateMessage?) {
            super.onPostExecute(resultado)
            val fragmentGaleria = mFragRef.get()
            if (fragmentGaleria != null){
                if (resultado != null){
                    // Any positive codigo counts as a failure; only 0 leads to the grid.
                    if (resultado.codigo > 0){
                        // Algum problema ocorrido... Mostra uma mensagem
                        fragmentGaleria.textViewFragGaleria.text = resultado.mensagem
                        fragmentGaleria.textViewFragGaleria.visibility  = View.VISIBLE
                        fragmentGaleria.progressBarFragGaleria.visibility = View.GONE
                    } else{
                        // Deu tudo certo, a operação pode ser considerada um sucesso
                        try {
                            // Unchecked cast; if obj is not such a list, the ClassCastException is
                            // caught below and its text is shown.
                            val listaImagens = resultado.obj as ArrayList<String>
                            fragmentGaleria.adapter = RecyclerViewAdapterGaleria(fragmentGaleria.context!!)
                            fragmentGaleria.adapter.atualizaLista(listaImagens)
                            // Registering the fragment as listener routes taps to
                            // clickSelecionaImagem.
                            fragmentGaleria.adapter.onClickItemListener = fragmentGaleria
                            fragmentGaleria.recyclerViewGaleria.adapter  = fragmentGaleria.adapter
                            fragmentGaleria.progressBarFragGaleria.visibility = View.GONE
                            fragmentGaleria.recyclerViewGaleria.visibility  = View.VISIBLE
                            // Se não há nada para mostrar, mostra uma mensagem
                            if (listaImagens.size == 0){
                                fragmentGaleria.textViewFragGaleria.setText(R.string.nenhuma_imagem_encontrada)
                                fragmentGaleria.textViewFragGaleria.visibility  = View.VISIBLE
                            }
                        } catch (ex: Exception){
                            fragmentGaleria.progressBarFragGaleria.visibility = View.GONE
                            fragmentGaleria.textViewFragGaleria.text = ex.toString()
                            fragmentGaleria.textViewFragGaleria.visibility  = View.VISIBLE
                        }
                    }
                }
            }
        }
    }
}
