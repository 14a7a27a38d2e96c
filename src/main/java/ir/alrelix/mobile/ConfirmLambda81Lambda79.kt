/*
 * Runnable that passes the stored onConfirm callback to SettingsActivity.confirmLambda81Lambda79
 * when run.
 */
package ir.alrelix.mobile

internal class ConfirmLambda81Lambda79(private val onConfirm: Function0<Unit>) : Runnable {
   override fun run() {
      SettingsActivity.confirmLambda81Lambda79(this.onConfirm);
   }
}
