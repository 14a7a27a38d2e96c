/*
 * Restores a saved vertical scroll position on the next layout of a scroll view, after its new
 * content has been laid out.
 */
package ir.alrelix.mobile

import android.view.View
import android.widget.ScrollView

class ScrollRestoreListener(
    private val viewport: ScrollView,
    private val activity: AccountSettingsActivity,
    private val scroll: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removing itself first means the restore runs on only one layout pass.
        viewport.removeOnLayoutChangeListener(this)
        // Skips the restore if the activity has since switched viewports or no longer owns the
        // account.
        if (activity.pageScroll === viewport && activity.ownsAccount()) viewport.scrollTo(0, scroll)
    }
}
