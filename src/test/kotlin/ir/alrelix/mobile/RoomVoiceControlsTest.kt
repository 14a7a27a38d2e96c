package ir.alrelix.mobile

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import io.livekit.android.room.Room
import io.socket.client.Manager
import ir.alrelix.mobile.call.NativeCallService
import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.RoomActionScope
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

/** Talking in a room: voice starts on joining; the call bar's mute and deafen, a moderator's mute and a lost connection, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class RoomVoiceControlsTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication
    private val accounts by lazy { Accounts(server) }

    /** Signs [user] in through the launcher and waits for the rooms tab, connected. */
    private fun signIn(user: SessionRecord): Screen {
        val screen = Screen(Robolectric.buildActivity(ConnectedActivity::class.java).setup().get())
        screen.await("Sign in to Zand")
        screen.type("Username", user.username)
        screen.type("Password", Accounts.PASSWORD)
        screen.click("Sign in")
        screen.await("Create room")
        screen.waitUntil("rooms connected") { app.rooms.state.value.connected }
        return screen
    }

    /** The NativeCallService intent the app started with [action] for the current media grant. */
    private fun started(screen: Screen, action: String): Intent {
        var intent: Intent? = null
        screen.waitUntil("the app starting $action") {
            intent = generateSequence { shadowOf(app).nextStartedService }
                .lastOrNull { it.action == action && it.getStringExtra("leaseId") == app.mediaGrant.value?.voiceSessionId } ?: intent
            intent != null
        }
        return intent!!
    }

    /** The realtime connection drops as on a network loss (its transport closes); socket.io reconnects it. */
    private fun dropConnection() {
        val manager = app.rooms.bridge!!.socket.io()
        (Manager::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(manager) as io.socket.engineio.client.Socket).close()
    }

    @Test
    fun talkInARoom() {
        val host = accounts.register("hst")
        val me = accounts.register("spk")
        val hall = server.call("POST", "/api/rooms", JSONObject().put("name", "Voice ${host.username}").put("password", ""), host.token).second.getJSONObject("room")
        val screen = signIn(me)
        // The host is in the room on a device of its own.
        val other = RoomRepository(app.api, app.scope, revoke = {})
        other.setAccount(host, AccountRealtimeMode.APP)
        screen.waitUntil("the host connected") { other.state.value.connected && other.state.value.rooms.any { it.id == hall.getString("id") } }
        accounts.run { other.join(other.state.value.rooms.single { it.id == hall.getString("id") }, "", false) }
        screen.waitUntil("the host in the room") { other.mediaGrant.value?.roomId == hall.getString("id") }
        fun seen() = other.state.value.current?.participants?.firstOrNull { it.id == me.userId }

        screen.click("Open Voice ${host.username}")
        screen.waitUntil("in the room") { app.rooms.state.value.current?.id == hall.getString("id") && seen() != null }
        // Joining starts the call service; the system runs the app's own intent, and a service
        // that stopped itself is made anew for the next one.
        var service = Robolectric.buildService(NativeCallService::class.java, started(screen, NativeCallService.CONNECT)).create().startCommand(0, 1)
        var commands = 1
        fun run(intent: Intent) {
            if (shadowOf(service.get()).isStoppedBySelf) service = Robolectric.buildService(NativeCallService::class.java, intent).also { service.destroy() }.create()
            assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(intent, 0, ++commands))
        }
        fun press(label: String, action: String) {
            screen.click(label)
            run(started(screen, action))
        }
        screen.await("Voice connected")
        var room = app.activeMedia.value!!.room
        assertEquals(Room.State.CONNECTED, room.state)
        // The stand-in admitted the server's LiveKit token: its identity is the user.
        assertEquals(me.userId, room.localParticipant.identity?.value)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(hall.getString("name"), notice.extras.getString("android.title"))
        assertFalse(room.localParticipant.isMicrophoneEnabled)

        // With the microphone permission granted, unmuting puts the microphone live.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        press("Unmute microphone", NativeCallService.MUTE)
        screen.waitUntil("the microphone live") { room.localParticipant.isMicrophoneEnabled && seen()?.muted == false }
        press("Deafen", NativeCallService.DEAFEN)
        screen.waitUntil("deafened") { !room.localParticipant.isMicrophoneEnabled && seen()?.deafened == true && seen()?.muted == true }
        press("Undeafen", NativeCallService.DEAFEN)
        screen.waitUntil("hearing again") { room.localParticipant.isMicrophoneEnabled && seen()?.deafened == false && seen()?.muted == false }

        // The host mutes this member: the microphone stops until the host lets it speak again,
        // and a lost connection, which comes back with a new voice session, doesn't lift that.
        fun moderate(action: String) {
            val scope = RoomActionScope(host.token, hall.getString("id"), other.mediaGrant.value!!.voiceSessionId)
            assertTrue(accounts.run { other.moderate(scope, me.userId, action) })
        }
        moderate("mute")
        screen.await("Muted by moderator")
        screen.waitUntil("the microphone stopped") { !room.localParticipant.isMicrophoneEnabled && seen()?.muted == true }
        val lease = app.mediaGrant.value!!.voiceSessionId
        dropConnection()
        screen.waitUntil("the room joined again") { app.mediaGrant.value?.voiceSessionId.let { it != null && it != lease } }
        run(started(screen, NativeCallService.CONNECT))
        screen.waitUntil("voice reconnected") { app.callState.value.status == "connected" }
        assertEquals(Room.State.DISCONNECTED, room.state)
        room = app.activeMedia.value!!.room
        screen.await("Muted by moderator")
        assertFalse(room.localParticipant.isMicrophoneEnabled)
        moderate("unmute")
        screen.await("Voice connected")
        screen.waitUntil("the microphone back") { room.localParticipant.isMicrophoneEnabled && seen()?.muted == false }

        // Leaving the room takes the grant away, and the service hangs up.
        screen.click("Leave room")
        screen.click("Leave")
        screen.waitUntil("voice ended") { app.callState.value.status == "idle" && app.activeMedia.value == null && seen() == null }
        assertEquals(Room.State.DISCONNECTED, room.state)
        other.setAccount(null, AccountRealtimeMode.APP)
    }
}
