/*
 * Stores six values at construction and, when invoked, passes them in the same order to
 * SettingsActivity.confirmLambda81, so that call waits until the callback runs.
 */
package ir.alrelix.mobile

internal class ConfirmLambda81(
   private val activity: SettingsActivity,
   private val title: Int,
   private val message: String,
   private val destructive: Boolean,
   private val confirmText: Int,
   private val onConfirm: Function0<Unit>
) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.confirmLambda81(this.activity, this.title, this.message, this.destructive, this.confirmText, this.onConfirm);
   }
}
