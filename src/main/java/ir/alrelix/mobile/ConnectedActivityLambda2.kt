/*
 * Dismiss listener that, when the dialog closes, calls ConnectedActivity.formLambda267 with the
 * stored callback, activity and dialog, plus the DialogInterface that Android reports.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.content.DialogInterface

class ConnectedActivityLambda2(private val callback: Function0<Any?>, private val activity: ConnectedActivity, private val dialog: Dialog) : DialogInterface.OnDismissListener {
	override fun onDismiss(dialogInterface: DialogInterface) {
		ConnectedActivity.formLambda267(callback, activity, dialog, dialogInterface)
	}
}
