/*
 * Collects the engine's camera failures with a collector bound to this scope. The Nothing return
 * type means it runs until it is cancelled or fails.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.media.NativeMediaEngine
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchCameraFailures(
    service: NativeCallService,
    engine: NativeMediaEngine,
    grant: RoomMediaGrant,
): Nothing = engine.cameraFailures.collect(CameraFailureCollector(service, engine, grant, this))
