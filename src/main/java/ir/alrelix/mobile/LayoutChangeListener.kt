/*
 * Layout-change listener that forwards every callback to onCreateLambda8, together with the new
 * and old bounds and the activity and layout captured at construction.
 */
package ir.alrelix.mobile

import android.view.View
import android.widget.LinearLayout

class LayoutChangeListener(
    private val activity: RoomMusicUploadActivity,
    private val layout: LinearLayout,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        onCreateLambda8(activity, layout, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
    }
}
