/*
 * Layout-change listener that passes the view and its new and previous bounds, unchanged and in
 * the same order, to ProfileActivity.onCreateLambda8 together with the captured activity.
 */
package ir.alrelix.mobile

import android.view.View

class ProfileActivityExternalSyntheticLambda11(private val activity: ProfileActivity) : View.OnLayoutChangeListener {
  public override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
    ProfileActivity.onCreateLambda8(activity, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
  }
}
