/*
 * Models a request with a client, type, category, notes, a one-letter status, two optional dates,
 * a quantity and attachments. It moves between Android components as a Parcel, and to a server as
 * JSON. The parcel constructor reads fields in exactly the order writeToParcel writes them, so
 * both must change together. Each date is encoded as millis plus a time zone id. toJSON sends only
 * the ids of linked objects and a formatted send date, and descricaoStatus turns the status letter
 * into a label.
 */
package br.com.norrivel.divalentini.model

import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class Solicitacao() : Parcelable {

    var idSolicitacao: Long = 0
    var cliente: Empresa? = null
    var tipoSolicitacao: TiposSolicitacoes? = null
    var categoria: CategoriasTiposSolicitacoes? = null
    var idUsuario: Int? = null
    var observacao: String? = null
    var observacaoStatus: String? = null
    /**
     * Starts as "E"; descricaoStatus maps this letter to a display text.
     */
    var status: String = "E"
    var dataEnvio: Calendar? = null
    var quantidade: Int = 0
    var dataInsercao: Calendar? = null
    var anexos: ArrayList<SolicitacaoAnexo> = arrayListOf()

    constructor(parcel: Parcel) : this() {
        idSolicitacao = parcel.readLong()
        cliente = parcel.readParcelable(Empresa::class.java.classLoader)
        tipoSolicitacao = parcel.readParcelable(TiposSolicitacoes::class.java.classLoader)
        categoria = parcel.readParcelable(CategoriasTiposSolicitacoes::class.java.classLoader)
        idUsuario = parcel.readInt()
        observacao = parcel.readString()
        observacaoStatus = parcel.readString()
        status = parcel.readString() ?: "E"
        val dataEnvioMilliseconds: Long = parcel.readLong()
        // A millis value of zero or less is read as no date, but the zone string that always
        // follows must still be consumed so the later reads stay aligned.
        if(dataEnvioMilliseconds > 0) {
            val timeZoneID: String? = parcel.readString()
            val temp = GregorianCalendar(TimeZone.getTimeZone(timeZoneID))
            temp.timeInMillis = dataEnvioMilliseconds
            dataEnvio = temp
        } else {
            parcel.readString()
        }

        quantidade = parcel.readInt()

        val dataInsercaoMilliseconds: Long = parcel.readLong()
        if(dataInsercaoMilliseconds > 0) {
            val timeZoneID: String? = parcel.readString()
            val temp = GregorianCalendar(TimeZone.getTimeZone(timeZoneID))
            temp.timeInMillis = dataInsercaoMilliseconds
            dataInsercao = temp
        } else {
            parcel.readString()
        }
        // Rebuilds the list written by writeTypedList, creating each element through
        // SolicitacaoAnexo.CREATOR.
        anexos = parcel.createTypedArrayList(SolicitacaoAnexo.CREATOR)!!
    }

    val descricaoStatus: String get() {
        // Any code outside the five known letters falls back to the same label as "E".
        return when(status) {
            "E" -> "Em Análise"
            "R" -> "Reprovado"
            "A" -> "Aprovado"
            "V" -> "Enviado"
            "C" -> "Cancelado"
            else -> "Em Análise"
        }
    }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject = JSONObject().apply {
        put("id_solicitacao", idSolicitacao)
        put("id_pessoa_cliente", cliente?.id)
        put("id_tipo_solicitacao", tipoSolicitacao?.idTipoSolicitacao)
        put("id_categoria", categoria?.idCategoriaTipoSolicitacao)
        put("observacao", observacao)
        put("quantidade", quantidade)
        // Sent as text in the same form that SolicitacaoDAO reads it back.
        put("data_envio", dataEnvio?.let { SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(it.time) })
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(idSolicitacao)
        dest.writeParcelable(cliente, flags)
        dest.writeParcelable(tipoSolicitacao, flags)
        dest.writeParcelable(categoria, flags)
        // A null idUsuario is written as 0, so it comes back as 0 rather than null.
        dest.writeInt(idUsuario ?: 0)
        dest.writeString(observacao)
        dest.writeString(observacaoStatus)
        dest.writeString(status)
        // Each date is written as millis followed by its time zone id
        dest.writeLong(dataEnvio?.timeInMillis ?: 0)
        // The zone id is written even for a null date, because the reader always takes one string
        // after each millis value.
        dest.writeString(dataEnvio?.timeZone?.id)
        dest.writeInt(quantidade)
        dest.writeLong(dataInsercao?.timeInMillis ?: 0)
        dest.writeString(dataInsercao?.timeZone?.id)
        dest.writeTypedList(anexos)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Parcelable machinery finds it as the class's static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<Solicitacao> {
        override fun createFromParcel(parcel: Parcel): Solicitacao {
            return Solicitacao(parcel)
        }

        override fun newArray(size: Int): Array<Solicitacao?> {
            return arrayOfNulls(size)
        }
    }

}
