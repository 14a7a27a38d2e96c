/*
 * Runnable that hands the captured activity and public user to
 * ProfileActivity.relationshipControlsLambda15 when run.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.PublicUser

class ProfileActivityExternalSyntheticLambda4(private val activity: ProfileActivity, private val user: PublicUser) : Runnable {
  public override fun run() {
    ProfileActivity.relationshipControlsLambda15(activity, user)
  }
}
