/*
 * Forwards every layout change of the observed view to onCreate$lambda$9, together with the
 * captured activity and LinearLayout.
 */
package ir.alrelix.mobile

import android.view.View
import android.widget.LinearLayout

class OnCreate9LayoutListener(
    @JvmField val `$tmp0`: PostActivity,
    @JvmField val `$layout`: LinearLayout
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // New and old bounds pass through unchanged, so the handler can compare them to see what
        // moved or resized.
        PostActivity.`onCreate$lambda$9`(`$tmp0`, `$layout`, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
    }
}
