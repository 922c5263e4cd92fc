/*
 * Shows one CRM client's details in a read-only form and lets the user save an observation text
 * for that client. onCreate reads the client id from the intent and starts CarregandoCRMDetalhes,
 * which loads the logged-in user's profile and the client's details on a worker thread and then
 * fills the views on the main thread. The save menu item starts EditaObservacao with the same id
 * and the current observation text, which sends it through PessoaDao.updateObsCRM. Both tasks
 * share the error TextView and progressBarEditarUsuario: each hides the error and shows the
 * progress bar before it runs, then hides the progress bar when a result is handled.
 */
package br.com.norrivel.divalentini.activities

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.RoundedImageView
import br.com.norrivel.divalentini.dao.PessoaDao
import br.com.norrivel.divalentini.dao.UsuarioDAO
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.DateUtils
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Perfil
import br.com.norrivel.divalentini.model.Usuario
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.lang.ref.WeakReference
import java.util.Locale
import org.json.JSONObject

class ActivityCrmClienteDetalhes : AppCompatActivity() {
    /**
     * Id of the client being shown; the save action reuses it so the observation goes to the same
     * client that was loaded.
     */
    private var userId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crm_cliente_detalhes)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        // A missing "id_user" extra leaves this at 0, and the load still runs with that id.
        userId = intent.getIntExtra("id_user", 0)

        // Started after setContentView so that onPreExecute can already find the error view and
        // progress bar.
        CarregandoCRMDetalhes(this).execute(userId)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_salvar, menu)
        // menu_salvar supplies the btn_salvar item handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home item exists because the up button was enabled in onCreate; it simply closes
            // the screen.
            android.R.id.home -> finish()

            R.id.btn_salvar -> {
                // The text is read at tap time, so edits made after loading are what get saved; an
                // empty field is sent as an empty string.
                val observacao =
                    findViewById<EditText>(R.id.editTextObservacao).text.toString()
                // The order matters: EditaObservacao.doInBackground casts params[0] to Int and
                // params[1] to String.
                EditaObservacao(this).execute(userId, observacao)
            }

            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Loads the client's details and profile-dependent fields and writes them into the activity's
     * views.
     */
    private class CarregandoCRMDetalhes
        (activity: ActivityCrmClienteDetalhes) :
        AsyncTask<Any, Void, TranslateMessage?>() {
        private val mActivityRef: WeakReference<ActivityCrmClienteDetalhes>

        // mId and mPerfil are written in doInBackground and mPerfil is read later in onPostExecute
        // to decide which fields to show.
        private var mId: Int = 0
        private var mPerfil: Perfil? = null
        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = mActivityRef.get()
            if (activity != null && result != null) {
                // A codigo of 0 means success; any other code shows the DAO's mensagem in the
                // error view instead of filling the form.
                if (result.codigo == 0) {
                    try {
                        // If obj is not a Usuario, the cast throws and the catch below shows the
                        // exception message.
                        val usuario = result.obj as Usuario
                        // Each field is written only when the value is non-empty, so blank data
                        // leaves the layout's default text in place.
                        if (!TextUtils.isEmpty(usuario.nome))
                            activity.findViewById<EditText>(R.id.editTextNome).setText(usuario.nome)
                        if (!TextUtils.isEmpty(usuario.login))
                            activity.findViewById<EditText>(R.id.editTextUsuario).setText(usuario.login)
                        if (!TextUtils.isEmpty(usuario.email))
                            activity.findViewById<EditText>(R.id.editTextEmail).setText(usuario.email)
                        if (!TextUtils.isEmpty(usuario.telefone))
                            activity.findViewById<EditText>(R.id.editTextTelefone).setText(
                                StringUtils.formataTelefone(usuario.telefone)
                            )
                        if (!TextUtils.isEmpty(usuario.cpf))
                            activity.findViewById<EditText>(R.id.editTextCPF).setText(
                                StringUtils.formatCPFouCNPJ(usuario.cpf)
                            )
                        // The birth date is checked for null rather than emptiness and is shown
                        // formatted as dd/MM/yyyy.
                        if (usuario.dataNascimento != null)
                            activity.findViewById<TextInputEditText>(R.id.editTextDataNascimento).setText(
                                DateUtils.formataData(usuario.dataNascimento, "dd/MM/yyyy")
                            )
                        if (!TextUtils.isEmpty(usuario.responsavelLoja))
                            activity.findViewById<TextInputEditText>(R.id.editTextResponsavel).setText(
                                usuario.responsavelLoja
                            )
                        if (!TextUtils.isEmpty(usuario.dataCadastro))
                            activity.findViewById<TextInputEditText>(R.id.editTextDataCadastro).setText(
                                usuario.dataCadastro
                            )
                        if (!TextUtils.isEmpty(usuario.imagem))
                            // skipMemoryCache(true) makes Glide skip its memory cache for this
                            // load, and the nobody drawable shows until the image arrives.
                            GlideApp
                                .with(activity.applicationContext)
                                .load(usuario.imagem)
                                .placeholder(R.drawable.nobody)
                                .skipMemoryCache(true)
                                .into(activity.findViewById<RoundedImageView>(R.id.avatarUsuario))


                        // Case-insensitive match on the profile name: a profile named
                        // "Representante" becomes "REPRESENTANTE" and contains "REPRESENT". A null
                        // profile (profile lookup failed or returned another type) counts as not a
                        // representative.
                        val isRepresentante =
                            mPerfil != null && mPerfil?.nome?.uppercase(Locale.getDefault())
                                ?.contains("REPRESENT") == true
                        // For any other profile, all characteristic inputs are hidden, including
                        // the observation field that the save action reads.
                        if (!isRepresentante) {
                            activity.findViewById<TextView>(R.id.textViewCaracteristicas).visibility =
                                View.GONE
                            activity.findViewById<TextInputLayout>(R.id.textInputNumeroCalca).visibility =
                                View.GONE
                            activity.findViewById<TextInputLayout>(R.id.textInputEstiloCalcado).visibility =
                                View.GONE
                            activity.findViewById<TextInputLayout>(R.id.textInputCorFavorita).visibility =
                                View.GONE
                            activity.findViewById<TextInputLayout>(R.id.textInputLayoutInstagram).visibility =
                                View.GONE
                            activity.findViewById<TextInputLayout>(R.id.textInputFacebook).visibility =
                                View.GONE
                            activity.findViewById<TextInputLayout>(R.id.textInputSobreMim).visibility =
                                View.GONE
                            activity.findViewById<TextInputLayout>(R.id.textInputObservacao).visibility =
                                View.GONE
                        } else {
                            // atributos is expected to be a JSONObject; any other type makes the
                            // cast throw and the catch shows the error.
                            if (usuario.atributos != null) {
                                val root = usuario.atributos as JSONObject
                                // Each attribute is written only when its key is present and its
                                // value is non-empty, so absent keys leave the field untouched.
                                if (root.has("ID_ATRIBUTO_PADRAO_NUMERO_CALCADO") && !TextUtils.isEmpty(
                                        root.getString("ID_ATRIBUTO_PADRAO_NUMERO_CALCADO")
                                    )
                                )
                                    activity.findViewById<EditText>(R.id.editTextNumeroCalca).setText(
                                        root.getString("ID_ATRIBUTO_PADRAO_NUMERO_CALCADO")
                                    )
                                if (root.has("ID_ATRIBUTO_PADRAO_ESTILO_CALCADO") && !TextUtils.isEmpty(
                                        root.getString(
                                            "ID_ATRIBUTO_PADRAO_ESTILO_CALCADO"
                                        )
                                    )
                                )
                                    activity.findViewById<EditText>(R.id.editTextEstiloCalcado).setText(
                                        root.getString("ID_ATRIBUTO_PADRAO_ESTILO_CALCADO")
                                    )
                                if (root.has("ID_ATRIBUTO_PADRAO_COR_FAVORITA") && !TextUtils.isEmpty(root.getString(
                                        "ID_ATRIBUTO_PADRAO_COR_FAVORITA"
                                    ))
                                )
                                    activity.findViewById<EditText>(R.id.editTextCorFavorita)
                                        .setText(root.getString("ID_ATRIBUTO_PADRAO_COR_FAVORITA"))
                                if (root.has("ID_ATRIBUTO_PADRAO_INSTAGRAM") && !TextUtils.isEmpty(root.getString(
                                        "ID_ATRIBUTO_PADRAO_INSTAGRAM"
                                    ))
                                )
                                    activity.findViewById<EditText>(R.id.editTextInstagram)
                                        .setText(root.getString("ID_ATRIBUTO_PADRAO_INSTAGRAM"))
                                if (root.has("ID_ATRIBUTO_PADRAO_FACEBOOK") && !TextUtils.isEmpty(root.getString(
                                        "ID_ATRIBUTO_PADRAO_FACEBOOK"
                                    ))
                                )
                                    activity.findViewById<EditText>(R.id.editTextFacebook)
                                        .setText(root.getString("ID_ATRIBUTO_PADRAO_FACEBOOK"))
                                if (root.has("ID_ATRIBUTO_PADRAO_SOBRE_MIM") && !TextUtils.isEmpty(root.getString(
                                        "ID_ATRIBUTO_PADRAO_SOBRE_MIM"
                                    ))
                                )
                                    activity.findViewById<EditText>(R.id.editTextSobreMim)
                                        .setText(root.getString("ID_ATRIBUTO_PADRAO_SOBRE_MIM"))
                                if (root.has("ID_ATRIBUTO_PADRAO_OBSERVACAO") && !TextUtils.isEmpty(root.getString(
                                        "ID_ATRIBUTO_PADRAO_OBSERVACAO"
                                    ))
                                )
                                    // This attribute holds the observation, the same text that
                                    // EditaObservacao later saves.
                                    activity.findViewById<EditText>(R.id.editTextObservacao)
                                        .setText(root.getString("ID_ATRIBUTO_PADRAO_OBSERVACAO"))
                            }
                        }
                        // The radio buttons are enabled only while their checked state is set,
                        // then disabled again below so the status stays display-only.
                        activity.findViewById<RadioButton>(R.id.radioButtonAtivo).isEnabled = true
                        activity.findViewById<RadioButton>(R.id.radioButtonInativo).isEnabled = true
                        // 'A' checks Ativo; 'I' and any other value check Inativo.
                        when (usuario.status) {
                            'A' -> activity.findViewById<RadioButton>(R.id.radioButtonAtivo).isChecked =
                                true

                            'I' -> activity.findViewById<RadioButton>(R.id.radioButtonInativo).isChecked =
                                true

                            else -> activity.findViewById<RadioButton>(R.id.radioButtonInativo).isChecked =
                                true
                        }
                        activity.findViewById<RadioButton>(R.id.radioButtonAtivo).isEnabled = false
                        activity.findViewById<RadioButton>(R.id.radioButtonInativo).isEnabled = false


                    } catch (ex: Exception) {
                        // Any exception while filling the form shows its message; fields already
                        // filled before the exception keep their values.
                        activity.findViewById<TextView>(R.id.textViewInfoError).text =
                            ex.localizedMessage
                        activity.findViewById<TextView>(R.id.textViewInfoError).visibility =
                            View.VISIBLE
                    }
                } else {
                    activity.findViewById<TextView>(R.id.textViewInfoError).text = result.mensagem
                    activity.findViewById<TextView>(R.id.textViewInfoError).visibility =
                        View.VISIBLE
                }
                // Runs after success, failure and caught exceptions alike, as long as both the
                // activity and the result are non-null.
                activity.findViewById<ProgressBar>(R.id.progressBarEditarUsuario).visibility =
                    View.GONE
            }
        }

        // Runs on a worker thread, so the blocking DAO calls stay off the UI thread; returns null
        // when the activity is gone or no id was passed.
        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val activity = mActivityRef.get()
            if (activity != null && params.isNotEmpty()) {
                mId = params[0] as Int
                // A failed profile lookup does not stop the load; mPerfil stays null and only the
                // basic fields are shown.
                val perfilTranslate = UsuarioDAO.getPerfil(activity)
                if (perfilTranslate.codigo == 0)
                    mPerfil = perfilTranslate.obj as? Perfil
                // The DAO result is returned as is and interpreted by onPostExecute.
                return PessoaDao.getCRMDetalhes(activity, mId)
            }
            return null
        }

        // Runs on the main thread before doInBackground and clears any error left from an earlier
        // attempt.
        override fun onPreExecute() {
            super.onPreExecute()
            val activity = mActivityRef.get()
            if (activity != null) {
                activity.findViewById<TextView>(R.id.textViewInfoError).visibility = View.GONE
                activity.findViewById<ProgressBar>(R.id.progressBarEditarUsuario).visibility =
                    View.VISIBLE
            }
        }

        init {
            // Held weakly so a pending task does not keep the activity from being garbage
            // collected; every callback checks get() for null.
            mActivityRef = WeakReference(activity)
        }
    }

    /**
     * Saves the observation text for the client and reports the outcome on the shared error view
     * or as a toast.
     */
    private class EditaObservacao
        (activity: ActivityCrmClienteDetalhes) :
        AsyncTask<Any, Void, TranslateMessage?>() {
        private val mActivityRef: WeakReference<ActivityCrmClienteDetalhes>

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = mActivityRef.get()
            if (activity != null) {
                // On success the DAO's mensagem is shown as a short toast and any earlier error is
                // hidden.
                if (result != null && result.codigo == 0) {
                    Toast.makeText(activity, result.mensagem, Toast.LENGTH_SHORT).show()
                    activity.findViewById<TextView>(R.id.textViewInfoError).visibility =
                        View.GONE
                } else {
                    activity.findViewById<TextView>(R.id.textViewInfoError).text =
                        result?.mensagem
                    activity.findViewById<TextView>(R.id.textViewInfoError).visibility =
                        View.VISIBLE
                }
                activity.findViewById<ProgressBar>(R.id.progressBarEditarUsuario).visibility =
                    View.GONE
            }
        }

        override fun doInBackground(vararg params: Any): TranslateMessage? {
            val activity = mActivityRef.get()
            if (activity != null && params.isNotEmpty()) {
                val id = params[0] as Int
                // Callers must pass both the id and the text; params[1] is read without a size
                // check beyond isNotEmpty.
                val obs = params[1] as String
                val sp = activity.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                // Reads the logged-in user's id from the "properties_keys" preferences; when it is
                // absent, -1 is passed on unchanged.
                val idUsuario = sp.getInt(Keys.USUARIO.ID_USUARIO, -1)
                // idUsuario identifies who edits and id identifies the client whose observation is
                // updated.
                return PessoaDao.updateObsCRM(activity, idUsuario, id, obs)
            }
            return null
        }

        // Same preparation as the load task, since both share the error view and progress bar.
        override fun onPreExecute() {
            super.onPreExecute()
            val activity = mActivityRef.get()
            if (activity != null) {
                activity.findViewById<TextView>(R.id.textViewInfoError).visibility = View.GONE
                activity.findViewById<ProgressBar>(R.id.progressBarEditarUsuario).visibility =
                    View.VISIBLE
            }
        }

        init {
            // Weak reference for the same reason as in CarregandoCRMDetalhes.
            mActivityRef = WeakReference(activity)
        }
    }

}
