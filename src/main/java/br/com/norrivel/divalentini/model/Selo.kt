/*
 * Plain mutable holder; idSelo defaults to zero and origem to "S".
 */
package br.com.norrivel.divalentini.model

class Selo {
    var idSelo: Int = 0
    var urlSelo: String? = null
    var origem: String = "S"
}
