/*
 * Delegates window-inset handling to AuthActivity.onCreateLambda3 and returns its insets to the
 * framework.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class AuthActivityOnApplyInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        return AuthActivity.onCreateLambda3(view, insets)
    }
}
