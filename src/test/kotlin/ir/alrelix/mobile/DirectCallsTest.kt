/*
 * Robolectric tests of one-to-one voice calls on the app's own DirectCallRepository, tried against
 * a second user's repositories in the same process. The phone helper wires a second
 * RoomRepository's event stream into its own DirectCallRepository, so both sides hear the server
 * over real sockets. Calls are also placed or ended over plain HTTP with ring and server.call.
 * Voice needs NativeCallService, which Robolectric does not start by itself, so runCallService
 * finds the CONNECT intent the app queued for the current grant and creates the service from that
 * intent. Incoming calls are seen through the shadow NotificationManager under
 * IncomingCallNotifier.ID, and its answer and decline PendingIntents are fired the way the system
 * would fire them.
 */
package ir.alrelix.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import io.livekit.android.room.Room
import ir.alrelix.mobile.call.NativeCallService
import ir.alrelix.mobile.data.DirectCallRepository
import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import ir.alrelix.mobile.notifications.IncomingCallNotifier
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Direct voice calls: placing one from a conversation, and answering or declining one that rings, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class DirectCallsTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication
    private val accounts get() = Accounts(server)
    /**
     * The shadow NotificationManager, used to look up the incoming call's notification by
     * IncomingCallNotifier.ID.
     */
    private val notices get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Runs a suspend block to completion through accounts.run, so the tests can call suspend
     * repository methods such as join, accept and ready inline.
     */
    private fun <T> run(block: suspend () -> T): T = accounts.run(block)

    /** The other person's phone: its own socket and call repository. */
    private class Phone(val rooms: RoomRepository, val calls: DirectCallRepository, private val events: Job) {
        // The event job is cancelled before either repository is signed out, so no room events are
        // forwarded into the call repository during teardown.
        fun close() {
            events.cancel()
            calls.setAccount(null)
            rooms.setAccount(null, AccountRealtimeMode.APP)
        }
    }

    private fun phone(user: SessionRecord, screen: Screen): Phone {
        // The second phone shares the app's api and scope but has its own repositories. roomBusy
        // always answers false, and acks go through this phone's own room socket.
        val rooms = RoomRepository(app.api, app.scope, revoke = {})
        val calls = DirectCallRepository(app.api, app.scope, roomBusy = { false }, ack = rooms::directCallAck)
        // Every room-socket event is passed to calls.apply; without this job the second phone
        // would never see a call ring or change state.
        val events = app.scope.launch { rooms.events.collect(calls::apply) }
        calls.setAccount(user)
        rooms.setAccount(user, AccountRealtimeMode.APP)
        // Tests must not place a call before the second phone's socket is connected, or it would
        // miss the ringing event.
        screen.waitUntil("the other phone connected") { rooms.state.value.connected }
        return Phone(rooms, calls, events)
    }

    /** Signs [user] in and opens the launcher, as the resumed screen with the window's focus. */
    private fun signIn(user: SessionRecord): Screen {
        accounts.signIn(user)
        // windowFocusChanged(true) leaves the launcher resumed and focused, as a phone in use
        // would be.
        return Screen(Robolectric.buildActivity(ConnectedActivity::class.java).setup().windowFocusChanged(true).get())
    }

    /** Runs the call service as Android would, on the connect the app itself started for the (direct call's) grant. */
    private fun runCallService(screen: Screen, grant: () -> RoomMediaGrant? = { app.directCalls.mediaGrant.value }): NativeCallService {
        screen.waitUntil("the grant") { grant() != null }
        // The grant's voiceSessionId is the leaseId that the matching CONNECT intent must carry.
        val lease = grant()!!.voiceSessionId
        var connect: Intent? = null
        screen.waitUntil("the call service started") {
            // This loop takes started-service intents off the queue until one is a CONNECT for
            // this lease. Other intents, such as earlier connects or MUTE, are consumed and
            // dropped. When the queue is empty it breaks, and the next check tries again.
            while (connect == null) {
                val started = shadowOf(app).nextStartedService ?: break
                if (started.action == NativeCallService.CONNECT && started.getStringExtra("leaseId") == lease) connect = started
            }
            connect != null
        }
        // The service is built from the captured intent and receives its first start command with
        // startId 1; later commands sent to the same instance use higher ids.
        return Robolectric.buildService(NativeCallService::class.java, connect).create().startCommand(0, 1).get()
    }

    /** A call placed over HTTP, as the caller's phone would; its id. */
    private fun ring(from: SessionRecord, to: SessionRecord): String {
        // The request id comes from the nanosecond clock, so each ring sends a new value; the call
        // is audio-only.
        val (status, body) = server.call("POST", "/api/calls/dm", JSONObject().put("peerId", to.userId).put("isVideo", false).put("requestId", "r${System.nanoTime()}"), from.token)
        assertEquals(200, status)
        return body.getString("callId")
    }

    /** Waits for the incoming call's notification. */
    private fun incoming(screen: Screen): Notification {
        // The notification is posted asynchronously after the server rings, so the test waits for
        // it.
        screen.waitUntil("the incoming call notification") { notices.getNotification(IncomingCallNotifier.ID) != null }
        return notices.getNotification(IncomingCallNotifier.ID)!!
    }

    @Test
    fun callAFriendWhoAnswersThenResumeTheCallHereAndEndIt() {
        val alice = accounts.register("cal")
        val bob = accounts.register("ans")
        val carol = accounts.register("hos")
        accounts.befriend(alice, bob)
        // Carol creates a room with an empty password, so Alice can join it with "" as the
        // password.
        val room = server.call("POST", "/api/rooms", JSONObject().put("name", "Den ${carol.username}").put("password", ""), carol.token).second.getJSONObject("room")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = signIn(alice)
        val bobPhone = phone(bob, screen)
        screen.waitUntil("the room listed") { app.rooms.state.value.rooms.any { it.id == room.getString("id") } }
        run { app.rooms.join(app.rooms.state.value.rooms.single { it.id == room.getString("id") }, "", false) }
        // Alice must hold the room's media grant before calling, so that the call meets the
        // leave-the-room prompt.
        screen.waitUntil("the room's voice") { app.mediaGrant.value?.roomId == room.getString("id") }
        // Calling from a conversation while in a room asks to leave it.
        screen.click("Messages")
        screen.click("Message ${bob.username}")
        screen.click("Voice call")
        screen.await("Call ${bob.username}?")
        screen.click("Leave and call")
        screen.await("Calling")
        // Choosing "Leave and call" must leave the room before the call is placed.
        assertNull(app.rooms.state.value.current)
        screen.waitUntil("the call ringing on Bob's phone") { bobPhone.calls.state.value.call?.incoming == true }
        val callId = app.directCalls.state.value.call!!.id
        // Both phones must agree on the call id, which shows that the ring reached Bob through his
        // socket.
        assertEquals(callId, bobPhone.calls.state.value.call!!.id)

        // Bob answers; his phone binds its voice session and reports its media ready.
        assertTrue(run { bobPhone.calls.accept(callId, bob.token) })
        screen.waitUntil("Bob's voice bound") { bobPhone.calls.mediaGrant.value != null }
        // Bob's media is reported ready with his bound grant; Alice's call is then expected to
        // reach "active".
        run { bobPhone.calls.ready(bobPhone.calls.mediaGrant.value!!, true) }
        val first = runCallService(screen)
        screen.waitUntil("the call active") { app.directCalls.state.value.call?.state == "active" && app.callState.value.status == "connected" }
        screen.await("Voice connected")
        // The service's engine is kept so that its room's state can be checked after the voice has
        // been handed away.
        val media = first.engine!!
        assertEquals(Room.State.CONNECTED, media.room.state)
        assertEquals("active", bobPhone.calls.state.value.call?.state)

        // Alice's other login takes the call over; this phone hangs up its voice and offers it back.
        assertEquals(200, server.call("POST", "/api/calls/dm/$callId/resume", JSONObject(), alice.token).first)
        screen.await("This call is active in another window or has ended. Check its status before continuing.")
        screen.waitUntil("voice hung up here") { app.callState.value.status == "idle" && app.activeMedia.value == null }
        assertEquals(Room.State.DISCONNECTED, media.room.state)
        // "Resume call" queues a new CONNECT; runCallService picks up that new grant's lease, not
        // the old one.
        screen.click("Resume call")
        runCallService(screen)
        screen.waitUntil("the call active here again") { app.directCalls.state.value.call?.state == "active" && app.callState.value.status == "connected" }

        screen.click("End call")
        screen.waitUntil("the call ended on Bob's phone") { bobPhone.calls.state.value.call == null }
        screen.waitUntil("voice ended") { app.callState.value.status == "idle" && app.activeMedia.value == null && app.directCalls.state.value.call == null }
        // Bob ending the call afterwards gets back "ended", which shows that Alice's End call
        // already closed it on the server.
        assertEquals("ended", server.call("POST", "/api/calls/dm/$callId/end", JSONObject(), bob.token).second.getString("state"))
        bobPhone.close()
    }

    @Test
    fun answerMutedFromTheNotificationAfterLeavingARoom() {
        val alice = accounts.register("rin")
        val bob = accounts.register("dia")
        val carol = accounts.register("hos")
        accounts.befriend(alice, bob)
        val room = server.call("POST", "/api/rooms", JSONObject().put("name", "Den ${carol.username}").put("password", ""), carol.token).second.getJSONObject("room")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        val screen = signIn(alice)
        // The incoming notification depends on account sync reporting notifications ready and on a
        // presence preference being loaded.
        screen.waitUntil("alerts ready") { app.accountSync.state.value.notificationsReady && app.presence.state.value.preference != null }
        // In a room with the microphone on; the permission is withdrawn in Android's settings later.
        screen.waitUntil("the room listed") { app.rooms.state.value.rooms.any { it.id == room.getString("id") } }
        run { app.rooms.join(app.rooms.state.value.rooms.single { it.id == room.getString("id") }, "", false) }
        // Joining starts the room's voice; the system runs the app's intent.
        val voice = runCallService(screen) { app.mediaGrant.value?.takeIf { it.roomId == room.getString("id") } }
        screen.waitUntil("voice connected") { app.callState.value.status == "connected" }
        screen.click("Unmute microphone")
        val unmute = shadowOf(app).nextStartedService
        assertEquals(NativeCallService.MUTE, unmute.action)
        // The MUTE intent is delivered to the running service by hand, as startId 2 after the
        // connect's 1.
        voice.onStartCommand(unmute, 0, 2)
        screen.waitUntil("unmuted") { !app.callState.value.intent.muted }
        // The microphone permission is withdrawn while the unmuted intent stands, so answering
        // later must ask for it again.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)

        val callId = ring(bob, alice)
        val notice = incoming(screen)
        assertEquals(bob.username, notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Incoming voice call", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.CallStyle::class.java.name, notice.extras.getString(Notification.EXTRA_TEMPLATE))
        val answer = notice.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
        val opened = shadowOf(answer).savedIntent
        assertEquals("ir.alrelix.native.call.ANSWER", opened.action)
        // The answer PendingIntent's saved intent is used to launch CallEntryActivity, as tapping
        // Answer would.
        val entry = Screen(Robolectric.buildActivity(CallEntryActivity::class.java, opened).setup().get())
        // Answering while in the room asks to leave it first.
        entry.await("Leave room for this call?")
        entry.click("Leave room and answer")
        entry.waitUntil("the microphone asked for") { shadowOf(entry.activity).lastRequestedPermission != null }
        val asked = shadowOf(entry.activity).lastRequestedPermission
        // Only RECORD_AUDIO is asked for, and the room has already been left by then, before the
        // permission answer arrives.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        assertNull(app.rooms.state.value.current)
        // The permission dialog is answered by hand with a denial; the page must keep the mute
        // setting and offer to answer muted.
        entry.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        entry.await("Microphone access was denied. Your mute setting was kept.")
        entry.click("Answer muted")
        // Answering muted finishes the entry page, starts ConnectedActivity and clears the
        // incoming notification.
        entry.waitUntil("Zand opened") { entry.activity.isFinishing }
        assertEquals(ConnectedActivity::class.java.name, shadowOf(entry.activity).nextStartedActivity.component!!.className)
        assertNull(notices.getNotification(IncomingCallNotifier.ID))

        // The answered call connects muted.
        val service = runCallService(screen)
        screen.waitUntil("voice connected") { app.callState.value.status == "connected" }
        assertTrue(app.callState.value.intent.muted)
        // The muted intent reaches the engine as well: the local participant's microphone is
        // disabled.
        assertFalse(service.engine!!.room.localParticipant.isMicrophoneEnabled)
        assertEquals(callId, app.directCalls.state.value.call?.id)
        // The call here is still "connecting" when this check runs, while its id matches the one
        // that rang.
        assertEquals("connecting", app.directCalls.state.value.call?.state)
    }

    @Test
    fun declineFromTheNotification() {
        val alice = accounts.register("dec")
        val bob = accounts.register("rej")
        accounts.befriend(alice, bob)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = signIn(alice)
        screen.waitUntil("alerts ready") { app.accountSync.state.value.notificationsReady && app.presence.state.value.preference != null }
        val callId = ring(bob, alice)
        val notice = incoming(screen)
        screen.await("Incoming voice call")
        val decline = notice.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!
        assertEquals("ir.alrelix.native.call.DECLINE", shadowOf(decline).savedIntent.action)
        // Sending the PendingIntent runs the decline path as the system would, with no activity
        // opened.
        decline.send()
        screen.waitUntil("the notice gone") { notices.getNotification(IncomingCallNotifier.ID) == null }
        screen.waitUntil("the call gone here") { app.directCalls.state.value.call == null }
        // Bob's phone hangs up a call that Alice already declined.
        assertEquals("declined", server.call("POST", "/api/calls/dm/$callId/end", JSONObject(), bob.token).second.getString("state"))
    }

    @Test
    fun callingAFriendWhoIsInAnotherCallSaysSo() {
        val alice = accounts.register("bus")
        val bob = accounts.register("occ")
        val carol = accounts.register("frs")
        accounts.befriend(alice, bob)
        accounts.befriend(carol, bob)
        // Carol's ring puts Bob in a call first, so Alice's call to him is refused.
        ring(carol, bob)
        val screen = signIn(alice)
        screen.click("Messages")
        screen.click("Message ${bob.username}")
        screen.click("Voice call")
        screen.await("A call is already active on another device or with this person. End it before starting a new one.")
        // The refused call must leave no active call for Alice on the server.
        assertTrue(server.call("GET", "/api/calls/dm/active", token = alice.token).second.isNull("call"))
        screen.click("Dismiss call error")
        screen.waitUntil("the error dismissed") { !screen.showsContaining("already active") }
    }
}
