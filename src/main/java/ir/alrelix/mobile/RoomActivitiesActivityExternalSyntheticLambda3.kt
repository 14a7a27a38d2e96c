/*
 * A stateless window-insets listener: each call goes straight to
 * RoomActivitiesActivity.onCreateLambda1, and the WindowInsets it returns is handed back to the
 * view.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class RoomActivitiesActivityExternalSyntheticLambda3 : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsets): WindowInsets {
        return RoomActivitiesActivity.onCreateLambda1(view, windowInsets)
    }
}
