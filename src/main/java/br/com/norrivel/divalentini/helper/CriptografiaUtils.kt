package br.com.norrivel.divalentini.helper

import android.util.Base64

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Signatures for the p_assinatura field.
 */
object CriptografiaUtils {

    /**
     * One-way hash of the text (UTF-8) as lowercase hex. "HASH_SH1" is SHA-1 (40 hex digits); any
     * other name is handed to MessageDigest as is.
     */
    @JvmStatic
    fun criptografaMaoUnica(texto: String, algoritmo: String): String {
        val nome = when (algoritmo) {
            "HASH_SH1" -> "SHA-1"
            else -> algoritmo
        }
        val digest = MessageDigest.getInstance(nome).digest(texto.toByteArray(Charsets.UTF_8))
        val hex = StringBuilder(digest.size * 2)
        for (b in digest) {
            hex.append(String.format("%02x", b.toInt() and 0xff))
        }
        return hex.toString()
    }

    /**
     * Two-way encryption of the text (UTF-8), returned as Base64 without line breaks so it travels
     * as a form field. With "AES" the cipher is AES/ECB/PKCS5Padding. A key of 16, 24 or 32 bytes
     * is used as it is; any other key is hashed with SHA-256 and its first 16 bytes are the key.
     */
    @JvmStatic
    fun criptografaMaoDupla(texto: String, chave: String, algoritmo: String): String {
        var bytesChave = chave.toByteArray(Charsets.UTF_8)
        if (bytesChave.size != 16 && bytesChave.size != 24 && bytesChave.size != 32) {
            bytesChave = MessageDigest.getInstance("SHA-256").digest(bytesChave).copyOf(16)
        }
        val transformacao = if (algoritmo == "AES") "AES/ECB/PKCS5Padding" else algoritmo
        val cipher = Cipher.getInstance(transformacao)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(bytesChave, algoritmo.substringBefore("/")))
        val cifrado = cipher.doFinal(texto.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(cifrado, Base64.NO_WRAP)
    }
}
