/*
 * Each report generator builds its file in gerarArquivo and returns the outcome.
 */
package br.com.norrivel.divalentini.reports

import br.com.norrivel.divalentini.helper.TranslateMessage

interface FileReports {
    fun gerarArquivo(): TranslateMessage
}
