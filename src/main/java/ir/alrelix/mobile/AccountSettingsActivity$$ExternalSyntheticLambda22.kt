/*
 * Layout-change listener that forwards every layout pass of the watched view to tabs$lambda$23
 * with five captured values: a HorizontalScrollView, a Ref.IntRef, the activity, a LinearLayout
 * and a Ref.ObjectRef.
 */
package ir.alrelix.mobile

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

class `AccountSettingsActivity$$ExternalSyntheticLambda22`(
    @JvmField val `f$0`: HorizontalScrollView,
    @JvmField val `f$1`: Ref.IntRef,
    @JvmField val `f$2`: AccountSettingsActivity,
    @JvmField val `f$3`: LinearLayout,
    @JvmField val `f$4`: Ref.ObjectRef<*>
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
        oldBottom: Int
    ) {
        // Captured values go first, then the view, then its new bounds and old bounds in listener
        // order.
        AccountSettingsActivity.`tabs$lambda$23`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, v,
            left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom
        )
    }
}
