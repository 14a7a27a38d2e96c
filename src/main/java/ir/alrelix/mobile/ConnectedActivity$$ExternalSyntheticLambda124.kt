package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.SessionRecord

/**
 * On run, forwards everything to `streamViewers$lambda$90$lambda$89` in the order activity, first
 * string, record, grant, second string. The two strings share a type, so swapping them at
 * construction still compiles.
 */
class `ConnectedActivity$$ExternalSyntheticLambda124`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val firstValue: String,
    @JvmField val record: SessionRecord,
    @JvmField val grant: RoomMediaGrant,
    @JvmField val secondValue: String
) : Runnable {
    override fun run() {
        ConnectedActivity.`streamViewers$lambda$90$lambda$89`(activity, firstValue, record, grant, secondValue)
    }
}
