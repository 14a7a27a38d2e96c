/*
 * Boolean callback that passes each value it receives, with the stored activity, to
 * SettingsActivity.generalLambda38.
 */
package ir.alrelix.mobile

internal class GeneralLambda38(private val activity: SettingsActivity) : Function1<Boolean, Unit> {
   override fun invoke(value: Boolean) {
      SettingsActivity.generalLambda38(this.activity, value);
   }
}
