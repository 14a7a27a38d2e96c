/*
 * Runnable that calls ProfileActivity.onCreateLambda4 with the captured activity whenever it runs.
 */
package ir.alrelix.mobile

class ProfileActivityExternalSyntheticLambda9(private val activity: ProfileActivity) : Runnable {
  public override fun run() {
    ProfileActivity.onCreateLambda4(activity)
  }
}
