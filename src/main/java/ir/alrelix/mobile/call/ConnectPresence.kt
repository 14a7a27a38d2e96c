/*
 * Feeds each engine presence update into call state. The Nothing return type means it ends only by
 * cancellation or an exception.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.media.NativeMediaEngine

internal suspend fun connectPresence(
    service: NativeCallService,
    engine: NativeMediaEngine,
    grant: RoomMediaGrant,
): Nothing = engine.streamPresence.collect(ConnectPresenceCollector(service, engine, grant))
