/*
 * Editor-action listener that holds a status TextView. Its consumed-or-not result comes from
 * ConnectedActivity.loginLambda26, and a null KeyEvent is passed on unchanged.
 */
package ir.alrelix.mobile

import android.view.KeyEvent
import android.widget.TextView

class ConnectedActivityLambda32(private val status: TextView) : TextView.OnEditorActionListener {
	override fun onEditorAction(`textView`: TextView, `actionId`: Int, `event`: KeyEvent?): Boolean {
		return ConnectedActivity.loginLambda26(status, `textView`, `actionId`, `event`)
	}
}
