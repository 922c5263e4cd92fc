/*
 * Shows and edits a user's profile in a Fragment, with the server work done by AsyncTask
 * subclasses. Each task keeps the fragment in a WeakReference field, runs its DAO call in
 * doInBackground and touches views in onPreExecute or onPostExecute on the main thread. Images
 * take one path: a chooser checks permissions and starts a camera or gallery activity with a
 * request code. onActivityResult then adjusts the picture with ajustaImagem and starts the
 * matching upload task. Shared fields such as u, photoPath, acaoExecutada, lojaSelecionada and
 * imgViewLogoLojaSelecionado are set before an activity or dialog opens and read when its result
 * arrives, so a load through carregaDados must finish before any save or upload.
 */
package br.com.norrivel.divalentini.fragments

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivitySelecaoUsuarioAdm
import br.com.norrivel.divalentini.activities.ActivityTabMain
import br.com.norrivel.divalentini.componentes.RoundedImageView
import br.com.norrivel.divalentini.dao.EmpresaDAO
import br.com.norrivel.divalentini.dao.UsuarioDAO
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.BitmapUtils
import br.com.norrivel.divalentini.helper.DateUtils
import br.com.norrivel.divalentini.helper.FileUtils
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Perfil
import br.com.norrivel.divalentini.model.Usuario

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * This key is private, so only code in this file can read or write it.
 */
private val ARG_ID_USUARIO = "ARG_ID_USUARIO"

/**
 * Holds the form state that the lifecycle callbacks and the background tasks share. The host can
 * call salvaEdicaoUsuario, trocarSenha, alterarPerfil and recarregaDados from outside, and
 * onResume reloads the profile on its own. The private task classes reach private members such as
 * u, photoPath and the request codes directly, so renaming or changing those fields affects the
 * tasks further down as well.
 */
class FragmentPerfil : Fragment() {
    /**
     * Id of the user whose profile is shown. It is set from the ARG_ID_USUARIO argument in
     * onViewCreated or by recarregaDados, and CarregaUsarioAsync only queries the server while it
     * is non-null.
     */
    var idUsuario: Int? = null
    /**
     * The loaded Usuario, assigned only in CarregaUsarioAsync.onPostExecute after both fetches
     * succeed. SalvaEdicaoUsuario copies the form into it and sends it whole, and the avatar tasks
     * read its id. Those paths therefore need a finished load first, because reading a lateinit
     * property before assignment throws.
     */
    private lateinit var u: Usuario
    /**
     * Switches the screen to another user and reloads at once. The id is stored before
     * carregaDados because the new task reads idUsuario from the fragment in its doInBackground,
     * not from an argument.
     */
    fun recarregaDados(idUsuario: Int) {
        this.idUsuario = idUsuario
        carregaDados()
    }

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Each of the
     * three image targets (avatar, company logo, group logo) has one code for the camera and one
     * for the gallery. The values only need to differ from each other and from
     * RESULT_ALTERAR_PERFIL_ADM, because onActivityResult tells the flows apart by code alone.
     */
    private val FOTO_CAMERA_AVATAR = 1
    private val FOTO_GALERIA_AVATAR = 2
    private val FOTO_CAMERA_LOGO_LOJA = 3
    private val FOTO_GALERIA_LOGO_LOJA = 4
    /**
     * Company whose change-logo button was last tapped in a card built by CarregaUsarioAsync.
     * UploadLogoLojaAsync and RemoveLogoAsync read its id when they run, so it must be set by the
     * card's button before the camera, gallery or remove option starts.
     */
    private var lojaSelecionada: Empresa? = null
    /**
     * Image view inside that same company card. The logo tasks update this view in place on
     * success instead of reloading the whole profile, so it must belong to the card whose company
     * is in lojaSelecionada.
     */
    private var imgViewLogoLojaSelecionado: AppCompatImageView? = null
    private val FOTO_CAMERA_LOGO_GRUPO = 5
    private val FOTO_GALERIA_LOGO_GRUPO = 6
    /**
     * Request code for the admin user picker started by alterarPerfil. Its result Intent carries
     * the chosen user id under id_usuario_target, which onActivityResult hands to AlteraUsuario.
     */
    private val RESULT_ALTERAR_PERFIL_ADM = 202

    /**
     * Records which chooser led to a permission request, so that onRequestPermissionsResult can
     * reopen the same chooser once access is granted.
     */
    private enum class Acao {
        Avatar,
        LogoEmpresa
    }

    /**
     * Set by the avatar and group-logo buttons in onViewCreated just before their chooser opens.
     * The company-card buttons never change it, because their chooser doesn't ask for permissions.
     */
    private var acaoExecutada: Acao = Acao.Avatar

    /**
     * Path of the file the camera will write to, set before the camera intent starts because a
     * capture result with EXTRA_OUTPUT returns no path. Gallery results overwrite it with the
     * resolved file path. onActivityResult reads it for every camera request code, so each chooser
     * sets it before launching.
     */
    private var photoPath: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout. Listeners and field setup wait for onViewCreated, where
        // requireView() returns this view.
        return inflater.inflate(R.layout.fragment_perfil, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are optional. Without them idUsuario keeps the value given by recarregaDados,
        // or null. The key string is the same one newInstance writes, and getInt returns 0 when
        // the key is absent.
        if (arguments != null) {
            idUsuario = requireArguments().getInt("ARG_ID_USUARIO")
        }
        // Clears the nickname error as soon as the field has text. A required-field error set by
        // SalvaEdicaoUsuario then disappears while the user types, instead of waiting for the next
        // save.
        requireView().findViewById<EditText>(R.id.editTextUsuarioPerfil).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    if (!TextUtils.isEmpty(
                            requireView().findViewById<EditText>(
                                R.id.editTextUsuarioPerfil
                            ).text.toString()
                        )
                    ) {
                        requireView().findViewById<TextInputLayout>(
                                R.id.textInputLayoutNicknamePerfil
                            ).error = null
                    }
                }
            })
        // Same error-clearing rule for the name field: any non-empty text removes the
        // required-field error.
        requireView().findViewById<EditText>(R.id.editTextNomePerfil).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    if (!TextUtils.isEmpty(
                            requireView().findViewById<EditText>(
                                R.id.editTextNomePerfil
                            ).text.toString()
                        )
                    ) {
                        requireView().findViewById<TextInputLayout>(
                                R.id.textInputNomePerfil
                            ).error = null
                    }
                }
            })
        // Reformats the CPF field to the ###.###.###-## mask on every change. Calling setText from
        // inside onTextChanged calls this watcher again. isUpdating marks that nested call, which
        // only records the current digits in old and returns, so the text is not reformatted a
        // second time.
        requireView().findViewById<EditText>(R.id.editTextCPFPerfil).addTextChangedListener(object : TextWatcher {
                var isUpdating = false
                private val maskCPF = "###.###.###-##"
                // Digits present after the last reformat. Comparing the new digit count with it
                // tells typing (more digits) from deleting (same or fewer), and the mask loop
                // treats literals differently in each case.
                var old = ""
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Works on digits only, so the mask is rebuilt from scratch each time. Pasted
                    // text such as '123.456' is handled the same as typed '123456'.
                    val s = StringUtils.removeNaoNumericos(s.toString())
                    val mascara = maskCPF
                    var result = ""
                    if (isUpdating) {
                        old = s
                        isUpdating = false
                        return
                    }
                    var i = 0
                    for (m in mascara) {
                        // Walks the mask, copying the next digit on '#' and deciding each literal.
                        // While typing, every literal reached is added: typing a fourth digit
                        // after '123' gives '123.4', and typing the third gives '123.'. While
                        // deleting, a literal is dropped once every digit is placed (s.length ==
                        // i). Deleting back from '123.4' gives '123', so the user can erase past
                        // the dot.
                        if (m != '#' && s.length > old.length || m != '#' && s.length <= old.length && s.length != i) {
                            result += m
                        } else {
                            // Indexing past the last digit throws, and that exception is what ends
                            // the loop once all digits are placed. The mask's remaining characters
                            // are left off, so an empty field stays empty.
                            try {
                                result += s.toCharArray()[i]
                            } catch (_: Exception) {
                                break
                            }
                            i++
                        }
                    }
                    // Set before setText so the nested onTextChanged call is recognised and
                    // skipped. setSelection then puts the cursor after the last character, so the
                    // next digit is added at the end of the formatted text.
                    isUpdating = true
                    requireView().findViewById<EditText>(R.id.editTextCPFPerfil).setText(result)
                    requireView().findViewById<EditText>(R.id.editTextCPFPerfil).setSelection(result.length)
                }

                // Error-clearing for the CPF field. It runs after the nested reformat, so it sees
                // the masked text.
                override fun afterTextChanged(s: Editable) {
                    if (!TextUtils.isEmpty(
                            requireView().findViewById<EditText>(
                                R.id.editTextCPFPerfil
                            ).text.toString()
                        )
                    ) {
                        requireView().findViewById<TextInputLayout>(
                                R.id.textInputCPFPerfil
                            ).error = null
                    }
                }
            })
        // Masks the phone field. The landline mask is used for up to 10 digits and the mobile mask
        // for 11 or more. The typing/deleting and nested-call rules are the same as in the CPF
        // watcher.
        requireView().findViewById<EditText>(R.id.editTextTelefonePerfil)
                .addTextChangedListener(object : TextWatcher {
                    var isUpdating = false
                    private val maskTELEFONE = "(##) ####-####"
                    private val maskCELULAR = "(##) #####-####"
                    var old = ""

                    // Escolhe a máscara pelo tamanho do número
                    private fun getDefaultMask(value: String): String {
                        // More than 10 digits selects the 11-digit mobile form. For example
                        // 11987654321 shows as (11) 98765-4321, while 1133334444 stays in the (##)
                        // ####-#### form as (11) 3333-4444.
                        return if (value.length > 10) maskCELULAR
                            else maskTELEFONE
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        val str = StringUtils.removeNaoNumericos(s.toString())
                        // The when below sets the same masks again for exactly 10 or 11 digits, so
                        // the choice always matches getDefaultMask. Input longer than 11 digits
                        // keeps the mobile mask, and digits beyond its last '#' are not shown.
                        val defaultMask = getDefaultMask(str ?: "")
                        var mascara = if (defaultMask == null) "" else defaultMask
                        when (str!!.length) {
                            10 -> {
                                mascara = maskTELEFONE
                            }

                            11 -> {
                                mascara = maskCELULAR
                            }
                        }
                        var result = ""

                        // Unlike the CPF watcher, the mask is chosen before this early return. The
                        // nested call still only stores the digits in old and returns.
                        if (isUpdating) {
                            old = str
                            isUpdating = false
                            return
                        }


                        var i = 0
                        for (m in mascara) {
                            // The leading '(' is a literal, so typing a first digit gives '(1'.
                            // Going from 10 to 11 digits moves the hyphen: '(11) 3333-4444' plus a
                            // 5 becomes '(11) 33334-4445'. Deleting everything gives an empty
                            // field, because the empty digit string fails the first index.
                            if (m != '#' && str.length > old.length || m != '#' && str.length <= old.length && str.length != i) {
                                result += m
                            } else {
                                try {
                                    result += str[i]
                                } catch (_: Exception) {
                                    break
                                }
                                i++
                            }
                        }

                        isUpdating = true
                        requireView().findViewById<EditText>(R.id.editTextTelefonePerfil).setText(result)
                        requireView().findViewById<EditText>(
                            R.id.editTextTelefonePerfil
                        ).setSelection(result.length)
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun afterTextChanged(s: Editable) {
                        if (!TextUtils.isEmpty(
                                requireView().findViewById<EditText>(
                                    R.id.editTextTelefonePerfil
                                ).text.toString()
                            )
                        ) {
                            requireView().findViewById<TextInputLayout>(
                                    R.id.textInputTelefonePerfil
                                ).error = null
                        }
                    }
                })
        requireView().findViewById<EditText>(R.id.editTextEmailPerfil).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    if (!TextUtils.isEmpty(
                            requireView().findViewById<EditText>(
                                R.id.editTextEmailPerfil
                            ).text.toString()
                        )
                        && StringUtils.validaEmail(
                            requireView().findViewById<EditText>(R.id.editTextEmailPerfil).text.toString()
                        )
                    ) {
                        requireView().findViewById<TextInputLayout>(
                                R.id.textInputEmailPerfil
                            ).error = null
                    }
                }
            })
        // Same mask logic for the birth date in dd/mm/yyyy: typing 2, 5 and 1 shows '2', then
        // '25/', then '25/1'. This watcher clears no error, because SalvaEdicaoUsuario sets or
        // clears the date error on every save.
        requireView().findViewById<EditText>(R.id.editTextDataNascimentoPerfil)
                .addTextChangedListener(object : TextWatcher {
                    var isUpdating = false
                    private var maskDDMMAAAA = "##/##/####"
                    var old = ""
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // The digit string is asserted non-null here, while the phone watcher
                        // handles it with an elvis default; both go on to use it as a plain
                        // String.
                        val str = StringUtils.removeNaoNumericos(s.toString())!!
                        val mascara = maskDDMMAAAA
                        var result = ""

                        if (isUpdating) {
                            old = str
                            isUpdating = false
                            return
                        }

                        var i = 0
                        for (m in mascara) {
                            if (m != '#' && str.length > old.length || m != '#' && str.length <= old.length && str.length != i) {
                                result += m
                            } else {
                                try {
                                    result += str.toCharArray()[i]
                                } catch (_: Exception) {
                                    break
                                }
                                i++
                            }
                        }

                        isUpdating = true
                        requireView().findViewById<EditText>(
                            R.id.editTextDataNascimentoPerfil
                        ).setText(result)
                        requireView().findViewById<EditText>(
                            R.id.editTextDataNascimentoPerfil
                        ).setSelection(result.length)
                    }

                    override fun afterTextChanged(s: Editable) {}
                })
        // The status radios are display-only: they are disabled here and dimmed to 0.7 alpha.
        // setStatus turns them back on only long enough to check one, and the user never changes
        // the status from this screen.
        requireView().findViewById<RadioButton>(R.id.radioButtonAtivoPerfil).isEnabled = false
        requireView().findViewById<RadioButton>(R.id.radioButtonAtivoPerfil).alpha = 0.7f
        requireView().findViewById<RadioButton>(R.id.radioButtonInativoPerfil).isEnabled = false
        requireView().findViewById<RadioButton>(R.id.radioButtonInativoPerfil).alpha = 0.7f
        // Each button records its target in acaoExecutada before opening its chooser. The chooser
        // may instead start a permission request, and the result callback needs to know which
        // chooser to reopen.
        requireView().findViewById<ImageButton>(R.id.btnTrocarFotoPerfil).setOnClickListener {
            acaoExecutada = Acao.Avatar
            selecionaImagem()
        }
        requireView().findViewById<LinearLayout>(R.id.btnTrocarLogoGrupoPerfil).setOnClickListener {
            acaoExecutada = Acao.LogoEmpresa
            selecionaLogoGrupo()
        }
    }

    /**
     * Reloads on every resume, not only the first. Coming back from the camera, the gallery or
     * another screen therefore fetches the profile again, and CarregaUsarioAsync clears the
     * company cards first so they are rebuilt rather than added twice.
     */
    override fun onResume() {
        super.onResume()
        carregaDados()
    }

    /**
     * Asks for camera and both storage permissions together under Keys.SOLICITA_PERMISSOES. If the
     * system says a rationale is due for all three, an explanation dialog comes first and its
     * button makes the same request. If any of the three checks returns false, the request is made
     * directly.
     */
    private fun requestCameraPermission() {
        if (activity == null) return
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.CAMERA
            ) ||
            !ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) ||
            !ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            requestPermissions(permissions, Keys.SOLICITA_PERMISSOES)
        } else {
            AlertDialog.Builder(requireContext()).setTitle(R.string.atencao)
                .setMessage(R.string.no_camera_or_file_permission)
                .setPositiveButton(R.string.entendido) { _, _ ->
                    requestPermissions(permissions, Keys.SOLICITA_PERMISSOES)
                }
                .show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Returns early when the fragment is detached, because both branches below need a context:
        // one reopens a chooser and the other builds a dialog.
        if (context == null) return
        when (requestCode) {
            // Only this code is handled here; other request codes go to the superclass. When every
            // permission is granted, the chooser named by acaoExecutada is reopened, and this time
            // its own permission check passes. A denial, or an empty result array from a cancelled
            // request, shows a notice and leaves the chooser closed.
            Keys.SOLICITA_PERMISSOES -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() &&
                    grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                ) {
                    if (acaoExecutada == Acao.Avatar) {
                        selecionaImagem()
                    } else {
                        selecionaLogoGrupo()
                    }
                } else {
                    AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.atencao)
                        .setMessage(R.string.no_camera_permission)
                        .setPositiveButton(R.string.entendido, null)
                        .show()
                }
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Dispatches on the request code only when the result is RESULT_OK, so a cancelled camera or
     * gallery leaves everything unchanged. Camera codes upload the file in photoPath. Gallery
     * codes first turn the returned content Uri into a file path with FileUtils.getPath. Each
     * image passes through ajustaImagem before its upload task starts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FOTO_CAMERA_AVATAR) {
                if (!TextUtils.isEmpty(photoPath)) {
                    // ajustaImagem runs here on the main thread before the task starts. u.id is
                    // the second execute argument, which UploadAvatarAsync reads as objetos[1].
                    UploadAvatarAsync(this).execute(ajustaImagem(photoPath!!), u.id)
                }
            } else if (requestCode == FOTO_GALERIA_AVATAR) {
                try {
                    val selectedImage = data?.data
                    if (selectedImage != null) {
                        // A Uri that cannot be turned into a path gives null, and the upload is
                        // then skipped with no message. Exceptions during resolution are only
                        // printed.
                        val picturePath = FileUtils.getPath(requireContext(), selectedImage)
                        if (picturePath != null) {
                            photoPath = picturePath
                            UploadAvatarAsync(this).execute(
                                ajustaImagem(picturePath), u.id
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == FOTO_CAMERA_LOGO_LOJA) {
                if (!TextUtils.isEmpty(photoPath)) {
                    // Company logo uploads pass only the file. UploadLogoLojaAsync reads the
                    // company from lojaSelecionada, which the card's button set before the camera
                    // or gallery opened.
                    UploadLogoLojaAsync(this).execute(ajustaImagem(photoPath!!))
                }
            } else if (requestCode == FOTO_GALERIA_LOGO_LOJA) {
                try {
                    val selectedImage = data?.data
                    if (selectedImage != null) {
                        val picturePath = FileUtils.getPath(requireContext(), selectedImage)
                        if (picturePath != null) {
                            photoPath = picturePath
                            UploadLogoLojaAsync(this).execute(
                                ajustaImagem(picturePath)
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == FOTO_CAMERA_LOGO_GRUPO) {
                if (!TextUtils.isEmpty(photoPath)) {
                    // Group logo uploads also carry only the file. On success that task reloads
                    // the whole profile instead of updating a single view.
                    UploadLogoGrupoAsync(this).execute(ajustaImagem(photoPath!!))
                }
            } else if (requestCode == FOTO_GALERIA_LOGO_GRUPO) {
                try {
                    val selectedImage = data?.data
                    if (selectedImage != null) {
                        val picturePath = FileUtils.getPath(requireContext(), selectedImage)
                        if (picturePath != null) {
                            photoPath = picturePath
                            UploadLogoGrupoAsync(this).execute(
                                ajustaImagem(picturePath)
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == RESULT_ALTERAR_PERFIL_ADM && data != null) {
                // -1 is the default when the picker returns no id extra, and it is passed to
                // AlteraUsuario unchanged.
                val idUsuarioTarget = data.getIntExtra("id_usuario_target", -1)
                AlteraUsuario(this).execute(idUsuarioTarget)
            }
        }
    }

    /**
     * Creates a new CarregaUsarioAsync on each call, because an AsyncTask instance can only be
     * executed once.
     */
    private fun carregaDados() {
        CarregaUsarioAsync(this).execute()
    }

    /**
     * Entry point for the hosting screen. Validation and the copy from form to model happen in the
     * task's onPreExecute on the main thread, and the server update only runs when every field
     * passed.
     */
    fun salvaEdicaoUsuario() {
        SalvaEdicaoUsuario(this).execute("")
    }

    /**
     * Builds a password-change dialog from its own layout. The positive button is given a null
     * listener at build time and its real listener after show(). A listener set through the
     * builder would always close the dialog; attaching it afterwards keeps the dialog open while
     * field errors are shown.
     */
    fun trocarSenha() {
        if (context == null) return
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.alteracao_de_senha)
        builder.setMessage(getString(R.string.dados_abaixo_alterar_sua_senha))
        val layout = layoutInflater.inflate(R.layout.fragment_modal_trocar_senha, null) as RelativeLayout
        val textInputLayoutNewPassword = layout.findViewById<TextInputLayout>(
            R.id.textInputLayoutNovaSenha
        )
        val textInputLayoutRepeatPassword = layout.findViewById<TextInputLayout>(
            R.id.textInputLayoutRepitaNovaSenha
        )
        val textInputLayoutCurrentPassword = layout.findViewById<TextInputLayout>(
            R.id.textInputLayoutSuaSenha
        )
        val edtNewPassword = layout.findViewById<EditText>(R.id.editTextNovaSenha)
        val edtRepeatPassword = layout.findViewById<EditText>(R.id.editTextRepitaNovaSenha)
        val edtCurrentPassword = layout.findViewById<EditText>(R.id.editTextSuaSenha)
        textInputLayoutCurrentPassword.hint = getString(R.string.sua_senha_atual)
        // These three watchers only clear a field's error once the field has text. Errors are set
        // only by the positive button's listener below.
        edtNewPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(edtNewPassword.text.toString())) {
                    textInputLayoutNewPassword.error = null
                }
            }
        })
        edtRepeatPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(edtRepeatPassword.text.toString())) {
                    textInputLayoutRepeatPassword.error = null
                }
            }
        })
        edtCurrentPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(edtCurrentPassword.text.toString())) {
                    textInputLayoutCurrentPassword.error = null
                }
            }
        })
        builder.setView(layout)
        builder.setPositiveButton(R.string.alterar, null)
        builder.setNegativeButton(R.string.cancelar, null)
        val dialog = builder.create()
        dialog.show()
        // getButton gives a button only after the dialog has been shown, so this line has to stay
        // after dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Every check runs even after a failure, so all bad fields are flagged at once. The
            // mismatch check comes after the empty check and overwrites its error: a new password
            // 'abc' with an empty repeat field shows the mismatch text, not the required-field
            // text.
            var hasError = false
            if (TextUtils.isEmpty(edtNewPassword.text.toString())) {
                textInputLayoutNewPassword.error = getString(R.string.campo_obrigatorio)
                hasError = true
            }
            if (TextUtils.isEmpty(edtRepeatPassword.text.toString())) {
                textInputLayoutRepeatPassword.error = getString(R.string.campo_obrigatorio)
                hasError = true
            }
            if (edtNewPassword.text.toString() != edtRepeatPassword.text.toString()) {
                textInputLayoutRepeatPassword.error = getString(R.string.as_senhas_coincidir)
                hasError = true
            }
            if (TextUtils.isEmpty(edtCurrentPassword.text.toString())) {
                textInputLayoutCurrentPassword.error = getString(R.string.campo_obrigatorio)
                hasError = true
            }
            if (!hasError) {
                // The dialog closes only when every check passes. The argument order matters:
                // index 0 is the new password and index 1 the current one, matching senhas[0] and
                // senhas[1] in TrocaSenhaAsync.doInBackground.
                dialog.dismiss()
                TrocaSenhaAsync(this).execute(
                    edtNewPassword.text.toString(),
                    edtCurrentPassword.text.toString()
                )
            }
        }
    }

    /**
     * Hides the soft keyboard of whichever view has focus, so it doesn't stay on screen once this
     * fragment is no longer in front.
     */
    override fun onPause() {
        if (activity != null && context != null) {
            // HÁ ALGUM COMPONENTE FOCADO?
            if (requireActivity().currentFocus != null) {
                // ESCONDE O TECLADO DO COMPONENTE FOCADO
                val inputMethodManager = requireContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                activity?.let {
                    it.currentFocus?.let { currentFocus ->
                        inputMethodManager.hideSoftInputFromWindow(
                            currentFocus.windowToken,
                            0
                        )
                    }
                }
            }
            super.onPause()
        }
    }

    /**
     * Maps the stored status onto the disabled radios. 'A' checks the active radio, while 'I' and
     * any other value check the inactive one. Both radios are enabled around the isChecked write
     * and disabled again, keeping the read-only state set in onViewCreated.
     */
    private fun setStatus(status: Char) {
        requireView().findViewById<RadioButton>(R.id.radioButtonAtivoPerfil).isEnabled = true
        requireView().findViewById<RadioButton>(R.id.radioButtonInativoPerfil).isEnabled = true
        if (status == 'A') {
            requireView().findViewById<RadioButton>(R.id.radioButtonAtivoPerfil).isChecked = true
        } else if (status == 'I') {
            requireView().findViewById<RadioButton>(R.id.radioButtonInativoPerfil).isChecked = true
        } else {
            requireView().findViewById<RadioButton>(R.id.radioButtonInativoPerfil).isChecked = true
        }
        requireView().findViewById<RadioButton>(R.id.radioButtonAtivoPerfil).isEnabled = false
        requireView().findViewById<RadioButton>(R.id.radioButtonInativoPerfil).isEnabled = false
    }

    /**
     * Opposite of setStatus, with only two results. An unknown status loaded from the server is
     * displayed as inactive and so saved back as 'I'.
     */
    private fun getStatus(): Char {
        return if (requireView().findViewById<RadioButton>(R.id.radioButtonAtivoPerfil).isChecked) 'A'
        else 'I'
    }

    /**
     * Single-button dialog with a caller-given title; the overload below uses the generic
     * attention title. Both need an attached activity, since requireActivity throws when there is
     * none.
     */
    private fun alert(titulo: String, mensagem: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(titulo)
        builder.setMessage(mensagem)
        builder.setPositiveButton(R.string.entendido, null)
        val dialog = builder.create()
        dialog.show()
    }

    private fun alert(mensagem: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.atencao)
        builder.setMessage(mensagem)
        builder.setPositiveButton(R.string.entendido, null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Avatar chooser. The four options appear only when camera and both storage permissions are
     * already granted. Otherwise it asks for them, and onRequestPermissionsResult calls back here
     * on success. Option index 0 opens the camera, 1 the gallery, 2 removes the current avatar,
     * and 3 closes the dialog.
     */
    private fun selecionaImagem() {
        if (context == null) return
        val r1 = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        val r2 = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val r3 = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (r1 == PackageManager.PERMISSION_GRANTED &&
            r2 == PackageManager.PERMISSION_GRANTED &&
            r3 == PackageManager.PERMISSION_GRANTED
        ) {
            val items = arrayOf<CharSequence>(
                    getString(R.string.tirar_foto),
                    getString(R.string.escolher_da_galeria),
                    getString(R.string.remover),
                    getString(R.string.cancelar)
            )
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(R.string.escolha_uma_opcao_abaixo)
                .setItems(items) { dialog, which ->
                    when (which) {
                        0 -> {
                            try {
                                val takePictureIntent = Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE
                                )
                                // The camera writes into an empty temp file created beforehand in
                                // the app's external Pictures directory. The file is named from a
                                // day-month-year_time stamp, and createTempFile adds its own
                                // suffix so two photos in the same second don't collide. Its path
                                // goes into photoPath for onActivityResult.
                                val timeStamp =
                                    SimpleDateFormat("ddMMyyyy_HHmmss").format(
                                        Date()
                                    )
                                val imageFileName = "JPEG_" + timeStamp + "_"
                                val image = File.createTempFile(
                                    imageFileName,
                                    ".jpg",
                                    requireContext().getExternalFilesDir(
                                        Environment.DIRECTORY_PICTURES
                                    )
                                )
                                photoPath = image.path
                                // The file is shared with the camera app as a content Uri from the
                                // app's FileProvider, and the intent flag grants read access on
                                // that Uri.
                                val uri = FileProvider.getUriForFile(
                                    requireContext(),
                                    "br.com.norrivel.divalentini.fileprovider",
                                    image
                                )
                                takePictureIntent.putExtra(
                                    MediaStore.EXTRA_OUTPUT,
                                    uri
                                )
                                takePictureIntent.addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                                // resolveActivity returns null when no app can take pictures.
                                // Nothing is started in that case and no message is shown; the
                                // same check guards the gallery option.
                                if (takePictureIntent.resolveActivity(
                                        requireContext().packageManager
                                    ) != null
                                ) {
                                    startActivityForResult(
                                        takePictureIntent,
                                        FOTO_CAMERA_AVATAR
                                    )
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        1 -> {
                            // ACTION_PICK on the images collection opens a gallery. The result is
                            // a content Uri, which onActivityResult turns into a file path before
                            // uploading.
                            val intent = Intent(Intent.ACTION_PICK)
                            intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                            if (intent.resolveActivity(requireContext().packageManager) != null) {
                                startActivityForResult(intent, FOTO_GALERIA_AVATAR)
                            }
                        }

                        // Removal needs no picture: RemoveAvatarAsync sends u.id and, on success,
                        // puts the placeholder drawable back in the avatar view.
                        2 -> {
                            // REMOVE AVATAR ATUAL
                            RemoveAvatarAsync(this).execute()
                        }

                        else -> dialog.dismiss()
                    }
                }
            val dialog = builder.create()
            dialog.show()
        } else {
            requestCameraPermission()
        }
    }

    /**
     * Prepares a picture for upload. It reads the EXIF orientation, shrinks the image with
     * BitmapUtils.resize(…, 500, 500), rotates the pixels by that angle, and writes a quality-75
     * JPEG to a new temp file in cacheDir. The result's pixels are upright whatever the EXIF tag
     * said. It returns the new path, or the input path unchanged when the file doesn't exist or
     * any step throws, so callers always get a path to upload.
     */
    private fun ajustaImagem(imagePath: String): String {
        var path = imagePath
        val file = File(imagePath)
        if (file.exists()) {
            try {
                var rotacao: Int
                val exifInterface = ExifInterface(file.absolutePath)
                // A missing orientation tag defaults to NORMAL and gives 0 degrees. Flip and
                // transpose values also fall into the else branch and get 0.
                when (exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotacao = 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotacao = 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotacao = 270
                    else -> rotacao = 0
                }
                val myBitmap = BitmapFactory.decodeFile(imagePath)
                val myThumbnail =
                    BitmapUtils.resize(myBitmap, 500, 500)
                val matrix = Matrix()
                // createBitmap with this matrix sizes the output to the rotated bounds. For
                // example, a 500x300 thumbnail rotated 90 degrees comes out 300x500.
                matrix.postRotate(rotacao.toFloat())
                val rotated = Bitmap.createBitmap(
                    myThumbnail, 0, 0,
                    myThumbnail.width, myThumbnail.height, matrix, true
                )
                val baos = ByteArrayOutputStream()
                rotated.compress(Bitmap.CompressFormat.JPEG, 75, baos)
                val bytes = baos.toByteArray()
                baos.close()
                // The thumbnail and the rotated copy are recycled only after their bytes have been
                // copied into the array.
                myThumbnail.recycle()
                rotated.recycle()
                // Written to a new file, so a photo picked from the gallery is left as it was.
                val saida = File.createTempFile("JPEG_", ".jpg", requireContext().cacheDir)
                val fos = FileOutputStream(saida)
                fos.write(bytes)
                fos.flush()
                fos.close()
                path = saida.path
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return path
    }

    /**
     * Group-logo chooser with three options (camera, gallery, cancel) and no remove option, shown
     * in a plain Dialog holding a ListView instead of an AlertDialog. It uses the same permission
     * gate as selecionaImagem.
     */
    private fun selecionaLogoGrupo() {
        if (context == null) return
        val r1 = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        val r2 = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val r3 = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (r1 == PackageManager.PERMISSION_GRANTED &&
            r2 == PackageManager.PERMISSION_GRANTED &&
            r3 == PackageManager.PERMISSION_GRANTED
        ) {
            val opcoes = arrayOf(getString(R.string.tirar_foto),
                    getString(R.string.escolher_da_galeria),
                    getString(R.string.cancelar)
            )
            val arrayAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, opcoes)
            val dialog = Dialog(requireContext())
            val layout =
                layoutInflater.inflate(R.layout.fragment_modal_upload_logo_grupo, null, false)
                        as RelativeLayout
            val listViewOpcoes = layout.findViewById<ListView>(R.id.listaOpcoes)
            listViewOpcoes.adapter = arrayAdapter
            listViewOpcoes.divider = null
            // The dialog is dismissed before any option runs. Index 2 (cancel) reaches the empty
            // else branch, so it only closes the dialog.
            listViewOpcoes.onItemClickListener =
                AdapterView.OnItemClickListener { _, _, which, _ ->
                    dialog.dismiss()
                    when (which) {
                        0 -> try {
                            val takePictureIntent = Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE
                            )
                            val timeStamp =
                                SimpleDateFormat("ddMMyyyy_HHmmss").format(
                                    Date()
                                )
                            val imageFileName = "JPEG_${timeStamp}_"
                            val image = File.createTempFile(
                                imageFileName,
                                ".jpg",
                                requireContext().getExternalFilesDir(
                                    Environment.DIRECTORY_PICTURES
                                )
                            )
                            photoPath = image.path
                            val uri = FileProvider.getUriForFile(
                                requireContext(),
                                "br.com.norrivel.divalentini.fileprovider",
                                image
                            )
                            takePictureIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                uri
                            )
                            takePictureIntent.addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                            if (takePictureIntent.resolveActivity(
                                    requireContext().packageManager
                                ) != null
                            ) {
                                startActivityForResult(
                                    takePictureIntent,
                                    FOTO_CAMERA_LOGO_GRUPO
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        1 -> {
                            val intent: Intent = Intent(Intent.ACTION_PICK)
                            intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                            if (intent.resolveActivity(requireContext().packageManager) != null) {
                                startActivityForResult(
                                    intent,
                                    FOTO_GALERIA_LOGO_GRUPO
                                )
                            }
                        }

                        else -> {}
                    }
                }
            dialog.setContentView(layout)
            dialog.show()
        } else {
            requestCameraPermission()
        }
    }

    fun validarInstagram(context: Context, usuario: String): String {
        if (TextUtils.isEmpty(usuario)) return ""
        val caracteres = usuario.toCharArray()
        if (caracteres.isNotEmpty() && caracteres[0] != '@') {
            return context.getString(R.string.usuario_comecar_a)
        }
        if (caracteres.size > 1 && caracteres[1] == '.') {
            return context.getString(R.string.usuario_nao_comecar_ponto)
        }
        // The empty case returned above, so the array has at least one element here.
        if (caracteres[caracteres.size - 1] == '.') {
            return context.getString(R.string.usuario_nao_terminar_ponto)
        }
        var pontos = 0
        for (c in caracteres) {
            if (c == '.') {
                pontos++
            }
        }
        if (pontos > 1) {
            return context.getString(R.string.nao_haver_mais_um_ponto)
        }
        // Last check: the whole handle is matched against a pattern of '@' followed by letters,
        // digits, '.' or '_', ignoring case; a mismatch returns the matching error text.
        return if (!Pattern.compile("^+@[A-Za-z0-9._]+$", Pattern.CASE_INSENSITIVE).matcher(usuario).find())
            context.getString(R.string.deve_conter_apenas_letras_digitos_sublinhados_pontos)
        else ""
    }

    /**
     * Empties every editable field and clears every field error before a reload fills them again.
     * Values from a previously shown user therefore can't remain in fields the new user leaves
     * empty. Clearing the masked fields also runs their watchers, and an empty string passes
     * through each mask as empty.
     */
    fun limpaCampos() {
        requireView().findViewById<EditText>(R.id.editTextUsuarioPerfil).setText("")
        requireView().findViewById<EditText>(R.id.editTextNomePerfil).setText("")
        requireView().findViewById<EditText>(R.id.editTextEmailPerfil).setText("")
        requireView().findViewById<EditText>(R.id.editTextTelefonePerfil).setText("")
        requireView().findViewById<EditText>(R.id.editTextCPFPerfil).setText("")
        requireView().findViewById<EditText>(R.id.editTextDataNascimentoPerfil).setText("")
        requireView().findViewById<EditText>(R.id.editTextNumeroCalca).setText("")
        requireView().findViewById<EditText>(R.id.editTextEstiloCalcado).setText("")
        requireView().findViewById<EditText>(R.id.editTextCorFavorita).setText("")
        requireView().findViewById<EditText>(R.id.editTextInstagram).setText("")
        requireView().findViewById<EditText>(R.id.editTextFacebook).setText("")
        requireView().findViewById<EditText>(R.id.editTextSobreMim).setText("")
        requireView().findViewById<TextInputLayout>(R.id.textInputLayoutNicknamePerfil).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputNomePerfil).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputEmailPerfil).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputTelefonePerfil).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputCPFPerfil).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputDataNascimentoPerfil).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputNumeroCalca).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputEstiloCalcado).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputCorFavorita).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputLayoutInstagram).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputFacebook).error = null
        requireView().findViewById<TextInputLayout>(R.id.textInputSobreMim).error = null
    }

    /**
     * Loads the profile definition and the user record, then rebuilds the screen. onPreExecute
     * hides the form and error text and shows the progress bar, and doInBackground fetches both
     * results. onPostExecute shows the user-fetch error first, then the profile-fetch error. If
     * neither failed, it fills the form, shows or hides the extra fields, and builds one card per
     * company.
     */
    private class CarregaUsarioAsync(fragmentPerfil: FragmentPerfil) :
        AsyncTask<String?, Void?, String?>() {
        /**
         * Lets a fetch that outlives the fragment avoid keeping it alive. Each callback reads the
         * reference again and does nothing once it has been cleared.
         */
        private val fragmentWeakReference: WeakReference<FragmentPerfil>
        /**
         * tm holds the user fetch and tmPerfil the profile fetch. Both are written on the worker
         * thread and read in onPostExecute, which AsyncTask runs after doInBackground has
         * returned.
         */
        private var tm: TranslateMessage? = null
        private var tmPerfil: TranslateMessage? = null
        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                // Old company cards are removed first, because onPostExecute appends a fresh card
                // for every company on each load.
                fragmentPerfil.requireView().findViewById<LinearLayout>(
                        R.id.linearLayoutLojasPerfil
                    ).removeAllViews()
                fragmentPerfil.requireView().findViewById<RelativeLayout>(R.id.relativeLayoutPefil).visibility = View.GONE
                fragmentPerfil.requireView().findViewById<TextView>(R.id.textViewInfoErrorPerfil).visibility =
                    View.GONE
                fragmentPerfil.requireView().findViewById<ProgressBar>(
                        R.id.progressBarEditarUsuarioPerfil
                    ).visibility =
                    View.VISIBLE
            }
        }

        override fun doInBackground(vararg voids: String?): String? {
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            // Both fetches are skipped when the fragment is gone, detached or has no idUsuario.
            if (fragmentPerfil != null && fragmentPerfil.context != null && fragmentPerfil.idUsuario != null) {
                val sp = fragmentPerfil.requireContext().
                getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                tmPerfil = UsuarioDAO.getPerfil(fragmentPerfil.context)
                tm = UsuarioDAO.getUsuario(
                    fragmentPerfil.context,
                    sp.getInt(Keys.USUARIO.ID_USUARIO, -1),
                    fragmentPerfil.idUsuario!!
                )
            }
            return null
        }

        override fun onPostExecute(valueReturned: String?) {
            super.onPostExecute(valueReturned)
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null && fragmentPerfil.context != null) {
                // A codigo above 0 marks a failure, and its mensagem replaces the form in the
                // error text view. The save and password tasks treat codigo 0 as success in the
                // same way. The developer message, if there is one, only goes to the log.
                if (tm!!.codigo > 0) {
                    fragmentPerfil.requireView().findViewById<TextView>(R.id.textViewInfoErrorPerfil).setText(tm!!.mensagem)
                    fragmentPerfil.requireView().findViewById<TextView>(R.id.textViewInfoErrorPerfil).visibility =
                        View.VISIBLE
                    fragmentPerfil.requireView().findViewById<ProgressBar>(
                            R.id.progressBarEditarUsuarioPerfil
                        ).visibility =
                        View.GONE
                    if (!TextUtils.isEmpty(tm!!.mensagemDesenvolvedor)) {
                        Log.e("[ERRO]", tm!!.mensagemDesenvolvedor!!)
                    }
                } else {
                    if (tmPerfil!!.codigo > 0) {
                        fragmentPerfil.requireView().findViewById<TextView>(
                                R.id.textViewInfoErrorPerfil
                            ).text =
                            tmPerfil!!.mensagem
                        fragmentPerfil.requireView().findViewById<TextView>(
                                R.id.textViewInfoErrorPerfil
                            ).visibility =
                            View.VISIBLE
                        fragmentPerfil.requireView().findViewById<ProgressBar>(
                                R.id.progressBarEditarUsuarioPerfil
                            ).visibility =
                            View.GONE
                    } else {
                        // The extra fields become visible only when the profile name equals
                        // Keys.ID_PADRAO.REPRESENTANTE exactly (case-sensitive). A separate check
                        // on u.perfilUsuario further down decides whether they are filled, and its
                        // else branch hides them again.
                        val p: Perfil? = tmPerfil?.obj as? Perfil
                        if (p != null && p.nome.equals(
                                Keys.ID_PADRAO.REPRESENTANTE,
                                ignoreCase = false
                            )
                        ) {
                            fragmentPerfil.requireView().findViewById<TextView>(
                                    R.id.textViewCaracteristicas
                                ).visibility = View.VISIBLE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputNumeroCalca
                                ).visibility =
                                View.VISIBLE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputEstiloCalcado
                                ).visibility =
                                View.VISIBLE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputCorFavorita
                                ).visibility =
                                View.VISIBLE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputLayoutInstagram
                                ).visibility =
                                View.VISIBLE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputFacebook
                                ).visibility =
                                View.VISIBLE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputSobreMim
                                ).visibility =
                                View.VISIBLE
                        } else {
                            fragmentPerfil.requireView().findViewById<TextView>(
                                    R.id.textViewCaracteristicas
                                ).visibility = View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputNumeroCalca
                                ).visibility =
                                View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputEstiloCalcado
                                ).visibility =
                                View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputCorFavorita
                                ).visibility =
                                View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputLayoutInstagram
                                ).visibility =
                                View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputFacebook
                                ).visibility =
                                View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputSobreMim
                                ).visibility =
                                View.GONE
                        }
                        // The cast expects a successful user fetch to carry a Usuario in obj. Each
                        // field below is set only when its value is non-empty; otherwise it keeps
                        // the blank left by limpaCampos.
                        fragmentPerfil.u = tm!!.obj as Usuario
                        fragmentPerfil.limpaCampos()
                        if (!TextUtils.isEmpty(fragmentPerfil.u.nome)) {
                            fragmentPerfil.requireView().findViewById<EditText>(
                                    R.id.editTextNomePerfil
                                ).setText(fragmentPerfil.u.nome)
                        }
                        if (!TextUtils.isEmpty(fragmentPerfil.u.email)) {
                            fragmentPerfil.requireView().findViewById<EditText>(
                                    R.id.editTextEmailPerfil
                                ).setText(fragmentPerfil.u.email)
                        }
                        if (!TextUtils.isEmpty(fragmentPerfil.u.login)) {
                            fragmentPerfil.requireView().findViewById<EditText>(
                                    R.id.editTextUsuarioPerfil
                                ).setText(fragmentPerfil.u.login)
                        }
                        if (!TextUtils.isEmpty(fragmentPerfil.u.telefone)) {
                            // Stored phone and CPF values are digits only, because the save path
                            // strips everything else. They are formatted for display, and setting
                            // the text also runs the mask watchers on them.
                            fragmentPerfil.requireView().findViewById<EditText>(
                                    R.id.editTextTelefonePerfil
                                ).setText(StringUtils.formataTelefone(fragmentPerfil.u.telefone))
                        }
                        // skipMemoryCache(true) makes Glide skip its memory cache, so a reload
                        // doesn't reuse an in-memory copy of an earlier picture loaded from the
                        // same address. The nobody placeholder is shown while the image loads.
                        if (!TextUtils.isEmpty(fragmentPerfil.u.imagem)) {
                            GlideApp.with(fragmentPerfil.requireContext()).load(
                                    fragmentPerfil.u.imagem
                                )
                                .placeholder(R.drawable.nobody)
                                .skipMemoryCache(true)
                                .into(
                                    fragmentPerfil.requireView().findViewById<RoundedImageView>(
                                        R.id.avatarUsuarioPerfil
                                    )
                                )
                        }
                        if (!TextUtils.isEmpty(fragmentPerfil.u.cpf)) {
                            fragmentPerfil.requireView().findViewById<EditText>(
                                    R.id.editTextCPFPerfil
                                ).setText(StringUtils.formatCPF(fragmentPerfil.u.cpf))
                        }
                        // The birth date is printed as dd/MM/yyyy, the same layout the date
                        // watcher produces and DateUtils.validaDataDdMmAaaa checks on save.
                        if (fragmentPerfil.u.dataNascimento != null) {
                            fragmentPerfil.requireView().findViewById<EditText>(
                                    R.id.editTextDataNascimentoPerfil
                                ).setText(
                                    DateUtils.formataData(
                                        fragmentPerfil.u.dataNascimento,
                                        "dd/MM/yyyy"
                                    )
                                )
                        }
                        Log.i(
                            "[INFO]",
                            "Perfil " + fragmentPerfil.u.perfilUsuario!!.nome
                        )
                        // This test is looser than the earlier one: any profile name whose
                        // upper-case form contains REPRESENT, such as 'Representante', passes.
                        // Only then are the six attribute fields filled from the atributos JSON.
                        // Otherwise the else branch hides the extra fields, even if the earlier
                        // exact-name check showed them.
                        if (fragmentPerfil.u.perfilUsuario!!.nome?.uppercase()
                                ?.contains("REPRESENT") == true
                        ) {
                            val atributos: JSONObject? = fragmentPerfil.u.atributos
                            if (atributos != null) {
                                // Each attribute is read only when its key is present and
                                // non-empty; getString on a missing key would throw JSONException.
                                // The keys are the same ones SalvaEdicaoUsuario writes.
                                if (atributos.has("ID_ATRIBUTO_PADRAO_NUMERO_CALCADO")
                                    && !TextUtils.isEmpty(
                                        atributos.getString(
                                            "ID_ATRIBUTO_PADRAO_NUMERO_CALCADO"
                                        )
                                    )
                                ) {
                                    fragmentPerfil.requireView().findViewById<EditText>(
                                            R.id.editTextNumeroCalca
                                        ).setText(
                                            atributos.getString(
                                                "ID_ATRIBUTO_PADRAO_NUMERO_CALCADO"
                                            )
                                        )
                                }
                                if (atributos.has("ID_ATRIBUTO_PADRAO_ESTILO_CALCADO")
                                    && !TextUtils.isEmpty(
                                        atributos.getString(
                                            "ID_ATRIBUTO_PADRAO_ESTILO_CALCADO"
                                        )
                                    )
                                ) {
                                    fragmentPerfil.requireView().findViewById<EditText>(
                                            R.id.editTextEstiloCalcado
                                        ).setText(
                                            atributos.getString(
                                                "ID_ATRIBUTO_PADRAO_ESTILO_CALCADO"
                                            )
                                        )
                                }
                                if (atributos.has("ID_ATRIBUTO_PADRAO_COR_FAVORITA")
                                    && !TextUtils.isEmpty(
                                        atributos.getString(
                                            "ID_ATRIBUTO_PADRAO_COR_FAVORITA"
                                        )
                                    )
                                ) {
                                    fragmentPerfil.requireView().findViewById<EditText>(
                                            R.id.editTextCorFavorita
                                        ).setText(
                                            atributos.getString(
                                                "ID_ATRIBUTO_PADRAO_COR_FAVORITA"
                                            )
                                        )
                                }
                                if (atributos.has("ID_ATRIBUTO_PADRAO_INSTAGRAM")
                                    && !TextUtils.isEmpty(
                                        atributos.getString(
                                            "ID_ATRIBUTO_PADRAO_INSTAGRAM"
                                        )
                                    )
                                ) {
                                    fragmentPerfil.requireView().findViewById<EditText>(
                                            R.id.editTextInstagram
                                        ).setText(
                                            atributos.getString(
                                                "ID_ATRIBUTO_PADRAO_INSTAGRAM"
                                            )
                                        )
                                }
                                if (atributos.has("ID_ATRIBUTO_PADRAO_FACEBOOK")
                                    && !TextUtils.isEmpty(
                                        atributos.getString(
                                            "ID_ATRIBUTO_PADRAO_FACEBOOK"
                                        )
                                    )
                                ) {
                                    fragmentPerfil.requireView().findViewById<EditText>(
                                            R.id.editTextFacebook
                                        ).setText(
                                            atributos.getString(
                                                "ID_ATRIBUTO_PADRAO_FACEBOOK"
                                            )
                                        )
                                }
                                if (atributos.has("ID_ATRIBUTO_PADRAO_SOBRE_MIM")
                                    && !TextUtils.isEmpty(
                                        atributos.getString(
                                            "ID_ATRIBUTO_PADRAO_SOBRE_MIM"
                                        )
                                    )
                                ) {
                                    fragmentPerfil.requireView().findViewById<EditText>(
                                            R.id.editTextSobreMim
                                        ).setText(
                                            atributos.getString(
                                                "ID_ATRIBUTO_PADRAO_SOBRE_MIM"
                                            )
                                        )
                                }
                            }
                        } else {
                            fragmentPerfil.requireView().findViewById<TextView>(
                                    R.id.textViewCaracteristicas
                                ).visibility = View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputNumeroCalca
                                ).visibility =
                                View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputEstiloCalcado
                                ).visibility =
                                View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputCorFavorita
                                ).visibility =
                                View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputLayoutInstagram
                                ).visibility =
                                View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputFacebook
                                ).visibility =
                                View.GONE
                            fragmentPerfil.requireView().findViewById<TextInputLayout>(
                                    R.id.textInputSobreMim
                                ).visibility =
                                View.GONE
                        }
                        // Status and registration date are refreshed on every successful load; the
                        // registration date is shown as the text received.
                        fragmentPerfil.setStatus(fragmentPerfil.u.status)
                        fragmentPerfil.requireView().findViewById<TextInputEditText>(
                                R.id.editTextDataCadastroPerfil
                            ).setText(
                                fragmentPerfil.u.dataCadastro
                            )
                        // The group-logo button appears only for perfil ids 1 and 3. Any other id,
                        // or a missing perfilUsuario, hides it.
                        if (fragmentPerfil.u.perfilUsuario?.idPerfil == 1) {
                            fragmentPerfil.requireView().findViewById<LinearLayout>(
                                    R.id.btnTrocarLogoGrupoPerfil
                                ).visibility = View.VISIBLE
                        } else if (fragmentPerfil.u.perfilUsuario?.idPerfil == 3) {
                            fragmentPerfil.requireView().findViewById<LinearLayout>(
                                    R.id.btnTrocarLogoGrupoPerfil
                                ).visibility = View.VISIBLE
                        } else {
                            fragmentPerfil.requireView().findViewById<LinearLayout>(
                                    R.id.btnTrocarLogoGrupoPerfil
                                ).visibility = View.GONE
                        }
                        // Shown only after a successful load, when u is set and the avatar tasks
                        // can read u.id.
                        fragmentPerfil.requireView().findViewById<ImageButton>(
                                R.id.btnTrocarFotoPerfil
                            ).visibility =
                            View.VISIBLE
                        val empresas = fragmentPerfil.u.empresas

                        if (empresas != null) {
                            for (empresa in empresas) {
                                // The list is passed as the parent so the card gets matching
                                // layout params, but with attachToRoot false; the card is added
                                // with addView once its button is wired.
                                val lojaView: RelativeLayout = fragmentPerfil.layoutInflater.inflate(
                                    R.layout.fragment_editar_usuario_loja,
                                    fragmentPerfil.requireView().findViewById<LinearLayout>(R.id.linearLayoutLojasPerfil),
                                    false
                                ) as RelativeLayout
                                val textViewRazaoSocial = lojaView.findViewById<View>(R.id.textViewRazaoSocialLoja) as TextView
                                textViewRazaoSocial.text = empresa.razaoSocial
                                val textViewCnpj = lojaView.findViewById<View>(R.id.textViewCnpjLoja) as TextView
                                // CNPJ values are formatted by StringUtils.formatCPFouCNPJ, and
                                // each card's logo uses the same memory-cache skipping as the
                                // avatar, with no_photo as its placeholder.
                                textViewCnpj.text = StringUtils.formatCPFouCNPJ(empresa.cnpj)
                                val imageViewLogoLoja = lojaView.findViewById<View>(R.id.imageViewLogo) as AppCompatImageView
                                GlideApp.with(fragmentPerfil.requireContext())
                                    .load(empresa.logo)
                                    .placeholder(R.drawable.no_photo)
                                    .skipMemoryCache(true)
                                    .into(imageViewLogoLoja)
                                // Ids 1, 2 and 3 get a change-logo button on each card. Id 2 gets
                                // this button but not the group-logo button above.
                                if (fragmentPerfil.u.perfilUsuario?.idPerfil == 1
                                    || fragmentPerfil.u.perfilUsuario?.idPerfil == 2
                                    || fragmentPerfil.u.perfilUsuario?.idPerfil == 3
                                ) {
                                    val btnTrocarFotoLoja = lojaView.findViewById<View>(R.id.btnTrocarFoto) as ImageButton
                                    btnTrocarFotoLoja.visibility = View.VISIBLE
                                    btnTrocarFotoLoja.setOnClickListener {
                                        val items = arrayOf<CharSequence>(
                                            fragmentPerfil.getString(R.string.tirar_foto),
                                            fragmentPerfil.getString(R.string.escolher_da_galeria),
                                            fragmentPerfil.getString(R.string.remover),
                                            fragmentPerfil.getString(R.string.cancelar)
                                        )
                                        // The card's image view and company are stored on the
                                        // fragment when the button is tapped, so the logo task
                                        // started later works on this card. The options are the
                                        // same four as the avatar chooser, and remove starts
                                        // RemoveLogoAsync.
                                        fragmentPerfil.imgViewLogoLojaSelecionado = imageViewLogoLoja
                                        fragmentPerfil.lojaSelecionada = empresa
                                        val builder: AlertDialog.Builder = AlertDialog.Builder(fragmentPerfil.requireActivity())
                                        builder.setTitle(R.string.escolha_uma_opcao_abaixo)
                                            .setItems(items) { dialog: DialogInterface?, which: Int ->
                                                when (which) {
                                                    0 -> try {
                                                        val takePictureIntent = Intent(
                                                            MediaStore.ACTION_IMAGE_CAPTURE
                                                        )
                                                        val timeStamp =
                                                            SimpleDateFormat("ddMMyyyy_HHmmss").format(
                                                                Date()
                                                            )
                                                        val imageFileName = "JPEG_${timeStamp}_"
                                                        val image = File.createTempFile(
                                                            imageFileName,
                                                            ".jpg",
                                                            fragmentPerfil.requireContext().getExternalFilesDir(
                                                                Environment.DIRECTORY_PICTURES
                                                            )
                                                        )
                                                        // Camera results for this card return as
                                                        // FOTO_CAMERA_LOGO_LOJA, and onActivityResult
                                                        // uploads the file at this path.
                                                        fragmentPerfil.photoPath =
                                                            image.path
                                                        val uri = FileProvider.getUriForFile(
                                                            fragmentPerfil.requireContext(),
                                                            "br.com.norrivel.divalentini.fileprovider",
                                                            image
                                                        )
                                                        takePictureIntent.putExtra(
                                                            MediaStore.EXTRA_OUTPUT,
                                                            uri
                                                        )
                                                        takePictureIntent.addFlags(
                                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                        )
                                                        if (takePictureIntent.resolveActivity(
                                                                fragmentPerfil.requireContext().packageManager
                                                            ) != null
                                                        ) {
                                                            fragmentPerfil.startActivityForResult(
                                                                takePictureIntent,
                                                                fragmentPerfil.FOTO_CAMERA_LOGO_LOJA
                                                            )
                                                        }
                                                    } catch (e: Exception) {
                                                        e.printStackTrace()
                                                    }

                                                    1 -> {
                                                        val intent: Intent = android.content.Intent(
                                                            Intent.ACTION_PICK
                                                        )
                                                        intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                                                        if (intent.resolveActivity(
                                                                fragmentPerfil.requireContext().packageManager
                                                            ) != null
                                                        ) {
                                                            fragmentPerfil.startActivityForResult(
                                                                intent,
                                                                fragmentPerfil.FOTO_GALERIA_LOGO_LOJA
                                                            )
                                                        }
                                                    }

                                                    // REMOVE LOGO ATUAL
                                                    2 -> RemoveLogoAsync(
                                                            fragmentPerfil
                                                        ).execute()

                                                    else -> dialog!!.dismiss()
                                                }
                                            }
                                        val dialog: AlertDialog = builder.create()
                                        dialog.show()
                                    }
                                }
                                fragmentPerfil.requireView().findViewById<LinearLayout>(
                                    R.id.linearLayoutLojasPerfil
                                ).addView(lojaView)
                            }
                        }
                        // The form becomes visible and the progress bar hides only after every
                        // card has been added.
                        fragmentPerfil.requireView().findViewById<RelativeLayout>(R.id.relativeLayoutPefil).visibility =
                            View.VISIBLE
                        fragmentPerfil.requireView().findViewById<ProgressBar>(
                                R.id.progressBarEditarUsuarioPerfil
                            ).visibility =
                            View.GONE
                    }
                }
            }
        }

        init {
            fragmentWeakReference = WeakReference(fragmentPerfil)
        }
    }

    /**
     * Saves edits in three steps. onPreExecute, on the main thread, shows a non-cancelable
     * progress dialog, copies the form into u and validates, setting erros_validacao on any
     * failure. doInBackground sends u only when validation passed. onPostExecute closes the dialog
     * and shows the server error or a success message; after a validation failure only the field
     * errors remain.
     */
    private class SalvaEdicaoUsuario(fragmentPerfil: FragmentPerfil) :
        AsyncTask<String?, Void?, String?>() {
        private val fragmentWeakReference: WeakReference<FragmentPerfil>
        private var tm: TranslateMessage? = null
        /**
         * Written only in onPreExecute and read in the two later steps. A task is never run again,
         * so the flag never needs to be reset.
         */
        private var erros_validacao = false
        private var progressDialog: ProgressDialog? = null
        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null && fragmentPerfil.context != null) {
                progressDialog = ProgressDialog(fragmentPerfil.context)
                progressDialog!!.setTitle(R.string.aguarde)
                progressDialog!!.setMessage(
                    fragmentPerfil.getString(R.string.salvando_alteracoes)
                )
                progressDialog!!.isIndeterminate = true
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
                // u is changed in place before validation. After a failed check, the in-memory
                // user keeps the unsaved values until the next load replaces it.
                fragmentPerfil.u.login = fragmentPerfil.requireView().findViewById<EditText>(
                    R.id.editTextUsuarioPerfil
                ).text.toString()
                fragmentPerfil.u.nome = fragmentPerfil.requireView().findViewById<EditText>(
                    R.id.editTextNomePerfil
                ).text.toString()
                // Phone and CPF are stored as digits only; for example '(11) 3333-4444' becomes
                // '1133334444'.
                fragmentPerfil.u.telefone = StringUtils.removeNaoNumericos(
                    fragmentPerfil.requireView().findViewById<EditText>(R.id.editTextTelefonePerfil).text.toString()
                )
                fragmentPerfil.u.email = fragmentPerfil.requireView().findViewById<EditText>(
                    R.id.editTextEmailPerfil
                ).text.toString()
                fragmentPerfil.u.status = fragmentPerfil.getStatus()
                fragmentPerfil.u.cpf = StringUtils.removeNaoNumericos(
                    fragmentPerfil.requireView().findViewById<EditText>(R.id.editTextCPFPerfil).text.toString()
                )
                if (TextUtils.isEmpty(fragmentPerfil.u.login)) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputLayoutNicknamePerfil
                        ).error =
                        fragmentPerfil.getString(R.string.campo_obrigatorio)
                    erros_validacao = true
                }
                if (TextUtils.isEmpty(fragmentPerfil.u.nome)) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputNomePerfil
                        ).error =
                        fragmentPerfil.getString(R.string.campo_obrigatorio)
                    erros_validacao = true
                }
                // Phone rules, applied to the digits: empty is required, 8 or 9 digits means the
                // area code is missing, and any other length under 10 is invalid. 10 or more
                // digits pass. So '33334444' (8 digits) gets the area-code error and '1234567' (7
                // digits) the invalid one.
                if (TextUtils.isEmpty(fragmentPerfil.u.telefone)) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputTelefonePerfil
                        ).error =
                        fragmentPerfil.getString(R.string.campo_obrigatorio)
                    erros_validacao = true
                } else if (fragmentPerfil.u.telefone != null && fragmentPerfil.u.telefone!!.length == 8) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputTelefonePerfil
                        ).error =
                        fragmentPerfil.getString(R.string.ddd_obrigatorio)
                    erros_validacao = true
                } else if (fragmentPerfil.u.telefone!!.length == 9) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputTelefonePerfil
                        ).error =
                        fragmentPerfil.getString(R.string.ddd_obrigatorio)
                    erros_validacao = true
                } else if (fragmentPerfil.u.telefone!!.length < 10) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputTelefonePerfil
                        ).error =
                        fragmentPerfil.getString(R.string.telefone_invalido)
                    erros_validacao = true
                }
                // Email is optional, and only a non-empty value is checked. There is no else
                // branch to clear an earlier email error; the email watcher clears it once the
                // text is valid.
                if (!TextUtils.isEmpty(fragmentPerfil.u.email) && !StringUtils.validaEmail(
                        fragmentPerfil.u.email
                    )
                ) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputEmailPerfil
                        ).error =
                        fragmentPerfil.getString(R.string.houveram_erros_email_invalido)
                    erros_validacao = true
                }
                // CPF is required and must pass StringUtils.validaCPF; a valid CPF clears any
                // earlier error here.
                if (TextUtils.isEmpty(fragmentPerfil.u.cpf)) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputCPFPerfil
                        ).error =
                        fragmentPerfil.getString(R.string.houveram_erros_cpf_nulo)
                    erros_validacao = true
                } else if (!StringUtils.validaCPF(fragmentPerfil.u.cpf)) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputCPFPerfil
                        ).error =
                        fragmentPerfil.getString(R.string.cpf_invalido)
                    erros_validacao = true
                } else {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputCPFPerfil
                        ).error =
                        null
                }
                val data = DateUtils.validaDataDdMmAaaa(
                    fragmentPerfil.requireView().findViewById<EditText>(
                        R.id.editTextDataNascimentoPerfil
                    ).text
                        .toString()
                )
                // Because && binds tighter than ||, this reads: parsed and not later than now, or
                // the field is disabled. A birth date of tomorrow, for example, gets the date
                // error. When the test passes, the date is stored in u as a Calendar.
                if (data != null && !Date().before(data) || !fragmentPerfil.requireView()
                        .findViewById<EditText>(R.id.editTextDataNascimentoPerfil).isEnabled
                ) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputDataNascimentoPerfil
                        ).error =
                        null
                    val c = Calendar.getInstance()
                    c.time = data!!
                    fragmentPerfil.u.dataNascimento = c
                } else {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputDataNascimentoPerfil
                        ).error =
                        fragmentPerfil.getString(R.string.data_invalida_dd_mm_aaaa)
                    erros_validacao = true
                }
                // The handle is always validated, but its error only counts while the Instagram
                // field is visible, which is only for profiles that show the extra fields.
                // Otherwise the error is cleared.
                val loginInstagramError = fragmentPerfil.validarInstagram(
                    fragmentPerfil.requireContext(), fragmentPerfil.requireView().
                    findViewById<EditText>(R.id.editTextInstagram).text.toString()
                )
                if (!TextUtils.isEmpty(loginInstagramError) && fragmentPerfil.requireView().findViewById<TextInputLayout>(
                        R.id.textInputLayoutInstagram
                    ).visibility == View.VISIBLE
                ) {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputLayoutInstagram
                        ).error = loginInstagramError
                    erros_validacao = true
                } else {
                    fragmentPerfil.requireView().findViewById<TextInputLayout>(
                            R.id.textInputLayoutInstagram
                        ).error =
                        null
                }
                // All six attributes are sent on every save, empty strings included, even when
                // their fields are hidden. The keys are the ones CarregaUsarioAsync reads back.
                val atributos = JSONObject()
                atributos.put(
                    "ID_ATRIBUTO_PADRAO_NUMERO_CALCADO",
                    fragmentPerfil.requireView().findViewById<EditText>(R.id.editTextNumeroCalca).text.toString()
                )
                atributos.put(
                    "ID_ATRIBUTO_PADRAO_ESTILO_CALCADO",
                    fragmentPerfil.requireView().findViewById<EditText>(R.id.editTextEstiloCalcado).text.toString()
                )
                atributos.put(
                    "ID_ATRIBUTO_PADRAO_COR_FAVORITA",
                    fragmentPerfil.requireView().findViewById<EditText>(R.id.editTextCorFavorita).text.toString()
                )
                atributos.put(
                    "ID_ATRIBUTO_PADRAO_INSTAGRAM",
                    fragmentPerfil.requireView().findViewById<EditText>(R.id.editTextInstagram).text.toString()
                )
                atributos.put(
                    "ID_ATRIBUTO_PADRAO_FACEBOOK",
                    fragmentPerfil.requireView().findViewById<EditText>(R.id.editTextFacebook).text.toString()
                )
                atributos.put(
                    "ID_ATRIBUTO_PADRAO_SOBRE_MIM",
                    fragmentPerfil.requireView().findViewById<EditText>(R.id.editTextSobreMim).text.toString()
                )
                fragmentPerfil.u.atributos = atributos
            }
        }

        override fun doInBackground(vararg voids: String?): String? {
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            // Skips the server call when validation failed, leaving tm null. onPostExecute tests
            // erros_validacao before it reads tm.
            if (!erros_validacao && fragmentPerfil != null && fragmentPerfil.context != null) {
                val sp = fragmentPerfil.requireContext()
                    .getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                // Sends the logged-in id from preferences (-1 if missing) together with the edited
                // user.
                tm = UsuarioDAO.updateUsuario(
                    fragmentPerfil.context,
                    sp.getInt(Keys.USUARIO.ID_USUARIO, -1),
                    fragmentPerfil.u
                )
            }
            return null
        }

        override fun onPostExecute(valueReturned: String?) {
            super.onPostExecute(valueReturned)
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            // Closed before the fragment check, so the progress dialog goes away even when the
            // fragment has been released.
            progressDialog?.dismiss()
            if (fragmentPerfil != null && fragmentPerfil.context != null) {
                // codigo above 0 shows the server error, and codigo 0 shows a success alert with a
                // title. When validation failed neither branch runs.
                if (!erros_validacao && tm!!.codigo > 0) {
                    fragmentPerfil.alert(tm!!.mensagem)
                    if (!TextUtils.isEmpty(tm!!.mensagemDesenvolvedor)) {
                        Log.e("[ERRO]", tm!!.mensagemDesenvolvedor!!)
                    }
                } else if (!erros_validacao && tm!!.codigo == 0) {
                    fragmentPerfil.alert(
                        fragmentPerfil.requireContext().getString(R.string.sucesso_exclamacao),
                        fragmentPerfil.requireContext().
                        getString(R.string.alteracoes_salvas_com_sucesso)
                    )
                }
            }
        }

        init {
            fragmentWeakReference = WeakReference(fragmentPerfil)
        }
    }

    /**
     * Sends a password change. The admin id and the logged-in id from preferences go to
     * UsuarioDAO.updateSenhaUsuario, together with the new password (senhas[0]) and the current
     * one (senhas[1]). On success with the remember switch on, the stored login password is
     * replaced so the saved credentials match the new one. The server message is shown in every
     * case.
     */
    private class TrocaSenhaAsync(fragmentPerfil: FragmentPerfil) :
        AsyncTask<String?, Void?, String?>() {
        private val fragmentWeakReference: WeakReference<FragmentPerfil>
        private var tm: TranslateMessage? = null
        private var nova_senha: String? = null
        private var progressDialog: ProgressDialog? = null
        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null && fragmentPerfil.context != null) {
                progressDialog = ProgressDialog(fragmentPerfil.requireContext())
                progressDialog!!.setTitle(R.string.aguarde)
                progressDialog!!.setMessage(
                    fragmentPerfil.requireContext().getString(R.string.salvando_alteracoes)
                )
                progressDialog!!.isIndeterminate = true
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
            }
        }

        override fun doInBackground(vararg senhas: String?): String? {
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null && fragmentPerfil.context != null) {
                val sp = fragmentPerfil.requireContext()
                    .getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                // Kept in a field because onPostExecute has no access to the execute arguments.
                nova_senha = senhas[0]
                tm = UsuarioDAO.updateSenhaUsuario(
                    fragmentPerfil.context,
                    sp.getInt(Keys.USUARIO.ID_USUARIO_ADM, -1),
                    sp.getInt(Keys.USUARIO.ID_USUARIO, -1),
                    nova_senha,
                    senhas[1]
                )
            }
            return null
        }

        override fun onPostExecute(valueReturned: String?) {
            super.onPostExecute(valueReturned)
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            progressDialog?.dismiss()
            if (fragmentPerfil != null && fragmentPerfil.context != null) {
                val sp =
                    fragmentPerfil.requireContext().getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val editor: SharedPreferences.Editor = sp.edit()
                // Stored only when the change succeeded (codigo 0) and the remember switch is on;
                // otherwise the saved password is left as it was.
                if (tm!!.codigo == 0 && sp.getBoolean(Keys.LOGIN.SWITCH_LEMBRAR, false)) {
                    editor.putString(Keys.LOGIN.SENHA, nova_senha)
                    editor.apply()
                    editor.commit()
                }
                fragmentPerfil.alert(tm!!.mensagem)
            }
            // This runs outside the fragment check, so the developer message is logged even when
            // the fragment is gone; the ?. covers a null tm.
            if (!TextUtils.isEmpty(tm?.mensagemDesenvolvedor)) {
                Log.e("[ERRO]", tm!!.mensagemDesenvolvedor!!)
            }
        }

        init {
            fragmentWeakReference = WeakReference(fragmentPerfil)
        }
    }

    /**
     * Uploads a logo for lojaSelecionada. The file path is the first execute argument, and on
     * success the selected card's image view is set straight from that local file, with no full
     * reload. The result comes back as Any? and is cast to TranslateMessage in onPostExecute. A
     * null result makes that cast throw inside the try, so only the progress dialog closes.
     */
    private class UploadLogoLojaAsync(fragmentPerfil: FragmentPerfil) :
        AsyncTask<Any?, Any?, Any?>() {
        private val fragmentWeakReference: WeakReference<FragmentPerfil>
        private var progressDialog: ProgressDialog? = null
        private var pathArquivo: String? = null
        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                progressDialog = ProgressDialog(fragmentPerfil.context)
                progressDialog!!.setMessage(fragmentPerfil.getString(R.string.enviando_imagem))
                progressDialog!!.isIndeterminate = true
                progressDialog!!.show()
            }
        }

        override fun onPostExecute(tm_: Any?) {
            super.onPostExecute(tm_)
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
                try {
                    val tm: TranslateMessage = tm_ as TranslateMessage
                    if (tm.codigo > 0) {
                        fragmentPerfil.alert(tm.mensagem)
                    } else if (pathArquivo != null && fragmentPerfil.imgViewLogoLojaSelecionado != null) {
                        // Shows the uploaded file itself, which is the output of ajustaImagem.
                        fragmentPerfil.imgViewLogoLojaSelecionado?.setImageBitmap(
                            BitmapFactory.decodeFile(
                                pathArquivo
                            )
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun doInBackground(vararg objetos: Any?): Any? {
            var tm: Any? = null
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null && objetos.isNotEmpty()) {
                try {
                    pathArquivo = objetos[0] as String
                    // The company id is read from lojaSelecionada when the upload runs, not when
                    // the task was created.
                    tm = EmpresaDAO.uploadLogo(
                        fragmentPerfil.requireContext(),
                        fragmentPerfil.lojaSelecionada!!.id,
                        pathArquivo ?: ""
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return tm
        }

        init {
            fragmentWeakReference = WeakReference(fragmentPerfil)
        }
    }

    /**
     * Uploads the group logo with only the file path. Unlike the company-logo task it has no view
     * to update, so success reloads the whole profile through carregaDados.
     */
    private class UploadLogoGrupoAsync(fragmentPerfil: FragmentPerfil) :
        AsyncTask<Any?, Any?, Any?>() {
        private val fragmentWeakReference: WeakReference<FragmentPerfil>
        private var progressDialog: ProgressDialog? = null
        private var pathArquivo: String? = null
        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                progressDialog = ProgressDialog(fragmentPerfil.context)
                progressDialog!!.setMessage(fragmentPerfil.getString(R.string.enviando_imagem))
                progressDialog!!.isIndeterminate = true
                progressDialog!!.show()
            }
        }

        override fun onPostExecute(tm_: Any?) {
            super.onPostExecute(tm_)
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
                try {
                    val tm: TranslateMessage = tm_ as TranslateMessage
                    if (tm.codigo > 0) {
                        fragmentPerfil.alert(tm.mensagem)
                    } else {
                        fragmentPerfil.carregaDados()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun doInBackground(vararg objetos: Any?): Any? {
            var tm: Any? = null
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null && objetos.isNotEmpty()) {
                try {
                    pathArquivo = objetos[0] as String
                    tm = EmpresaDAO.uploadLogoGrupo(
                        fragmentPerfil.requireContext(),
                        pathArquivo ?: ""
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return tm
        }

        init {
            fragmentWeakReference = WeakReference(fragmentPerfil)
        }
    }

    /**
     * Removes the logo of lojaSelecionada. The call is skipped when no company is selected, and
     * the null result then fails the cast in onPostExecute. On success the selected card shows the
     * no_photo drawable.
     */
    private class RemoveLogoAsync(fragmentPerfil: FragmentPerfil) :
        AsyncTask<Any?, Any?, Any?>() {
        private val fragmentWeakReference: WeakReference<FragmentPerfil>
        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                progressDialog = ProgressDialog(fragmentPerfil.context)
                progressDialog!!.setMessage(fragmentPerfil.getString(R.string.removendo_imagem))
                progressDialog!!.isIndeterminate = true
                progressDialog!!.show()
            }
        }

        override fun onPostExecute(tm_: Any?) {
            super.onPostExecute(tm_)
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
                try {
                    val tm: TranslateMessage = tm_ as TranslateMessage
                    if (tm.codigo > 0) {
                        fragmentPerfil.alert(tm.mensagem)
                    } else if (fragmentPerfil.imgViewLogoLojaSelecionado != null) {
                        fragmentPerfil.imgViewLogoLojaSelecionado?.setImageResource(
                            R.drawable.no_photo
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun doInBackground(vararg objetos: Any?): Any? {
            var tm: Any? = null
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null && fragmentPerfil.lojaSelecionada != null) {
                tm = EmpresaDAO.removeLogo(
                    fragmentPerfil.requireContext(),
                    fragmentPerfil.lojaSelecionada!!.id
                )
            }
            return tm
        }

        init {
            fragmentWeakReference = WeakReference(fragmentPerfil)
        }
    }

    /**
     * Expects two execute arguments: the file path and the user id as an Int. On success the
     * avatar view shows the local file directly. An exception during the upload is printed and
     * leaves tm null, which ends in the cast failure inside onPostExecute's try.
     */
    private class UploadAvatarAsync(fragmentPerfil: FragmentPerfil) :
        AsyncTask<Any?, Any?, Any?>() {
        private val fragmentWeakReference: WeakReference<FragmentPerfil>
        private var progressDialog: ProgressDialog? = null
        private var pathArquivo: String? = null

        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                progressDialog = ProgressDialog(fragmentPerfil.context)
                progressDialog!!.setMessage(fragmentPerfil.getString(R.string.enviando_imagem))
                progressDialog!!.isIndeterminate = true
                progressDialog!!.show()
            }
        }

        override fun onPostExecute(tm_: Any?) {
            super.onPostExecute(tm_)
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
                try {
                    val tm: TranslateMessage = tm_ as TranslateMessage
                    if (tm.codigo > 0) {
                        fragmentPerfil.alert(tm.mensagem)
                    } else if (pathArquivo != null) {
                        fragmentPerfil.requireView().findViewById<RoundedImageView>(
                                R.id.avatarUsuarioPerfil
                            )
                            .setImageBitmap(
                                BitmapFactory.decodeFile(
                                    pathArquivo
                                )
                            )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun doInBackground(vararg objetos: Any?): Any? {
            var tm: Any? = null
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null && fragmentPerfil.context != null && objetos.isNotEmpty()) {
                try {
                    pathArquivo = objetos[0] as String
                    // objetos[1] is the u.id passed by onActivityResult; a value that isn't an Int
                    // makes the cast throw into the catch.
                    val idUsuario = objetos[1]
                    tm = UsuarioDAO.uploadAvatar(
                        fragmentPerfil.context,
                        idUsuario as Int,
                        pathArquivo
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return tm
        }

        init {
            fragmentWeakReference = WeakReference(fragmentPerfil)
        }
    }

    /**
     * Deletes the avatar of u.id and, on success, shows the nobody drawable, the same one used as
     * placeholder while an avatar loads.
     */
    private class RemoveAvatarAsync(fragmentPerfil: FragmentPerfil) :
        AsyncTask<Any?, Any?, Any?>() {
        private val fragmentWeakReference: WeakReference<FragmentPerfil>
        private var progressDialog: ProgressDialog? = null
        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                progressDialog = ProgressDialog(fragmentPerfil.context)
                progressDialog!!.setMessage(fragmentPerfil.getString(R.string.removendo_imagem))
                progressDialog!!.isIndeterminate = true
                progressDialog!!.show()
            }
        }

        override fun onPostExecute(tm_: Any?) {
            super.onPostExecute(tm_)
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
                try {
                    val tm: TranslateMessage = tm_ as TranslateMessage
                    if (tm.codigo > 0) {
                        fragmentPerfil.alert(tm.mensagem)
                    } else {
                        fragmentPerfil.requireView().findViewById<RoundedImageView>(
                            R.id.avatarUsuarioPerfil
                        ).setImageResource(R.drawable.nobody)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun doInBackground(vararg objetos: Any?): Any? {
            var tm: Any? = null
            val fragmentPerfil: FragmentPerfil? = fragmentWeakReference.get()
            if (fragmentPerfil != null) {
                tm = UsuarioDAO.removeAvatar(fragmentPerfil.context, fragmentPerfil.u.id)
            }
            return tm
        }

        init {
            fragmentWeakReference = WeakReference(fragmentPerfil)
        }
    }

    /**
     * Opens the admin user picker. Its result comes back to onActivityResult under
     * RESULT_ALTERAR_PERFIL_ADM, which starts AlteraUsuario.
     */
    fun alterarPerfil() {
        val intent = Intent(context, ActivitySelecaoUsuarioAdm::class.java)
        startActivityForResult(intent, RESULT_ALTERAR_PERFIL_ADM)
    }

    /**
     * Sends the picked user id to UsuarioDAO.alteraPerfilAdmin. On success it calls
     * recarregaInicio on the host activity instead of reloading this fragment, so the cast needs
     * the fragment to be hosted by ActivityTabMain. A failure shows the server message.
     */
    private class AlteraUsuario(fragmentPerfil: FragmentPerfil) :
        AsyncTask<Int?, Any?, TranslateMessage?>() {
        private val fragmentRef: WeakReference<FragmentPerfil>
        private var progressDialog: ProgressDialog? = null
        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentPerfil: FragmentPerfil? = fragmentRef.get()
            if (fragmentPerfil != null) {
                progressDialog = ProgressDialog(fragmentPerfil.context)
                progressDialog!!.isIndeterminate = true
                progressDialog!!.setMessage(fragmentPerfil.getString(R.string.alterando))
                progressDialog!!.show()
            }
        }

        override fun onPostExecute(tmUsuario: TranslateMessage?) {
            super.onPostExecute(tmUsuario)
            val fragmentPerfil: FragmentPerfil? = fragmentRef.get()
            if (fragmentPerfil != null) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
                if (tmUsuario!!.codigo > 0) {
                    fragmentPerfil.alert(tmUsuario.mensagem)
                } else {
                    (fragmentPerfil.activity as ActivityTabMain).recarregaInicio()
                }
            }
        }

        override fun doInBackground(vararg idsUsuario: Int?): TranslateMessage? {
            var tm: TranslateMessage? = null
            val fragmentPerfil: FragmentPerfil? = fragmentRef.get()
            if (fragmentPerfil != null) {
                try {
                    val context: Context? = fragmentPerfil.context
                    // Only the first id is used, and it is asserted non-null.
                    tm = UsuarioDAO.alteraPerfilAdmin(context, idsUsuario[0]!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return tm
        }

        init {
            fragmentRef = WeakReference(fragmentPerfil)
        }
    }

    /**
     * Factory that stores the user id under the key onViewCreated reads. Fragment arguments
     * survive recreation of the fragment, unlike an id set only through recarregaDados.
     */
    companion object {
        @JvmStatic
        fun newInstance(idUsuario: Int): FragmentPerfil {
            val fragment = FragmentPerfil()
            val args = Bundle()
            args.putInt("ARG_ID_USUARIO", idUsuario)
            fragment.arguments = args
            return fragment
        }
    }
}
