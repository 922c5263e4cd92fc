/*
 * Runnable that, when run, hands its five captured values unchanged to runLambda41, so that call
 * can be posted anywhere a Runnable is accepted.
 */
package br.com.norrivel.divalentini.activities

import android.content.Intent
import br.com.norrivel.divalentini.model.dashboard.ObjetoDashboard
import kotlin.jvm.internal.Ref

/**
 * ref is a mutable int box, so each holder of it sees the same value.
 */
class ActivityDashboardRunnable41(private val obj: ObjetoDashboard, private val activity: ActivityDashboard, private val list: ArrayList<*>, private val ref: Ref.IntRef, private val intent: Intent) : Runnable {
    override fun run() {
        runLambda41(obj, activity, list, ref, intent)
    }
}
