/*
 * Shows one client company's details on a single screen. onCreate reads the "idPessoa" Int extra
 * and starts a background task that loads the client through EmpresaDAO.getCliente. Before
 * loading, the task hides the content views and shows a progress bar. Afterwards, on the main
 * thread, it fills the header and sales-count text views from the returned Empresa and builds a
 * five-tab pager whose fragments each get the company's id. A nonzero result code, or any
 * exception while filling the views, shows a message in textViewCliente instead. The task reaches
 * the activity only through a WeakReference, so each callback skips its UI work once that
 * reference is cleared.
 */
package br.com.norrivel.divalentini.activities

import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.EmpresaDAO
import br.com.norrivel.divalentini.fragments.FragmentCRM
import br.com.norrivel.divalentini.fragments.FragmentClienteCompras
import br.com.norrivel.divalentini.fragments.FragmentEventos
import br.com.norrivel.divalentini.fragments.FragmentLocalizacao
import br.com.norrivel.divalentini.fragments.FragmentPagamentos
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa

import com.google.android.material.tabs.TabLayout

import java.lang.ref.WeakReference

/**
 * Every view used below is looked up by id in activity_cliente on each access rather than cached,
 * so the layout must contain all of them.
 */
class ActivityCliente: AppCompatActivity() {

    //<editor-fold desc="Classes Privadas">
    private class CarregandoClienteAsync(activity: ActivityCliente): AsyncTask<Any, Void, TranslateMessage>() {

        /**
         * Set from the first argument of execute and only read in doInBackground.
         */
        private var mIdPessoa: Int = 0
        /**
         * Weak, so the background task does not keep the activity alive; each callback calls get()
         * and does nothing when it returns null.
         */
        private val mActivityRef: WeakReference<ActivityCliente> = WeakReference(activity)

        /**
         * Runs off the main thread. Only the first argument is used and it must be an Int, or the
         * cast throws. With no arguments, or with the activity gone, it returns null, and
         * onPostExecute then does nothing, so the progress bar stays as it was.
         */
        override fun doInBackground(vararg id: Any?): TranslateMessage? {
            val activity = mActivityRef.get()

            if (activity != null && id.size > 0) {
                mIdPessoa = id[0] as Int

                // The TranslateMessage returned here is what onPostExecute receives.
                return EmpresaDAO.getCliente(activity, mIdPessoa)
            }

            return null
        }

        /**
         * Runs on the main thread before doInBackground, so the old or empty content is hidden
         * before any loading starts.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity = mActivityRef.get()
            if (activity != null) {
                activity.findViewById<ViewPager>(R.id.viewPagerCliente).visibility = View.GONE
                activity.findViewById<TabLayout>(R.id.tabLayoutCliente).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewCidadeCliente).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewEndereco).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewNomeFantasia).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewSubtituloCliente).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewTituloCliente).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewCliente).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.linearLayoutVendas).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewUltimasVendas).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewUltimos3meses).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewUltimos6meses).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewUltimos12meses).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewDiasSemComprar).visibility = View.GONE
                // Stays visible until onPostExecute hides it.
                activity.findViewById<ProgressBar>(R.id.progressBarCliente).visibility = View.VISIBLE
            }
        }

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)
            val activity = mActivityRef.get()

            if (activity != null && result != null) {
                // Code 0 takes the success path; any other code shows the message carried by the
                // result.
                if (result?.codigo == 0) {
                    try {
                        // A missing first parameter or one that is not an Empresa throws here, and
                        // the catch below shows that exception's message instead of the client
                        // data.
                        val empresa = result?.getParam(0) as Empresa

                        activity.findViewById<TextView>(R.id.textViewTituloCliente).text = empresa.razaoSocial
                        activity.findViewById<TextView>(R.id.textViewNomeFantasia).text = empresa.nomeFantasia
                        activity.findViewById<TextView>(R.id.textViewSubtituloCliente).text = StringUtils.formatCPFouCNPJ(empresa.cnpj)
                        activity.findViewById<TextView>(R.id.textViewCidadeCliente).text = empresa.descricaoCidade
                        activity.findViewById<TextView>(R.id.textViewEndereco).text = empresa.endereco
                        // The format takes a month label passed as a string plus a count, for
                        // example "03" with qtdVendas3Meses; the labels are zero-padded literals,
                        // not numbers.
                        activity.findViewById<TextView>(R.id.textViewUltimos3meses).text = String.format(activity.getString(R.string.ultimos_s_meses_d), "03", empresa.qtdVendas3Meses)
                        activity.findViewById<TextView>(R.id.textViewUltimos6meses).text = String.format(activity.getString(R.string.ultimos_s_meses_d), "06", empresa.qtdVendas6Meses)
                        activity.findViewById<TextView>(R.id.textViewUltimos12meses).text = String.format(activity.getString(R.string.ultimos_s_meses_d), "12", empresa.qtdVendas12Meses)
                        // A negative value hides the days-without-buying line. Zero or more is
                        // formatted and shown, so 0 days still displays.
                        if (empresa.diasSemComprar < 0) {
                            activity.findViewById<TextView>(R.id.textViewDiasSemComprar).visibility = View.GONE
                        } else {
                            activity.findViewById<TextView>(R.id.textViewDiasSemComprar).text = String.format(activity.getString(R.string.dias_sem_comprar_d), empresa.diasSemComprar)
                            activity.findViewById<TextView>(R.id.textViewDiasSemComprar).visibility = View.VISIBLE
                        }
                        // Views become visible only after all their text is set, so no half-filled
                        // header is shown.
                        activity.findViewById<TextView>(R.id.textViewTituloCliente).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.textViewNomeFantasia).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.textViewSubtituloCliente).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.textViewCidadeCliente).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.textViewEndereco).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.linearLayoutVendas).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.textViewUltimasVendas).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.textViewUltimos3meses).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.textViewUltimos6meses).visibility = View.VISIBLE
                        activity.findViewById<TextView>(R.id.textViewUltimos12meses).visibility = View.VISIBLE
                        activity.findViewById<TabLayout>(R.id.tabLayoutCliente).visibility = View.VISIBLE
                        activity.findViewById<ViewPager>(R.id.viewPagerCliente).visibility = View.VISIBLE

                        // A new adapter with new fragment instances is built on each successful
                        // load.
                        val fragmentManager: FragmentManager = activity.supportFragmentManager
                        val adapter = ActivityCliente.AbasAdapter(fragmentManager)
                        // Tab order is fixed by insertion: Compras, Eventos, Pagamentos, CRM, Localização.
                        adapter.adicionar(FragmentClienteCompras.newInstance(empresa.id), activity.getString(R.string.compras))
                        adapter.adicionar(FragmentEventos.newInstance(empresa.id), activity.getString(R.string.eventos))
                        adapter.adicionar(FragmentPagamentos.newInstance(empresa.id), activity.getString(R.string.pagamentos))
                        adapter.adicionar(FragmentCRM.newInstance(empresa.id), activity.getString(R.string.crm))
                        adapter.adicionar(FragmentLocalizacao.newInstance(empresa.id), activity.getString(R.string.localizacao))
                        // Attached only after all five pages are added, since getCount reads the
                        // list size directly.
                        activity.findViewById<ViewPager>(R.id.viewPagerCliente).adapter = adapter
                        // The tab labels come from AbasAdapter.getPageTitle, in the same order the
                        // pages were added.
                        activity.findViewById<TabLayout>(R.id.tabLayoutCliente).setupWithViewPager(activity.findViewById<ViewPager>(R.id.viewPagerCliente))
                    } catch (e: Exception) {
                        activity.findViewById<TextView>(R.id.textViewCliente).text = e.localizedMessage
                        activity.findViewById<TextView>(R.id.textViewCliente).visibility = View.VISIBLE
                    }
                } else {
                    activity.findViewById<TextView>(R.id.textViewCliente).text = result?.mensagem
                    activity.findViewById<TextView>(R.id.textViewCliente).visibility = View.VISIBLE
                }
                // Hidden on both success and failure, but only when the activity and the result
                // are both non-null.
                activity.findViewById<ProgressBar>(R.id.progressBarCliente).visibility = View.GONE
            }
        }
    }

    /**
     * Classe que manipula o ViewPager dos Fragments
     *
     * @param fragmentManager necessário para o Adapter
     */
    private class AbasAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * mFrags and mTitulos are parallel lists: index i holds a page and its tab title.
         * adicionar always appends to both, and getPageTitle relies on them staying the same
         * length. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
         */
        private val mFrags = ArrayList<Fragment>()
        private val mTitulos = ArrayList<String>()

        fun adicionar(fragment: Fragment, titulo: String) {
            mFrags.add(fragment)
            mTitulos.add(titulo)
        }

        /**
         * The pager asks only for positions from 0 up to getCount() - 1, so the index stays within
         * the list.
         */
        override fun getItem(posicao: Int): Fragment {
            return mFrags[posicao]
        }

        override fun getCount(): Int {
            return mFrags.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return  mTitulos[position]
        }
    }
    //</editor-fold>

    //<editor-fold desc="Sobrecargas">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cliente)

        // The up arrow enabled here is handled by onOptionsItemSelected.
        val actionBar = getSupportActionBar()
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true)
        if (actionBar != null)
            actionBar.setDisplayShowHomeEnabled(true)

        // Defaults to 0 when the extra is absent, and 0 is still passed to the task.
        val idPessoa = getIntent().getIntExtra("idPessoa", 0)
        // The Int is boxed into the Any vararg that doInBackground casts back.
        CarregandoClienteAsync(this).execute(idPessoa)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home/up item closes this screen instead of navigating to a parent; the event is
        // still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
    //</editor-fold>

}
