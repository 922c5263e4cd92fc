/*
 * Carries a category's id, title, description, icon and type between Android components as a
 * Parcelable. writeToParcel and the parcel constructor must keep the same field order, and CREATOR
 * rebuilds each instance through that constructor.
 */
package br.com.norrivel.divalentini.model

import android.os.Parcel
import android.os.Parcelable

class CategoriasTiposSolicitacoes : Parcelable {

    var idCategoriaTipoSolicitacao: Long = 0
    var titulo: String = ""
    var descricao: String? = null
    var icone: String? = null
    var tipo: String = "I"

    constructor()

    /**
     * Reads fields in the exact order writeToParcel writes them; a null title or icon becomes an
     * empty string and a null type falls back to "I".
     */
    constructor(parcel: Parcel) {
        idCategoriaTipoSolicitacao = parcel.readLong()
        titulo = parcel.readString() ?: ""
        icone = parcel.readString() ?: ""
        descricao = parcel.readString()
        tipo = parcel.readString() ?: "I"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(idCategoriaTipoSolicitacao)
        dest.writeString(titulo)
        dest.writeString(icone)
        dest.writeString(descricao)
        dest.writeString(tipo)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CategoriasTiposSolicitacoes> {
        override fun createFromParcel(parcel: Parcel): CategoriasTiposSolicitacoes {
            return CategoriasTiposSolicitacoes(parcel)
        }

        override fun newArray(size: Int): Array<CategoriasTiposSolicitacoes?> {
            return arrayOfNulls(size)
        }
    }
}
