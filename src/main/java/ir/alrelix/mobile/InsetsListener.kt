/*
 * Window-insets listener that returns whatever onCreateLambda2 computes from the view and the
 * incoming insets.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class InsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        return onCreateLambda2(v, insets)
    }
}
