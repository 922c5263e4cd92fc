/*
 * Predicate that is true only for a MaiorCliente whose qtdTotal is exactly zero; any other value
 * gives false.
 */
package br.com.norrivel.divalentini.activities

import br.com.norrivel.divalentini.model.dashboard.MaiorCliente
import kotlin.jvm.functions.Function1

internal object ActivityDashboardMaioresClientesFilter :
    Function1<MaiorCliente, Boolean> {
    override fun invoke(it: MaiorCliente) = it.qtdTotal == 0
}
