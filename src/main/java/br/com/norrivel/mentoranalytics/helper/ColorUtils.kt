package br.com.norrivel.mentoranalytics.helper

import android.graphics.Color
import java.math.BigInteger
import java.security.MessageDigest

object ColorUtils {
    // Derives a stable color from the first six hex digits of the string's MD5 hash
    fun basedString(str: String): Int {
        val md = MessageDigest.getInstance("MD5")
        // BigInteger drops leading zeros, so padding to 32 digits keeps the first six in place.
        return Color.parseColor("#" + BigInteger(1, md.digest(str.toByteArray())).toString(16).padStart(32, '0').substring(0, 6))
    }
}
