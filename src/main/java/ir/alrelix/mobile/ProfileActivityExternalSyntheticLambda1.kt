/*
 * Zero-argument function object that returns whatever ProfileActivity.onCreateLambda9 yields for
 * the captured activity.
 */
package ir.alrelix.mobile

class ProfileActivityExternalSyntheticLambda1(private val activity: ProfileActivity) : () -> Any? {
  public override operator fun invoke(): Any? {
    return ProfileActivity.onCreateLambda9(activity)
  }
}
