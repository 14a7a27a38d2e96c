/*
 * Function object taking a Boolean that returns ProfileActivity.renderLambda12's result for the
 * captured activity and that value.
 */
package ir.alrelix.mobile

class ProfileActivityExternalSyntheticLambda5(private val activity: ProfileActivity) : (Boolean) -> Any? {
  public override operator fun invoke(value: Boolean): Any? {
    return ProfileActivity.renderLambda12(activity, value)
  }
}
