/*
 * Zero-argument function object that returns ProfileActivity.onCreateLambda0's result for the
 * captured activity.
 */
package ir.alrelix.mobile

class ProfileActivityExternalSyntheticLambda7(private val activity: ProfileActivity) : () -> Any? {
  public override operator fun invoke(): Any? {
    return ProfileActivity.onCreateLambda0(activity)
  }
}
