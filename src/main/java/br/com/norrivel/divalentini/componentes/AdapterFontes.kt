/*
 * Feeds a list widget with the Fonte list plus one leading default entry, labelled from the padrao
 * string resource. getCount, getItem and getView all shift positions by one. Position n maps to
 * mFontes[n - 1], and position 0 is built on the fly rather than stored in the list.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.model.Fonte

import java.util.ArrayList

class AdapterFontes(private val mContext: Context, private val mFontes: ArrayList<Fonte>) : BaseAdapter() {

    private val mLyInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // Position 0 is the extra "default" entry ahead of the list
    override fun getCount(): Int {
        return mFontes.size + 1
    }

    /**
     * Position 0 returns a new Fonte with idFonte 0 and the default label on each call. With three
     * fonts, position 3 returns mFontes[2].
     */
    override fun getItem(position: Int): Any {
        return if (position == 0) {
            val fonte = Fonte()
            fonte.idFonte = 0L
            fonte.descricao = mContext.getString(R.string.padrao)
            fonte
        } else {
            mFontes[position - 1]
        }
    }

    /**
     * Ids equal positions, so the default entry always has id 0 and font i of the list has id i +
     * 1.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each call inflates a fresh row from the same layout, and only the label text differs between
     * the two branches.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: ConstraintLayout
        if (position == 0) {
            view = mLyInflater.inflate(R.layout.fragment_texto_simples, parent, false) as ConstraintLayout

            view.findViewById<TextView>(R.id.textViewTituloLinha).text = mContext.getText(R.string.padrao)
        } else {
            view = mLyInflater.inflate(R.layout.fragment_texto_simples, parent, false) as ConstraintLayout

            val fonte = mFontes[position - 1]

            view.findViewById<TextView>(R.id.textViewTituloLinha).text = fonte.descricao
        }

        return view

    }

}
