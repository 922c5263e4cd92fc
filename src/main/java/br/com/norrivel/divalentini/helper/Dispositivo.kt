package br.com.norrivel.divalentini.helper

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

import java.util.UUID

/**
 * The six device fields every request carries: p_udid, p_modelo, p_app_id, p_os, p_versao_os and
 * p_versao_app. Every value is a non-null String.
 */
object Dispositivo {

    private const val UDID = "udid"

    /**
     * ANDROID_ID of the device. Where the system gives none, a random id is made once and kept in
     * the prefs, so the same device always sends the same udid.
     */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getUDID(context: Context): String {
        val androidId: String? = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        if (!androidId.isNullOrBlank()) {
            return androidId
        }

        val prefs = context.getSharedPreferences(Keys.PROP_KEY, Context.MODE_PRIVATE)
        var udid = prefs.getString(UDID, null)
        if (udid.isNullOrBlank()) {
            udid = UUID.randomUUID().toString()
            prefs.edit().putString(UDID, udid).apply()
        }
        return udid
    }

    /**
     * Manufacturer and model, e.g. "samsung SM-G973F".
     */
    @JvmStatic
    fun getModelo(): String {
        val fabricante = Build.MANUFACTURER ?: ""
        val modelo = Build.MODEL ?: ""
        return when {
            modelo.startsWith(fabricante, true) -> modelo
            fabricante.isEmpty() -> modelo
            else -> "$fabricante $modelo"
        }
    }

    /**
     * The application id. The FileProvider authority is this value plus ".fileprovider".
     */
    @JvmStatic
    fun getAppID(context: Context): String {
        return context.applicationContext?.packageName ?: context.packageName
    }

    @JvmStatic
    fun getOS(): String {
        return "Android"
    }

    /**
     * Android release, e.g. "14".
     */
    @JvmStatic
    fun getVersaoOS(): String {
        return Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()
    }

    /**
     * versionName as "x.y.z", the form the version check splits on ".". Extra parts are dropped,
     * missing ones become 0 and letters are removed ("2.1-beta" gives "2.1.0"). Without a
     * versionName it is "1.0.0".
     */
    @JvmStatic
    fun getVersaoApp(context: Context): String {
        val versionName: String? = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (versionName.isNullOrBlank()) {
            return "1.0.0"
        }

        val partes = versionName.split(".").take(3).map { parte ->
            parte.takeWhile { it.isDigit() }.ifEmpty { "0" }
        }.toMutableList()
        while (partes.size < 3) {
            partes.add("0")
        }
        return partes.joinToString(".")
    }
}
