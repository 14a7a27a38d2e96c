/*
 * Insets listener that holds no state and returns, unchanged, whatever
 * SettingsActivity.onCreateLambda4 gives for each view and WindowInsets pair.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

internal class OnCreateLambda4 : View.OnApplyWindowInsetsListener {
   override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
      return SettingsActivity.onCreateLambda4(view, insets);
   }
}
