/*
 * Animator listener that, when its animation ends, hides btnCancelar and clears its animation, the
 * same steps ActivityDashboardCompartilharAnimationEndListener takes.
 */
package br.com.norrivel.divalentini.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.Button
import br.com.norrivel.divalentini.R

class ActivityDashboardOnCreateHideAnimationEndListener(private val activity: ActivityDashboard) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        // GONE removes the button from layout, so it neither shows nor takes space.
        activity.findViewById<Button>(R.id.btnCancelar).visibility = View.GONE
        activity.findViewById<Button>(R.id.btnCancelar).clearAnimation()
    }
}
