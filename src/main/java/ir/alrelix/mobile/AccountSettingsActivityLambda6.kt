/*
 * Runnable that wraps a function; run hands that function to commandLambda26.
 */
package ir.alrelix.mobile

class AccountSettingsActivityLambda6(private val `function`: () -> Unit) : Runnable {
  override fun run() = AccountSettingsActivity.commandLambda26(function)
}
