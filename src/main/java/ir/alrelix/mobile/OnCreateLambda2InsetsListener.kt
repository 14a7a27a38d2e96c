/*
 * Forwards each window-insets callback, with its view, to RecordedMediaActivity.onCreateLambda2
 * and returns the insets that it produces.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class OnCreateLambda2InsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets) = RecordedMediaActivity.onCreateLambda2(view, insets)
}
