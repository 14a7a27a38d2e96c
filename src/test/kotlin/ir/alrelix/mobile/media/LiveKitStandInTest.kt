package ir.alrelix.mobile.media

import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoEncoding
import java.util.Base64
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The LiveKit stand-in (stubs/livekit): two rooms of one JVM meet, publish, subscribe and send data. */
@RunWith(RobolectricTestRunner::class)
class LiveKitStandInTest {
    private fun room(): Room {
        val video = VideoTrackPublishDefaults(videoEncoding = VideoEncoding(3_000_000, 30))
        val options = RoomOptions(false, true, AudioTrackPublishDefaults(192_000, false, true), video, video)
        return LiveKit.create(RuntimeEnvironment.getApplication(), options)
    }

    private fun token(identity: String): String {
        val claims = JSONObject().put("sub", identity).put("video", JSONObject().put("room", "voice-1").put("roomJoin", true))
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return listOf("{}", claims.toString(), "signature").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
    }

    @Test
    fun roomsMeetPublishAndSendData() = runBlocking {
        val alice = room()
        val bob = room()
        val seen = mutableListOf<RoomEvent>()
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { bob.events.collect { seen += it } }
        alice.connect("ws://127.0.0.1/livekit", token("alice"))
        bob.connect("ws://127.0.0.1/livekit", token("bob"), ConnectOptions(autoSubscribe = false))
        assertTrue(alice.localParticipant.setMicrophoneEnabled(true))
        val remote = bob.remoteParticipants.values.single()
        assertEquals("alice", remote.identity?.value)
        assertTrue(remote.isMicrophoneEnabled)
        val microphone = remote.getTrackPublication(Track.Source.MICROPHONE) as RemoteTrackPublication
        microphone.setSubscribed(true)
        assertTrue(microphone.subscribed)
        val track = alice.localParticipant.getTrackPublication(Track.Source.MICROPHONE)!!.track as LocalAudioTrack
        assertEquals(192_000, LiveKitSenders.sender(track).parameters.encodings.single().maxBitrateBps)
        assertTrue(alice.localParticipant.publishData("hi".toByteArray(), topic = "zand.stream-viewers.v1").isSuccess)
        alice.disconnect()
        yield()
        val received = seen.filterIsInstance<RoomEvent.DataReceived>().single()
        assertEquals(remote, received.participant)
        assertEquals("hi", String(received.data))
        assertEquals(
            listOf("TrackPublished", "TrackSubscribed", "DataReceived", "TrackUnsubscribed", "TrackUnpublished", "ParticipantDisconnected"),
            seen.map { it.javaClass.simpleName },
        )
        assertTrue(bob.remoteParticipants.isEmpty())
        collector.cancel()
        bob.release()
    }
}
