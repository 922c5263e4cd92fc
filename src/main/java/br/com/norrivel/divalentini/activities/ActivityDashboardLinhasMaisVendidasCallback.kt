/*
 * Receives the outcome of loading the best-selling lines for one dashboard item, then on the UI
 * thread stores the list in the activity's adapter or keeps the error message on the item, ends
 * its loading state and redraws only that item's row.
 */
package br.com.norrivel.divalentini.activities

import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.model.dashboard.MaisVendida
import br.com.norrivel.divalentini.model.dashboard.ObjetoDashboard

internal class ActivityDashboardLinhasMaisVendidasCallback(
    private val activity: ActivityDashboard,
    private val tagLoad: Int,
    private val obj: ObjetoDashboard
) : Function3<Int?, String, List<MaisVendida>?, Unit> {
    override fun invoke(
        codigo: Int?,
        mensagem: String,
        list: List<MaisVendida>?
    ) {
        activity.runOnUiThread {
            // Results of a load that has since been restarted are ignored
            if (tagLoad == obj.tagLoad) {
                // Only code 0 counts as success; any other code, null included, leaves the
                // adapter's list as it was and keeps mensagem for display.
                if (codigo == 0) {
                    // as? gives null when list is null or not an ArrayList.
                    activity.adapter.linhaMaisVendidas = list as? ArrayList<MaisVendida>
                } else {
                    obj.msgBackground = mensagem
                }
                obj.carregando = false
                // post runs the notification later from the view's queue instead of inside this
                // callback.
                activity.findViewById<RecyclerView>(R.id.recyclerViewDashboard)
                    .post { activity.adapter.notifyItemChanged(obj.position) }
            }
        }
    }
}
