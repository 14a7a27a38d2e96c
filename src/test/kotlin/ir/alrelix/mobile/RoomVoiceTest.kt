package ir.alrelix.mobile

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import io.livekit.android.room.Room
import ir.alrelix.mobile.call.NativeCallService
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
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

/** Room voice through NativeCallService and the LiveKit stand-in, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class RoomVoiceTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication

    private fun idle(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> run(block: suspend () -> T): T {
        val job = app.scope.async { block() }
        idle("the call") { job.isCompleted }
        return job.getCompleted()
    }

    @Test
    fun joinedRoomVoiceConnectsThroughTheCallService() {
        val name = "voice${System.nanoTime() % 100000}"
        val registered = server.call("POST", "/api/auth/register", JSONObject().put("username", name).put("nickname", name).put("password", "Secret123x").put("regCode", "WELCOME")).second
        val room = server.call("POST", "/api/rooms", JSONObject().put("name", "Voice $name").put("password", ""), registered.getString("token")).second.getJSONObject("room")
        run { app.account.login(name, "Secret123x") }
        assertEquals(SessionState.Status.SIGNED_IN, app.account.state.value.status)
        val session = app.account.state.value.session!!
        app.rooms.setAccount(session, AccountRealtimeMode.APP)
        idle("rooms connected") { app.rooms.state.value.connected }
        run { app.rooms.refresh() }
        // Connecting may already rejoin the room its creator is in, so this waits for the room, not the call.
        run { app.rooms.join(app.rooms.state.value.rooms.single { it.id == room.getString("id") }, "", false) }
        idle("in the room") { app.rooms.state.value.current?.id == room.getString("id") && !app.rooms.state.value.joining }
        idle("the room's media grant") { app.mediaGrant.value?.roomId == room.getString("id") }
        // The app starts the call service for the room's grant; the system runs that intent.
        var intent: Intent? = null
        idle("the app starting the call service") {
            intent = generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.action == NativeCallService.CONNECT } ?: intent
            intent?.getStringExtra("leaseId") == app.mediaGrant.value?.voiceSessionId
        }
        val service = Robolectric.buildService(NativeCallService::class.java, intent).create().startCommand(0, 1).get()
        idle("voice connected") { app.callState.value.status == "connected" }

        val media = app.activeMedia.value!!
        assertTrue(service.engine === media)
        assertEquals(Room.State.CONNECTED, media.room.state)
        // The stand-in admitted the server's LiveKit token: its identity is the user.
        assertEquals(session.userId, media.room.localParticipant.identity?.value)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(room.getString("name"), notice.extras.getString("android.title"))

        // Leaving the room takes the grant away, and the service hangs up.
        app.rooms.leave()
        idle("voice ended") { app.callState.value.status == "idle" && app.activeMedia.value == null }
        assertEquals(Room.State.DISCONNECTED, media.room.state)
    }
}
