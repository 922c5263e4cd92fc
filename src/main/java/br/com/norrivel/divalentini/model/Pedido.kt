package br.com.norrivel.divalentini.model

import java.math.BigDecimal
import java.util.Calendar

/**
 * An order. pedido is the server's order number; id is only a row id. The invoice number is
 * written as NF and read as nf.
 */
class Pedido {
    var id: Int = 0
    var pedido: String? = null
    var empresa: Empresa = Empresa()
    var representante: Empresa? = null
    var representada: Representada? = null
    var qtdPares: Int = 0
    var valorPares: BigDecimal = BigDecimal.ZERO
    var dataEmissao: Calendar? = null
    var dataPrevisao: Calendar? = null
    var dataAtualizacao: Calendar? = null
    var fasePedido: String? = null
    var etapaPedidos: List<EtapaPedido> = ArrayList()
    var itens: List<PedidoItem> = ArrayList()
    /**
     * True while the order waits for a step to be concluded; read as aguardando and as
     * isAguardando.
     */
    var aguardando: Boolean = false
    var NF: String? = null

    val isAguardando: Boolean
        get() = aguardando

    val nf: String?
        get() = NF
}
