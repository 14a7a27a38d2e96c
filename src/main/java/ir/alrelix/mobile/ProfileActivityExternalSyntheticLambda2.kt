/*
 * Runnable that captures a flag, the activity and two strings, and passes them in that order to
 * ProfileActivity.actionLambda17.
 */
package ir.alrelix.mobile

class ProfileActivityExternalSyntheticLambda2(private val flag: Boolean, private val activity: ProfileActivity, private val firstText: String, private val secondText: String) : Runnable {
  public override fun run() {
    ProfileActivity.actionLambda17(flag, activity, firstText, secondText)
  }
}
