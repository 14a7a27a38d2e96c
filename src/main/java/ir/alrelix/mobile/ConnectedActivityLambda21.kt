/*
 * Global-layout listener that calls ConnectedActivity.onCreateLambda4 with its activity each time
 * the observed view tree reports a layout.
 */
package ir.alrelix.mobile

import android.view.ViewTreeObserver

class ConnectedActivityLambda21(private val activity: ConnectedActivity) : ViewTreeObserver.OnGlobalLayoutListener {
	override fun onGlobalLayout() {
		ConnectedActivity.onCreateLambda4(activity)
	}
}
