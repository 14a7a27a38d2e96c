package ir.alrelix.mobile

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import ir.alrelix.mobile.call.NativeCallService
import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.media.CameraQuality
import ir.alrelix.mobile.media.ScreenQuality
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The camera and the screen share of a room call, from VideoActivity's bottom bar, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication
    private val accounts get() = Accounts(server)

    private fun idle(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** Alice in a room call with voice connected, and Bob in the same room on a device of his own. */
    private inner class Call {
        val bob: SessionRecord = accounts.register("bob")
        val alice: SessionRecord = accounts.register("ali")
        val roomId: String = server.call("POST", "/api/rooms", JSONObject().put("name", "Capture ${bob.username}").put("password", ""), bob.token)
            .second.getJSONObject("room").getString("id")
        /** The media:state events that reach Bob's socket. */
        val seen = CopyOnWriteArrayList<JSONObject>()
        val member: RoomRepository
        val service: NativeCallService
        val screen: Screen
        private var commands = 1

        init {
            // A phone's cameras: a back one and a front one.
            val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
            listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT).forEach { (id, facing) ->
                val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
                shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
                cameras.addCamera(id, characteristics)
            }
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            accounts.signIn(alice)
            member = RoomRepository(app.api, app.scope, revoke = {})
            member.setAccount(bob, AccountRealtimeMode.APP)
            idle("both connected, the room listed") {
                member.state.value.rooms.any { it.id == roomId } && app.rooms.state.value.rooms.any { it.id == roomId }
            }
            accounts.run { member.join(member.state.value.rooms.single { it.id == roomId }, "", false) }
            idle("Bob in the room") { member.mediaGrant.value?.roomId == roomId }
            member.bridge!!.on("media:state") { seen += it }
            accounts.run { app.rooms.join(app.rooms.state.value.rooms.single { it.id == roomId }, "", false) }
            // Joining starts the room's voice; the system runs the app's own intent.
            var connect: Intent? = null
            idle("the app starting voice") { connect = connect ?: shadowOf(app).nextStartedService?.takeIf { it.action == NativeCallService.CONNECT }; connect != null }
            service = Robolectric.buildService(NativeCallService::class.java, connect).create().startCommand(0, commands++).get()
            idle("voice connected") { app.callState.value.status == "connected" }
            screen = Screen(Robolectric.buildActivity(VideoActivity::class.java).setup().get())
        }

        /** Runs the command the screen just sent, as the system would hand it to the running service. */
        fun deliver(action: String) {
            val intent = shadowOf(app).nextStartedService
            assertEquals(action, intent.action)
            run(intent)
        }

        fun run(intent: Intent) {
            service.onStartCommand(intent, 0, commands++)
        }

        /** Whether the newest media:state about Alice that reached Bob says so. */
        fun bobSees(check: (JSONObject) -> Boolean) = seen.lastOrNull { it.optString("userId") == alice.userId }?.let(check) == true
    }

    @Test
    fun cameraOnWithItsOptionsAndOff() {
        val call = Call()
        val screen = call.screen
        val media = app.activeMedia.value!!

        // Options before publishing: a private preview of the front camera, then mirror, quality
        // and the other camera, each a command the service applies to the engine.
        screen.click("Camera options")
        screen.await("Front camera")
        screen.click("Show preview")
        screen.waitUntil("the private preview") { screen.views().any { it.contentDescription == "Private preview" && it is SurfaceViewRenderer } && !screen.shows("Starting preview") }
        screen.click("Mirror")
        call.deliver(NativeCallService.CAMERA_CONFIG)
        screen.waitUntil("mirror off") { !media.publishing.value.camera.mirror }
        screen.click("Economy · 360p · 15 fps")
        call.deliver(NativeCallService.CAMERA_CONFIG)
        screen.waitUntil("economy quality") { media.publishing.value.camera.quality == CameraQuality.ECONOMY }
        screen.click("Switch camera")
        call.deliver(NativeCallService.CAMERA_CONFIG)
        screen.await("Back camera")
        assertEquals(3L, media.publishing.value.revision)

        // The sheet's own button publishes the back camera; Bob hears hasVideo.
        screen.click("Turn camera on")
        call.deliver(NativeCallService.CAMERA)
        screen.waitUntil("the camera published") { app.callState.value.camera && call.bobSees { it.getBoolean("hasVideo") } }
        val published = media.room.localParticipant.getTrackPublication(Track.Source.CAMERA)
        assertNotNull(published)
        assertEquals(CameraPosition.BACK, (published!!.track as LocalVideoTrack).options.position)

        // The bottom bar turns it off again.
        screen.click("Turn camera off")
        call.deliver(NativeCallService.CAMERA)
        screen.waitUntil("the camera off") { !app.callState.value.camera && call.bobSees { !it.getBoolean("hasVideo") } }
        assertNull(media.room.localParticipant.getTrackPublication(Track.Source.CAMERA))
        assertFalse(app.callState.value.captureBusy)
    }

    @Test
    fun screenShareWithAndWithoutDeviceAudio() {
        val call = Call()
        val screen = call.screen
        val media = app.activeMedia.value!!
        fun bobSeesSharing() = call.bobSees { it.getJSONArray("screenSharers").toString().contains(call.alice.userId) }

        // Android asks first; the consent's result carries the projection to the service.
        screen.click("Share your screen")
        val consent = shadowOf(screen.activity).nextStartedActivityForResult
        shadowOf(screen.activity).receiveResult(consent.intent, Activity.RESULT_OK, consentResult())
        call.deliver(NativeCallService.SCREEN_START)
        screen.waitUntil("sharing") { app.callState.value.sharing && bobSeesSharing() }
        assertNotNull(media.room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE))
        screen.await("Screen sharing")

        // Options while sharing: a smoother quality, then device audio mixed in, then off again.
        screen.click("Screen options")
        screen.await("Device audio is off")
        screen.click("Smooth · 1280p · 30 fps")
        call.deliver(NativeCallService.SCREEN_CONFIG)
        screen.waitUntil("smooth quality") { media.publishing.value.screen.quality == ScreenQuality.SMOOTH }
        screen.click("Device audio")
        call.deliver(NativeCallService.SCREEN_CONFIG)
        // It is mixed into the microphone, so it waits while muted; the call notification unmutes.
        screen.await("Device audio is paused")
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val unmute = notice.actions.single { it.title == "Unmute" }
        call.run(shadowOf(unmute.actionIntent).savedIntent)
        screen.await("Sharing device audio")
        screen.click("Device audio")
        call.deliver(NativeCallService.SCREEN_CONFIG)
        screen.await("Device audio is off")
        screen.click("Close")

        // The bottom bar stops it; Bob hears screen:stop.
        screen.click("Stop screen sharing")
        call.deliver(NativeCallService.SCREEN_STOP)
        screen.waitUntil("stopped") { !app.callState.value.sharing && !bobSeesSharing() }
        assertNull(media.room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE))
        assertFalse(screen.shows("Screen sharing"))
    }

    /**
     * What the screen capture consent returns: the system's media projection token, here one
     * whose projection may capture audio.
     */
    private fun consentResult(): Intent {
        val type = Class.forName("android.media.projection.IMediaProjection")
        lateinit var token: Binder
        val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "canProjectAudio", "canProjectVideo", "isValid" -> true
                "applyVirtualDisplayFlags" -> args[0]
                "getTaskId" -> -1
                "asBinder" -> token
                else -> null
            }
        } as IInterface
        token = object : Binder() {
            override fun queryLocalInterface(descriptor: String) = projection
        }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    }
}
