/*
 * Click listener tied to one Audience choice; each click passes the activity, the selection
 * callback, that fixed choice and the clicked view to SettingsActivity.choicesLambda46Lambda45.
 */
package ir.alrelix.mobile

import android.view.View
import ir.alrelix.mobile.model.Audience

internal class ChoicesLambda46Lambda45(private val activity: SettingsActivity, private val onSelected: Function1<Audience, Unit>, private val choice: Audience) : View.OnClickListener {
   override fun onClick(view: View) {
      SettingsActivity.choicesLambda46Lambda45(this.activity, this.onSelected, this.choice, view);
   }
}
