/*
 * Holds the web service base addresses: getUrl ends at Service.asmx/, and getRawUrl at the service
 * root.
 */
package br.com.norrivel.divalentini.helper

class Const {

    companion object {
        @Suppress("MayBeConstant")
        @JvmField
        var getUrl = "http://lojistas.example:8080/WSLojistas/Service.asmx/"

        @Suppress("MayBeConstant")
        @JvmField
        var getRawUrl = "http://lojistas.example:8080/WSLojistas/"
    }
}
