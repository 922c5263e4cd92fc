/*
 * Runs the login screen. It fills the form from the "properties_keys" preferences and sends the
 * typed name and password to UsuarioDAO.wsLogin on a worker thread. When the login succeeds, it
 * writes the session flags and opens ActivityTabMain. If the returned profile lacks fields its
 * kind requires, it opens a registration activity in edit mode under Keys.ATUALIZA_CADASTRO
 * instead, and onActivityResult completes the login when that activity returns RESULT_OK. The
 * screen also has a registration picker, a password recovery dialog and a background check for a
 * newer published version, and each network call hands its result back through runOnUiThread
 * before touching dialogs or preferences.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.UsuarioDAO
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys

import com.google.android.material.textfield.TextInputLayout

import org.json.JSONException
import org.json.JSONObject

/**
 * All fields hold views bound in onCreate. Values that must outlive the screen are kept in
 * SharedPreferences, not in members.
 */
class ActivityLogin : AppCompatActivity() {

    private lateinit var containerLogin: FrameLayout
    private lateinit var editTextNome: EditText
    private lateinit var editTextSenha: EditText
    private lateinit var btnEntrar: Button
    private lateinit var btnRegistrar: Button
    private lateinit var btnRecuperarSenha: Button
    private lateinit var textViewVersao: TextView
    /**
     * This field is nullable and accessed with a safe call, so the click listener is attached only
     * when the layout has this view.
     */
    private var imageViewLogoGrupo: ImageView? = null
    private lateinit var switchLembrarSenha: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        containerLogin = findViewById(R.id.containerLogin)
        editTextNome = findViewById(R.id.editTextNome)
        editTextSenha = findViewById(R.id.editTextSenha)
        btnEntrar = findViewById(R.id.btnEntrar)
        btnRegistrar = findViewById(R.id.btnRegistrar)
        btnRecuperarSenha = findViewById(R.id.btnRecuperarSenha)
        textViewVersao = findViewById(R.id.textViewVersao)
        switchLembrarSenha = findViewById(R.id.switchLembrarSenha)

        imageViewLogoGrupo = findViewById(R.id.imageViewLogoGrupo)
        imageViewLogoGrupo?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://empresa.example")))
        }


        // SWITCH_LEMBRAR defaults to true, so on a first run with no stored keys the fields are
        // set to the "" defaults and the switch is turned on.
        val preferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
        var lembrar = preferences.getBoolean(Keys.LOGIN.SWITCH_LEMBRAR, true)
        if (lembrar) {
            if (editTextNome != null) {
                editTextNome.setText(preferences.getString(Keys.LOGIN.USUARIO, ""))
            }

            if (editTextSenha != null) {
                editTextSenha.setText(preferences.getString(Keys.LOGIN.SENHA, ""))
            }

            if (switchLembrarSenha != null)
                switchLembrarSenha.setChecked(true)
        }


        // If the package lookup fails, the version label is hidden rather than left empty, and the
        // exception message is logged under the app name.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            textViewVersao.text = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            textViewVersao.setVisibility(View.INVISIBLE)
            Log.e(getString(R.string.app_name), e.message!!)
        }

        // Both the IME "done" action and a hardware Enter key-down trigger login. Returning false
        // lets the default editor handling continue as well.
        editTextSenha.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                login()
            }
            false
        })

        btnEntrar.setOnClickListener {
            login()
        }

        btnRegistrar.setOnClickListener {

            val mAlert = AlertDialog.Builder(this)
            mAlert.setTitle(getString(R.string.registrar_se))
            // Item 0 starts checked and no item listener is set. The choice is read from the list
            // view only when the positive button is pressed, so pressing it without touching the
            // list means position 0.
            mAlert.setSingleChoiceItems(R.array.opcoes_registro, 0, null)
            mAlert.setPositiveButton(getString(R.string.iniciar_registro)) { dialog, which ->
                dialog.dismiss()
                // The position is read after dismiss(), which still works because the list view
                // keeps its checked state.
                val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition

                // Positions 1, 2 and 3 open the same activity and share Keys.REGISTRO_VENDEDOR.
                // They differ only in the "perfil" extra, so onActivityResult shows the same
                // message for all three.
                when (selectedPosition) {
                    0 -> startActivityForResult(Intent(applicationContext, ActivityRegistroCliente::class.java), Keys.REGISTRO_CLIENTE)
                    1 -> {
                        val intent = Intent(applicationContext, ActivityRegistroClienteVendedor::class.java)
                        intent.putExtra("perfil", "V")
                        startActivityForResult(intent, Keys.REGISTRO_VENDEDOR)
                    }
                    2 -> {
                        val intent = Intent(applicationContext, ActivityRegistroClienteVendedor::class.java)
                        intent.putExtra("perfil", "F")
                        startActivityForResult(intent, Keys.REGISTRO_VENDEDOR)
                    }
                    3 -> {
                        val intent = Intent(applicationContext, ActivityRegistroClienteVendedor::class.java)
                        intent.putExtra("perfil", "S")
                        startActivityForResult(intent, Keys.REGISTRO_VENDEDOR)
                    }
                    4 -> startActivityForResult(Intent(applicationContext, ActivityRegistroNovoCliente::class.java), Keys.REGISTRO_NOVO_CLIENTE)
                    5 -> startActivityForResult(Intent(applicationContext, ActivityRegistroRepresentante::class.java), Keys.REGISTRO_REPRESENTANTE)
                }
            }

            mAlert.setNegativeButton(getString(R.string.cancelar), null).create()

            mAlert.show()
        }

        btnRecuperarSenha.setOnClickListener { esqueciMinhaSenha() }

        // Started last, after the views are bound. Its alert may appear on top of this screen at
        // any time once the server answers.
        verificaVersaoApp()
    }

    /**
     * Fetches the published version off the main thread, then compares it with the local version
     * on the UI thread, where alert can show a dialog. The try covers only this thread's code: the
     * block passed to runOnUiThread runs later on the main thread, outside it.
     */
    private fun verificaVersaoApp() {
        Thread(Runnable {
            val retornoVersao = UsuarioDAO.getVersaoApp(applicationContext)

            try {
                if (retornoVersao != null) {
                    // A code above zero marks a server-side error. Only its message is logged and
                    // the user sees nothing.
                    if (retornoVersao!!.getCodigo() > 0) {
                        Log.e("[ERRO]", retornoVersao!!.getMensagem())
                        return@Runnable
                    }

                    runOnUiThread {


                        // Both versions must split on dots into exactly three integer parts. A
                        // value such as "2.4" or "2.x.1" ends the check silently, with no alert.
                        val versaoPublicada = (retornoVersao!!.getObj() as String).split("\\.".toRegex()).toTypedArray()
                        val versaoInstalada = Dispositivo.getVersaoApp(applicationContext).split("\\.".toRegex()).toTypedArray()

                        if (versaoPublicada.size != 3 || versaoInstalada.size != 3) {
                            return@runOnUiThread
                        }

                        val publicadaMajor = versaoPublicada[0].toIntOrNull() ?: return@runOnUiThread
                        val instaladaMajor = versaoInstalada[0].toIntOrNull() ?: return@runOnUiThread
                        val publicadaMinor = versaoPublicada[1].toIntOrNull() ?: return@runOnUiThread
                        val instaladaMinor = versaoInstalada[1].toIntOrNull() ?: return@runOnUiThread
                        val publicadaBuild = versaoPublicada[2].toIntOrNull() ?: return@runOnUiThread
                        val instaladaBuild = versaoInstalada[2].toIntOrNull() ?: return@runOnUiThread

                        // Parts are compared major, then minor, then build. For example, published
                        // "2.4.1" against installed "2.3.9" has equal majors and minor 4 > 3, so
                        // the alert shows. Published "2.4.1" against installed "2.4.1" falls
                        // through and logs "Atualizado". An installed version newer than the
                        // published one also lands there.
                        if (publicadaMajor > instaladaMajor) {
                            val mensagem = applicationContext.getString(R.string.versao_x_disponivel_nova_loja, retornoVersao.getObj() as String?)
                            alert(mensagem)
                            return@runOnUiThread
                        } else if (publicadaMajor == instaladaMajor && publicadaMinor > instaladaMinor) {
                            val mensagem = applicationContext.getString(R.string.versao_x_disponivel_nova_loja, retornoVersao.getObj() as String?)
                            alert(mensagem)
                            return@runOnUiThread
                        } else if (publicadaMajor == instaladaMajor && publicadaMinor == instaladaMinor && publicadaBuild > instaladaBuild) {
                            val mensagem = applicationContext.getString(R.string.versao_x_disponivel_nova_loja, retornoVersao.getObj() as String?)
                            alert(mensagem)
                            return@runOnUiThread
                        } else {
                            Log.e("[OK]", "Atualizado")
                        }
                    }
                } else {
                    Log.e("[ERRO]", applicationContext.getString(R.string.erro_processar_dados_servidor))
                    return@Runnable
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }).start()

    }

    /**
     * A blocking, non-cancelable progress dialog stays up until the worker thread posts its
     * result. The result decides between an error alert, a registration update screen and the main
     * screen.
     */
    private fun login() {
        val mProgressDialog = ProgressDialog(this)
        mProgressDialog.setMessage(getString(R.string.carregando_informacoes))
        mProgressDialog.isIndeterminate = true
        mProgressDialog.setCancelable(false)
        mProgressDialog.show()


        // The text is read on the UI thread before the worker starts, so the thread uses these
        // strings and never touches the views.
        val usuario = editTextNome?.text.toString()
        val senha = editTextSenha?.text.toString()

        Thread(Runnable {
            val retorno = UsuarioDAO.wsLogin(applicationContext, usuario, senha)

            runOnUiThread {
                // The dialog is dismissed first on every path, so an error alert or a new activity
                // is never stacked under it.
                mProgressDialog.dismiss()

                // A code above zero is a failed login. The user sees getMensagem, the developer
                // message goes to the log only when it is non-empty, and no preference is written.
                if (retorno!!.getCodigo() > 0) {
                    alert(retorno!!.getMensagem())
                    if (!TextUtils.isEmpty(retorno!!.getMensagemDesenvolvedor())) {
                        Log.e("[ERRO]", retorno!!.getMensagemDesenvolvedor())
                        return@runOnUiThread
                    }
                    return@runOnUiThread
                }

                val preferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val editor = preferences.edit()

                // The user name is stored whatever the switch says, but the password is stored
                // only when the switch is on. The switch state itself is saved so the next
                // onCreate knows whether to prefill.
                editor.putString(Keys.LOGIN.USUARIO, usuario)
                if (switchLembrarSenha.isChecked()) {
                    editor.putString(Keys.LOGIN.USUARIO, editTextNome.getText().toString())
                    editor.putString(Keys.LOGIN.SENHA, editTextSenha.getText().toString())
                    editor.putBoolean(Keys.LOGIN.SWITCH_LEMBRAR, true)
                } else {
                    editor.putBoolean(Keys.LOGIN.SWITCH_LEMBRAR, false)
                }

                // The same editor is reused below. Later puts of USUARIO_LOGADO and
                // USUARIO_PREENCHIDO are written by the second commit on that editor.
                editor.putString(Keys.LOGIN.CHAVE_OBRIGATORIA, Keys.LOGIN.CHAVE_OBRIGATORIA_VALOR)
                editor.apply()
                editor.commit()

                var intent: Intent? = null
                try {
                    val json = retorno!!.getObj() as JSONObject
                    val idUsuario = json.getInt("id_usuario")
                    val idPessoa = json.getInt("id_pessoa")
                    val isLojista = json.getInt("is_lojista") == 1
                    val isRepresentante = json.getInt("is_rep") == 1
                    val isPerfilExigente = json.getInt("is_perfil_exigente") == 1
                    // Only the admin flag is optional: a missing key counts as 0. Every other
                    // getInt or getString here throws JSONException on a missing key, which sends
                    // control to the catch block.
                    val isAdministrador = (if (json.has(Keys.USUARIO.ADMIN_APP)) json.getInt(Keys.USUARIO.ADMIN_APP) else 0) > 0


                    //Informações do Cliente
                    val nome = json.getString("nome")
                    val email = json.getString("email_usuario")
                    val telefone = json.getString("telefone_usuario")
                    val responsavelLoja = json.getString("responsavel_loja")
                    val cpf = json.getString("cpf")
                    val dataNascimento = json.getString("data_nascimento_usuario")

                    //PJ
                    val cnpj = json.getString("cnpj")
                    val razaoSocial = json.getString("razao_social")

                    // Each flag is true only for a user of that kind who has an empty required
                    // field. The representative rule accepts either cpf or cnpj: it fails only
                    // when both are empty. For example, is_lojista = 1 with an empty "cnpj" makes
                    // incompleteDadosLojista true.
                    val incompleteDadosVendedor = isPerfilExigente && (TextUtils.isEmpty(nome) || TextUtils.isEmpty(email) || TextUtils.isEmpty(telefone) || TextUtils.isEmpty(cpf) || TextUtils.isEmpty(responsavelLoja) || TextUtils.isEmpty(dataNascimento))
                    val incompleteDadosLojista = isLojista && (TextUtils.isEmpty(cnpj) || TextUtils.isEmpty(razaoSocial) || TextUtils.isEmpty(nome) || TextUtils.isEmpty(email) || TextUtils.isEmpty(telefone) || TextUtils.isEmpty(cpf) || TextUtils.isEmpty(dataNascimento))
                    val incompleteDadosRepresentante = isRepresentante && ((TextUtils.isEmpty(cpf) && TextUtils.isEmpty(cnpj)) || TextUtils.isEmpty(nome) || TextUtils.isEmpty(email) || TextUtils.isEmpty(telefone) || TextUtils.isEmpty(dataNascimento))

                    // The checks run in order: seller first, then shop, then representative. A
                    // user matching several kinds is sent only to the first screen that matches,
                    // and an administrator skips all three and goes straight in.
                    if (incompleteDadosVendedor && !isAdministrador) {
                        intent = Intent(this, ActivityRegistroClienteVendedor::class.java)

                        intent.putExtra("nome", nome)
                        intent.putExtra("email", email)
                        intent.putExtra("telefone", telefone)
                        intent.putExtra("responsavel_loja", responsavelLoja)
                        intent.putExtra("cpf", cpf)
                        intent.putExtra("data_nascimento", dataNascimento)
                        intent.putExtra("id_usuario", idUsuario)
                        intent.putExtra("id_pessoa", idPessoa)

                        intent.putExtra("edicao", true)

                        // USUARIO_LOGADO is not set on this path. It is written only when the edit
                        // screen returns RESULT_OK under Keys.ATUALIZA_CADASTRO.
                        startActivityForResult(intent, Keys.ATUALIZA_CADASTRO)

                        return@runOnUiThread
                    } else if (incompleteDadosLojista && !isAdministrador) {
                        intent = Intent(this, ActivityRegistroCliente::class.java)
                        intent.putExtra("nome", nome)
                        intent.putExtra("email", email)
                        intent.putExtra("telefone", telefone)
                        intent.putExtra("cpf", cpf)
                        intent.putExtra("data_nascimento", dataNascimento)
                        intent.putExtra("cnpj", cnpj)
                        intent.putExtra("razao_social", razaoSocial)
                        intent.putExtra("id_usuario", idUsuario)
                        intent.putExtra("id_pessoa", idPessoa)

                        intent.putExtra("edicao", true)

                        startActivityForResult(intent, Keys.ATUALIZA_CADASTRO)

                        return@runOnUiThread
                    } else if (incompleteDadosRepresentante && !isAdministrador) {
                        intent = Intent(this, ActivityRegistroRepresentante::class.java)
                        intent.putExtra("nome", nome)
                        intent.putExtra("email", email)
                        intent.putExtra("telefone", telefone)
                        intent.putExtra("cpf", cpf)
                        intent.putExtra("data_nascimento", dataNascimento)
                        intent.putExtra("cnpj", cnpj)
                        intent.putExtra("razao_social", razaoSocial)
                        intent.putExtra("id_usuario", idUsuario)
                        intent.putExtra("id_pessoa", idPessoa)

                        intent.putExtra("edicao", true)

                        startActivityForResult(intent, Keys.ATUALIZA_CADASTRO)

                        return@runOnUiThread
                    }

                    // The profile is complete or the user is an admin, so the session flags are
                    // committed before the main screen opens.
                    editor.putBoolean(Keys.LOGIN.USUARIO_LOGADO, true)
                    editor.putBoolean(Keys.LOGIN.USUARIO_PREENCHIDO, true)
                    editor.commit()

                    startActivity(Intent(this, ActivityTabMain::class.java))

                } catch (e: JSONException) {
                    // A JSON error, from a missing field or a getObj that is not a JSONObject,
                    // still marks the user as logged in and opens the main screen. In that case
                    // the profile completeness checks are skipped.
                    editor.putBoolean(Keys.LOGIN.USUARIO_LOGADO, true)
                    editor.putBoolean(Keys.LOGIN.USUARIO_PREENCHIDO, true)
                    editor.commit()

                    startActivity(Intent(this, ActivityTabMain::class.java))

                    e.printStackTrace()
                }
            }

        }).start()


    }

    /**
     * Each registration request code only shows its confirmation message on RESULT_OK. Canceled or
     * failed results are ignored without any message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            Keys.REGISTRO_NOVO_CLIENTE -> if (resultCode == Activity.RESULT_OK) {
                val mensagem = getString(R.string.cadastro_realizado_contato)
                alert(mensagem)
            }
            Keys.REGISTRO_CLIENTE -> if (resultCode == Activity.RESULT_OK) {
                val mensagem = getString(R.string.cadastro_realizado_cliente)
                alert(mensagem)
            }
            Keys.REGISTRO_VENDEDOR -> if (resultCode == Activity.RESULT_OK) {
                val mensagem = getString(R.string.cadastro_vendedor_realizado)
                alert(mensagem)
            }
            Keys.REGISTRO_REPRESENTANTE -> if (resultCode == Activity.RESULT_OK) {
                val mensagem = getString(R.string.cadastro_realizado_aguarde)
                alert(mensagem)
            }
            // Completes a login that was held back for missing profile data. It writes the same
            // two flags as the direct path and then opens ActivityTabMain.
            Keys.ATUALIZA_CADASTRO -> if (resultCode == Activity.RESULT_OK) {
                val preferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putBoolean(Keys.LOGIN.USUARIO_LOGADO, true)
                editor.putBoolean(Keys.LOGIN.USUARIO_PREENCHIDO, true)
                editor.commit()
                startActivity(Intent(this@ActivityLogin, ActivityTabMain::class.java))
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The keyboard is hidden before the screen leaves the foreground, so it does not stay open
     * over the next activity.
     */
    override fun onPause() {
        hideKeyboard()
        super.onPause()
    }

    /**
     * The token comes from the view that has focus. When nothing is focused there is no window to
     * take it from, so the call is skipped.
     */
    private fun hideKeyboard() {
        if (currentFocus != null) {
            val mInputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mInputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Asks for a user name or e-mail and then hands it to recuperarSenha. An empty field keeps the
     * dialog open with an inline error, and the watcher clears that error as soon as text appears.
     */
    private fun esqueciMinhaSenha() {
        val mAlerta = AlertDialog.Builder(this)
        mAlerta.setTitle(getString(R.string.recuperar_senha))
        mAlerta.setMessage(getString(R.string.info_recuperar_senha))

        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.fragment_modal_recuperar_senha, null) as RelativeLayout
        val layoutInput = layout.findViewById(R.id.textInputLayoutRecuperaSenha) as TextInputLayout
        val editTextNomeEmail = layout.findViewById(R.id.editTextRecuperaSenha) as EditText
        editTextNomeEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(editTextNomeEmail.text.toString())) {
                    layoutInput.error = null
                }
            }
        })

        mAlerta.setView(layout)

        // The positive button is created with no listener so the builder does not wire it to
        // auto-dismiss. The real handler is attached after show(), because getButton only returns
        // the button once the dialog is shown.
        mAlerta.setPositiveButton(getString(R.string.recuperar), null)

        mAlerta.setNegativeButton(getString(R.string.cancelar), null)

        val dialog = mAlerta.create()
        dialog.show()

        // The dialog closes only when the field has text. The keyboard is hidden before the worker
        // thread starts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(View.OnClickListener { view ->
            if (TextUtils.isEmpty(editTextNomeEmail.text.toString())) {
                layoutInput.error = getString(R.string.nenhum_usuario_ou_email)
            } else {
                dialog.dismiss()
                hideKeyboard()
                recuperarSenha(editTextNomeEmail.text.toString())
            }
        })
    }

    /**
     * Runs the recovery request on a worker thread under a blocking progress dialog. Whatever the
     * outcome, the server's message is shown to the user.
     */
    private fun recuperarSenha(nomeOuEmail: String) {
        val mProgressDialog = ProgressDialog(this)
        mProgressDialog.setTitle(R.string.aguarde)
        mProgressDialog.setMessage(getString(R.string.recuperando_sua_senha))
        mProgressDialog.setIndeterminate(true)
        mProgressDialog.setCancelable(false)
        mProgressDialog.show()

        Thread(Runnable {
            val mResultado = UsuarioDAO.recuperaSenha(applicationContext, nomeOuEmail)

            runOnUiThread {
                mProgressDialog.dismiss()

                // No branch on the result code: success and error messages are both shown the same
                // way, and the developer message is only logged when it is non-empty.
                alert(mResultado!!.getMensagem())
                if (!TextUtils.isEmpty(mResultado!!.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", mResultado!!.getMensagemDesenvolvedor())
                }
            }
        }).start()
    }

    /**
     * Takes the title from the caller. The single-argument overload below always uses the fixed
     * "atencao" title instead.
     */
    private fun alert(titulo: String, mensagem: String) {
        val mAlert = AlertDialog.Builder(this)
        mAlert.setTitle(titulo)
        mAlert.setMessage(mensagem)
        mAlert.setPositiveButton(getString(R.string.entendido)
        ) { dialog, which -> dialog.dismiss() }
        val dialog = mAlert.create()
        dialog.show()
    }

    /**
     * Every alert and message shown from the login, version and recovery flows goes through this
     * overload, with one button that only dismisses.
     */
    private fun alert(mensagem: String) {
        val mAlert = AlertDialog.Builder(this)
        mAlert.setTitle(R.string.atencao)
        mAlert.setMessage(mensagem)
        mAlert.setPositiveButton(getString(R.string.entendido)
        ) { dialog, which -> dialog.dismiss() }
        val dialog = mAlert.create()
        dialog.show()
    }
}
