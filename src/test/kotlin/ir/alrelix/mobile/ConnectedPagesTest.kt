/*
 * Robolectric tests that drive ConnectedActivity's feed, You, group, call and room pages against
 * one TestServer, which is started once for the class and stopped after every test has run. Each
 * test registers its own accounts, so users and posts from other tests never meet. The test signs
 * in through signIn and then works the page by its visible labels. It checks the result in three
 * ways: in the app's state flows, in the intents the activity started, which it reads from
 * Robolectric's shadow, or by asking the server directly over HTTP. Screens opened for a result
 * are built by hand from the started intent, and their result is fed back with receiveResult.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.content.Intent
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.media.StreamPresence
import ir.alrelix.mobile.model.PublicUser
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

/** The feed, you, profile, group, call and room-activity parts of ConnectedActivity, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class ConnectedPagesTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Getters rather than stored values, so each use reads the current Robolectric application and
     * builds a fresh Accounts helper on the shared server.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication
    private val accounts get() = Accounts(server)

    /** Signs [user] in through app.account, then opens the launcher on the rooms tab with its socket. */
    private fun signIn(user: SessionRecord): Screen {
        // The account is signed in before the activity is built, so setup() finds a session
        // already present and goes to the rooms tab rather than the sign-in form.
        accounts.signIn(user)
        val screen = Screen(Robolectric.buildActivity(ConnectedActivity::class.java).setup().get())
        screen.await("Create room")
        // "Create room" appearing on screen does not mean the realtime link is up, so the helper
        // also waits on rooms.state's connected flag; later steps depend on socket events.
        screen.waitUntil("rooms connected") { app.rooms.state.value.connected }
        return screen
    }

    /**
     * Screen holds a plain activity, and this cast gives tests access to ConnectedActivity members
     * such as screenKey and openThread.
     */
    private val Screen.connected get() = activity as ConnectedActivity

    @Test
    fun feedTabsOlderPostsNewPostsAndAProfile() {
        val alice = accounts.register("fa")
        val bob = accounts.register("fb")
        accounts.befriend(alice, bob)
        (1..22).forEach { accounts.post(bob, "Note $it of ${bob.username}") }
        accounts.post(bob, "Hello from ${bob.username}", visibility = "public")
        val screen = signIn(alice)
        screen.click("Feed")
        screen.await("Hello from ${bob.username}")
        assertFalse(screen.shows("Note 22 of ${bob.username}"))

        // Friends' posts come 20 at a time, newest first.
        screen.click("Friends")
        // With 22 notes and pages of 20, newest first, the first page cannot reach Note 2, so Note
        // 1 only appears after "Load older posts" asks for the next page.
        screen.await("Note 22 of ${bob.username}")
        assertFalse(screen.shows("Note 2 of ${bob.username}"))
        screen.click("Load older posts")
        screen.await("Note 1 of ${bob.username}")

        // A post made meanwhile is announced, and shows once asked for.
        accounts.post(bob, "Fresh from ${bob.username}")
        screen.click("Show new posts")
        screen.await("Fresh from ${bob.username}")

        // The author's profile opens for a result; its Message command hands back the peer.
        screen.click("View profile of ${bob.username}")
        // The profile is started for a result, so it appears in nextStartedActivityForResult,
        // whose intent must carry the viewer as actorId and the author as userId.
        val opened = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(ProfileActivity::class.java.name, opened.intent.component?.className)
        assertEquals(listOf(alice.userId, bob.userId), listOf(opened.intent.getStringExtra("actorId"), opened.intent.getStringExtra("userId")))
        val profile = Screen(Robolectric.buildActivity(ProfileActivity::class.java, opened.intent).setup().get())
        profile.click("Message")
        assertTrue(profile.activity.isFinishing)
        val result = shadowOf(profile.activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(bob.userId, PublicUser.parse(JSONObject(result.resultIntent.getStringExtra("peer")!!)).id)
        // Robolectric does not route results by itself, so the profile's result intent is handed
        // back to the launcher. The launcher must then move to the "thread:<bob id>" screen with
        // Bob as the social peer.
        shadowOf(screen.activity).receiveResult(opened.intent, result.resultCode, result.resultIntent)
        screen.waitUntil("the thread with bob") { screen.connected.screenKey == "thread:${bob.userId}" && app.social.state.value.peer?.id == bob.userId }
    }

    @Test
    fun youShowsYourProfileAndSetsYourOnlineStatus() {
        val alice = accounts.register("you")
        val screen = signIn(alice)
        screen.click("You")
        screen.await("Signed in as @${alice.username}")
        // The profile, its history and its posts load one after the other; each redraws the page.
        screen.await("No posts to show")
        screen.await("Less than 1m")
        screen.click("Change online status")
        screen.click("Set status to Busy")
        // The check needs both things: the stored preference becomes "busy", and the separate busy
        // flag stays false.
        screen.waitUntil("busy") { app.presence.state.value.preference == "busy" && !app.presence.state.value.busy }
        screen.await("Busy")
        // The server's /api/auth/me confirms the preference was saved as well as shown.
        assertEquals("busy", server.call("GET", "/api/auth/me", token = alice.token).second.getString("presencePreference"))
        screen.click(screen.activity.getString(R.string.settings_title))
        assertEquals(SettingsActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity.component?.className)
    }

    @Test
    fun aGroupIsMadeWithTwoFriends() {
        val alice = accounts.register("ga")
        val bob = accounts.register("gb")
        val carol = accounts.register("gc")
        accounts.befriend(alice, bob)
        accounts.befriend(alice, carol)
        val screen = signIn(alice)
        screen.click("Messages")
        screen.click("New group")
        screen.await("Group name")
        screen.type("Group name", "Weekend")
        screen.click(bob.username)
        // The chosen count is checked after Bob alone, as "1 friend chosen", before Carol is
        // added.
        screen.waitUntil("one chosen") { screen.showsContaining("1 friend chosen") }
        screen.click(carol.username)
        screen.click("Create group")
        // The group is created asynchronously, so the test waits for any started activity before
        // taking it.
        screen.waitUntil("the group opened") { shadowOf(screen.activity).peekNextStartedActivity() != null }
        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(GroupActivity::class.java.name, opened.component?.className)
        // Alice is newly registered, so the first group the server lists for her is the one just
        // made; its id must match the intent's groupId.
        val groups = server.call("GET", "/api/message-groups", token = alice.token).second.getJSONArray("groups")
        val group = groups.getJSONObject(0)
        assertEquals(listOf("Weekend", group.getString("id")), listOf(group.getString("name"), opened.getStringExtra("groupId")))
        assertEquals(alice.userId, opened.getStringExtra("actorId"))
    }

    @Test
    fun aDirectVoiceCallIsAnsweredAndEnded() {
        val alice = accounts.register("ca")
        val bob = accounts.register("cb")
        accounts.befriend(alice, bob)
        val screen = signIn(alice)
        // The thread is opened directly with a PublicUser built from Bob's record, so the friends
        // list does not have to be clicked through.
        screen.connected.openThread(PublicUser(bob.userId, bob.username, bob.username, "", null))
        screen.waitUntil("the thread") { app.social.state.value.peer?.id == bob.userId }
        screen.click("Voice call")
        screen.await("Calling")
        // This is the outgoing call the page just placed; its id is used to accept it as Bob
        // through the server.
        val call = app.directCalls.state.value.call!!
        // Bob answers from another device.
        assertEquals(200, server.call("POST", "/api/calls/dm/${call.id}/accept", JSONObject(), bob.token).first)
        // After the accept, the call may still be connecting, so either state counts as answered.
        screen.waitUntil("answered") { app.directCalls.state.value.call?.state in setOf("connecting", "active") }
        screen.click("End call")
        // Ending must clear both the call and the media grant; a leftover grant would keep voice
        // bound.
        screen.waitUntil("ended") { app.directCalls.state.value.call == null && app.mediaGrant.value == null }
        assertFalse(screen.shows("End call"))
        // The server's own record confirms that Bob no longer has an active call.
        assertTrue(server.call("GET", "/api/calls/dm/active", token = bob.token).second.isNull("call"))
    }

    @Test
    fun roomOptionsOpenMusicAndGamesAndStreamsAreWatched() {
        val alice = accounts.register("ra")
        val bob = accounts.register("rb")
        val screen = signIn(alice)
        screen.click("Create room")
        screen.type("Room name", "Jam ${alice.username}")
        screen.type("Room password", "jam-pw")
        screen.click("Create room")
        // The test waits until the room is current, no join is still pending, and a media grant
        // exists, because the room options act on a room whose join has finished.
        screen.waitUntil("in the room") { app.rooms.state.value.current?.name == "Jam ${alice.username}" && !app.rooms.state.value.joining && app.mediaGrant.value != null }
        val room = app.rooms.state.value.current!!
        // Each label must start RoomActivitiesActivity with the actor, the room id and that
        // label's tab key ("music" or "games").
        for ((label, tab) in listOf("Music" to "music", "Games" to "games")) {
            screen.click("Room options")
            screen.click(label)
            val opened: Intent = shadowOf(screen.activity).nextStartedActivity
            assertEquals("ir.alrelix.mobile.RoomActivitiesActivity", opened.component?.className)
            assertEquals(listOf(alice.userId, room.id, tab), listOf("actorId", "roomId", "tab").map { opened.getStringExtra(it) })
        }

        // Bob joins from another device; the call's engine reports both screens, Bob's camera and Bob watching.
        val other = accounts.anotherPhone(bob, room.id)
        // The second phone joins with the room's password; accounts.run runs the suspend join and
        // returns its result.
        accounts.run { other.join(other.state.value.rooms.single { it.id == room.id }, "jam-pw", false) }
        screen.waitUntil("bob in the room") { app.rooms.state.value.current?.participants?.any { it.id == bob.userId } == true }
        val screens = setOf(alice.userId, bob.userId)
        // The call state is replaced by hand with a connected call. Both users share screens, Bob
        // has his camera on, and Bob is listed as watching Alice's screen, which gives the camera
        // and viewer controls something to show.
        app.mutableCall.value = app.callState.value.copy(status = "connected", streams = StreamPresence(screens, cameras = setOf(bob.userId), viewers = mapOf(alice.userId to setOf(bob.userId)), reported = setOf(bob.userId)))
        screen.click("Watch ${bob.username}'s camera")
        assertEquals(VideoActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity.component?.className)
        screen.click("Who is watching your screen")
        screen.await("Watching")
        screen.click("View profile of ${bob.username}")
        assertEquals(bob.userId, shadowOf(screen.activity).nextStartedActivityForResult.intent.getStringExtra("userId"))
        // The second phone's session is cleared so that its socket does not outlast the test.
        other.setAccount(null, AccountRealtimeMode.APP)
    }
}
