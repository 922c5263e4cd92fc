/*
 * Runs a three-step wizard that creates or edits a prospect: personal data, then contacts, then
 * address. Each step is a fragment that hands its values back through one of the three listener
 * methods. The activity keeps every entered value in its own fields and passes the stored values
 * to each fragment's newInstance, so values survive moving between steps. On the last step it
 * looks up a city id and saves. Background work runs in AsyncTask subclasses that hold the
 * activity weakly and call a DAO returning a TranslateMessage, where codigo 0 means success and
 * anything else is shown in the info text view. An "idPessoa" extra switches to edit mode, which
 * loads the prospect first and shows the delete action.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.CidadeDao
import br.com.norrivel.divalentini.dao.PessoaDao
import br.com.norrivel.divalentini.fragments.FragmentProspectosContatos
import br.com.norrivel.divalentini.fragments.FragmentProspectosDadosPessoais
import br.com.norrivel.divalentini.fragments.FragmentProspectosEndereco
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Cidade
import br.com.norrivel.divalentini.model.Empresa

import java.lang.ref.WeakReference

class ActivityWizardProspectos : AppCompatActivity(), FragmentProspectosDadosPessoais.FragmentProspectosDadosPessoaisListener, FragmentProspectosContatos.FragmentProspectosContatosListener, FragmentProspectosEndereco.FragmentProspectosEnderecoListener{

    /**
     * Current step, always one of DADOS, CONTATOS or ENDERECO; nextFragment reads it to choose the
     * animation and btnHome reads it to choose where back leads, so it must be set before either
     * is called.
     */
    private var atual: Int = 1
    private val DADOS = 1
    private val CONTATOS = 2
    private val ENDERECO = 3

    /**
     * Stays -1 when there is no "idPessoa" extra; it is passed unchanged to the delete and save
     * DAO calls.
     */
    private var idPessoa: Int = -1
    private var cpfCnpj : String? = null
    private var nomeRazao : String? = null
    private var apelido : String? = null
    private var telefone : String? = null
    private var email : String? = null
    private var instagram : String? = null
    private var cep : String? = null
    /**
     * Stays 0 until enviaEndereco finds a matching city; SalvaProspectoAsyncTask sends it as a
     * string, so an unmatched city goes out as "0".
     */
    private var id_cidade: Int = 0
    private var cidade : String? = null
    private var uf : String? = null
    private var endereco : String? = null
    private var bairro : String? = null
    private var numero : String? = null
    private var complemento : String? = null

    /**
     * Filled from the estados string array when BuscaCidadeAsyncTask starts.
     */
    var UFs = ArrayList<String>()
    /**
     * Replaced with the server list when BuscaCidadeAsyncTask succeeds, and stays empty if that
     * load fails.
     */
    var cidades = ArrayList<Cidade>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard_prospectos)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The city load starts in both modes, before the create/edit split, so in edit mode it
        // runs at the same time as the prospect load.
        BuscaCidadeAsyncTask(this).execute()

        // In edit mode no fragment is shown here; BuscaProspectoAsyncTask shows the first step
        // only after the prospect arrives.
        if (intent.hasExtra("idPessoa")) {
            actionBar?.title = getString(R.string.editar_prospecto)
            idPessoa = intent.getIntExtra("idPessoa", -1)
            BuscaProspectoAsyncTask(this).execute()
        } else {
            atual = DADOS
            // In create mode every field is still null, so the first step opens empty.
            nextFragment(FragmentProspectosDadosPessoais.newInstance(cpfCnpj, nomeRazao, apelido))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_prospectos, menu)
        // Delete is offered only when editing, since only then does idPessoa name an existing
        // prospect.
        menu.findItem(R.id.btn_delete_prospecto).isVisible = intent.hasExtra("idPessoa")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Neither branch returns early, so the superclass handler runs for every item.
        when (item.itemId) {
            android.R.id.home -> {
                btnHome()
            }
            R.id.btn_delete_prospecto -> {
                excluirProspecto()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun excluirProspecto() {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.excluir_prospecto))
            builder.setMessage(getString(R.string.excluir_prospecto_mensagem))

            // The delete request runs only when the user confirms; cancel just closes the dialog.
            builder.setPositiveButton(getString(R.string.sim)) { dialog, which ->
                ExcluirProspectoAsyncTask(this).execute()
            }
            builder.setNegativeButton(getString(R.string.cancelar), null)
            builder.show()
        } catch (e : Exception) {
            Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
        }
    }

    override fun enviaDadosPessoais(
        cpfCnpj: String?,
        nomeRazao: String?,
        apelido: String?,
        telefone: String?,
        email: String?,
        instagram: String?,
        cep: String?,
        uf: String?,
        cidade: String?,
        endereco: String?,
        bairro: String?,
        numero: String?,
        complemento: String?
    ) {
        // The first three values always replace the stored ones, while every other value below is
        // kept only if non-empty, so an empty value never erases one loaded by
        // BuscaProspectoAsyncTask. For example, an empty endereco leaves a loaded "Rua A" in
        // place.
        this.cpfCnpj = cpfCnpj
        this.nomeRazao = nomeRazao
        this.apelido = apelido
        if (!StringUtils.isEmpty(numero)) {
            this.numero = numero
        }
        if (!StringUtils.isEmpty(endereco)) {
            this.endereco = endereco
        }
        if (!StringUtils.isEmpty(bairro)) {
            this.bairro = bairro
        }
        if (!StringUtils.isEmpty(complemento)) {
            this.complemento = complemento
        }
        if (!StringUtils.isEmpty(cep)) {
            this.cep = cep
        }
        if (!StringUtils.isEmpty(telefone)) {
            this.telefone = telefone
        }
        if (!StringUtils.isEmpty(email)) {
            this.email = email
        }
        if (!StringUtils.isEmpty(instagram)) {
            this.instagram = instagram
        }
        if (!StringUtils.isEmpty(cidade)) {
            this.cidade = cidade
        }
        if (!StringUtils.isEmpty(uf)) {
            this.uf = uf
        }

        atual = CONTATOS
        // The stored fields are passed, not the parameters, so a kept contact value is shown even
        // when the fragment sent an empty one.
        nextFragment(FragmentProspectosContatos.newInstance(this.telefone, this.email, this.instagram))
    }

    /**
     * Unlike the first step, the contact values always replace the stored ones, even when
     * instagram is empty.
     */
    override fun enviaContatos(telefone: String, email: String, instagram: String) {
        this.telefone = telefone
        this.email = email
        this.instagram = instagram

        atual = ENDERECO
        // Address values come from the stored fields, so returning to this step shows what was
        // loaded or last saved.
        nextFragment(FragmentProspectosEndereco.newInstance(cep, uf, cidade, endereco, bairro, numero, complemento))
    }

    override fun enviaEndereco(
        cep: String,
        uf: String,
        cidade: String,
        endereco: String,
        bairro: String,
        numero: String,
        complemento: String
    ) {
        // Every address value is replaced unconditionally, including empty strings.
        this.cep = cep
        this.uf = uf
        this.cidade = cidade
        this.endereco = endereco
        this.bairro = bairro
        this.numero = numero
        this.complemento = complemento

        // The city arrives without accents, so names are compared without them and ignoring case:
        // "SAO PAULO" matches "São Paulo". The loop never breaks, so the last match wins. With no
        // match, or with the city list empty because it is still loading or
        // failed to load, id_cidade keeps its previous value, 0 by default.
        for (c: Cidade in cidades) {
            if (StringUtils.removerAcentos(c.nome).equals(cidade, true) && c.uf.equals(uf, true)) {
                this.id_cidade = c.id
            }
        }

        // Saving starts right away, using whatever id_cidade holds after the lookup above.
        SalvaProspectoAsyncTask(this).execute()
    }

    private fun nextFragment(nextFragment : Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // The first step appears without animation. The later steps slide in from the right, and
        // their pop animations mirror that.
        if (atual != DADOS) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        }
        // Each step is added to the back stack, but onBackPressed is overridden, so the back key
        // never pops these entries; navigation goes through btnHome instead.
        transaction.replace(R.id.containerFragments, nextFragment, nextFragment.toString()).addToBackStack(null).commit()
    }

    private fun backFragment(backFragment : Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // Going back builds a new fragment from the stored fields, using the opposite slide
        // direction to nextFragment.
        transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.containerFragments, backFragment, backFragment.toString()).addToBackStack(null).commit()
    }

    private fun btnHome() {
        // From the first step, up or back leaves the activity without saving.
        if (atual == DADOS) {
            finish()
        } else if (atual == CONTATOS) {
            atual = DADOS
            backFragment(FragmentProspectosDadosPessoais.newInstance(cpfCnpj, nomeRazao, apelido))
        } else if (atual == ENDERECO) {
            // Leaving the address step this way does not call enviaEndereco, so address edits made
            // there are not stored; the contacts fragment is rebuilt from stored values.
            atual = CONTATOS
            backFragment(FragmentProspectosContatos.newInstance(telefone, email, instagram))
        }
    }

    override fun onBackPressed() {
        // Back follows the same step logic as the up button.
        btnHome()
    }

    /**
     * Deletes the prospect in the background. The activity is held through a WeakReference, so the
     * task does not keep it alive, and each callback does nothing once the activity is gone.
     */
    private class ExcluirProspectoAsyncTask(act : ActivityWizardProspectos ) : AsyncTask<Any, Any, TranslateMessage>() {
        private val ref : WeakReference<ActivityWizardProspectos>
        init {
            ref = WeakReference(act)
        }

        override fun onPreExecute() {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    // Shows the progress bar and hides any earlier error message before the
                    // request starts.
                    prospectos.findViewById<ProgressBar>(R.id.progressBarProspectos).visibility = View.VISIBLE
                    prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).visibility = View.GONE
                } catch (e : Exception) {
                    Toast.makeText(prospectos.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun doInBackground(vararg p0: Any?): TranslateMessage? {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    // Runs on a background thread and deletes the prospect identified by idPessoa.
                    return PessoaDao.excluiProspecto(prospectos.applicationContext, prospectos.idPessoa)
                } catch (e : Exception) {
                    // Any exception becomes code 2 with its message, so the UI-thread callback
                    // shows it like a server error instead of crashing the worker.
                    return TranslateMessage(2, e.localizedMessage)
                }
            }

            // Null reaches onPostExecute only when the activity was collected, and there it is
            // ignored.
            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    // Success hands RESULT_OK to the caller and closes the wizard.
                    if (result != null && result!!.codigo == 0) {
                        prospectos.findViewById<ProgressBar>(R.id.progressBarProspectos).visibility = View.GONE
                        prospectos.setResult(Activity.RESULT_OK)
                        prospectos.finish()
                    } else {
                        prospectos.findViewById<ProgressBar>(R.id.progressBarProspectos).visibility = View.GONE
                        // A null result or a nonzero code shows the server message, or the generic
                        // error string when that message is null.
                        if (result?.mensagem != null) {
                            prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).text = result!!.mensagem
                        } else {
                            prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).text = prospectos.getString(R.string.erro_processar_dados_servidor)
                        }
                        prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).visibility = View.VISIBLE
                    }
                } catch (e : Exception) {
                    Toast.makeText(prospectos.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private class BuscaCidadeAsyncTask(act : ActivityWizardProspectos) : AsyncTask<Any, Any, TranslateMessage>() {
        private val ref : WeakReference<ActivityWizardProspectos>
        init {
            ref = WeakReference(act)
        }

        override fun onPreExecute() {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    // Runs on the UI thread and appends the state list to UFs each time the task
                    // starts.
                    prospectos.UFs.addAll(prospectos.resources.getStringArray(R.array.estados))
                } catch (e : Exception) {
                    Toast.makeText(prospectos.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun doInBackground(vararg p0: Any?): TranslateMessage? {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    // Runs on a background thread and fetches the city list through CidadeDao.
                    return CidadeDao.getCidades(prospectos.applicationContext)
                } catch (e : Exception) {
                    return TranslateMessage(2, e.localizedMessage)
                }
            }

            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    if (result != null && result!!.codigo == 0) {
                        // In edit mode the progress bar is left to BuscaProspectoAsyncTask, so it
                        // stays visible until the prospect itself has loaded.
                        if (!prospectos.intent.hasExtra("idPessoa")) {
                            prospectos.findViewById<ProgressBar>(R.id.progressBarProspectos).visibility = View.GONE
                        }
                        // Unchecked cast of the result object; this is the list enviaEndereco
                        // searches.
                        prospectos.cidades = result.obj as ArrayList<Cidade>
                    } else {
                        // On failure the progress bar is not touched here and cidades stays as it
                        // was, so the city lookup later finds no match.
                        if (result?.mensagem != null) {
                            prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).text = result!!.mensagem
                        } else {
                            prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).text = prospectos.getString(R.string.erro_processar_dados_servidor)
                        }
                        prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).visibility = View.VISIBLE
                    }
                } catch (e : Exception) {
                    Toast.makeText(prospectos.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private class BuscaProspectoAsyncTask(act : ActivityWizardProspectos) : AsyncTask<Any, Any, TranslateMessage>() {
        private val ref : WeakReference<ActivityWizardProspectos>
        init {
            ref = WeakReference(act)
        }

        override fun onPreExecute() {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    // The fragment container is hidden while loading, so no step can be used until
                    // the prospect's data has arrived.
                    prospectos.findViewById<FrameLayout>(R.id.containerFragments).visibility = View.GONE
                    prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).visibility = View.GONE
                    prospectos.findViewById<ProgressBar>(R.id.progressBarProspectos).visibility = View.VISIBLE
                } catch (e : Exception) {
                    Toast.makeText(prospectos.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun doInBackground(vararg p0: Any?): TranslateMessage? {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    // Runs on a background thread and loads the prospect identified by idPessoa.
                    return PessoaDao.getProspecto(prospectos.applicationContext, prospectos.idPessoa)
                } catch (e : Exception) {
                    return TranslateMessage(2, e.localizedMessage)
                }
            }

            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    if (result != null && result!!.codigo == 0) {
                        prospectos.findViewById<ProgressBar>(R.id.progressBarProspectos).visibility = View.GONE
                        prospectos.findViewById<FrameLayout>(R.id.containerFragments).visibility = View.VISIBLE


                        // Carrega fragment de dados
                        val empresa = result.obj as Empresa
                        // Copies the loaded company into the wizard fields, including the nested
                        // contato and cidade objects, so all three steps start from the saved
                        // values.
                        prospectos.nomeRazao = empresa.razaoSocial
                        prospectos.apelido = empresa.nomeFantasia
                        prospectos.cpfCnpj = empresa.cnpj
                        prospectos.numero = empresa.numero
                        prospectos.endereco = empresa.endereco
                        prospectos.bairro = empresa.bairro
                        prospectos.complemento = empresa.complemento
                        prospectos.cep = empresa.cep
                        prospectos.telefone = empresa.contato.telefone
                        prospectos.email = empresa.contato.email
                        prospectos.instagram = empresa.contato.instagram
                        prospectos.cidade = empresa.cidade.nome
                        prospectos.uf = empresa.cidade.uf

                        // The step is set before nextFragment, so the first step opens without
                        // animation.
                        prospectos.atual = prospectos.DADOS
                        prospectos.nextFragment(FragmentProspectosDadosPessoais.newInstance(prospectos.cpfCnpj, prospectos.nomeRazao, prospectos.apelido))
                    } else {
                        // On failure the container stays hidden and only the message is shown, so
                        // the wizard cannot be used.
                        prospectos.findViewById<ProgressBar>(R.id.progressBarProspectos).visibility = View.GONE
                        if (result?.mensagem != null) {
                            prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).text = result!!.mensagem
                        } else {
                            prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).text = prospectos.getString(R.string.erro_processar_dados_servidor)
                        }
                        prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).visibility = View.VISIBLE
                    }
                } catch (e : Exception) {
                    Toast.makeText(prospectos.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private class SalvaProspectoAsyncTask(act : ActivityWizardProspectos) : AsyncTask<Any, Any, TranslateMessage>() {
        private val ref : WeakReference<ActivityWizardProspectos>
        init {
            ref = WeakReference(act)
        }

        override fun onPreExecute() {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    // Shows the progress bar and clears any earlier error before saving.
                    prospectos.findViewById<ProgressBar>(R.id.progressBarProspectos).visibility = View.VISIBLE
                    prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).visibility = View.GONE
                } catch (e : Exception) {
                    Toast.makeText(prospectos.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun doInBackground(vararg p0: Any?): TranslateMessage? {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    // Reads the activity fields from the background thread and sends idPessoa
                    // along with all entered values, with -1 when no "idPessoa" extra was given.
                    return PessoaDao.salvaProspecto(
                        prospectos.applicationContext,
                        prospectos.cpfCnpj,
                        prospectos.nomeRazao,
                        prospectos.apelido,
                        prospectos.telefone,
                        prospectos.email,
                        prospectos.instagram,
                        prospectos.cep,
                        prospectos.id_cidade.toString(),
                        prospectos.endereco,
                        prospectos.bairro,
                        prospectos.numero,
                        prospectos.complemento,
                        prospectos.idPessoa
                    )
                } catch (e : Exception) {
                    return TranslateMessage(2, e.localizedMessage)
                }
            }

            return null
        }

        override fun onPostExecute(result: TranslateMessage?) {
            val prospectos = ref.get()
            if (prospectos != null) {
                try {
                    if (result != null && result!!.codigo == 0) {
                        prospectos.findViewById<ProgressBar>(R.id.progressBarProspectos).visibility = View.GONE
                        prospectos.setResult(Activity.RESULT_OK)
                        // After a successful save the caller receives RESULT_OK and the wizard
                        // closes.
                        prospectos.finish()
                    } else {
                        // A failed save keeps the wizard open on the address step and shows the
                        // reason.
                        prospectos.findViewById<ProgressBar>(R.id.progressBarProspectos).visibility = View.GONE
                        if (result?.mensagem != null) {
                            prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).text = result!!.mensagem
                        } else {
                            prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).text = prospectos.getString(R.string.erro_processar_dados_servidor)
                        }
                        prospectos.findViewById<TextView>(R.id.textViewMensagemInfoProspectos).visibility = View.VISIBLE
                    }
                } catch (e : Exception) {
                    Toast.makeText(prospectos.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
