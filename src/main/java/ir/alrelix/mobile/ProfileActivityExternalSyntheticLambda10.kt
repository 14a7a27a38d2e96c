/*
 * Runnable that calls ProfileActivity.onCreateLambda5 with the captured activity when run.
 */
package ir.alrelix.mobile

class ProfileActivityExternalSyntheticLambda10(private val activity: ProfileActivity) : Runnable {
  public override fun run() {
    ProfileActivity.onCreateLambda5(activity)
  }
}
