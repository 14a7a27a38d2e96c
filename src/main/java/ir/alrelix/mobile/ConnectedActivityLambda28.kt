/*
 * Runnable that passes the username and password fields first and the activity last to
 * ConnectedActivity.loginLambda22.
 */
package ir.alrelix.mobile

import android.widget.EditText

class ConnectedActivityLambda28(private val username: EditText, private val password: EditText, private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.loginLambda22(username, password, activity)
	}
}
