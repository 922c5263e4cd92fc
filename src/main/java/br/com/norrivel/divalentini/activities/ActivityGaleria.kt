/*
 * Lets the user browse three tabs of images (posts, logos and seals) and add a new logo from the
 * camera or a picked image. Only the logo tab (index 1) shows the add button, which runs
 * adicionaLogo. adicionaLogo first makes sure that camera and storage permissions are granted,
 * then launches the chosen app with one of two request codes. onActivityResult shrinks the
 * returned image on a worker thread and hands the file to SalvaImagemAsync. SalvaImagemAsync
 * stores it through LogoDAO and then asks the logo tab to reload. photoPath is shared across these
 * steps and survives activity recreation through the saved instance state.
 */
package br.com.norrivel.divalentini.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.LogoDAO
import br.com.norrivel.divalentini.extensions.ActivityExtensions.explicaEPedePermissoes
import br.com.norrivel.divalentini.fragments.FragmentGaleria
import br.com.norrivel.divalentini.fragments.FragmentLogomarcas
import br.com.norrivel.divalentini.fragments.FragmentSelos
import br.com.norrivel.divalentini.helper.BitmapUtils
import br.com.norrivel.divalentini.helper.FileUtils
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class ActivityGaleria : AppCompatActivity(), TabLayout.OnTabSelectedListener {

    /**
     * Request codes that route each returned result in onActivityResult to the gallery branch or
     * the camera branch, so the two values must stay distinct.
     */
    private val RESULT_FOTO_GALERIA_LOGO = 255
    private val RESULT_FOTO_CAMERA_LOGO = 256

    /**
     * Path of the temp file the camera writes into. It is set just before the camera is launched
     * and read back in onActivityResult.
     */
    private var photoPath: String? = null
    /**
     * Held so onTabSelected can show or hide the add button after the menu has been inflated. It
     * stays null until then, and the safe call in onTabSelected skips it.
     */
    private var menuItemAddLogo: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored here because the activity can be recreated while the camera app is in front.
        // Without this, the result would arrive with no path to read.
        this.photoPath = savedInstanceState?.getString("photoPath")

        setContentView(R.layout.activity_galeria)

        val actionBar = supportActionBar
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true)
        if (actionBar != null) actionBar.setDisplayShowHomeEnabled(true)

        val fragmentManager = supportFragmentManager
        // Tab order matters: the logo fragment is added second, so it sits at position 1. Both
        // onTabSelected and SalvaImagemAsync look it up by that index.
        val pagerAdapter = AbasAdapter(fragmentManager)
        pagerAdapter.adicionar(FragmentGaleria.newInstance(), getString(R.string.posts))
        pagerAdapter.adicionar(FragmentLogomarcas.newInstance(), getString(R.string.logomarcas))
        pagerAdapter.adicionar(FragmentSelos.newInstance(), getString(R.string.selos))

        findViewById<ViewPager>(R.id.viewPagerGaleria).adapter = pagerAdapter
        findViewById<TabLayout>(R.id.tabLayoutGaleria).setupWithViewPager(findViewById<ViewPager>(R.id.viewPagerGaleria))
        // Added after setupWithViewPager so this activity also hears tab changes and can toggle
        // the add button.
        findViewById<TabLayout>(R.id.tabLayoutGaleria).addOnTabSelectedListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoPath", this.photoPath)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_galeria, menu)
        // The item is kept so its visibility can follow the selected tab. It is null if the menu
        // has no item with that id.
        this.menuItemAddLogo = menu?.findItem(R.id.btn_adicionar)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.btn_adicionar -> {
                this.adicionaLogo()
            }
        }
        // Both handled items still fall through to the superclass, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // With EXTRA_OUTPUT set, the camera writes into the file at photoPath and the returned
        // intent is not used. The path saved before launch is the only link to the photo.
        if (requestCode == RESULT_FOTO_CAMERA_LOGO && resultCode == RESULT_OK) {
            if (TextUtils.isEmpty(this.photoPath)) {
                Toast.makeText(applicationContext, R.string.caminho_arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
                return
            }

            val dialog = ProgressDialog(this)
            dialog.setTitle(R.string.aguarde)
            dialog.setMessage(this.getText(R.string.otimizando_imagem))
            dialog.show()

            // Resizing runs on a plain thread to keep the main thread free. Every dialog and toast
            // call goes back through runOnUiThread, and the save task is started from the main
            // thread.
            Thread {
                try {
                    // ajustaImagem is given a 500 by 500 bound and returns the path of the
                    // adjusted file. That result is checked for existence before it is saved.
                    val arquivoAvatar = File(BitmapUtils.ajustaImagem(this.photoPath
                            ?: "", 500, 500))
                    if (!arquivoAvatar.exists()) {
                        this.runOnUiThread {
                            dialog.dismiss()
                            Toast.makeText(applicationContext, R.string.arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
                        }
                        return@Thread
                    }

                    this.runOnUiThread {
                        dialog.dismiss()
                        SalvaImagemAsync(this).execute(arquivoAvatar)
                    }
                } catch (ex: Exception) {
                    this.runOnUiThread {
                        dialog.dismiss()
                        Toast.makeText(applicationContext, ex.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        } else if (requestCode == RESULT_FOTO_GALERIA_LOGO && resultCode == RESULT_OK) {
            if (data == null) {
                Toast.makeText(applicationContext, R.string.galeria_nao_retornou_nenhum_dado, Toast.LENGTH_SHORT).show()
                return
            }

            // The picked document's content URI. It is null when the picker returned an intent
            // without data.
            val uri = data.data
            if (uri == null) {
                Toast.makeText(applicationContext, R.string.galeria_nao_retornou_caminho_imagem, Toast.LENGTH_SHORT).show()
                return
            }

            val dialog = ProgressDialog(this)
            dialog.setTitle(R.string.aguarde)
            dialog.setMessage(this.getText(R.string.otimizando_imagem))
            dialog.show()

            Thread {
                try {
                    // Turns the content URI into a file system path. An empty result ends the job
                    // with a toast.
                    val path = FileUtils.getPath(this, uri)
                    if (TextUtils.isEmpty(path)) {
                        this.runOnUiThread {
                            dialog.dismiss()
                            Toast.makeText(applicationContext, R.string.caminho_arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
                        }
                        return@Thread
                    }

                    // ajustaImagem rewrites the file it is given, so it works on a copy and the
                    // picked image is left as it was.
                    val copia = File.createTempFile("JPEG_" + SimpleDateFormat("ddMMyyyy_HHmmss").format(Date()) + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                    // Overwrite is true because createTempFile has already created the empty
                    // target file. A null path becomes an empty File, which fails in the copy and
                    // reaches the catch.
                    File(path ?: "").copyTo(copia, true)
                    val arquivoAvatar = File(BitmapUtils.ajustaImagem(copia.path, 500, 500))
                    if (!arquivoAvatar.exists()) {
                        this.runOnUiThread {
                            dialog.dismiss()
                            Toast.makeText(applicationContext, R.string.arquivo_nao_encontrado, Toast.LENGTH_SHORT).show()
                        }
                        return@Thread
                    }

                    this.runOnUiThread {
                        dialog.dismiss()
                        SalvaImagemAsync(this).execute(arquivoAvatar)
                    }
                } catch (ex: Exception) {
                    this.runOnUiThread {
                        dialog.dismiss()
                        Toast.makeText(applicationContext, ex.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // All requested results must be granted before adicionaLogo is called again.
            Keys.SOLICITA_PERMISSOES -> {
                // An empty result array, as when the request is interrupted, counts as a denial
                // and shows the explanation dialog instead.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    this.adicionaLogo()
                } else {
                    val dialogBuilder = AlertDialog.Builder(this)
                            .setTitle(R.string.atencao)
                            .setMessage(R.string.no_camera_permission)
                            .setPositiveButton(R.string.entendido, null)
                    dialogBuilder.show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // The add button is visible only while the logo tab at position 1 is selected. A null tab
        // hides it.
        this.menuItemAddLogo?.isVisible = tab != null && tab.position == 1
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    private fun requestCameraPermission() {
        // The same three permissions that adicionaLogo checks. Any one of them missing leads back
        // here.
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        // When a rationale would be shown for all three permissions, it is shown before the request.
        if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            ActivityCompat.requestPermissions(this, permissions, Keys.SOLICITA_PERMISSOES)
        } else {
            // The explanation path shows the no_camera_permission text and then makes the request
            // with the same code, so the answer also comes back to onRequestPermissionsResult.
            explicaEPedePermissoes(R.string.no_camera_permission, permissions, Keys.SOLICITA_PERMISSOES)
        }
    }

    private fun adicionaLogo() {
        val context: Context = this

        val permissaoCamera = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
        val permissaoWrite = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissaoRead = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)

        // Any one missing permission starts a request. A full grant then calls adicionaLogo again
        // from onRequestPermissionsResult.
        if (permissaoCamera != PackageManager.PERMISSION_GRANTED || permissaoWrite != PackageManager.PERMISSION_GRANTED || permissaoRead != PackageManager.PERMISSION_GRANTED) {
            this.requestCameraPermission()
        } else {
            val items: Array<CharSequence> = arrayOf(getString(R.string.tirar_foto), getString(R.string.escolher_da_galeria), getString(R.string.cancelar))
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.escolha_uma_opcao_abaixo)
                    .setItems(items) { dialog, which ->
                        when (which) {
                            0 -> {
                                try {
                                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    // The temp file goes in the app's own external pictures
                                    // directory. Its name is JPEG_ plus a day-month-year-time
                                    // stamp, and createTempFile adds a unique suffix.
                                    val photoFile = File.createTempFile("JPEG_" + SimpleDateFormat("ddMMyyyy_HHmmss").format(Date()) + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES))

                                    // Stored before the camera starts, since onActivityResult has
                                    // no other source for this path.
                                    this.photoPath = photoFile.path

                                    // The authority string must match the FileProvider declared
                                    // for the app, or getUriForFile throws. The catch below turns
                                    // that into a toast.
                                    val photoURI = FileProvider.getUriForFile(this@ActivityGaleria, "br.com.norrivel.divalentini.fileprovider", photoFile)
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                    // Lets the camera app use the content URI that it writes the
                                    // photo into.
                                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                    // resolveActivity returns null when no app can take a picture,
                                    // so a toast is shown instead of starting a missing activity.
                                    if (takePictureIntent.resolveActivity(this@ActivityGaleria.packageManager) != null) {
                                        this@ActivityGaleria.startActivityForResult(takePictureIntent, RESULT_FOTO_CAMERA_LOGO)
                                    } else {
                                        Toast.makeText(this@ActivityGaleria.applicationContext, R.string.nenhum_app_galeria_encontrado, Toast.LENGTH_SHORT).show()
                                    }
                                } catch (ex: Exception) {
                                    Toast.makeText(this@ActivityGaleria.applicationContext, ex.localizedMessage, Toast.LENGTH_SHORT).show()
                                    ex.printStackTrace()
                                }
                            }
                            1 -> {
                                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks only for images
                                // that can be opened as streams. The URI comes back in the
                                // result's data.
                                val pickIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                                pickIntent.addCategory(Intent.CATEGORY_OPENABLE)
                                pickIntent.type = "image/*"

                                if (pickIntent.resolveActivity(this@ActivityGaleria.packageManager) != null) {
                                    this@ActivityGaleria.startActivityForResult(Intent.createChooser(pickIntent, this@ActivityGaleria.getText(R.string.escolha_uma_opcao_abaixo)), RESULT_FOTO_GALERIA_LOGO)
                                } else {
                                    Toast.makeText(this@ActivityGaleria.applicationContext, R.string.nenhum_app_galeria_encontrado, Toast.LENGTH_SHORT).show()
                                }
                            }
                            else -> dialog.dismiss()
                        }
                    }
            builder.create().show()
        }
    }

    /**
     * Backs the ViewPager with two parallel lists: mFrags and mTitulos must stay index-aligned.
     * Because the pager reads getCount, every adicionar call must come before the adapter is
     * attached.
     */
    private class AbasAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val mFrags = ArrayList<Fragment>()
        private val mTitulos = ArrayList<String>()

        fun adicionar(fragment: Fragment, titulo: String) {
            this.mFrags.add(fragment)
            this.mTitulos.add(titulo)
        }

        override fun getItem(posicao: Int): Fragment {
            return this.mFrags[posicao]
        }

        /**
         * When fragments are restored after recreation, the pager returns the existing instance
         * rather than the one built by getItem. Writing that instance back into mFrags means
         * getItem(1) later gives the fragment actually on screen.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            this.mFrags[position] = fragment
            return fragment
        }

        override fun getCount(): Int {
            return this.mFrags.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return this.mTitulos[position]
        }
    }

    /**
     * Saves one logo file off the main thread: params[0] must be a File. The activity is held
     * weakly so the running task does not keep a finished activity in memory.
     */
    private class SalvaImagemAsync(activity: ActivityGaleria) : AsyncTask<Any, Void, TranslateMessage>() {
        private var mDialog: ProgressDialog? = null
        private val mActivityRef = WeakReference(activity)

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val galeria = this.mActivityRef.get()
            // The dialog is dismissed and results are shown only when both the activity and a
            // result exist.
            if (galeria != null && result != null) {
                mDialog?.dismiss()
                mDialog = null

                // A codigo of 0 marks a successful insert, so the logo fragment at position 1
                // reloads its images. Any other code shows the result's mensagem in a toast.
                if (result.codigo == 0) {
                    val adapter = galeria.findViewById<ViewPager>(R.id.viewPagerGaleria).adapter as? ActivityGaleria.AbasAdapter
                    // A missing adapter or one with fewer than two pages has no logo tab to
                    // refresh.
                    if (adapter == null || adapter.count <= 1) {
                        Toast.makeText(galeria.applicationContext, R.string.adapter_nao_encontrado, Toast.LENGTH_SHORT).show()
                        return
                    }

                    val fragmentLogomarcas = adapter.getItem(1) as? FragmentLogomarcas
                    fragmentLogomarcas?.carregaImagens()
                } else {
                    Toast.makeText(galeria.applicationContext, result.mensagem, Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val activity = this.mActivityRef.get()
            if (activity != null && params.isNotEmpty()) {
                // Runs on the background thread. LogoDAO gets the application context, and its
                // TranslateMessage becomes the result.
                return LogoDAO.insertLogo(activity.applicationContext, params[0] as File)
            }
            // Returns null when the activity has been collected or no file was passed.
            // onPostExecute then does nothing.
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = this.mActivityRef.get()
            if (activity != null) {
                // The indeterminate dialog opens on the main thread before doInBackground starts
                // and is closed in onPostExecute.
                this.mDialog = ProgressDialog(activity)
                this.mDialog?.isIndeterminate = true
                this.mDialog?.setTitle(R.string.aguarde)
                this.mDialog?.setMessage(activity.getText(R.string.salvando_logo))
                this.mDialog?.show()
            }
        }
    }
}
