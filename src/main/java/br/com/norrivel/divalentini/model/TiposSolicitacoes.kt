/*
 * Describes a kind of request with an id, two boolean flags, a title and description, an
 * observation label, an image URL, a product value, minimum and maximum quantities and a factory
 * note. It travels through a Parcel. The constructor reads fields in exactly the order
 * writeToParcel writes them, so both must change together.
 */
package br.com.norrivel.divalentini.model

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

class TiposSolicitacoes() : Parcelable {

    var idTipoSolicitacao: Long = 0
    var informaCliente: Boolean = true
    var titulo: String = ""
    var descricao: String? = null
    var observacaoObrigatoria: Boolean = true
    var tituloObservacao: String? = null
    var urlImagem: String = ""
    var valorProduto: BigDecimal = BigDecimal.ZERO
    var quantidadeMinima: Int = 1
    var quantidadeMaxima: Int = 1
    var observacaoFabrica: String? = null

    constructor(parcel: Parcel) : this() {
        idTipoSolicitacao = parcel.readLong()
        // Booleans go through readValue and writeValue, which tag each value with its type. The
        // cast relies on a non-null value having been written, as writeToParcel always does for
        // these fields.
        informaCliente = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        titulo = parcel.readString() ?: ""
        descricao = parcel.readString()
        observacaoObrigatoria = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        tituloObservacao = parcel.readString()
        urlImagem = parcel.readString() ?: ""
        // BigDecimal has no dedicated Parcel method, so writeValue stores it as a Serializable and
        // readValue restores it.
        valorProduto = parcel.readValue(BigDecimal::class.java.classLoader) as BigDecimal
        quantidadeMinima = parcel.readInt()
        quantidadeMaxima = parcel.readInt()
        observacaoFabrica = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(idTipoSolicitacao)
        dest.writeValue(informaCliente)
        dest.writeString(titulo)
        dest.writeString(descricao)
        dest.writeValue(observacaoObrigatoria)
        dest.writeString(tituloObservacao)
        dest.writeString(urlImagem)
        dest.writeValue(valorProduto)
        dest.writeInt(quantidadeMinima)
        dest.writeInt(quantidadeMaxima)
        dest.writeString(observacaoFabrica)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TiposSolicitacoes> {
        override fun createFromParcel(parcel: Parcel): TiposSolicitacoes {
            return TiposSolicitacoes(parcel)
        }

        override fun newArray(size: Int): Array<TiposSolicitacoes?> {
            return arrayOfNulls(size)
        }
    }
}
