/*
 * Packages a deferred call to the activity's createRoomLambda258 as a Runnable, holding the room
 * scope, both input fields, the label and the name until run.
 */
package ir.alrelix.mobile

import android.widget.EditText
import android.widget.TextView
import ir.alrelix.mobile.model.RoomActionScope

internal class CreateRoomLambda258(
    private val activity: ConnectedActivity,
    private val scope: RoomActionScope,
    private val firstField: EditText,
    private val secondField: EditText,
    private val label: TextView,
    private val name: String,
) : Runnable {
    override fun run() = activity.createRoomLambda258(scope, firstField, secondField, label, name)
}
