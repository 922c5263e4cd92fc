/*
 * Holds one attachment of a request: its own id, the owning request's id, a URL, an extension and
 * a MIME type. It copies these through a Parcel. The parcel constructor reads the five fields in
 * the same order that writeToParcel writes them, so both must change together.
 */
package br.com.norrivel.divalentini.model

import android.os.Parcel
import android.os.Parcelable

class SolicitacaoAnexo() : Parcelable {

    var idSolicitacaoAnexo: Long = 0
    var idSolicitacao: Long = 0
    var urlAnexo: String? = null
    var extensao: String? = null
    var mimeType: String? = null

    constructor(parcel: Parcel) : this() {
        idSolicitacaoAnexo = parcel.readLong()
        idSolicitacao = parcel.readLong()
        urlAnexo = parcel.readString()
        extensao = parcel.readString()
        mimeType = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(idSolicitacaoAnexo)
        dest.writeLong(idSolicitacao)
        dest.writeString(urlAnexo)
        dest.writeString(extensao)
        dest.writeString(mimeType)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Solicitacao uses this to rebuild its anexos list from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<SolicitacaoAnexo> {
        override fun createFromParcel(parcel: Parcel): SolicitacaoAnexo {
            return SolicitacaoAnexo(parcel)
        }

        override fun newArray(size: Int): Array<SolicitacaoAnexo?> {
            return arrayOfNulls(size)
        }
    }
}
