package ir.alrelix.mobile

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.widget.SeekBar
import ir.alrelix.mobile.data.RoomActivitiesRepository
import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** RoomActivitiesActivity (room music and games), RoomMusicUploadActivity and RoomMusicService, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class RoomActivitiesTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication
    private val accounts by lazy { Accounts(server) }

    /** A room made over HTTP by a new account, which the app signs in as and joins; its id. */
    private fun enter(owner: SessionRecord): String {
        val room = server.call("POST", "/api/rooms", JSONObject().put("name", "Music ${owner.username}").put("password", ""), owner.token).second.getJSONObject("room")
        accounts.signIn(owner)
        accounts.run { app.rooms.refresh() }
        val id = room.getString("id")
        // Connecting may already rejoin the room its creator is in, so this waits for the room, not the call.
        accounts.run { app.rooms.join(app.rooms.state.value.rooms.single { it.id == id }, "", false) }
        idleUntil("the room's activities") { app.rooms.state.value.current?.id == id && app.activities.state.value.boundary?.roomId == id }
        return id
    }

    private fun open(owner: SessionRecord, room: String, tab: String): Screen {
        val intent = Intent(app, RoomActivitiesActivity::class.java).putExtra("actorId", owner.userId).putExtra("roomId", room).putExtra("tab", tab)
        return Screen(Robolectric.buildActivity(RoomActivitiesActivity::class.java, intent).setup().get())
    }

    /** A silent WAV whose header says 100 bytes a second, so a small file lasts [seconds]. */
    private fun wav(seconds: Int): ByteArray {
        val samples = seconds * 100
        val wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVE".toByteArray())
        wav.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(100).putInt(100).putShort(1).putShort(8)
        wav.put("data".toByteArray()).putInt(samples)
        repeat(samples) { wav.put(0x80.toByte()) }
        return wav.array()
    }

    /** A room track uploaded over HTTP, as RoomMusicUploadHttp sends it. */
    private fun upload(owner: SessionRecord, room: String, name: String) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "$name.wav", wav(300).toRequestBody("audio/wav".toMediaType())).build()
        val request = Request.Builder().url(server.origin + "/api/rooms/$room/music").header("x-session-token", owner.token).post(body).build()
        OkHttpClient().newCall(request).execute().use { assertEquals(200, it.code) }
    }

    private fun music() = app.activities.state.value.music!!

    @Test
    fun controlRoomMusic() {
        val owner = accounts.register("dj")
        val room = enter(owner)
        upload(owner, room, "alpha")
        upload(owner, room, "beta")
        val screen = open(owner, room, "music")
        screen.await("Nothing playing")
        screen.await("No shared playlists available")
        screen.click("Play alpha")
        screen.await("Playing with the room")
        assertEquals("alpha", music().track?.name)
        screen.click("Pause for room")
        screen.await("Paused")
        screen.click("Play for room")
        screen.await("Playing with the room")
        // The bar runs 0..1000 over the track: half way into 300 s is 150 s. It is enabled once the resume is done.
        fun bar() = screen.views().filterIsInstance<SeekBar>().firstOrNull { it.contentDescription == "Room music position" && it.isEnabled }
        screen.waitUntil("the position bar") { bar() != null }
        val bar = bar()!!
        bar.progress = 500
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        screen.waitUntil("the seek") { music().position(SystemClock.elapsedRealtime()) in 150_000L..160_000L }
        screen.click("Next room track")
        screen.await("beta")
        val revision = music().revision
        screen.click("Shuffle room queue")
        screen.waitUntil("the shuffle") { music().revision > revision && !app.activities.state.value.busy }
        assertEquals(setOf("alpha", "beta"), music().queue.map { it.name }.toSet())
        screen.click("Repeat all")
        screen.waitUntil("the play style") { music().style == "loop_all" }
        screen.click("Stop room music")
        screen.await("Nothing playing")
        assertTrue(app.activities.state.value.error == null)
    }
}
