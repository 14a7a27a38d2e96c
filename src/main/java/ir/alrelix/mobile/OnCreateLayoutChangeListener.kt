/*
 * Layout change listener that binds the activity and one linear layout so that
 * onCreateLayoutChange receives them with every bounds change.
 */
package ir.alrelix.mobile

import android.view.View
import android.widget.LinearLayout

class OnCreateLayoutChangeListener(
    private val activity: CreatePostActivity,
    private val layout: LinearLayout
) : View.OnLayoutChangeListener {
    /**
     * Android calls this when layout changes the view's bounds; the new and old edges are passed
     * on unchanged and in the same order.
     */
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
    ) = onCreateLayoutChange(
        activity, layout, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom
    )
}
