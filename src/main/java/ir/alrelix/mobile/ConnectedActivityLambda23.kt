/*
 * Window-insets listener that returns whatever ConnectedActivity.onCreateLambda5 returns for the
 * activity, view and insets, so that method decides which insets are passed on.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class ConnectedActivityLambda23(private val activity: ConnectedActivity) : View.OnApplyWindowInsetsListener {
	override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
		return ConnectedActivity.onCreateLambda5(activity, view, insets)
	}
}
