/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.storageLambda72.
 */
package ir.alrelix.mobile

internal class StorageLambda72(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.storageLambda72(this.activity);
   }
}
