// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.util

import io.livekit.android.room.track.LocalVideoTrack
import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KProperty0
import kotlinx.coroutines.flow.StateFlow

/** The values of an observable property, as in `track::options.flow`. */
@Suppress("UNCHECKED_CAST")
val <T> KProperty0<T>.flow: StateFlow<T>
    get() {
        val owner = (this as? CallableReference)?.boundReceiver
        val flow = if (owner is LocalVideoTrack && name == "options") owner.optionsFlow else null
        return requireNotNull(flow) { "$name is not observable" } as StateFlow<T>
    }
