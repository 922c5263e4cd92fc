package br.com.norrivel.divalentini.model

import java.math.BigDecimal

class MetaDados {

    /**
     * Every field starts null and nothing here fills it, so any figure may be absent and needs a
     * null check before arithmetic.
     */
    var nome: String? = null
    var apelido: String? = null
    /**
     * Day counts are BigDecimal, so daily-goal figures can be divided without integer truncation.
     */
    var qtdDiasUteis: BigDecimal? = null
    var qtdDiasCorridos: BigDecimal? = null
    var qtdMeta: BigDecimal? = null // Qtd. Meta de vendas
    var qtdVendida: BigDecimal? = null // Qtd. Vendida
    var qtdMetaDiaUtil: BigDecimal? = null // Qtd. Meta por dia útil
    var percMetaConclusao: BigDecimal? = null // Taxa définia para completar a meta
    var qtdMetaDiaCorrido: BigDecimal? = null // Qtd. Meta por dias corridos - SEG A SEG
    var percMetaAtingida: BigDecimal? = null  // taxa já atingida de meta
    var qtdVendidaDiaCorrido: BigDecimal? = null // Qtd. já vendida por dia corrido
    var qtdVendidaDiaUtil: BigDecimal? = null // Qtd. já vendida por dia útil
    var valorMedioBruto: BigDecimal? = null // Valor Médio por Cliente Faturado
    var valorTotalBruto: BigDecimal? = null // Valor Total por Cliente Faturado
    var valorMedioLiquido: BigDecimal? = null // Valor Médio por Cliente Comissionado
    var valorTotalLiquido: BigDecimal? = null // Valor Total Comissão Cliente
    var valorComissaoRealizadaFat: BigDecimal? = null // Valor Total de Comissão Faturada
    var valorComissaoRealizadaLiq: BigDecimal? = null // Valor Total de Comissão Realizada
}
