/*
 * Runnable that passes the stored activity to SettingsActivity.renderLambda9 when run.
 */
package ir.alrelix.mobile

internal class RenderLambda9(private val activity: SettingsActivity) : Runnable {
   override fun run() {
      SettingsActivity.renderLambda9(this.activity);
   }
}
