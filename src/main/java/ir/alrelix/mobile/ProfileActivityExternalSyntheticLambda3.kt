/*
 * Runnable that calls ProfileActivity.relationshipControlsLambda14 on the captured activity each
 * time it runs.
 */
package ir.alrelix.mobile

class ProfileActivityExternalSyntheticLambda3(private val activity: ProfileActivity) : Runnable {
  public override fun run() {
    ProfileActivity.relationshipControlsLambda14(activity)
  }
}
