/*
 * Hosts a four-tab quick purchase screen: a ViewPager whose pages come from AbasAdapter, linked to
 * a TabLayout that tints the selected tab's icon and copies its title into the action bar
 * subtitle. Tab indexes are fixed by the order pages are added (0 home, 1 wishes, 2 bag, 3
 * campaigns), and the reload helpers and badge methods depend on that order. Other screens and
 * fragments call the public methods to refresh pages, update badge counts or return to the home
 * tab. Returning from ActivitySacolas can close this screen, reload the bag, or switch to home.
 */
package br.com.norrivel.divalentini.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.fragments.FragmentCampanhas
import br.com.norrivel.divalentini.fragments.FragmentDesejos
import br.com.norrivel.divalentini.fragments.FragmentHomeCompraRapida
import br.com.norrivel.divalentini.fragments.FragmentSacola

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_compra_rapida.*

import java.util.Objects

class ActivityCompraRapida : AppCompatActivity()
{

    /**
     * Request code passed to startActivityForResult in abreCompras and checked in
     * onActivityResult.
     */
    private val RESULT_ITEM   = 255
    private val RESULT_SACOLA = 256

    /**
     * Set in onCreate before any page is shown, so fragmentoDaAba can fall back to it afterwards.
     */
    private lateinit var abasAdapter: AbasAdapter

    //----------------------------------------------------------------------------------------------
    //-- On Create
    //----------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_compra_rapida)
        // Both up-button calls go through a nullable action bar, so a theme without one skips them
        // instead of crashing.
        val toolbar = supportActionBar
        toolbar?.setDisplayHomeAsUpEnabled(true)
        toolbar?.setDisplayShowHomeEnabled(true)
        tabContainerCompraRapida?.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // Only the icon colour changes here; the subtitle keeps the old text until
                // onTabSelected sets the new tab's title.
                val corIcone = ContextCompat.getColor(applicationContext, R.color.colorEscuroAtenuado)
                tab?.icon?.setColorFilter(corIcone, PorterDuff.Mode.SRC_IN)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                val corSelecionado = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
                tab?.icon?.setColorFilter(corSelecionado, PorterDuff.Mode.SRC_IN)
                toolbar?.subtitle=tab?.text
            }

        })
        // The order of these four calls sets every tab index used elsewhere in this class;
        // inserting or reordering a page shifts the indexes in carregaCarrinho, carregaDesejos and
        // both badge methods.
        abasAdapter = AbasAdapter(supportFragmentManager).apply {
            adicionar(FragmentHomeCompraRapida.newInstance(), getString(R.string.home))
            adicionar(FragmentDesejos.newInstance(), getString(R.string.desejos))
            adicionar(FragmentSacola.newInstance(), getString(R.string.compra))
            adicionar(FragmentCampanhas.newInstance(), getString(R.string.campanhas))
        }
        // With four pages, a limit of 3 keeps every page alive whichever tab is current, so each
        // fragment keeps its loaded state while the user switches tabs.
        viewPagerContainerCompraRapida?.offscreenPageLimit = 3
        viewPagerContainerCompraRapida?.adapter = abasAdapter
        // This creates the tabs from the adapter's page titles, so the icons below can only be set
        // after this call.
        tabContainerCompraRapida?.setupWithViewPager(viewPagerContainerCompraRapida)
        tabContainerCompraRapida?.getTabAt(0)?.setIcon(R.drawable.ic_home_run)
        tabContainerCompraRapida?.getTabAt(1)?.setIcon(R.drawable.ic_white_heart)
        tabContainerCompraRapida?.getTabAt(2)?.setIcon(R.drawable.ic_shopping_cart_white_24dp)
        tabContainerCompraRapida?.getTabAt(3)?.setIcon(R.drawable.ic_shine_shoe_white)
        // Tab 0's icon is tinted by hand because the icons were added after setupWithViewPager, so
        // any selection tint applied while tabs were being created found no icon to colour.
        val corSelecionado = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
        tabContainerCompraRapida?.getTabAt(0)?.icon?.setColorFilter(corSelecionado, PorterDuff.Mode.SRC_IN)
    }

    //----------------------------------------------------------------------------------------------
    //-- On Create Options Menu
    //----------------------------------------------------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_compra_rapida, menu)
        // Objects.equals treats a missing extra as not equal, so only the exact value "R" changes
        // the menu item's title.
        if (intent.hasExtra("tipo") && Objects.equals(intent.getStringExtra("tipo"), "R")) menu?.findItem(R.id.btn_compras)?.setTitle(R.string.pedidos_clientes)
        return super.onCreateOptionsMenu(menu)
    }

    //----------------------------------------------------------------------------------------------
    //-- On Activity Result
    //----------------------------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes and cancelled results are ignored. When the result asks to close,
        // this activity finishes without reloading; otherwise the bag is reloaded first and home
        // is shown only if the navega_home flag is set.
        if (requestCode == RESULT_SACOLA && resultCode == RESULT_OK) {
            if (data?.getBooleanExtra("encerrar", false)==true) finish()
            else {
                carregaCarrinho()
                if (data?.getBooleanExtra("navega_home",false)==true) navegaHome()
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //-- On Options Item Selected
    //----------------------------------------------------------------------------------------------

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Both branches still fall through to super, and its result is what gets returned.
            android.R.id.home -> finish()
            R.id.btn_compras  -> abreCompras()
        }
        return super.onOptionsItemSelected(item)
    }

    //----------------------------------------------------------------------------------------------
    //-- Carrega Carrinho
    //----------------------------------------------------------------------------------------------

    fun carregaCarrinho() {
        // Any failure, such as the page at index 2 not being a FragmentSacola, is printed and
        // skipped, so the caller is never interrupted.
        try {
            (fragmentoDaAba(2) as FragmentSacola).carregaProdutos()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    //----------------------------------------------------------------------------------------------
    //-- Carrega Desejos
    //----------------------------------------------------------------------------------------------

    fun carregaDesejos() {
        try {
            (fragmentoDaAba(1) as FragmentDesejos).recarregaDesejos()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * First looks up the fragment under the tag FragmentPagerAdapter gives a page it has added,
     * built from the pager's view id and the position, for example "android:switcher:<id>:2" for
     * the bag. If there is no such fragment, it falls back to the instance held by the adapter.
     */
    private fun fragmentoDaAba(posicao: Int): Fragment =
        supportFragmentManager.findFragmentByTag("android:switcher:${viewPagerContainerCompraRapida?.id}:$posicao")
            ?: abasAdapter.getItem(posicao)

    //----------------------------------------------------------------------------------------------
    //-- Atualiza Qtd Sacola
    //----------------------------------------------------------------------------------------------

    fun atualizaQtdSacola(qtd: Int) {
        // A count of 3 creates or reuses the bag tab's badge and shows 3. A count of zero or below
        // removes the badge, so no "0" is ever displayed.
        if (qtd > 0) {
            val badgeQtdSacola = tabContainerCompraRapida?.getTabAt(2)?.orCreateBadge
            badgeQtdSacola?.number = qtd
            badgeQtdSacola?.isVisible = true
        } else {
            tabContainerCompraRapida?.getTabAt(2)?.removeBadge()
        }

    }

    //----------------------------------------------------------------------------------------------
    //-- Atualiza Qtd Desejos
    //----------------------------------------------------------------------------------------------

    fun atualizaQtdDesejos(qtd: Int) {
        // Same rule as atualizaQtdSacola, applied to the wishes tab at index 1.
        if (qtd > 0) {
            val badgeQtdDesejos = tabContainerCompraRapida.getTabAt(1)?.orCreateBadge
            badgeQtdDesejos?.number = qtd
            badgeQtdDesejos?.isVisible = true
        } else {
            tabContainerCompraRapida.getTabAt(1)?.removeBadge()
        }

    }

    //----------------------------------------------------------------------------------------------
    //-- Navega Home
    //----------------------------------------------------------------------------------------------

    fun navegaHome() {
        // The keyboard is hidden first so it does not stay open over the home page after leaving a
        // page that had focused input.
        escondeTeclado()
        tabContainerCompraRapida?.getTabAt(0)?.select()
    }

    //----------------------------------------------------------------------------------------------
    //-- Esconde Teclado
    //----------------------------------------------------------------------------------------------

    fun escondeTeclado() {
        try {
            // When nothing has focus, a new unattached View is used so there is still a window
            // token to pass.
            val view = currentFocus ?: View(this)
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken,0)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    //----------------------------------------------------------------------------------------------
    //-- Abre Compras
    //----------------------------------------------------------------------------------------------

    private fun abreCompras() {
        // Uses RESULT_SACOLA as the request code so that onActivityResult handles the returned
        // flags.
        val i = Intent(applicationContext, ActivitySacolas::class.java)
        startActivityForResult(i, RESULT_SACOLA)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed; the pages kept
     * alive off screen stay started but not resumed.
     */
    private class AbasAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * mFrags and mTitulos are parallel lists, indexed by page position; adicionar is the only
         * place that adds to them, so they always have the same length.
         */
        private val mFrags   = ArrayList<Fragment>()
        private val mTitulos = ArrayList<String>()

        fun adicionar(fragment: Fragment, titulo: String) {
            mFrags.add(fragment)
            mTitulos.add(titulo)
        }

        /**
         * This returns the instance held in mFrags, which the activity casts in carregaCarrinho and
         * carregaDesejos when the page is not yet in the fragment manager.
         */
        override fun getItem(posicao: Int) = mFrags[posicao]

        /**
         * The page count comes from mFrags alone, which is enough because adicionar keeps mTitulos
         * the same length.
         */
        override fun getCount() = mFrags.size

        override fun getPageTitle(position: Int) = mTitulos[position]

    }
}
