/*
 * Shows the templates of one theme in two swipeable tabs. The theme id and template kind come from
 * the launching intent, which ActivityTemas fills. Both tabs are FragmentTemplates built with the
 * same id and kind, the first given "P" and the second "S". AbasAdapter keeps the fragments and
 * their tab titles in matching order, and the tab layout reads those titles from the ViewPager.
 */
package br.com.norrivel.divalentini.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.fragments.FragmentTemplates
import kotlinx.android.synthetic.main.activity_template.*
import java.util.ArrayList

class ActivityTemplate : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template)

        supportActionBar?.setSubtitle(R.string.selecione_um_template)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Falls back to 0L when no id was sent, and to an empty kind below.
        val idTema = intent.getLongExtra("id_tema",0L)
        val tipoTemplate = intent.getStringExtra("tipoTemplate") ?: ""

        // LIGAR AO ADAPTER
        val abas = AbasAdapter(supportFragmentManager)
            // Tab order follows the order of adicionar calls: post first, story second.
            abas.adicionar(FragmentTemplates.newInstance(idTema, tipoTemplate, "P"), getString(R.string.post))
            abas.adicionar(FragmentTemplates.newInstance(idTema,tipoTemplate,"S"), getString(R.string.story))

        viewPagerTemplate.adapter = abas
        tabLayoutTemplate.setupWithViewPager(viewPagerTemplate)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {

            android.R.id.home -> {
                finish()
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * With this behavior only the visible fragment reaches the resumed state; the other stays
     * started.
     */
    private class AbasAdapter constructor(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val mFrags = ArrayList<Fragment>()
        private val mTitulos = ArrayList<String>()

        /**
         * Adds to both lists together so an index into mTitulos always matches the fragment at the
         * same index in mFrags.
         */
        public fun adicionar(fragment: Fragment, titulo: String) {
            mFrags.add(fragment)
            mTitulos.add(titulo)
        }

        override fun getItem(posicao: Int): Fragment {
            return mFrags[posicao]
        }

        override fun getCount(): Int {
            return mFrags.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Safe to index directly since getCount bounds position by mFrags, which has the same
            // size.
            return mTitulos[position]
        }
    }
}
