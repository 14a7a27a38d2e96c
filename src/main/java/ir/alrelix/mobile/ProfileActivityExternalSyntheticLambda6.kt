/*
 * Function object that keeps the social snapshot given at creation and returns
 * ProfileActivity.renderLambda13's result for it and the activity.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SocialSnapshot

class ProfileActivityExternalSyntheticLambda6(private val activity: ProfileActivity, private val snapshot: SocialSnapshot) : () -> Any? {
  public override operator fun invoke(): Any? {
    return ProfileActivity.renderLambda13(activity, snapshot)
  }
}
