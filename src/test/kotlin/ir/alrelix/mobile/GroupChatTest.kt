/*
 * Robolectric tests that drive GroupActivity and the app's group repository against one
 * TestServer, which is started before the class's tests and stopped after them. Each test calls
 * friends() for three mutually befriended accounts, with only the first signed in on the app, so
 * the app acts for that user while the other two act only over HTTP. State is seeded with group()
 * and say() through server.call, the screen is opened with open() and driven through Screen, and
 * results are checked by reading the server back with another member's token.
 */
package ir.alrelix.mobile

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import ir.alrelix.mobile.data.SessionRecord
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.count
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take

/** GroupActivity against stubs/server: three friends made over HTTP, the first signed in on the app. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Read on every access and cast to the app's own Application class, whose repositories and
     * scope the tests use directly.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication
    /**
     * Built on first use in each test instance, from the class-wide server that start() has
     * already assigned.
     */
    private val accounts by lazy { Accounts(server) }

    /**
     * Returns the three records in the order ann, ben, cat, so callers can destructure them by
     * position; every pair is befriended so that any of them can add the others to a group.
     */
    private fun friends(): List<SessionRecord> {
        val people = listOf(accounts.register("ann"), accounts.register("ben"), accounts.register("cat"))
        accounts.befriend(people[0], people[1])
        accounts.befriend(people[0], people[2])
        accounts.befriend(people[1], people[2])
        // The first record is replaced by what signIn returns, so callers hold the signed-in
        // record for the app's user.
        return listOf(accounts.signIn(people[0])) + people.drop(1)
    }

    /** A group made over HTTP by its owner; its id. */
    private fun group(owner: SessionRecord, vararg members: SessionRecord): String {
        // Only the listed members go in memberIds, and the owner comes from the token: group(ben,
        // ann, cat) gives three members, as viewMembersAndLeave checks.
        val body = JSONObject().put("name", "Weekend plans").put("memberIds", JSONArray(members.map { it.userId }))
        // server.call gives back the HTTP status and the parsed JSON body; anything but 200 fails
        // the test here rather than later.
        val (status, response) = server.call("POST", "/api/message-groups", body, owner.token)
        assertEquals(200, status)
        return response.getJSONObject("group").getString("id")
    }

    /**
     * Posts as [from] and returns the new message's id, which reactToMessages needs for the
     * reactions endpoint.
     */
    private fun say(group: String, from: SessionRecord, text: String): String {
        val (status, response) = server.call("POST", "/api/message-groups/$group/messages", JSONObject().put("text", text), from.token)
        assertEquals(200, status)
        return response.getJSONObject("message").getString("id")
    }

    /** The group screen, started with the extras ConnectedActivity.openGroup puts in. */
    private fun open(actor: SessionRecord, group: String): Pair<ActivityController<GroupActivity>, Screen> {
        // setup() takes the activity through create, start and resume, so the screen is live and
        // loading when this returns.
        val intent = Intent(app, GroupActivity::class.java).putExtra("actorId", actor.userId).putExtra("groupId", group)
        val controller = Robolectric.buildActivity(GroupActivity::class.java, intent).setup()
        return controller to Screen(controller.get())
    }

    @Test
    fun createAGroupWithFriends() {
        // Ann is signed in on the app, so the repository's create call below runs as Ann and makes
        // her the owner.
        val (ann, ben, cat) = friends()
        // The repository ConnectedActivity's new-group dialog submits to (ConnectedPagesTest drives the dialog).
        val id = accounts.run { app.groups.create("Weekend plans", listOf(ben.userId, cat.userId)) }
        // create yields a nullable id; null would mean the repository reported a failure.
        assertNotNull(id)
        // single() also proves the repository holds no other group after the create.
        val made = app.groups.state.value.groups.single()
        assertEquals(listOf(id, "Weekend plans", ann.userId), listOf(made.id, made.name, made.owner))
        assertEquals(setOf(ann.userId, ben.userId, cat.userId), made.members.map { it.id }.toSet())
        val (_, screen) = open(ann, id!!)
        screen.await("Weekend plans")
        screen.await("3 members")
        screen.await("No messages yet. Say hello to the group.")
        // Ben's accounts are fresh, so the only group in his list must be the one Ann just made.
        assertEquals(id, server.call("GET", "/api/message-groups", token = ben.token).second.getJSONArray("groups").getJSONObject(0).getString("id"))
    }

    @Test
    fun openReadSearchAndLoadOlder() {
        val (ann, ben, cat) = friends()
        // Ben owns the group and Ann is only a member, so the screen is shown from a non-owner's
        // side.
        val id = group(ben, ann, cat)
        // The screen adds pushed messages to the page it loads, so it opens once all 55 have reached the app.
        val pushed = app.scope.async { app.rooms.events.filter { it.name == "group:message" }.take(55).count() }
        (1..55).forEach { say(id, if (it % 2 == 0) ben else cat, "Note $it") }
        // Blocks until the async counter has seen all 55 pushed events; opening earlier could mix
        // a loaded page with pushes still arriving.
        accounts.run { pushed.await() }
        val (_, screen) = open(ann, id)
        // Note 55 is the newest message, so it proves the first page has loaded.
        screen.await("Note 55")
        // A page holds the newest 50.
        assertFalse(screen.shows("Note 5"))
        screen.click("Load older messages")
        // Note 1 is the oldest message, so one press loads the older remainder.
        screen.await("Note 1")

        screen.click("Search messages")
        // The query is lower case while the texts start with a capital, so the search is expected
        // to ignore case; it matches Note 5 and Note 50 to Note 55.
        screen.type("Search text", "note 5")
        screen.click("Search")
        screen.await("Messages matching “note 5”")
        // Note 4 does not match, so its disappearance shows that the result list has replaced the
        // thread.
        screen.waitUntil("only matches") { !screen.shows("Note 4") }
        assertTrue(listOf("Note 5", "Note 50", "Note 55").all(screen::shows))
        screen.click("Clear search")
        // Note 40 is in the newest page but not in the results, so it shows the full thread is
        // back.
        screen.await("Note 40")
    }

    @Test
    fun sendDeleteAndReceive() {
        val (ann, ben, cat) = friends()
        val id = group(ben, ann, cat)
        // The controller is kept so that the screen can be paused and resumed later to leave the
        // group and come back.
        val (controller, screen) = open(ann, id)
        screen.await("No messages yet. Say hello to the group.")
        screen.type("Message the group", "Hello everyone")
        screen.click("Send message")
        screen.await("Hello everyone")
        screen.waitUntil("the composer cleared") { screen.field("Message the group").text.isEmpty() }
        // Read as Ben, to show the message was stored for the group and not only shown locally.
        val stored = server.call("GET", "/api/message-groups/$id", token = ben.token).second.getJSONArray("messages")
        assertEquals("Hello everyone", stored.getJSONObject(0).getString("text"))

        screen.click("Message actions: Hello everyone")
        screen.click("Delete message")
        // The first click opens the confirmation; this one confirms it.
        screen.click("Delete")
        screen.waitUntil("the message gone") { !screen.shows("Hello everyone") }
        // The delete removed the message on the server, not just from Ann's view.
        assertEquals(0, server.call("GET", "/api/message-groups/$id", token = ben.token).second.getJSONArray("messages").length())

        // Ben's message arrives while the group is on screen: shown, and no notice for it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The zero-notice check below proves the open screen suppresses alerts only once message
        // alerts are on; without this wait it could pass because alerts were still off.
        screen.waitUntil("message alerts synced") { app.accountSync.state.value.alerts(ann.userId, "messagesEnabled") }
        say(id, ben, "Live from Ben")
        screen.await("Live from Ben")
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(0, notices.allNotifications.size)
        // Once the screen is left, Cat's message comes as a notification (previews are off by
        // default); coming back to the group shows it and clears the notice.
        controller.pause()
        say(id, cat, "Dinner at eight")
        screen.waitUntil("the notice") { notices.allNotifications.isNotEmpty() }
        val notice = shadowOf(notices.allNotifications.single())
        // Only the fixed title and a generic text show, with no sender or message text.
        assertEquals(listOf("Zand", "New group message"), listOf(notice.contentTitle, notice.contentText))
        controller.resume()
        screen.await("Dinner at eight")
        // Resuming on the group cleared the notice that was posted while the screen was paused.
        assertEquals(0, notices.allNotifications.size)
    }

    @Test
    fun reactToMessages() {
        val (ann, ben, cat) = friends()
        val id = group(ben, ann, cat)
        // The message id is needed to read and post reactions through the API.
        val message = say(id, ben, "Who is in?")
        val (_, screen) = open(ann, id)
        screen.await("Who is in?")
        screen.click("Message actions: Who is in?")
        screen.click("React with Heart")
        screen.await("❤️ 1")
        // Reactions come back keyed by message id, each entry holding emoji, count and whether the
        // caller reacted.
        val mine = server.call("GET", "/api/message-reactions?ids=$message", token = ann.token).second
            .getJSONObject("reactions").getJSONArray(message).getJSONObject(0)
        // mine is true because the reactions are read with Ann's token.
        assertEquals(listOf("❤️", 1, true), listOf(mine.getString("emoji"), mine.getInt("count"), mine.getBoolean("mine")))
        // Cat's reaction arrives live; tapping Ann's own chip takes hers back.
        assertEquals(200, server.call("POST", "/api/message-reactions/$message", JSONObject().put("emoji", "❤️"), cat.token).first)
        screen.await("❤️ 2")
        // The chip's description shows the count and whether Ann reacted; tapping her own chip
        // removes her reaction, leaving Cat's alone, described as Heart 1.
        screen.click("Heart 2, yours")
        screen.await("❤️ 1")
        assertTrue(screen.views().any { it.contentDescription?.toString() == "Heart 1" })
    }

    @Test
    fun viewMembersAndLeave() {
        val (ann, ben, cat) = friends()
        val id = group(ben, ann, cat)
        val (_, screen) = open(ann, id)
        screen.await("Weekend plans")
        screen.click("Group members")
        // Three members: Ben the owner plus the two ids passed to group().
        screen.await("Members (3)")
        assertTrue(listOf(ann, ben, cat).all { screen.shows(it.username) })
        assertTrue(screen.shows("@${ben.username} · Owner"))
        assertTrue(screen.shows("@${ann.username} · You"))
        // This opens the confirmation dialog, whose confirm button has the same label and is
        // clicked next.
        screen.click("Leave group")
        screen.await("Leave Weekend plans?")
        screen.click("Leave group")
        screen.waitUntil("the screen closed") { screen.activity.isFinishing }
        // Once she has left, Ann's token is refused for the group.
        assertEquals(403, server.call("GET", "/api/message-groups/$id", token = ann.token).first)
        val members = server.call("GET", "/api/message-groups/$id", token = ben.token).second.getJSONObject("group").getJSONArray("members")
        // Ben and Cat remain.
        assertEquals(2, members.length())
    }

    @Test
    fun aGroupWithoutTheUserIsUnavailable() {
        val (ann, ben, cat) = friends()
        // Dan is befriended only to Ben, so that Ben can add him; Ann is left out of the group.
        val dan = accounts.register("dan").also { accounts.befriend(ben, it) }
        val id = group(ben, cat, dan)
        say(id, ben, "Not for Ann")
        val (_, screen) = open(ann, id)
        screen.await("This group is no longer available.")
        assertFalse(screen.shows("Not for Ann"))
        // The composer is disabled as well, so nothing can be sent to a group the user is not in.
        assertFalse(screen.field("Message the group").isEnabled)
    }
}
