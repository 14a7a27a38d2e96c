/*
 * Window-insets listener with no state that returns the insets ProfileActivity.onCreateLambda2
 * produces for the given view and insets.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class ProfileActivityExternalSyntheticLambda8() : View.OnApplyWindowInsetsListener {
  public override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
    return ProfileActivity.onCreateLambda2(v, insets)
  }
}
