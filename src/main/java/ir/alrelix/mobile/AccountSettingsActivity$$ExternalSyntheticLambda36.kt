/*
 * Layout-change listener that forwards every layout pass of the watched view to render$lambda$12.
 * It passes the captured activity first, then the view, its new bounds and its old bounds, all
 * unchanged.
 */
package ir.alrelix.mobile

import android.view.View

class `AccountSettingsActivity$$ExternalSyntheticLambda36`(@JvmField val `f$0`: AccountSettingsActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        AccountSettingsActivity.`render$lambda$12`(
            `f$0`, v,
            left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom
        )
    }
}
