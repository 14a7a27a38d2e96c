/*
 * Insets listener with no state of its own: each callback passes the view and insets to
 * onCreateLambda3 and returns its result.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class AccountSettingsActivityLambda45 : View.OnApplyWindowInsetsListener {
  override fun onApplyWindowInsets(v: View?, insets: WindowInsets?): WindowInsets = AccountSettingsActivity.onCreateLambda3(v, insets)
}
