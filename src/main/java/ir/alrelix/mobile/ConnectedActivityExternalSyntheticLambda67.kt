/*
 * Captures ten values, among them two mutable string sets, a Ref holder and three views, for
 * inviteFriendsRenderFriendsLambda223.
 */
package ir.alrelix.mobile

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import ir.alrelix.mobile.model.PublicUser
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomSummary
import kotlin.jvm.internal.Ref

class ConnectedActivityExternalSyntheticLambda67(
    val firstSet: MutableSet<String>,
    val user: PublicUser,
    val secondSet: MutableSet<String>,
    val activity: ConnectedActivity,
    val scope: RoomActionScope,
    val text: EditText,
    val ref: Ref.ObjectRef<*>,
    val layout: LinearLayout,
    val summary: RoomSummary,
    val view: TextView
) : Runnable {
    /**
     * The sets and the ObjectRef are stored by reference, so changes made to them after
     * construction reach the target at run time.
     */
    override fun run() {
        ConnectedActivity.inviteFriendsRenderFriendsLambda223(this.firstSet, this.user, this.secondSet, this.activity, this.scope, this.text, this.ref, this.layout, this.summary, this.view)
    }
}
