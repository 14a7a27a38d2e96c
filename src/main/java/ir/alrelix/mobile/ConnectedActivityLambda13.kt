/*
 * Runnable that, when run, passes the stored EditText and activity to
 * ConnectedActivity.challengeLambda27.
 */
package ir.alrelix.mobile

import android.widget.EditText

class ConnectedActivityLambda13(private val text: EditText, private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.challengeLambda27(text, activity)
	}
}
