/*
 * Dialog click listener that forwards the activity, the captured text, the dialog and the clicked
 * button index to ProfileActivity.actionLambda17Lambda16.
 */
package ir.alrelix.mobile

import android.content.DialogInterface

class ProfileActivityExternalSyntheticLambda0(private val activity: ProfileActivity, private val text: String) : DialogInterface.OnClickListener {
  public override fun onClick(dialog: DialogInterface?, which: Int) {
    ProfileActivity.actionLambda17Lambda16(activity, text, dialog, which)
  }
}
