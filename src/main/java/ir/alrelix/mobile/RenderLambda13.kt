/*
 * Layout-change listener that passes the stored activity and root LinearLayout, plus the changed
 * view and its bounds, to SettingsActivity.renderLambda13.
 */
package ir.alrelix.mobile

import android.view.View
import android.widget.LinearLayout

internal class RenderLambda13(private val activity: SettingsActivity, private val root: LinearLayout) : View.OnLayoutChangeListener {
   override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
      // The four new bounds come before the four old ones, in the same order Android supplies
      // them.
      SettingsActivity.renderLambda13(this.activity, this.root, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
   }
}
