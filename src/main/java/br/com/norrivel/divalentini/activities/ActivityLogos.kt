/*
 * Lets the user choose a logo from a grid, add a new one from the camera or the document picker,
 * or delete one, and hands the chosen logo back to the calling screen. CarregaLogos loads the list
 * at startup and again after each successful save or delete, so the adapter is refilled from
 * LogoDAO each time. A new image goes from the camera temp file, or from a private copy of the
 * picked file, through ajustaImagem on a plain thread, and then to SalvaImagemAsync on the main
 * thread. The adapter's mLogoSelecionado holds the selection and decides which floating buttons
 * are shown. photoPath is kept across recreation so a camera result can still find its file, and
 * the three AsyncTasks hold the activity only weakly.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterLogo
import br.com.norrivel.divalentini.dao.LogoDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.helper.BitmapUtils
import br.com.norrivel.divalentini.helper.FileUtils
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Logo
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class ActivityLogos : AppCompatActivity(), RecyclerViewAdapterLogo.itemClickListener {
    /**
     * Request codes given to startActivityForResult in novoLogo. onActivityResult compares against
     * them to tell a camera result (256) from a document-picker result (255).
     */
    private val RESULT_FOTO_CAMERA_LOGO = 256
    private val RESULT_FOTO_GALERIA_LOGO = 255
    /**
     * Holds the displayed list (mLogos) and the current selection (mLogoSelecionado). The buttons,
     * the selection handler and the AsyncTasks all go through it, so it must be assigned in
     * onCreate before CarregaLogos runs.
     */
    private lateinit var mAdapter: RecyclerViewAdapterLogo
    /**
     * Path of the temp file the camera is told to write into. novoLogo sets it before the camera
     * starts, and onActivityResult reads it back.
     */
    private var photoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity may be destroyed while the camera app is in front. Restoring the path saved
        // in onSaveInstanceState lets the camera result still find its file. It is null on a fresh
        // start.
        photoPath = savedInstanceState?.getString("photoPath")
        setContentView(R.layout.activity_logos)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<RecyclerView>(R.id.recyclerViewLogos).setHasFixedSize(true)
        // Three columns, scrolling vertically.
        findViewById<RecyclerView>(R.id.recyclerViewLogos).layoutManager = GridLayoutManager(applicationContext, 3, RecyclerView.VERTICAL, false)
        mAdapter = RecyclerViewAdapterLogo(applicationContext)
        // Taps on grid items come back to clickSelecionaLogo.
        mAdapter.onClickItemListener = this
        findViewById<RecyclerView>(R.id.recyclerViewLogos).adapter = mAdapter

        // Returns the selected logo to the caller as the extras id_logo, url_logo and tipo with
        // RESULT_OK, then closes. With no selection the activity stays open and a toast is shown.
        findViewById<FloatingActionButton>(R.id.btnSelecionarLogo).setOnClickListener {
            val logo: Logo? = mAdapter.mLogoSelecionado
            if (logo != null) {
                val intent = Intent()
                intent.putExtra("id_logo", logo.idLogo)
                intent.putExtra("url_logo", logo.urlLogo)
                intent.putExtra("tipo", logo.tipo)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                Toast.makeText(applicationContext, R.string.arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<FloatingActionButton>(R.id.btnExcluirLogo).setOnClickListener {
            // The selection is read again inside the confirm handler, so the logo selected when
            // the user confirms is the one that gets deleted.
            AlertDialog.Builder(this)
                    .setTitle(R.string.atencao)
                    .setMessage(R.string.voce_deseja_excluir_logo)
                    .setPositiveButton(R.string.confirmar) { di, _ ->
                        di.dismiss()
                        val logo: Logo? = mAdapter.mLogoSelecionado
                        if (logo != null) {
                            ExcluiLogoAsync(this).execute(logo)
                        } else {
                            Toast.makeText(applicationContext, R.string.arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(R.string.cancelar, null)
                    .create()
                    .show()
        }

        // First load. Its onPreExecute hides both buttons and the list until the data arrives.
        CarregaLogos(this).execute()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Same key that onCreate reads back.
        outState.putString("photoPath", photoPath)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_logos, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow closes without setting a result, and the add item starts the camera or
        // gallery choice. Both cases still fall through to the superclass.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.btn_adicionar -> {
                novoLogo()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With EXTRA_OUTPUT set the camera puts no image in the result Intent, so the file is
        // found through photoPath instead.
        if (requestCode == RESULT_FOTO_CAMERA_LOGO && resultCode == Activity.RESULT_OK) {
            if (TextUtils.isEmpty(photoPath)) {
                Toast.makeText(applicationContext, R.string.caminho_arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
            } else {
                val dialog: ProgressDialog = ProgressDialog(this)
                dialog.setTitle(R.string.aguarde)
                dialog.setMessage(getText(R.string.otimizando_imagem))
                dialog.show()
                // Image processing runs off the UI thread
                Thread {
                    try {
                        // ajustaImagem returns the same path on any failure, so a file that exists
                        // here may not have been processed.
                        val f = File(ajustaImagem(photoPath ?: ""))
                        if (f.exists()) {
                            runOnUiThread {
                                dialog.dismiss()
                                // AsyncTask.execute must be called on the main thread. That is why
                                // the task starts inside runOnUiThread, after the progress dialog
                                // is closed.
                                SalvaImagemAsync(this).execute(f)
                            }
                        } else {
                            runOnUiThread {
                                dialog.dismiss()
                                Toast.makeText(applicationContext, R.string.arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            dialog.dismiss()
                            // Any exception from reading or rewriting the image ends up here and
                            // is shown as a toast.
                            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
        } else if (requestCode == RESULT_FOTO_GALERIA_LOGO && resultCode == Activity.RESULT_OK) {
            // A null Intent and a null data URI each get their own message, and no thread is
            // started.
            if (data == null) {
                Toast.makeText(applicationContext, R.string.galeria_nao_retornou_nenhum_dado, Toast.LENGTH_SHORT).show()
            } else {
                val uri: Uri? = data.data
                if (uri == null) {
                    Toast.makeText(applicationContext, R.string.galeria_nao_retornou_caminho_imagem, Toast.LENGTH_SHORT).show()
                } else {
                    val dialog: ProgressDialog = ProgressDialog(this)
                    dialog.setTitle(R.string.aguarde)
                    dialog.setMessage(getText(R.string.otimizando_imagem))
                    dialog.show()
                    Thread {
                        try {
                            // FileUtils.getPath turns the picked URI into a file path. An empty or
                            // null path stops here with a message.
                            val path = FileUtils.getPath(this, uri)
                            if (TextUtils.isEmpty(path)) {
                                runOnUiThread {
                                    dialog.dismiss()
                                    Toast.makeText(applicationContext, R.string.caminho_arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                // The picked file is copied into the app's pictures folder first,
                                // because ajustaImagem overwrites the file it is given. Working on
                                // the copy leaves the user's own image as it was. The name follows
                                // "JPEG_ddMMyyyy_HHmmss_", then a generated suffix, then ".jpg".
                                val copia = File.createTempFile("JPEG_" + SimpleDateFormat("ddMMyyyy_HHmmss").format(Date()) + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                                // Overwrite is true because createTempFile has already created the
                                // target as an empty file.
                                File(path ?: "").copyTo(copia, true)
                                val f = File(ajustaImagem(copia.path))
                                if (f.exists()) {
                                    runOnUiThread {
                                        dialog.dismiss()
                                        SalvaImagemAsync(this).execute(f)
                                    }
                                } else {
                                    runOnUiThread {
                                        dialog.dismiss()
                                        Toast.makeText(applicationContext, R.string.arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                dialog.dismiss()
                                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }.start()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes are passed to the superclass.
        if (requestCode == Keys.SOLICITA_PERMISSOES) {
            // All three results must be granted before novoLogo is called again; otherwise the
            // explanation below is shown.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                novoLogo()
            } else {
                // Also reached when grantResults is empty, which happens when the request was
                // interrupted.
                AlertDialog.Builder(this)
                        .setTitle(R.string.atencao)
                        .setMessage(R.string.no_camera_permission)
                        .setPositiveButton(R.string.entendido, null)
                        .show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Toggles the selection. Tapping the selected logo again clears it. Tapping another logo moves
     * the selection there and refreshes both the old row and the new row so each can redraw its
     * selected state.
     */
    override fun clickSelecionaLogo(logo: Logo, position: Int) {
        val posAnt: Int
        // Logos are compared by idLogo, not by reference.
        if (mAdapter.mLogoSelecionado != null && logo.idLogo == mAdapter.mLogoSelecionado!!.idLogo) {
            mAdapter.mLogoSelecionado = null
            findViewById<FloatingActionButton>(R.id.btnSelecionarLogo).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.btnExcluirLogo).visibility = View.GONE
        } else {
            // Position of the previously selected logo, searched from the end of the list
            posAnt = mAdapter.mLogos.listIterator(mAdapter.mLogos.size).let {
                var p = -1
                while (it.hasPrevious()) {
                    val anterior = it.previous()
                    if (mAdapter.mLogoSelecionado != null && anterior.idLogo == mAdapter.mLogoSelecionado!!.idLogo) {
                        p = it.nextIndex()
                        break
                    }
                }
                p
            }
            // The new selection must be stored before notifyItemChanged, so the adapter redraws
            // with it.
            mAdapter.mLogoSelecionado = logo
            if (posAnt != -1) mAdapter.notifyItemChanged(posAnt)
            findViewById<FloatingActionButton>(R.id.btnSelecionarLogo).visibility = View.VISIBLE
            // Delete is offered only for logos whose tipo is "U". A logo with any other tipo can
            // be selected but not deleted.
            findViewById<FloatingActionButton>(R.id.btnExcluirLogo).visibility = if (logo.tipo == "U") View.VISIBLE else View.GONE
        }
        // Runs in both branches, so the tapped row always redraws.
        mAdapter.notifyItemChanged(position)
    }

    /**
     * The camera permission and both storage permissions must already be granted. Otherwise the
     * request flow runs, and onRequestPermissionsResult calls this again once all are granted.
     */
    private fun novoLogo() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)  == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED) {

            val items = arrayOf<CharSequence>(getString(R.string.tirar_foto), getString(R.string.escolher_da_galeria), getString(R.string.cancelar))
            AlertDialog.Builder(this)
                    .setTitle(R.string.escolha_uma_opcao_abaixo)
                    .setItems(items) { dialog, item ->
                        when (item) {
                            0 -> {
                                try {
                                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    // The target file is created before the camera runs and its
                                    // path is stored in photoPath, so onActivityResult knows where
                                    // the photo went.
                                    val f = File.createTempFile("JPEG_" + SimpleDateFormat("ddMMyyyy_HHmmss").format(Date()) + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                                    photoPath = f.path
                                    // The camera app gets a content URI from the FileProvider
                                    // under this authority, with read permission on it, rather
                                    // than a raw file path.
                                    val photoURI = FileProvider.getUriForFile(this, "br.com.norrivel.divalentini.fileprovider", f)
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    // If no app can handle the capture intent, nothing starts and
                                    // a toast is shown.
                                    if (intent.resolveActivity(packageManager) != null) {
                                        startActivityForResult(intent, RESULT_FOTO_CAMERA_LOGO)
                                    } else {
                                        Toast.makeText(applicationContext, R.string.nenhum_app_galeria_encontrado, Toast.LENGTH_SHORT).show()
                                    }
                                } catch (e: Exception) {
                                    // A failure creating the file or the URI is shown as a toast
                                    // and printed.
                                    Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                                    e.printStackTrace()
                                }
                            }

                            1 -> {
                                // Opens the system document picker limited to openable images. Its
                                // result arrives under RESULT_FOTO_GALERIA_LOGO.
                                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                                intent.addCategory(Intent.CATEGORY_OPENABLE)
                                intent.type = "image/*"
                                if (intent.resolveActivity(packageManager) != null) {
                                    startActivityForResult(Intent.createChooser(intent, getText(R.string.escolha_uma_opcao_abaixo)), RESULT_FOTO_GALERIA_LOGO)
                                } else {
                                    Toast.makeText(applicationContext, R.string.nenhum_app_galeria_encontrado, Toast.LENGTH_SHORT).show()
                                }
                            }

                            else -> dialog.dismiss()
                        }
                    }.create().show()
        } else {
            requestCameraPermission()
        }
    }

    // Resizes the image, applies the EXIF rotation and overwrites the file as JPEG
    private fun ajustaImagem(path: String): String {
        // Returns the path unchanged if the file is missing or any step throws. On success it
        // returns the same path, which now holds the processed JPEG.
        val f = File(path)
        var orientation: Int
        var outputBitmap: Bitmap? = null
        if (!f.exists()) {
            return path
        } else {
            try {
                val exif = ExifInterface(f.absolutePath)
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                // EXIF codes are mapped to degrees, for example ORIENTATION_ROTATE_90 becomes 90.
                // Every other value, including normal and the mirrored ones, becomes 0, so no
                // rotation is applied.
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 ->  orientation = 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> orientation = 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> orientation = 270
                    else -> orientation = 0
                }

                val bitmap = BitmapFactory.decodeFile(path)
                // Rotation happens after resizing, so the rotate step works on the smaller bitmap.
                val resized = BitmapUtils.resize(bitmap, 500, 500)

                val matrix = Matrix()
                matrix.postRotate(orientation.toFloat())

                // Applies the rotation over the whole resized bitmap. The filter flag set to true
                // smooths the rotated pixels.
                outputBitmap = Bitmap.createBitmap(resized, 0, 0, resized.width, resized.height, matrix, true)

                val baos = ByteArrayOutputStream()
                // Compresses to JPEG at quality 75 in memory. The file is opened for writing only
                // afterwards, so a failure up to this point leaves the file on disk unchanged.
                outputBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos)
                val byteArray = baos.toByteArray()
                baos.close()

                // Both bitmaps are freed once the bytes are held, before anything is written to
                // disk.
                resized.recycle()
                outputBitmap.recycle()

                // This replaces the source file in place, so the camera temp file or the copy of
                // the gallery file now holds the processed image. Bitmap.compress writes no EXIF
                // orientation, so the rotation is not applied twice when the image is shown.
                FileOutputStream(f).use { out ->
                    out.write(byteArray)
                    out.flush()
                }

                return f.path
            } catch (e: Exception) {
                e.printStackTrace()
                return path
            }
        }
    }

    private fun requestCameraPermission() {
        // The same three permissions novoLogo checks, sent in one request under
        // Keys.SOLICITA_PERMISSOES so the answer reaches onRequestPermissionsResult.
        val permissoes = arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        // The request is made when at least one of the three permissions has no rationale to show.
        // Otherwise the explanation is shown first and the request follows.
        if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this@ActivityLogos, permissoes, Keys.SOLICITA_PERMISSOES)
        } else {
            explicaEPedePermissoes(R.string.no_camera_permission, permissoes, Keys.SOLICITA_PERMISSOES)
        }
    }

    /**
     * Loads every logo through LogoDAO off the main thread, then shows the grid, a "none found"
     * text or an error text. It runs at startup and after each successful save or delete.
     */
    private class CarregaLogos constructor(activity: ActivityLogos) : AsyncTask<Any, Void, TranslateMessage>() {
        /**
         * A weak reference, so a pending task does not keep a closed activity alive. Each step
         * reads it and does nothing once it has been cleared.
         */
        private val mActivityRef: WeakReference<ActivityLogos> = WeakReference(activity)

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = mActivityRef.get()
            if (activity != null && result != null) {
                // A codigo of 0 is the success case, and the list is read from the result's first
                // param.
                if (result.codigo == 0) {
                    try {
                        // If that param is missing or is not a list, the exception goes to the
                        // catch below and its message is shown in the info text.
                        val logos: ArrayList<Logo> = result.getParam(0) as ArrayList<Logo>
                        activity.mAdapter.atualizaLista(logos)
                        // An empty list leaves the grid hidden and shows the "none found" text
                        // instead.
                        if (logos.size == 0) {
                            activity.findViewById<TextView>(R.id.textViewInfoLogos).text = activity.getText(R.string.nenhum_logo_encontrado)
                            activity.findViewById<TextView>(R.id.textViewInfoLogos).visibility = View.VISIBLE
                        } else
                            activity.findViewById<RecyclerView>(R.id.recyclerViewLogos).visibility = View.VISIBLE
                    } catch (e: Exception) {
                        activity.findViewById<TextView>(R.id.textViewInfoLogos).text = e.localizedMessage
                        activity.findViewById<TextView>(R.id.textViewInfoLogos).visibility = View.VISIBLE
                    }
                } else {
                    activity.findViewById<TextView>(R.id.textViewInfoLogos).text = result.mensagem
                    activity.findViewById<TextView>(R.id.textViewInfoLogos).visibility = View.VISIBLE
                }
                // Hidden in every path that has both an activity and a result. A null result
                // leaves the progress bar showing.
                activity.findViewById<ProgressBar>(R.id.progressBarLogos).visibility = View.GONE
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = mActivityRef.get()
            if (activity != null) {
                // Runs on a background thread, and only the application context is passed to the
                // DAO.
                return LogoDAO.getLogos(activity.applicationContext)
            } else {
                return null
            }
        }

        /**
         * Runs on the main thread before doInBackground. It resets the screen to a loading state.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity = mActivityRef.get()
            if (activity != null) {
                activity.findViewById<TextView>(R.id.textViewInfoLogos).visibility = View.GONE
                activity.findViewById<RecyclerView>(R.id.recyclerViewLogos).visibility = View.GONE
                // Both buttons stay hidden after a reload until the user taps a logo again.
                activity.findViewById<FloatingActionButton>(R.id.btnExcluirLogo).visibility = View.GONE
                activity.findViewById<FloatingActionButton>(R.id.btnSelecionarLogo).visibility = View.GONE
                activity.findViewById<ProgressBar>(R.id.progressBarLogos).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Stores one processed image file through LogoDAO.insertLogo behind a progress dialog. On
     * success it reloads the list; otherwise it shows the DAO's message.
     */
    private class SalvaImagemAsync constructor(activity: ActivityLogos) : AsyncTask<Any, Void, TranslateMessage>() {
        private val mActivityRef: WeakReference<ActivityLogos> = WeakReference(activity)
        /**
         * Created in onPreExecute and closed in onPostExecute. It is built on the activity rather
         * than the application context, because a dialog needs an activity window.
         */
        private var mDialog: ProgressDialog? = null

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = mActivityRef.get()
            if (activity != null && result != null) {
                mDialog?.dismiss()
                mDialog = null
                if (result.codigo == 0) {
                    // The whole list is reloaded instead of adding the new logo to the adapter
                    // directly.
                    CarregaLogos(activity).execute()
                } else {
                    Toast.makeText(activity.applicationContext, result.mensagem, Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = mActivityRef.get()

            if (activity != null && params.isNotEmpty()) {
                // The caller passes a single File as the first param.
                val f = params[0] as File
                return LogoDAO.insertLogo(activity.applicationContext, f)
            } else {
                return null
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = mActivityRef.get()
            if (activity != null) {
                mDialog = ProgressDialog(activity)
                mDialog!!.isIndeterminate = true
                mDialog!!.setTitle(R.string.aguarde)
                mDialog!!.setMessage(activity.getText(R.string.salvando_logo))
                mDialog!!.show()
            }
        }
    }

    /**
     * Follows the same pattern as SalvaImagemAsync, but deletes the logo by its idLogo through
     * LogoDAO.excluiLogo and then reloads the list.
     */
    private class ExcluiLogoAsync constructor(activity: ActivityLogos) : AsyncTask<Any, Void, TranslateMessage>() {
        private val mActivityRef: WeakReference<ActivityLogos> = WeakReference(activity)
        private var mDialog: ProgressDialog? = null

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = mActivityRef.get()
            if (activity != null && result != null) {
                mDialog?.dismiss()
                mDialog = null
                if (result.codigo == 0) {
                    CarregaLogos(activity).execute()
                } else {
                    Toast.makeText(activity.applicationContext, result.mensagem, Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity = mActivityRef.get()

            if (activity != null && params.isNotEmpty()) {
                // Only idLogo is sent to the DAO.
                val logo = params[0] as Logo
                return LogoDAO.excluiLogo(activity.applicationContext, logo.idLogo)
            } else {
                return null
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = mActivityRef.get()
            if (activity != null) {
                // The dialog is built on the activity itself and stays up until onPostExecute runs
                // with a result.
                mDialog = ProgressDialog(activity)
                mDialog!!.isIndeterminate = true
                mDialog!!.setTitle(R.string.aguarde)
                mDialog!!.setMessage(activity.getText(R.string.excluindo_logo))
                mDialog!!.show()
            }
        }
    }
}
