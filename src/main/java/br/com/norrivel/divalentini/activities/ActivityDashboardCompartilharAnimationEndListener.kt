/*
 * Animator listener that, when its animation ends, takes btnCancelar out of the layout and clears
 * any view animation still attached to it.
 */
package br.com.norrivel.divalentini.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.Button
import br.com.norrivel.divalentini.R

class ActivityDashboardCompartilharAnimationEndListener(private val activity: ActivityDashboard) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        // GONE, unlike INVISIBLE, also frees the space the button held in the layout.
        activity.findViewById<Button>(R.id.btnCancelar).visibility = View.GONE
        activity.findViewById<Button>(R.id.btnCancelar).clearAnimation()
    }
}
