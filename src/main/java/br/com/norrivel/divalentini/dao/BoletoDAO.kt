package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import java.io.File

/**
 * The boleto (bank slip) of a título, downloaded as a PDF.
 */
class BoletoDAO {

    companion object {

        /**
         * Downloads the boleto of the título idTitulo into cacheDir/Boletos. Blocks, so it runs off
         * the main thread. The callback gets codigo 0 and the PDF, or codigo 2 and the message.
         */
        fun geraPDF(context: Context, idTitulo: Long?, callback: (codigo: Int, mensagem: String?, file: File?) -> Unit) {
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                callback(2, context.getString(R.string.nao_ha_conexao_com_internet), null)
                return
            }
            try {
                val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val params = hashMapOf(
                    "p_chave" to context.getString(R.string.ws_chave),
                    "p_id_usuario" to prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString(),
                    "p_id_titulo" to (idTitulo ?: 0L).toString(),
                    "p_udid" to Dispositivo.getUDID(context),
                    "p_modelo" to Dispositivo.getModelo(),
                    "p_app_id" to Dispositivo.getAppID(context),
                    "p_os" to Dispositivo.getOS(),
                    "p_versao_os" to Dispositivo.getVersaoOS(),
                    "p_versao_app" to Dispositivo.getVersaoApp(context),
                    "p_assinatura" to " ")
                val pasta = File(context.cacheDir, Keys.DIRETORIO_ARQUIVOS_BOLETOS)
                pasta.mkdirs()
                // postFile gives null when the service answers with an error status.
                val arquivo = ws.postFile(Const.getRawUrl + context.getString(R.string.ws_boleto_titulo), params,
                    File(pasta, "boleto-$idTitulo.pdf").path)
                if (arquivo != null) {
                    callback(0, context.getString(R.string.resultado_busca), arquivo)
                } else {
                    callback(2, context.getString(R.string.arquivo_nao_encontrado), null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback(2, e.message, null)
            }
        }
    }
}
