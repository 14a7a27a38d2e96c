/*
 * Layout-change listener that forwards the activity, the view, and the view's new and previous
 * bounds (each as left, top, right, bottom) to ConnectedActivity.scrollBodyLambda19.
 */
package ir.alrelix.mobile

import android.view.View

class ConnectedActivityLambda39(private val activity: ConnectedActivity) : View.OnLayoutChangeListener {
	override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
		ConnectedActivity.scrollBodyLambda19(activity, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
	}
}
