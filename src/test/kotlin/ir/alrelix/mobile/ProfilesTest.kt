/*
 * Robolectric tests of the profile screen and of editing one's own profile images, run against one
 * test server shared by the class. profile() opens a profile as seen by a given signed-in user,
 * and results are checked both on screen and through the server's profile API. friendAction waits
 * on the social state's conversationsLoading flag so friendship taps are not sent while an earlier
 * one is running, and confirm presses the positive button of the newest dialog for actions that
 * ask first. The tests set up users, friendships, posts and room time over HTTP or through the app
 * before opening the screen, so the order of those steps matters.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

// Native graphics: profile images are decoded for their previews.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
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
     * actor is the signed-in user doing the viewing and user the profile shown; both go in as
     * string extras.
     */
    private fun profile(actor: String, user: String) =
        Screen(Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java).putExtra("actorId", actor).putExtra("userId", user)).setup().get())

    /**
     * Waits until some view carries exactly this content description; the label is quoted in the
     * wait message.
     */
    private fun Screen.awaitControl(label: String) = waitUntil("\"$label\"") { views().any { it.contentDescription?.toString() == label } }

    /** A friendship command, once the previous one has ended with its conversation refresh: a tap while one runs is ignored. */
    private fun Screen.friendAction(label: String) {
        waitUntil("the previous friend action to end") { !app.social.state.value.conversationsLoading }
        click(label)
    }

    /**
     * The latest dialog must be an AlertDialog; if none was shown the cast throws and the test
     * fails.
     */
    private fun confirm() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun viewAProfileWithItsHistoryAndPosts() {
        val friend = accounts.register("shown")
        val me = accounts.register("looker")
        accounts.befriend(friend, me)
        accounts.post(friend, "First profile post")
        accounts.post(friend, "Second profile post")
        accounts.signIn(me)
        val screen = profile(me.userId, friend.userId)
        // The username is shown with a leading @.
        screen.await("@${friend.username}")
        screen.await("Time on Zand")
        listOf("Connected", "In rooms", "Gaming", "Posts").forEach { screen.await(it) }
        screen.await("Second profile post")
        screen.await("First profile post")
        // The profile's posts open the post screen.
        screen.click("Open replies: First profile post")
        // Opening a post from the profile starts PostActivity; only the started intent is checked,
        // the screen is not built.
        assertEquals(PostActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFriendsHistoryCountsTheirRoomTimeAndTheGameTheyPlayed() {
        val friend = accounts.register("player")
        val me = accounts.register("viewer")
        accounts.befriend(friend, me)
        // The friend creates a room over HTTP with an empty password so the app can join it
        // without one.
        val room = server.call("POST", "/api/rooms", JSONObject().put("name", "Den ${friend.username}").put("password", ""), friend.token).second.getJSONObject("room").getString("id")
        // The friend, on this phone, sits in a room while playing Chess Night from Settings → Activity.
        accounts.signIn(friend)
        accounts.run { app.rooms.refresh() }
        accounts.run { app.rooms.join(app.rooms.state.value.rooms.single { it.id == room }, "", false) }
        // Waits for the app's current room, not for the join call to return.
        idleUntil("in the room") { app.rooms.state.value.current?.id == room }
        val settings = Screen(Robolectric.buildActivity(SettingsActivity::class.java).setup().get())
        settings.click("Activity")
        settings.click("Share game activity")
        settings.type("Game name", "Chess Night")
        settings.click("Share")
        // Stopping the share ends the game time; "Off" confirms the setting has changed.
        settings.click("Stop")
        settings.await("Off")
        // Leaving ends the room time before the app signs in as the viewer.
        app.rooms.leave()
        accounts.signIn(me)
        val screen = profile(me.userId, friend.userId)
        screen.await("Played games")
        // The server counted some seconds of each: more than nothing ("0m"), less than a minute.
        val row = { label: String -> (screen.views().first { it is TextView && it.text.toString() == label }.parent as ViewGroup).let { row -> (0 until row.childCount).mapNotNull { (row.getChildAt(it) as? TextView)?.text?.toString() } } }
        assertEquals(listOf("In rooms", "Less than 1m"), row("In rooms"))
        assertEquals(listOf("Gaming", "Less than 1m"), row("Gaming"))
        assertEquals(listOf("Chess Night", "Less than 1m"), row("Chess Night"))
    }

    @Test
    fun addCancelDeclineAcceptRemoveAndMessageAFriend() {
        val other = accounts.register("other")
        val me = accounts.signIn(accounts.register("asker"))
        // The friendship as the server reports it from the asker's side: "none", "sent" or
        // "friends" in this test.
        val status = { server.call("GET", "/api/users/${other.userId}/profile", null, me.token).second.getString("friendStatus") }
        // The other user sends the asker a request over HTTP; anything but 200 fails the test
        // here.
        val request = { assertEquals(200, server.call("POST", "/api/friends/${me.userId}/add", JSONObject(), other.token).first) }
        val screen = profile(me.userId, other.userId)
        // Each friendship step checks both the next button label and the server status.
        screen.friendAction("Add friend")
        screen.await("Cancel friend request")
        assertEquals("sent", status())
        screen.friendAction("Cancel friend request")
        screen.await("Add friend")
        assertEquals("none", status())

        request()
        // The request was made over HTTP, so the screen is refreshed before its accept or decline
        // button is looked for.
        screen.click("Refresh profile")
        screen.friendAction("Decline friend request")
        // Declining asks for confirmation.
        confirm()
        screen.await("Add friend")
        assertEquals("none", status())

        request()
        screen.click("Refresh profile")
        screen.friendAction("Accept friend request")
        screen.await("Remove friend")
        assertEquals("friends", status())
        screen.friendAction("Remove friend")
        // Removing asks for confirmation too.
        confirm()
        screen.await("Add friend")
        assertEquals("none", status())

        accounts.befriend(other, me)
        screen.click("Refresh profile")
        // Message closes the profile with RESULT_OK, handing back the actor and the peer as a JSON
        // string extra.
        screen.click("Message")
        val result = shadowOf(screen.activity)
        assertEquals(true, screen.activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(me.userId, result.resultIntent.getStringExtra("actorId"))
        val peer = JSONObject(result.resultIntent.getStringExtra("peer")!!)
        assertEquals(listOf(other.userId, other.username), listOf(peer.getString("userId"), peer.getString("username")))
    }

    @Test
    fun editYourPhotoBannerAndFramingAndRemoveAnImage() {
        val me = accounts.signIn(accounts.register("framer"))
        TestDocuments.install()
        // Reads the user's own profile from the server each time it is called.
        val own = { server.call("GET", "/api/users/${me.userId}/profile", null, me.token).second.getJSONObject("user") }
        val settings = Screen(Robolectric.buildActivity(AccountSettingsActivity::class.java, Intent(app, AccountSettingsActivity::class.java).putExtra("page", "profile")).setup().get())
        // Clicks the add control, takes the picker intent and answers it with a new PNG under the
        // given name.
        val pick = { label: String, name: String ->
            settings.click(label)
            val picker = shadowOf(settings.activity).nextStartedActivityForResult
            shadowOf(settings.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(TestDocuments.png(name, settings.activity)))
        }
        pick("Add profile photo", "face.png")
        settings.click("Save photo")
        settings.awaitControl("Change profile photo")
        // A saved photo is served from the profile uploads path.
        assertEquals(true, own().optString("avatarUrl").startsWith("/uploads/profile/"))

        pick("Add profile banner", "banner.png")
        settings.click("Save banner")
        settings.awaitControl("Adjust banner framing")
        assertEquals(true, own().optString("bannerUrl").startsWith("/uploads/profile/"))

        settings.click("Adjust banner framing")
        val horizontal = settings.views().filterIsInstance<SeekBar>().first { it.contentDescription == "Horizontal position" }
        // Setting progress alone reports fromUser false, so the listener is called again with
        // true, as a drag would.
        horizontal.progress = 80
        shadowOf(horizontal).onSeekBarChangeListener.onProgressChanged(horizontal, 80, true)
        settings.click("Save framing")
        // Progress 80 is stored as a horizontal position of 80.0.
        settings.waitUntil("the framing saved") { own().optDouble("bannerPositionX") == 80.0 }

        settings.click("Remove profile photo")
        settings.click("Remove image")
        settings.awaitControl("Add profile photo")
        // Passes when avatarUrl is null or empty: a null field becomes null through takeUnless and
        // then "" through orEmpty.
        assertEquals("", own().optString("avatarUrl").takeUnless { own().isNull("avatarUrl") }.orEmpty())
    }
}
