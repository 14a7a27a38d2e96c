/*
 * Forwards every layout change to AuthActivity's static renderLambda11, passing the activity
 * captured at construction along with the view.
 */
package ir.alrelix.mobile

import android.view.View

class AuthActivityLayoutChangeListener(private val activity: AuthActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Arguments go in as the new bounds first, then the old bounds, in left, top, right,
        // bottom order.
        AuthActivity.renderLambda11(
            activity,
            view,
            left,
            top,
            right,
            bottom,
            oldLeft,
            oldTop,
            oldRight,
            oldBottom
        )
    }
}
