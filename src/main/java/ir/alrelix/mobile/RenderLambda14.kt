/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.renderLambda14.
 */
package ir.alrelix.mobile

internal class RenderLambda14(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.renderLambda14(this.activity);
   }
}
