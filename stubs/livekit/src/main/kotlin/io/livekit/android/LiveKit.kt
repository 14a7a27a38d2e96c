// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults

object LiveKit {
    fun create(appContext: Context, options: RoomOptions): Room = Room(appContext, options)
}

data class RoomOptions(
    val adaptiveStream: Boolean,
    val dynacast: Boolean,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults,
    val screenShareTrackPublishDefaults: VideoTrackPublishDefaults,
)

/** With [autoSubscribe] false, remote tracks are received only after setSubscribed(true). */
data class ConnectOptions(val autoSubscribe: Boolean = true)
