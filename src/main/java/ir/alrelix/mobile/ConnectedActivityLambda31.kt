/*
 * Editor-action listener that holds the password field. Its Boolean result tells Android whether
 * the action was consumed and comes from ConnectedActivity.loginLambda25. The KeyEvent may be null
 * and is passed on as it is.
 */
package ir.alrelix.mobile

import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView

class ConnectedActivityLambda31(private val password: EditText) : TextView.OnEditorActionListener {
	override fun onEditorAction(`textView`: TextView, `actionId`: Int, `event`: KeyEvent?): Boolean {
		return ConnectedActivity.loginLambda25(password, `textView`, `actionId`, `event`)
	}
}
