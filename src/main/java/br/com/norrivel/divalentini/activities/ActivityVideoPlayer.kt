package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.MediaController
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import br.com.norrivel.divalentini.R
import kotlinx.android.synthetic.main.activity_video_player.*
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class ActivityVideoPlayer : AppCompatActivity() {
    private var videoDeURLWeb: Boolean = false
    private var urlArquivo: String? = null

    private var navegacao: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        // função para esconder navegação
        val decorView = window.decorView
        val runnable = Runnable { this@ActivityVideoPlayer.escondeNavegacao() }
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0)
                // When the navigation flag clears (bars shown), schedule a re-hide after 3500 ms
                // so the video returns to full screen without user action.
                decorView.postDelayed(runnable, 3500)
        }

        videoDeURLWeb = intent.getBooleanExtra("web", false)
        urlArquivo = intent.getStringExtra("url_arquivo")

        // With no file URL there is nothing to play: hide the spinner and skip all player setup.
        if (TextUtils.isEmpty(urlArquivo)) {
            progressBar?.visibility = View.GONE
            return
        }

        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        mediaController.setBottom(40)
        videoView?.setKeepScreenOn(true)
        videoView?.setOnPreparedListener { mp ->
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            // Waits 500 ms after preparation before hiding the bars and starting playback. The
            // runnable is posted to the UI thread because it touches the window and the VideoView.
            Handler().postDelayed({
                runOnUiThread {
                    escondeNavegacao()
                    videoView?.start()
                }
            }, 500)
        }
        // Restores the system bars once playback ends.
        videoView?.setOnCompletionListener { mostraNavegacao() }
        videoView?.setMediaController(mediaController)
        videoView?.setOnClickListener { mostraNavegacao() }
        // Web videos are given as a URI; local ones as a filesystem path.
        if (videoDeURLWeb) {
            try {
                val video = Uri.parse(urlArquivo)
                videoView?.setVideoURI(video)
            } catch (e: Exception) {
                videoView?.visibility = View.GONE
                textViewInfo?.text = e.message
                textViewInfo?.visibility = View.VISIBLE
            }
        } else {
            try {
                videoView?.setVideoPath(urlArquivo)
            } catch (e: Exception) {
                videoView?.visibility = View.GONE
                textViewInfo?.text = e.message
                textViewInfo?.visibility = View.VISIBLE
            }
        }

        progressBar?.visibility = View.GONE
        videoView?.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_video_player, menu)
        // The share action appears only when the caller passes "compartilhar" = true.
        menu.findItem(R.id.btn_compartilhar).isVisible = intent.getBooleanExtra("compartilhar", false)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> this.finish()
            R.id.btn_compartilhar -> compartilhaVideo()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        /*
        Receber o resultado do pedido de permissão
        se receber a permissão, então vamos compartilhar o vídeo
        */
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("[INFO]", "Permissão: ${permissions[0]}era ${grantResults[0]}")
            compartilhaVideo()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    private fun escondeNavegacao() {
        val decorView = window.decorView
        // IMMERSIVE_STICKY lets a swipe show the bars briefly. The listener set in onCreate hides
        // them again.
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        navegacao = false
    }

    private fun mostraNavegacao() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        navegacao = true
    }

    /*
    Função que verifica a permissão para escrever no armazenamento externo do usuário,
    necessária antes de compartilhar o vídeo.
     */
    private fun permissaoEscreverEmDiscoGarantida(): Boolean {
        /* Verificando se a versão do device que está sendo executado é igual ou maior que
         o Marshmallow, pois a partir dela temos que checar a permissão depois que
         instala o aplicativo */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Verificando se a permissão de escrever no armazenamento externo foi dada
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Já foi dada a permissão para escrever no armazenamento.
                Log.v("[INFO]", "Permissão garantida")
                return true
            } else {
                // Não foi dada a permissão, pedir essa permissão.
                Log.v("[INFO]", "Permissão revogada")
                // Request code 1. The answer arrives asynchronously in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                return false
            }
        } else {
            Log.v("[INFO]", "Permissão garantida")
            return true // Pois no Android anteriores ao Marshmallow não é preciso checar em tempo de execução
        }
    }

    private fun compartilhaVideo() {
        // Returns false while the permission dialog is pending. Sharing then resumes from
        // onRequestPermissionsResult instead of here.
        if (permissaoEscreverEmDiscoGarantida())
            if (TextUtils.isEmpty(urlArquivo)) // se não tiver nada compartilhar só dá um aviso que o arquivo precisa ser carregado
                Toast.makeText(applicationContext, R.string.erro_carregar_arquivo, Toast.LENGTH_SHORT).show()
            else {
                if (videoDeURLWeb)
                    downloadVideoCompartilhar()
                else {
                    // disparando activity de compartilhar usando o compartilhador do próprio Android
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "video/*"
                    // A filesystem path has no scheme. It goes through the app's FileProvider,
                    // as the downloaded copy does, and the chosen app gets read access.
                    val uri = Uri.parse(urlArquivo)
                    intent.putExtra(Intent.EXTRA_STREAM, if (uri.scheme == null) FileProvider.getUriForFile(applicationContext, "br.com.norrivel.divalentini.fileprovider", File(urlArquivo!!)) else uri)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(intent, getString(R.string.compartilhar_usando)))
                }
            }
    }

    private fun downloadVideoCompartilhar() {
        val mDialogo = ProgressDialog(this)
        mDialogo.setTitle(getString(R.string.fazendo_download))
        mDialogo.setMessage(getString(R.string.aguarde_terminar))
        // Not cancelable. Both the success and the failure branch dismiss it on the UI thread.
        mDialogo.setCancelable(false)
        mDialogo.show()

        // criando uma tarefa assíncrona para rodar em segundo plano e não travar a thread principal
        Thread {
            try {
                val url = URL(urlArquivo)
                var connection: HttpURLConnection? = null
                connection = url.openConnection() as HttpURLConnection
                connection!!.connect()

                val input = connection.inputStream

                // Temp file name: the prefix is "video" plus the last two digits of the clock
                // (e.g. 1712345678967 % 100 = 67 gives "video67"). The suffix is the text after
                // the last dot of the URL's final segment (e.g. ".../clip.mp4" gives ".mp4"), so
                // the receiving app can infer the format.
                val arquivoTemporarioVideoBaixado = File.createTempFile("video${System.currentTimeMillis() % 100}", ".${urlArquivo?.substringAfterLast("/")?.substringAfterLast(".", "") ?: ""}", cacheDir)
                val output = FileOutputStream(arquivoTemporarioVideoBaixado)
                try {
                    val buffer = ByteArray(4096)
                    // Copies in 4096-byte chunks until read returns -1 (end of stream).
                    do {
                        val bytes = input.read(buffer)
                        if (bytes != -1)
                            output.write(buffer, 0, bytes)
                        else
                            break
                    } while (true)
                } finally {
                    output.close()
                    input.close()
                    connection.disconnect()
                }

                runOnUiThread {
                    val intent = Intent(Intent.ACTION_SEND)

                    // The authority string must match the FileProvider declared in the manifest,
                    // and the temp file's directory must be among its configured paths, or
                    // getUriForFile throws.
                    val uri = FileProvider.getUriForFile(applicationContext, "br.com.norrivel.divalentini.fileprovider", arquivoTemporarioVideoBaixado)
                    intent.type = "video/*"
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    // Lets the app chosen in the chooser read the content URI without holding
                    // storage permission itself.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(intent, this.getString(R.string.compartilhar_usando)))
                    mDialogo.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    mDialogo.dismiss()
                    Toast.makeText(applicationContext, R.string.erro_carregar_arquivo, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
