/*
 * Animator listener that, when its animation ends, only clears any view animation left on
 * btnCancelar, so the button stays visible with its final animated state.
 */
package br.com.norrivel.divalentini.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.Button
import br.com.norrivel.divalentini.R

class ActivityDashboardOnCreateAnimationEndListener(private val activity: ActivityDashboard) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        activity.findViewById<Button>(R.id.btnCancelar).clearAnimation()
    }
}
