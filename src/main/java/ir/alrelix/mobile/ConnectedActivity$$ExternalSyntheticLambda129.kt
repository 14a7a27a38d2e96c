/*
 * Holds an activity, four strings, a person and a room action scope. Invoke returns
 * `participantOptions$lambda$234` called with activity, first string, person, second string,
 * scope, third string and fourth string. All four strings share one type, so mixing them up at
 * construction compiles silently.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Person
import ir.alrelix.mobile.model.RoomActionScope

class `ConnectedActivity$$ExternalSyntheticLambda129`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val firstValue: String,
    @JvmField val person: Person,
    @JvmField val secondValue: String,
    @JvmField val scope: RoomActionScope,
    @JvmField val thirdValue: String,
    @JvmField val fourthValue: String
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`participantOptions$lambda$234`(activity, firstValue, person, secondValue, scope, thirdValue, fourthValue)
    }
}
