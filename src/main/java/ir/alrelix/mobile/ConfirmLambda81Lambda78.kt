/*
 * Callback with no arguments that passes the stored dialog, activity and onConfirm callback to
 * SettingsActivity.confirmLambda81Lambda78.
 */
package ir.alrelix.mobile

import android.app.Dialog

internal class ConfirmLambda81Lambda78(private val dialog: Dialog, private val activity: SettingsActivity, private val onConfirm: Function0<Unit>) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.confirmLambda81Lambda78(this.dialog, this.activity, this.onConfirm);
   }
}
