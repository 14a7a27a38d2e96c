package ir.alrelix.mobile

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import ir.alrelix.mobile.call.NativeCallService
import ir.alrelix.mobile.media.NativeMediaEngine
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Watching a room member's live camera: the video screen, the floating player, fullscreen and picture-in-picture. */
@RunWith(RobolectricTestRunner::class)
class LiveVideoTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication
    private val accounts get() = Accounts(server)

    /** The remote publication of [source] that the signed-in account's call engine sees. */
    private fun received(source: Track.Source) = app.activeMedia.value?.room?.remoteParticipants?.values
        ?.flatMap { it.trackPublications.values }?.filterIsInstance<RemoteTrackPublication>()?.singleOrNull { it.source == source }

    private fun Screen.player() = views().filterIsInstance<LiveVideoPlayerView>().singleOrNull()

    private fun Screen.described(text: String) = views().any { it.contentDescription == text }

    @Test
    fun watchAMembersCameraFloatingFullscreenAndPictureInPicture() {
        val alice = accounts.register("lva")
        val bob = accounts.register("lvb")
        val hall = server.call("POST", "/api/rooms", JSONObject().put("name", "Live ${bob.username}").put("password", ""), bob.token).second.getJSONObject("room")
        accounts.signIn(alice)
        val connected = Robolectric.buildActivity(ConnectedActivity::class.java).setup()
        val screen = Screen(connected.get())
        screen.waitUntil("the room listed") { app.rooms.state.value.rooms.any { it.id == hall.getString("id") } }
        screen.click("Open Live ${bob.username}")
        screen.waitUntil("the room's media grant") { app.mediaGrant.value?.roomId == hall.getString("id") }
        // Joining starts the room's voice; the system runs the app's own intent.
        var connect: Intent? = null
        idleUntil("the app starting voice") { connect = connect ?: shadowOf(app).nextStartedService?.takeIf { it.action == "ir.alrelix.native.CONNECT" }; connect != null }
        Robolectric.buildService(NativeCallService::class.java, connect).create().startCommand(0, 1)
        screen.waitUntil("voice connected") { app.callState.value.status == "connected" }

        // Bob joins on another device and turns on its front camera.
        val other = accounts.anotherPhone(bob, hall.getString("id"))
        accounts.run { other.join(other.state.value.rooms.single { it.id == hall.getString("id") }, "", false) }
        screen.waitUntil("bob's media grant") { other.mediaGrant.value != null }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        })
        val phone = NativeMediaEngine(app)
        accounts.run { phone.connect(other.mediaGrant.value!!.endpoint, other.mediaGrant.value!!.token) }
        accounts.run { phone.setCamera(true) }

        // Alice watches it: the video screen shows it in its slot, and her engine subscribes to it.
        screen.click("Watch ${bob.username}'s camera")
        val first = open(connected)
        val video = Screen(first.get())
        video.waitUntil("bob's camera on the video screen") { video.described("Camera from ${bob.username}") }
        video.click("Choose stream")
        video.click("Watch ${bob.username}'s camera")
        video.waitUntil("the stream chosen") { video.shows(bob.username) && app.liveVideo.state.value.retry == 2 }
        screen.waitUntil("the camera received") { received(Track.Source.CAMERA)?.subscribed == true }
        video.click("Fill video")
        video.waitUntil("filled") { video.described("Fit entire video") }
        // The call reconnects and keeps the same track: the note goes once it is connected again.
        video.waitUntil("the first frame") { !video.described("Loading live video") }
        app.mutableCall.value = app.callState.value.copy(status = "recovering")
        video.await("Reconnecting video")
        app.mutableCall.value = app.callState.value.copy(status = "connected")
        video.waitUntil("the note gone") { !video.shows("Reconnecting video") }

        // Minimised: back on the room, the player floats over it.
        video.click("Minimize player")
        close(first, connected)
        screen.waitUntil("the floating player") { screen.described("Camera from ${bob.username}") }
        assertTrue(screen.described("Expand player"))

        // Expanded again, then fullscreen over the whole video screen.
        screen.click("Expand player")
        val second = open(connected)
        val full = Screen(second.get())
        full.click("Fullscreen video")
        assertEquals(android.R.id.content, (full.player()!!.parent as View).id)
        full.click("Exit fullscreen")

        // Picture-in-picture: only the video shows, and the room screen behind it floats no player.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        full.click("Picture-in-picture")
        second.get().onPictureInPictureModeChanged(true, second.get().resources.configuration)
        connected.start().resume()
        full.waitUntil("the picture-in-picture player") { app.liveVideo.state.value.pipOwner != null && !full.described("Stop watching") }
        screen.waitUntil("no floating player behind") { screen.player() == null }

        // The picture-in-picture window closed: the player floats over the room again; stop watching.
        second.pause().stop().destroy()
        screen.waitUntil("the floating player back") { screen.player() != null }
        screen.click("Stop watching")
        screen.waitUntil("the player gone") { screen.player() == null && !app.liveVideo.state.value.active }
        screen.waitUntil("the camera released") { received(Track.Source.CAMERA)?.isDesired == false }
        assertFalse(received(Track.Source.CAMERA)!!.subscribed)
        phone.close()
        other.setAccount(null, AccountRealtimeMode.APP)
    }

    /** The video screen the room screen started, shown in front of it. */
    private fun open(connected: ActivityController<ConnectedActivity>): ActivityController<VideoActivity> {
        val intent = shadowOf(connected.get()).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, intent.component?.className)
        connected.pause()
        return Robolectric.buildActivity(VideoActivity::class.java, intent).setup().also { connected.stop() }
    }

    /** The video screen finished: the room screen comes back in front, then the video screen goes. */
    private fun close(video: ActivityController<VideoActivity>, connected: ActivityController<ConnectedActivity>) {
        assertTrue(video.get().isFinishing)
        video.pause()
        connected.start().resume()
        video.stop().destroy()
    }
}
