/*
 * Runnable that passes its stored Dialog to SettingsActivity.confirmLambda81Lambda75 when run.
 */
package ir.alrelix.mobile

import android.app.Dialog

internal class ConfirmLambda81Lambda75(private val dialog: Dialog) : Runnable {
   override fun run() {
      SettingsActivity.confirmLambda81Lambda75(this.dialog);
   }
}
