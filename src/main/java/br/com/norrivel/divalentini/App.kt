/*
 * Polls the server about the logged-in user's status for as long as the process lives, starting
 * once in onCreate. Each round runs on a new background thread, posts a request built from stored
 * preferences and device details, and then reschedules itself through a main-thread handler. The
 * next round comes 10 seconds after a reply whose codigo is "0", and 30 seconds after any other
 * reply, no login, an error or no connection. The update field holds only the latest scheduled
 * round, which onTerminate cancels.
 */
package br.com.norrivel.divalentini

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys

import org.json.JSONObject

class App : Application() {

    /**
     * Bound to the main looper and used only to show the no-connection toast from the worker
     * thread.
     */
    private var handlerLoop: Handler? = null
    private var handlerTime: Handler? = null
    private var update: Runnable? = null

    override fun onCreate() {
        super.onCreate()

        handlerLoop = Handler(Looper.getMainLooper())
        // Created on the main thread in onCreate, so it also runs on the main looper and each
        // delayed round starts its new worker thread from there.
        handlerTime = Handler()

        updateStatus()
    }

    override fun onTerminate() {

        super.onTerminate()

        // Only the most recently posted round is tracked, so this cancels the pending round, not a
        // request already running.
        if (update != null) {
            handlerTime?.removeCallbacks(update!!)
        }
    }

    private fun updateStatus() {
        Thread {

            val factory = WebServiceFactory()

            if (factory.isInternetDisponivel(this)) {
                try {

                    val prefGeral = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val usuarioLogado = prefGeral.getBoolean(Keys.LOGIN.USUARIO_LOGADO, false)

                    // Stays null when no user is logged in, so the null-safe check below takes the
                    // 30-second branch without sending any request.
                    var obj: JSONObject? = null
                    if (usuarioLogado) {
                        val prefs = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                        val url = Const.getUrl + getString(R.string.ws_verifica_status_usuario)

                        val params = HashMap<String, String>()
                        params["p_chave"] = getString(R.string.ws_chave)
                        // A missing stored id is sent as "-1".
                        params["p_id_usuario"] = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                        params["p_udid"] = Dispositivo.getUDID(this)
                        params["p_modelo"] = Dispositivo.getModelo()
                        params["p_app_id"] = Dispositivo.getAppID(this)
                        params["p_os"] = Dispositivo.getOS()
                        params["p_versao_os"] = Dispositivo.getVersaoOS()
                        params["p_versao_app"] = Dispositivo.getVersaoApp(this)
                        params["p_assinatura"] = " "

                        val resposta = factory.postString(url, params)
                        obj = JSONObject(resposta)
                    }

                    // Example: a reply of {"codigo":"0"} schedules the next check in 10000 ms,
                    // while a reply without codigo throws from getString and the catch schedules
                    // it in 30000 ms.
                    if (obj?.getString("codigo") == "0") {
                        update = Runnable { updateStatus() }
                        handlerTime?.postDelayed(update!!, 10000)
                    } else {
                        update = Runnable { updateStatus() }
                        handlerTime?.postDelayed(update!!, 30000)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    update = Runnable { updateStatus() }
                    handlerTime?.postDelayed(update!!, 30000)
                }
            } else {
                handlerLoop?.post {
                    Toast.makeText(this, getString(R.string.nao_ha_conexao_com_internet), Toast.LENGTH_SHORT).show()
                }
                update = Runnable { updateStatus() }
                handlerTime?.postDelayed(update!!, 30000)
            }
        }.start()
    }
}
