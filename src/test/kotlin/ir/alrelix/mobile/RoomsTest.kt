/*
 * Covers the rooms tab and the room screen, with a real ConnectedActivity driven through Screen
 * against one TestServer shared by the whole class. Each test makes fresh accounts and rooms over
 * HTTP, signs in through the UI, and then clicks and types. It then waits on app.rooms state, or
 * on server responses, until the expected result appears. Where a second person is needed, a
 * separate RoomRepository from Accounts.anotherPhone acts as that member's device. Suspend calls
 * on it go through run(), which keeps the paused main looper turning until they finish.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import java.io.ByteArrayInputStream
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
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

/** The rooms tab and the room screen of ConnectedActivity, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    /**
     * One server serves every test in the class; it is started before the first test and stopped
     * after the last.
     */
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Read on each access rather than stored, so it follows whichever application instance the
     * runner has set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication

    /** A new account made over HTTP; its password is Secret123x. */
    private fun account(prefix: String): SessionRecord {
        // The prefix plus the last five digits of nanoTime, e.g. "bob" and 1234567890 give
        // "bob67890", so tests sharing one server rarely reuse a username.
        val name = "$prefix${System.nanoTime() % 100000}"
        // Every account gets the same password, which signIn types, and the same registration
        // code.
        val (status, body) = server.call("POST", "/api/auth/register", JSONObject().put("username", name).put("nickname", name).put("password", "Secret123x").put("regCode", "WELCOME"))
        assertEquals(200, status)
        // The session is built from the register response alone, so the token can be used for HTTP
        // calls before any UI sign-in.
        return SessionRecord(body.getString("token"), body.getString("userId"), body.getString("username"))
    }

    /** A room made over HTTP by [owner]; returns its summary. */
    private fun room(owner: SessionRecord, name: String, password: String = ""): JSONObject {
        // An empty password is the default and makes an open room; the owner's token is sent with
        // the request.
        val (status, body) = server.call("POST", "/api/rooms", JSONObject().put("name", name).put("password", password), owner.token)
        assertEquals(200, status)
        return body.getJSONObject("room")
    }

    /** Signs [user] in through the launcher and waits for the rooms tab, connected unless [rooms] is false. */
    private fun signIn(user: SessionRecord, rooms: Boolean = true): Screen {
        // setup() takes the activity through its start-up lifecycle before Screen starts looking
        // for the sign-in text.
        val screen = Screen(Robolectric.buildActivity(ConnectedActivity::class.java).setup().get())
        screen.await("Sign in to Zand")
        screen.type("Username", user.username)
        screen.type("Password", "Secret123x")
        screen.click("Sign in")
        screen.await("Create room")
        // The tab test passes false because it never touches rooms and need not wait for the
        // realtime connection.
        if (rooms) screen.waitUntil("rooms connected") { app.rooms.state.value.connected }
        return screen
    }

    /** Runs a call on the app's main-thread scope, idling the paused looper until it ends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> run(block: suspend () -> T): T {
        // async on the app scope runs the block there, and the loop below advances the looper that
        // scope needs.
        val job = app.scope.async { block() }
        // The same 15 second budget as Screen.waitUntil's default; check throws an
        // IllegalStateException once it passes.
        val deadline = System.currentTimeMillis() + 15_000
        while (!job.isCompleted) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each pass idles 20 ms of looper time and then sleeps 10 ms of real time, so both
            // posted work and background I/O can move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        // getCompleted is experimental API, hence the opt-in; it rethrows the block's exception if
        // the block failed.
        return job.getCompleted()
    }

    /**
     * A second member, in rooms of their own repository as another device would be. Its setup on
     * connecting may rejoin a room it is entering, so callers wait for the room, not the call.
     */
    private fun member(user: SessionRecord, room: String): RoomRepository = Accounts(server).anotherPhone(user, room)

    /**
     * The signed-in app's current room, or null when it is in none.
     */
    private fun current() = app.rooms.state.value.current

    @Test
    fun moveBetweenTheMainTabs() {
        val screen = signIn(account("tab"), rooms = false)
        screen.click("Feed")
        screen.waitUntil("the feed") { !screen.shows("Create room") }
        screen.click("Messages")
        // Messages is checked through the activity's screenKey rather than through any visible
        // text.
        screen.waitUntil("messages") { (screen.activity as ConnectedActivity).screenKey == "messages" }
        screen.click("You")
        // showsContaining is used because the username carries a numeric suffix, e.g. "tab67890"
        // still contains "@tab".
        screen.waitUntil("the account") { screen.showsContaining("Signed in as @tab") }
        screen.click("Rooms")
        screen.await("Create room")
    }

    @Test
    fun browsePublicAndOwnRoomsAndSaveOne() {
        val bob = account("bob")
        val alice = account("ali")
        room(bob, "Lounge of ${bob.username}")
        room(alice, "Den of ${alice.username}")
        val screen = signIn(alice)
        screen.await("Your rooms")
        screen.await("Den of ${alice.username}")
        screen.await("Public rooms")
        screen.await("Lounge of ${bob.username}")
        val lounge = "Lounge of ${bob.username}"
        // The room id is taken from the app's state by name, so the server check below can match
        // entries by roomId.
        val loungeId = app.rooms.state.value.rooms.single { it.name == lounge }.id
        val token = app.account.state.value.session!!.token
        // Fetches the saved-rooms list with the app's own session token. It reports true only when
        // an entry for the lounge is marked saved, and it is polled because saving reaches the
        // server asynchronously.
        fun savedOnServer() = server.call("GET", "/api/account/saved-rooms", token = token).second.getJSONArray("entries")
            .let { entries -> (0 until entries.length()).map { entries.getJSONObject(it) }.any { it.getString("roomId") == loungeId && it.getBoolean("saved") } }
        screen.click("Save $lounge")
        screen.waitUntil("saved on the server") { savedOnServer() }
        screen.click("Saved")
        // The Saved filter leaves out the user's own room, which is not saved.
        assertFalse(screen.shows("Den of ${alice.username}"))
        screen.click("Unsave $lounge")
        screen.waitUntil("unsaved on the server") { !savedOnServer() }
        // With the only saved room unsaved, the Saved filter has nothing left to list.
        screen.await("No rooms match.")
    }

    @Test
    fun createAndJoinRoomsWithAPasswordAndACode() {
        val bob = account("own")
        val alice = account("vis")
        room(bob, "Plaza ${bob.username}")
        room(bob, "Vault ${bob.username}", "vault-pw")
        // This room is kept so its inviteCode can be read from the create response.
        val coded = room(bob, "Coded ${bob.username}")
        val screen = signIn(alice)
        // The connect setup's own refresh lists the rooms first; a refresh started after the
        // create's own would drop its result, and the create would not join.
        screen.await("Plaza ${bob.username}")
        // A new room with a password; its host is let in.
        screen.click("Create room")
        screen.type("Room name", "Studio ${alice.username}")
        screen.type("Room password", "studio-pw")
        screen.click("Create room")
        // Waiting for joining to clear as well keeps the next click from landing in the middle of
        // a join.
        screen.waitUntil("in the new room") { current()?.name == "Studio ${alice.username}" && !app.rooms.state.value.joining }
        // When the join lands while the dialog is still closing, the list marks the room instead.
        val open = "Open Studio ${alice.username}"
        screen.waitUntil("the room or its entry") { screen.shows("In the room") || screen.views().any { it.contentDescription?.toString() == open } }
        // Only opens the room from the list when the room screen did not already appear.
        if (!screen.shows("In the room")) screen.click(open)
        screen.await("In the room")
        // An open room, leaving the current one.
        screen.click("Back to rooms")
        screen.click("Open Plaza ${bob.username}")
        screen.click("Join Plaza ${bob.username}")
        screen.waitUntil("in the open room") { current()?.name == "Plaza ${bob.username}" && !app.rooms.state.value.joining }
        // A password room: a wrong password is refused, the right one lets you in.
        screen.click("Back to rooms")
        screen.click("Open Vault ${bob.username}")
        screen.click("Join Vault ${bob.username}")
        screen.type("Room password", "wrong")
        screen.click("Join room")
        screen.await("Incorrect room password.")
        screen.click("Back to rooms")
        screen.click("Open Vault ${bob.username}")
        screen.click("Join Vault ${bob.username}")
        screen.type("Room password", "vault-pw")
        screen.click("Join room")
        screen.waitUntil("in the password room") { current()?.name == "Vault ${bob.username}" && !app.rooms.state.value.joining }
        // A room by its code; a malformed code is refused first.
        screen.click("Back to rooms")
        screen.click("Join with code")
        // A code the app turns away with the message below, before any join is attempted.
        screen.type("Room code", "IO01")
        screen.click("Join room")
        screen.await("That room code is not valid.")
        // setText replaces the rejected code in the same field.
        screen.type("Room code", coded.getString("inviteCode"))
        screen.click("Join room")
        screen.waitUntil("in the coded room") { current()?.name == "Coded ${bob.username}" && !app.rooms.state.value.joining }
        screen.waitUntil("the room's code") { screen.showsContaining("Code ${coded.getString("inviteCode")}") }
    }

    @Test
    fun chatInTheRoom() {
        val alice = account("cha")
        val bob = account("tal")
        val hall = room(bob, "Chat ${bob.username}")
        val screen = signIn(alice)
        val other = member(bob, hall.getString("id"))
        // The member joins over its own connection with an empty password.
        run { other.join(other.state.value.rooms.single { it.id == hall.getString("id") }, "", false) }
        screen.click("Open Chat ${bob.username}")
        // Two participants means both the app's user and the member; the member's own current room
        // must also be set.
        screen.waitUntil("both in the room") { current()?.participants?.size == 2 && other.state.value.current != null }
        // Typing shows on the other side; sending clears the field.
        screen.type("Message", "Hello room")
        // Typing alone, with no send, must show the app's user in the member's typing list.
        screen.waitUntil("the other sees typing") { other.state.value.typing == listOf(alice.username) }
        screen.click("Send message")
        screen.waitUntil("the message arrives") { other.state.value.messages.any { it.text == "Hello room" && it.userId == alice.userId } }
        // Sending must leave the Message field empty.
        assertEquals("", screen.field("Message").text.toString())
        other.setTyping(true)
        screen.await("${bob.username} is typing")
        // send is asserted to report true before the app is expected to show the text.
        assertTrue(run { other.send("Hi ${alice.username}") })
        screen.await("Hi ${alice.username}")
        // Kept so the reply and the reaction can be matched to this message by id.
        val answer = app.rooms.state.value.messages.single { it.text == "Hi ${alice.username}" }
        // A reply to the answer, from its actions.
        screen.click("Actions for message from ${bob.username}")
        screen.click("Reply")
        screen.await("Replying to ${bob.username}")
        screen.type("Message", "Welcome")
        screen.click("Send message")
        // The reply counts only if it carries the answer's id as its reply target.
        screen.waitUntil("the reply arrives") { other.state.value.messages.any { it.text == "Welcome" && it.reply?.id == answer.id } }
        assertFalse(screen.shows("Replying to ${bob.username}"))
        // A reaction from the actions, taken back from its chip.
        screen.click("Actions for message from ${bob.username}")
        screen.click("React with Heart")
        screen.waitUntil("the reaction arrives") { other.state.value.messages.single { it.id == answer.id }.reactions.singleOrNull()?.count == 1 }
        // The chip's description names the emoji, the count and that this user chose it; clicking
        // it takes the reaction back.
        screen.click("Heart: 1, selected")
        screen.waitUntil("the reaction is gone") { other.state.value.messages.single { it.id == answer.id }.reactions.isEmpty() }
        // Clears the member repository's account so it does not outlive the test.
        other.setAccount(null, AccountRealtimeMode.APP)
    }

    @Test
    fun attachAFileAndDeleteIt() {
        val alice = account("fil")
        room(alice, "Files ${alice.username}")
        val screen = signIn(alice)
        screen.click("Open Files ${alice.username}")
        // Attaching also waits for conversationEpoch to be set on the app's room repository, not
        // only for the join.
        screen.waitUntil("in the room") { current() != null && !app.rooms.state.value.joining && app.rooms.conversationEpoch != null }
        // The document picker answers with a file of its own.
        val file = Uri.parse("content://ir.alrelix.test/notes.txt")
        // Reading this content URI now yields the bytes of "room notes", as a real document
        // provider would.
        shadowOf(app.contentResolver).registerInputStreamSupplier(file) { ByteArrayInputStream("room notes".toByteArray()) }
        screen.click("Attach a file")
        // The picker is never shown; its intent is captured, and receiveResult hands back
        // RESULT_OK with the file's URI as if it had been chosen.
        val picker = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        screen.click("Send attachment")
        screen.waitUntil("the file in the chat") { app.rooms.state.value.messages.any { it.attachment != null && it.userId == alice.userId } }
        screen.click("Actions for message from ${alice.username}")
        screen.click("Delete attachment")
        screen.await("Delete this attachment?")
        screen.click("Delete")
        screen.await("Attachment removed")
        // The chat holds only this message, now marked as having its attachment removed.
        assertTrue(app.rooms.state.value.messages.single().attachmentRemoved)
    }

    @Test
    fun inviteAFriendToTheRoom() {
        val alice = account("inv")
        val bob = account("fri")
        // The friendship is made over HTTP: alice adds bob and bob accepts, each expected to
        // answer 200.
        assertEquals(200, server.call("POST", "/api/friends/${bob.userId}/add", JSONObject(), alice.token).first)
        assertEquals(200, server.call("POST", "/api/friends/${alice.userId}/accept", JSONObject(), bob.token).first)
        room(alice, "Party ${alice.username}")
        val screen = signIn(alice)
        screen.click("Open Party ${alice.username}")
        screen.waitUntil("in the room") { current() != null && !app.rooms.state.value.joining }
        screen.click("Room options")
        screen.click("Invite friends")
        screen.click("Invite ${bob.username}")
        screen.await("Invited")
        // The invite arrives as a direct message, so bob's view of that conversation is read back
        // from the server.
        val messages = server.call("GET", "/api/dm/${alice.userId}/messages", token = bob.token).second.getJSONArray("messages")
        // Only the opening line of the newest message is checked, up to its newline.
        assertTrue(messages.getJSONObject(messages.length() - 1).getString("text").startsWith("Join me in Party ${alice.username}\n"))
    }

    @Test
    fun moderateAMember() {
        val alice = account("mod")
        val bob = account("mem")
        room(alice, "Stage ${alice.username}", "stage-pw")
        val screen = signIn(alice)
        screen.click("Open Stage ${alice.username}")
        // Opening a password room asks for the password, even for its owner.
        screen.type("Room password", "stage-pw")
        screen.click("Join room")
        screen.waitUntil("in the room") { current() != null && !app.rooms.state.value.joining }
        val stage = current()!!
        val other = member(bob, stage.id)
        fun bobIn() = current()?.participants?.firstOrNull { it.id == bob.userId }
        // Used twice, because removal takes the member out and making them host needs them back in
        // the room.
        fun bobJoins() {
            run { other.join(other.state.value.rooms.single { it.id == stage.id }, "stage-pw", false) }
            screen.waitUntil("the member in the room") { bobIn() != null && other.state.value.current?.id == stage.id }
        }
        bobJoins()
        // Opens the member's menu, picks the action, and confirms it in a dialog titled with the
        // action and the name. The second click hits the dialog's button because Screen.roots
        // searches shown dialogs before the activity.
        fun moderate(label: String, done: () -> Boolean) {
            screen.click("Manage ${bob.username}")
            screen.click(label)
            screen.await("$label: ${bob.username}?")
            screen.click(label)
            screen.waitUntil(label, condition = done)
        }
        // A moderator mute shows up in the room's moderatorMuted set rather than on the
        // participant.
        moderate("Mute") { bob.userId in current()!!.moderatorMuted }
        moderate("Make DJ") { bobIn()?.roomRole == "dj" }
        moderate("Remove DJ") { bobIn()?.roomRole == "member" }
        // Removal is done only when the member is gone from the app's list and from their own
        // repository.
        moderate("Remove from room") { bobIn() == null && other.state.value.current == null }
        bobJoins()
        moderate("Make host") { current()!!.hostId == bob.userId }
        other.setAccount(null, AccountRealtimeMode.APP)
    }

    @Test
    fun leaveTheRoom() {
        val alice = account("lea")
        room(alice, "Hall ${alice.username}")
        val screen = signIn(alice)
        screen.click("Open Hall ${alice.username}")
        screen.waitUntil("in the room") { current() != null && !app.rooms.state.value.joining }
        screen.click("Room options")
        screen.click("Leave room")
        screen.click("Leave")
        screen.await("Create room")
        // Returning to the rooms tab must also clear the current room in state.
        assertEquals(null, current())
        // The server frees the seat on its own schedule, so the lobby is polled until the room's
        // participantCount reaches 0.
        screen.waitUntil("the server lets the seat go") {
            server.call("GET", "/api/lobby", token = alice.token).second.getJSONArray("rooms").let { rooms ->
                (0 until rooms.length()).map { rooms.getJSONObject(it) }.single { it.getString("name") == "Hall ${alice.username}" }.getInt("participantCount") == 0
            }
        }
    }
}
