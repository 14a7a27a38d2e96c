/*
 * Stateless listener that hands each view's insets to onCreate$lambda$3 and returns whatever
 * insets it produces.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class OnCreate3InsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        return PostActivity.`onCreate$lambda$3`(view, insets)
    }
}
