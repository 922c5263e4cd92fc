/*
 * Takes the result of loading sub-regions for one dashboard item and, on the UI thread, stores the
 * list in the adapter without zero-sales entries or keeps the error message, then ends the item's
 * loading state and redraws its row.
 */
package br.com.norrivel.divalentini.activities

import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.model.dashboard.ObjetoDashboard
import br.com.norrivel.divalentini.model.dashboard.SubRegiao

internal class ActivityDashboardSubregioesCallback(
    private val activity: ActivityDashboard,
    private val tagLoad: Int,
    private val obj: ObjetoDashboard
) : Function3<Int?, String, List<SubRegiao>?, Unit> {
    override fun invoke(
        codigo: Int?,
        mensagem: String,
        list: List<SubRegiao>?
    ) {
        // The adapter and RecyclerView must only be touched on the main thread.
        activity.runOnUiThread {
            // Results of a load that has since been restarted are ignored
            if (tagLoad == obj.tagLoad) {
                // Only code 0 is success; a null or nonzero code keeps the previous sub-regions
                // and records mensagem.
                if (codigo == 0) {
                    activity.adapter.subregioes = list as? ArrayList<SubRegiao>
                    // Entries with qtdVendas 0 are dropped: for sales [3, 0, 5] two sub-regions
                    // remain; a null list skips this step.
                    activity.adapter.subregioes?.removeAll { it.qtdVendas == 0 }
                } else {
                    obj.msgBackground = mensagem
                }
                obj.carregando = false
                // post queues the row refresh rather than running it inside this callback.
                activity.findViewById<RecyclerView>(R.id.recyclerViewDashboard)
                    .post { activity.adapter.notifyItemChanged(obj.position) }
            }
        }
    }
}
