/*
 * A window-insets listener with no state of its own: each callback returns whatever
 * GroupActivity.onCreateLambda1 computes from the view and the insets.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class GroupActivityExternalSyntheticLambda17 : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsets): WindowInsets {
        return GroupActivity.onCreateLambda1(view, windowInsets)
    }
}
