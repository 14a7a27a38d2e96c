/*
 * Runnable that passes the stored onConfirm callback to SettingsActivity.confirmLambda81Lambda80
 * when run.
 */
package ir.alrelix.mobile

internal class ConfirmLambda81Lambda80(private val onConfirm: Function0<Unit>) : Runnable {
   override fun run() {
      SettingsActivity.confirmLambda81Lambda80(this.onConfirm);
   }
}
