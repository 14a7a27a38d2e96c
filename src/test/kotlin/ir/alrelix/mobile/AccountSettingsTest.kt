/*
 * Robolectric tests of AccountSettingsActivity pages, run against one TestServer that is started
 * before all tests in the class and stopped after them. Each test signs the app in as a fresh
 * account and opens a page by its "page" extra. It drives the page through Screen by visible
 * labels or descriptions. It then checks the result by calling the server's HTTP API directly with
 * session tokens. Accounts made with httpAccount exist only on the server side and never sign the
 * app in.
 */
package ir.alrelix.mobile

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.RoomLibrary
import ir.alrelix.mobile.notifications.BackgroundNotificationService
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

@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    companion object {
        /**
         * Set in start before any test runs and shared by every test, so each test makes its own
         * accounts to avoid clashing state.
         */
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer("RESEND_COOLDOWN_SECONDS" to "1") }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication

    /**
     * setup() takes the activity through create, start and resume before Screen wraps it, so the
     * requested page is already showing.
     */
    private fun page(name: String) = Screen(
        Robolectric.buildActivity(AccountSettingsActivity::class.java, Intent(app, AccountSettingsActivity::class.java).putExtra("page", name)).setup().get()
    )

    /** An account that only the server side of a test uses. */
    private fun httpAccount(prefix: String): SessionRecord {
        // The suffix is nanoTime modulo 1_000_000, so "room" may become "room482913"; names vary
        // between calls but are not checked for uniqueness.
        val name = "$prefix${System.nanoTime() % 1_000_000}"
        // Only the body of the (status, body) pair is used; a failed registration shows up as a
        // JSON error on getString rather than a status assertion.
        val body = server.call("POST", "/api/auth/register", JSONObject().put("username", name).put("nickname", name).put("password", "Secret123x").put("regCode", "WELCOME")).second
        return SessionRecord(body.getString("token"), body.getString("userId"), body.getString("username"))
    }

    /**
     * Returns the server's (status, body) pair; the default password is the one every account here
     * registers with.
     */
    private fun login(username: String, password: String = "Secret123x") =
        server.call("POST", "/api/auth/login", JSONObject().put("username", username).put("password", password))

    @Test
    fun verifyARecoveryEmailThenChangeThePassword() {
        val me = signIn(server, "mail")
        val email = "${me.username}@example.com"
        val screen = page("security")
        screen.type("Email address", email)
        screen.click("Send verification code")
        // Polls the server's record of mail to that address until a message with a code field
        // exists; the next line reads the same message again for the code.
        screen.waitUntil("the code is mailed") { server.mailTo(email)?.has("code") == true }
        screen.type("Email verification code", server.mailTo(email)!!.getString("code"))
        screen.click("Verify email")
        screen.await("Verified. Email replacement requires Support.")
        screen.type("Current password", "Secret123x")
        screen.type("New password", "Changed123x")
        screen.type("Confirm new password", "Changed123x")
        screen.click("Change password")
        screen.click("Confirm")
        screen.await("Password changed. Other devices were signed out; this session remains active.")
        // The verified address now asks for an emailed code at sign-in, with the new password only.
        assertEquals(202, login(me.username, "Changed123x").first)
        // The old password is refused once the change succeeds.
        assertEquals(401, login(me.username).first)
    }

    @Test
    fun signedInDevicesSignOutOneThenTheOthers() {
        val me = signIn(server, "dev")
        // A second server session for the same user, made by HTTP login; its token must be
        // rejected at the end.
        val other = login(me.username).second.getString("token")
        val screen = page("devices")
        screen.await("Zand for Android")
        // Registering over HTTP left one session and logging in another: both are OkHttp.
        screen.click("Sign out OkHttp")
        screen.click("Confirm")
        screen.await("Device signed out.")
        // The page showed three sessions: the app's and two OkHttp ones. After one OkHttp session
        // is signed out, 3 - 1 = 2 remain.
        val remaining = server.call("GET", "/api/sessions", token = me.token).second.getJSONArray("sessions").length()
        assertEquals(2, remaining)
        // This session starts after the page loaded, so the page is refreshed before the remaining
        // sessions are signed out.
        val third = login(me.username).second.getString("token")
        screen.click("Refresh account")
        screen.await("Sign out other devices")
        screen.click("Sign out other devices")
        screen.click("Confirm")
        screen.await("Other devices were signed out.")
        assertEquals(401, server.call("GET", "/api/auth/me", token = other).first)
        assertEquals(401, server.call("GET", "/api/auth/me", token = third).first)
        // Signing out other devices leaves the app's own token valid.
        assertEquals(200, server.call("GET", "/api/auth/me", token = me.token).first)
    }

    @Test
    fun notificationPreferencesPauseAndSavedRoomsImport() {
        // The room's owner is a separate HTTP-only account, so the signed-in user holds it only
        // through the phone's saved list.
        val owner = httpAccount("room")
        val roomId = server.call("POST", "/api/rooms", JSONObject().put("name", "Old haunt").put("password", "pw123456"), owner.token).second.getString("roomId")
        // This phone kept the room from before account sync; it is offered for import.
        val me = signIn(server, "alert") { userId -> app.libraryStore.save(userId, RoomLibrary(saved = setOf(roomId))) }
        val screen = page("alerts")
        screen.await("Notification preferences synced")
        screen.click("Messages")
        screen.waitUntil("messages off on the server") { !preferences(me).getBoolean("messagesEnabled") }
        screen.click("Pause alerts for one hour")
        screen.waitUntil("paused") { !preferences(me).isNull("mutedUntil") }
        screen.await("Resume account alerts")
        // This toggle is checked against app.callAlerts on the device, not against the server's
        // preferences.
        screen.click("Incoming call alerts on this phone")
        assertFalse(app.callAlerts.get(me.userId).incoming)
        screen.click("Import 1 saved rooms from this phone")
        screen.click("Confirm")
        screen.waitUntil("the room saved on the account") {
            server.call("GET", "/api/account/saved-rooms", token = me.token).second.getJSONArray("entries").let { it.length() == 1 && it.getJSONObject(0).getString("roomId") == roomId }
        }
        // After a confirmed import, the phone's older saved set for this user is empty.
        assertTrue(app.libraryStore.legacySaved(me.userId).isEmpty())
    }

    private fun preferences(me: SessionRecord) =
        server.call("GET", "/api/notification-preferences", token = me.token).second.getJSONObject("preferences")

    @Test
    fun backgroundNotificationsReceiveAMessageAndStop() {
        // Posting notifications needs this permission; without it no message notification could
        // appear.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val friend = httpAccount("pal")
        val me = signIn(server, "bg")
        assertEquals(200, server.call("POST", "/api/friends/${friend.userId}/add", JSONObject(), me.token).first)
        assertEquals(200, server.call("POST", "/api/friends/${me.userId}/accept", JSONObject(), friend.token).first)
        // The controller is kept so the test can later pause and stop the activity, moving the app
        // to the background.
        val controller = Robolectric.buildActivity(AccountSettingsActivity::class.java, Intent(app, AccountSettingsActivity::class.java).putExtra("page", "alerts")).setup()
        val screen = Screen(controller.get())
        screen.click("Background notifications on this phone")
        screen.click("Confirm")
        // Robolectric records a started service but does not run it, so the test builds the
        // service from that intent and delivers the start command itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundNotificationService::class.java.name, started.component!!.className)
        Robolectric.buildService(BackgroundNotificationService::class.java, started).create().startCommand(0, 1)
        screen.waitUntil("the background connection runs") { app.backgroundNotifications.state.value.running }
        // The app goes to the background; the friend writes.
        controller.pause().stop()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(200, server.call("POST", "/api/dm/${me.userId}/message", JSONObject().put("text", "Are you there?").put("clientId", "c-1"), friend.token).first)
        // A notification on the messages channel shows the friend's message reached the device.
        screen.waitUntil("a message notification") { notifications.allNotifications.any { it.channelId == "zand_messages_v1" } }
        // Stop, from the background connection's own notification.
        val ongoing = notifications.allNotifications.first { it.channelId == "zand_background_notifications_v1" }
        // Fires the Stop action's PendingIntent from the ongoing background notification; the
        // service must then report not running and disabled for the user.
        ongoing.actions.first { it.title == "Stop" }.actionIntent.send()
        screen.waitUntil("stopped") { !app.backgroundNotifications.enabled(me.userId) }
        assertFalse(app.backgroundNotifications.state.value.running)
    }
}
