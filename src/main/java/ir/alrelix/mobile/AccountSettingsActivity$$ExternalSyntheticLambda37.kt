/*
 * Scroll-change listener that forwards each scroll event to render$lambda$13. It passes the
 * captured activity and ScrollView first, then the scrolled view with its new and old scroll
 * offsets.
 */
package ir.alrelix.mobile

import android.view.View
import android.widget.ScrollView

class `AccountSettingsActivity$$ExternalSyntheticLambda37`(@JvmField val `f$0`: AccountSettingsActivity, @JvmField val `f$1`: ScrollView) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        AccountSettingsActivity.`render$lambda$13`(`f$0`, `f$1`, v, scrollX, scrollY, oldScrollX, oldScrollY)
    }
}
