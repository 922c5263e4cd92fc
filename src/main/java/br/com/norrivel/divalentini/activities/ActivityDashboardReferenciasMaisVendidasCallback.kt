/*
 * Takes the result of loading the best-selling references for one dashboard item and, on the UI
 * thread, either puts the list in the adapter or saves the error message on the item, then clears
 * its loading flag and redraws that single row.
 */
package br.com.norrivel.divalentini.activities

import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.model.dashboard.MaisVendida
import br.com.norrivel.divalentini.model.dashboard.ObjetoDashboard

internal class ActivityDashboardReferenciasMaisVendidasCallback(
    private val activity: ActivityDashboard,
    private val tagLoad: Int,
    private val obj: ObjetoDashboard
) : Function3<Int?, String, List<MaisVendida>?, Unit> {
    override fun invoke(
        codigo: Int?,
        mensagem: String,
        list: List<MaisVendida>?
    ) {
        // The loader may call back off the main thread, while adapter and views must be changed on
        // it.
        activity.runOnUiThread {
            // Results of a load that has since been restarted are ignored
            if (tagLoad == obj.tagLoad) {
                // Code 0 means success; any other code, including null, keeps the old list and
                // shows mensagem.
                if (codigo == 0) {
                    activity.adapter.referenciasMaisVendidas = list as? ArrayList<MaisVendida>
                } else {
                    obj.msgBackground = mensagem
                }
                obj.carregando = false
                // Only obj.position is notified, so other dashboard rows are not rebound.
                activity.findViewById<RecyclerView>(R.id.recyclerViewDashboard)
                    .post { activity.adapter.notifyItemChanged(obj.position) }
            }
        }
    }
}
