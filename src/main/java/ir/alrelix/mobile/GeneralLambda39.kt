/*
 * Boolean callback that passes each value it receives, with the stored activity, to
 * SettingsActivity.generalLambda39.
 */
package ir.alrelix.mobile

internal class GeneralLambda39(private val activity: SettingsActivity) : Function1<Boolean, Unit> {
   override fun invoke(value: Boolean) {
      SettingsActivity.generalLambda39(this.activity, value);
   }
}
