/*
 * Lists Usuario entries in rows showing name, profile name, email and phone, and passes a tapped
 * row's Usuario to an ItemClickListener. The list stays null until setUsuarios supplies one, which
 * replaces it whole and redraws every row.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.model.Usuario

class RecyclerViewSelecaoUsuarioAdmAdapter(context: Context) :
    RecyclerView.Adapter<RecyclerViewSelecaoUsuarioAdmAdapter.SelecaoUsuarioItem>() {

    private val layoutInflater: LayoutInflater
    private val mContext: Context
    /**
     * Null until setUsuarios is called; getItemCount reports 0 meanwhile, so the non-null read in
     * onBindViewHolder is not reached before then.
     */
    private var mUsuarios: List<Usuario> ? = null

    var itemClickListener: ItemClickListener? = null

    init {
        mContext = context
        layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    class SelecaoUsuarioItem(val container: ConstraintLayout) : RecyclerView.ViewHolder(container) {
        val textViewNomeUsuario = container.findViewById<TextView>(R.id.textViewNomeUsuarioSelecaoAdm)
        val textViewPerfil = container.findViewById<TextView>(R.id.textViewPerfilUsuarioSelecaoAdm)
        val textViewEmail = container.findViewById<TextView>(R.id.textViewEmailUsuarioAdm)
        val textViewTelefone = container.findViewById<TextView>(R.id.textViewTelefoneUsuarioAdm)

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SelecaoUsuarioItem {
        val view = layoutInflater.inflate(R.layout.fragment_selecao_usuario_adm, parent, false) as ConstraintLayout
        return SelecaoUsuarioItem(view)
    }

    override fun getItemCount(): Int {
        return mUsuarios?.size ?: 0
    }

    override fun onBindViewHolder(
        holder: SelecaoUsuarioItem,
        position: Int
    ) {
        val usuario = mUsuarios!![position]

        holder.textViewNomeUsuario.text = usuario.nome
        holder.textViewPerfil.text = usuario.perfilUsuario.nome
        holder.textViewEmail.text = usuario.email
        holder.textViewTelefone.text = usuario.telefone

        // Set on every bind so a recycled row reports its current Usuario; the listener is read
        // only when the click happens.
        holder.container.setOnClickListener {

            if (itemClickListener != null) {
                itemClickListener?.onClick(usuario)
            }

        }
    }

    /**
     * Keeps the given list itself, with no copy, so later changes to it show on the next bind;
     * notifyDataSetChanged rebinds every visible row because no diff is computed.
     */
    fun setUsuarios(usuarios: List<Usuario>) {
        this.mUsuarios = usuarios
        notifyDataSetChanged()

    }


    interface ItemClickListener {
        fun onClick(usuario:Usuario)
    }

}
