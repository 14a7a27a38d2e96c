/*
 * Window insets listener that hands every view and insets pair to onCreateInsets and returns that
 * result unchanged.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class CreatePostInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets = onCreateInsets(view, insets)
}
