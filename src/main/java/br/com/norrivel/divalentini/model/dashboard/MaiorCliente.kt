/*
 * Client ranking row with ERP code, company names and total quantity; numeric fields default to
 * zero.
 */
package br.com.norrivel.divalentini.model.dashboard

data class MaiorCliente (
    var codigoErp: Int = 0,
    var razaoSocial: String? = null,
    var fantasia: String? = null,
    var qtdTotal: Int = 0
)
