/*
 * Callback with no arguments that passes a stored Boolean callback and a Boolean fixed at
 * construction to SettingsActivity.toggleLambda37Lambda36Lambda35.
 */
package ir.alrelix.mobile

internal class ToggleLambda37Lambda36Lambda35(private val set: Function1<Boolean, Unit>, private val value: Boolean) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.toggleLambda37Lambda36Lambda35(this.set, this.value);
   }
}
