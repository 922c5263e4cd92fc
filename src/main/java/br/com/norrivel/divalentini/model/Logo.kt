/*
 * Data holder for a logo's id, URL and a type starting as "U".
 */
package br.com.norrivel.divalentini.model

class Logo {
    var idLogo: Long = 0
    var urlLogo: String? = null
    var tipo: String = "U"

}
