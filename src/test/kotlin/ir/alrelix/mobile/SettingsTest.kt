/*
 * Drives the settings screens under Robolectric against one test server process per class, with
 * each test signing in a fresh account through the app's own account flow before opening a screen.
 * Each test wraps an activity in Screen and clicks or types by visible label or content
 * description. It then waits for the result to show up in the server's JSON, in the app's state
 * objects or in intents that the shadowed activity recorded. idleUntil and Screen.waitUntil
 * advance the paused main looper in small steps, so coroutines launched on app.scope and UI
 * updates run between checks.
 */
package ir.alrelix.mobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.widget.SeekBar
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SessionState
import java.time.Duration
import kotlinx.coroutines.launch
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

/** Idles the paused main looper until [condition] holds. */
fun idleUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // The condition is checked before any idling, so a condition that already holds returns at
    // once; otherwise the loop runs until it holds or the wall-clock deadline (15 seconds by
    // default) passes.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // check throws IllegalStateException with the given name, so a stuck wait fails the test
        // with a readable reason instead of hanging.
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        // Each pass advances the looper's clock by 50 ms, running any tasks due by then, and then
        // sleeps 20 ms of real time so threads off the looper, such as HTTP calls to the server
        // process, can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** A new account made over HTTP, then signed in on this phone through app.account. */
fun signIn(server: TestServer, prefix: String, before: (String) -> Unit = {}): SessionRecord {
    val app = RuntimeEnvironment.getApplication() as NativeApplication
    // The nanoTime suffix, below 1,000,000, keeps usernames apart across tests that share one
    // server; for example, prefix "home" gives something like "home482913".
    val name = "$prefix${System.nanoTime() % 1_000_000}"
    // The account is registered directly with the invite code, and the 200 check makes a refused
    // registration fail here rather than later at login.
    val (status, body) = server.call("POST", "/api/auth/register", JSONObject().put("username", name).put("nickname", name).put("password", "Secret123x").put("regCode", "WELCOME"))
    assertEquals(200, status)
    // The hook gets the new userId before the app signs in, so a caller can prepare server state
    // for that user first.
    before(body.getString("userId"))
    // login is launched on the app's scope and not awaited; the idleUntil below drives the looper
    // until the state turns SIGNED_IN.
    app.scope.launch { app.account.login(name, "Secret123x") }
    idleUntil("signed in") { app.account.state.value.status == SessionState.Status.SIGNED_IN }
    return app.account.state.value.session!!
}

/**
 * Every test signs in its own account, so the tests share the class's server without sharing
 * users.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Read from Robolectric's current application on each access and cast to the app's own class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication

    /**
     * setup() takes the activity through create, start and resume before it is wrapped, so its
     * views exist when the test starts clicking.
     */
    private fun settings() = Screen(Robolectric.buildActivity(SettingsActivity::class.java).setup().get())

    /**
     * Exposes the activity's page value, the in-place sub-page name that the assertions compare to
     * "home" and the page names.
     */
    private fun SettingsActivity.page() = page

    /**
     * The first four rows open AccountSettingsActivity with a "page" extra, Voice opens the audio
     * screen and Permissions opens the system's app details, while the other rows switch pages
     * inside this activity. Search filters the rows, and a matching setting opens the page that
     * holds it.
     */
    @Test
    fun homeSearchesAndEachRowOpensItsPage() {
        signIn(server, "home")
        val screen = settings()
        val activity = screen.activity as SettingsActivity
        screen.await("Settings")
        listOf("Profile" to "profile", "Security" to "security", "Devices" to "devices", "Alerts" to "alerts").forEach { (row, page) ->
            screen.click(row)
            // nextStartedActivity takes the oldest recorded intent off the queue, so each click is
            // checked against the intent it produced.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(AccountSettingsActivity::class.java.name, started.component!!.className)
            assertEquals(page, started.getStringExtra("page"))
        }
        screen.click("Voice")
        assertEquals(AudioSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        screen.click("Permissions")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // These rows start no activity; the assertions read the page name instead, and Back must
        // return to "home" before the next row is tried.
        listOf("Privacy" to "privacy", "Activity" to "activity", "General" to "general", "Storage" to "storage", "About" to "about").forEach { (row, page) ->
            screen.click(row)
            assertEquals(page, activity.page())
            screen.click("Back")
            assertEquals("home", activity.page())
        }
        // Typing "motion" leaves only matching entries, which is why Profile is expected to be
        // gone.
        screen.type("Search settings", "motion")
        screen.await("Reduce motion")
        assertFalse(screen.shows("Profile"))
        screen.click("Reduce motion")
        assertEquals("general", activity.page())
        screen.click("Back")
        // A query that matches nothing shows the empty-result text.
        screen.type("Search settings", "zzz")
        screen.await("No results")
    }

    /**
     * Covers status audience, history tracking, history audience and clearing history. Each change
     * is saved asynchronously, so the test polls the server until the change appears rather than
     * asserting right after the click.
     */
    @Test
    fun privacyAudiencesHistoryTrackingAndClear() {
        val me = signIn(server, "priv")
        val screen = settings()
        screen.click("Privacy")
        screen.click("Who can see your status: Friends")
        screen.waitUntil("the status audience saved") {
            // The status audience is read back from the account's presenceVisibility field.
            server.call("GET", "/api/profile/account", token = me.token).second.getJSONObject("account").optString("presenceVisibility") == "friends"
        }
        screen.await("Saved")
        screen.click("Save activity history")
        screen.waitUntil("tracking off") { !preferences(me).getBoolean("tracking") }
        screen.click("Who can see history: Nobody")
        screen.waitUntil("history audience saved") { preferences(me).getString("visibility") == "nobody" }
        screen.await("Shown to: Nobody")
        // The revision is read before clearing, so the wait below can detect that it grew.
        val before = preferences(me).getLong("revision")
        screen.click("Clear history")
        // The first click opens a confirmation whose button has the same label; the second click
        // confirms.
        screen.await("Remove your saved activity history.")
        screen.click("Clear history")
        screen.waitUntil("history cleared") { preferences(me).getLong("revision") > before }
        // After clearing, the history endpoint is still expected to report itself available.
        assertEquals(true, server.call("GET", "/api/users/${me.userId}/history", token = me.token).second.getBoolean("available"))
    }

    /**
     * getJSONObject throws if the response has no preferences object, which fails the calling
     * wait.
     */
    private fun preferences(me: SessionRecord) =
        server.call("GET", "/api/profile-history/preferences", token = me.token).second.getJSONObject("preferences")

    @Test
    fun shareAPlayingActivityAndStopIt() {
        val me = signIn(server, "game")
        // The test waits for app.rooms to report connected before it opens the Activity page.
        idleUntil("realtime connected") { app.rooms.state.value.connected }
        val screen = settings()
        screen.click("Activity")
        screen.click("Share game activity")
        screen.type("Game name", "Chess Night")
        screen.click("Share")
        screen.waitUntil("the activity is shared") { activityName(me) == "Chess Night" }
        screen.waitUntil("the page shows it") { screen.showsContaining("Chess Night") }
        screen.click("Stop")
        // activityName returns null once the profile has no activity object.
        screen.waitUntil("the activity stops") { activityName(me) == null }
        screen.await("Off")
    }

    /**
     * optJSONObject gives null when the user has no activity. If an activity exists without a
     * name, optString gives "" instead of null.
     */
    private fun activityName(me: SessionRecord): String? =
        server.call("GET", "/api/users/${me.userId}/profile", token = me.token).second.getJSONObject("user")
            .optJSONObject("activity")?.optString("name")

    @Test
    fun displayAndStorage() {
        signIn(server, "disp")
        val screen = settings()
        screen.click("General")
        screen.click("Reduce motion")
        screen.click("Animated images")
        // These flags are asserted right after the clicks without waiting, so the toggles must
        // write them synchronously.
        assertTrue(app.display_2.reduceMotion)
        assertFalse(app.display_2.animatedImages)
        screen.click("Reset display")
        // Reset display opens a confirmation, and Reset confirms it; the defaults come back
        // asynchronously, hence the wait.
        screen.click("Reset")
        screen.waitUntil("defaults again") { !app.display_2.reduceMotion && app.display_2.animatedImages }
        screen.click("Storage")
        screen.await("Image memory")
        // The " / " separator only appears once the used and total memory figures are shown.
        screen.waitUntil("the memory in use") { screen.showsContaining(" / ") }
        screen.click("Clear images")
        screen.await("Clearing images means they download again.")
        // As with the other destructive actions, the second click with the same label confirms in
        // the dialog.
        screen.click("Clear images")
        screen.await("Images cleared")
        assertEquals(0, app.images.size())
    }

    @Test
    fun voiceAndAudioSettings() {
        val me = signIn(server, "voice")
        // RECORD_AUDIO is granted on the shadowed application before the audio screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = Screen(Robolectric.buildActivity(AudioSettingsActivity::class.java).setup().get())
        screen.await("Voice & audio")
        screen.click("Noise suppression")
        // Toggles are stored per user in app.audioSettings, so the reads use the signed-in user's
        // id.
        screen.waitUntil("noise suppression off") { !app.audioSettings.get(me.userId).noiseSuppression }
        screen.click("Automatic gain")
        screen.waitUntil("gain off") { !app.audioSettings.get(me.userId).autoGainControl }
        // The volume SeekBar has no text, so it is found by its content description among the
        // screen's views.
        val volume = screen.views().first { it is SeekBar && it.contentDescription == "Output volume" } as SeekBar
        volume.progress = 150
        // Setting progress from code does not call onStopTrackingTouch, so the test calls it
        // itself. The test expects progress 150 to be stored as 1.5f and shown as "150%".
        shadowOf(volume).onSeekBarChangeListener.onStopTrackingTouch(volume)
        screen.waitUntil("the volume saved") { app.audioSettings.get(me.userId).output == 1.5f }
        screen.await("150%")
        screen.click("Test microphone")
        screen.await("Microphone active")
        screen.click("Stop test")
        screen.await("Microphone check stopped")
        // Without a call there is no output to choose.
        screen.await("Output choices appear during a call.")
    }

    @Test
    fun outputRouteDuringARoomCall() {
        // The room is there before sign-in, so the connect setup's own refresh lists it; joining
        // after that refresh keeps the setup's rejoin of a current room out of this join's way.
        val host = "host${System.nanoTime() % 1_000_000}"
        // The host account is registered directly, and its token from the register response is
        // used to create the room.
        val hostToken = server.call("POST", "/api/auth/register", JSONObject().put("username", host).put("nickname", host).put("password", "Secret123x").put("regCode", "WELCOME")).second.getString("token")
        // The room is created with an empty password, which is why the join below passes "".
        val room = server.call("POST", "/api/rooms", JSONObject().put("name", "Route $host").put("password", ""), hostToken).second.getJSONObject("room")
        signIn(server, "route")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        idleUntil("rooms connected") { app.rooms.state.value.connected }
        idleUntil("the room listed") { app.rooms.state.value.rooms.any { it.id == room.getString("id") } }
        // single throws unless exactly one listed room has that id; join is launched on the app's
        // scope and not awaited.
        app.scope.launch { app.rooms.join(app.rooms.state.value.rooms.single { it.id == room.getString("id") }, "", false) }
        idleUntil("the room's media grant") { app.mediaGrant.value?.roomId == room.getString("id") }
        // Joining starts the room's voice; the system runs the app's own intent.
        var connect: Intent? = null
        // Robolectric only records startService calls. Each pass takes the next recorded intent
        // off the queue, and "connect ?:" keeps the first one with the CONNECT action once it is
        // found.
        idleUntil("the app starting voice") { connect = connect ?: shadowOf(app).nextStartedService?.takeIf { it.action == "ir.alrelix.native.CONNECT" }; connect != null }
        // The service is built by hand with the captured intent, and startCommand(0, 1) runs its
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(ir.alrelix.mobile.call.NativeCallService::class.java, connect).create().startCommand(0, 1)
        idleUntil("voice connected") { app.callState.value.status == "connected" }
        // activeMedia is non-null once the call status is connected, and its room's audio switch
        // handler holds the device list the screen shows.
        val handler = app.activeMedia.value!!.room.audioSwitchHandler
        val screen = Screen(Robolectric.buildActivity(AudioSettingsActivity::class.java).setup().get())
        // Both must hold: the handler knows some device, and the screen has drawn a button whose
        // description starts with "Use ".
        screen.waitUntil("the outputs") { handler.availableAudioDevices.isNotEmpty() && screen.views().any { it.contentDescription?.startsWith("Use ") == true } }
        // The host offers one output; choosing it is the same route through the checks.
        val output = handler.availableAudioDevices.last()
        screen.click("Use ${output.name}")
        screen.waitUntil("the output chosen") { handler.selectedAudioDevice == output }
        // Leaving the room ends the call, so the screen goes back to its hint that output choices
        // need a call.
        app.rooms.leave()
        screen.await("Output choices appear during a call.")
    }

    @Test
    fun updatePromptWhenANewerVersionIsPublished() {
        // A test-only endpoint publishes version 99.0.0 with one release note, which the prompt
        // shows as a bullet line.
        server.call("POST", "/__test/update", JSONObject().put("version", "99.0.0").put("notes", org.json.JSONArray().put("Faster rooms")))
        // An empty PackageInfo with this package name is enough for the package manager to report
        // the old app as installed.
        val legacy = PackageInfo().apply { packageName = "ir.alrelix.twa" }
        shadowOf(app.packageManager).installPackage(legacy)
        val controller = Robolectric.buildActivity(ConnectedActivity::class.java).setup()
        val screen = Screen(controller.get())
        screen.await("Update available")
        screen.await("•  Faster rooms")
        screen.click("Download update")
        val download = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        val url = download.data.toString()
        // Only the prefix is checked because the part after "99.0.0-" is not fixed by the test.
        assertTrue(url.startsWith(server.origin + "/downloads/android/beta/99.0.0-"))
        // The download URL is fetched directly to confirm the server serves the file; use closes
        // the response.
        assertEquals(200, okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.code })
        // Not snoozed: the prompt comes back on the next visit, and Later puts it off.
        controller.pause().resume()
        screen.await("Update available")
        screen.click("Later")
        controller.pause().resume()
        // With the update put off, the old app is offered for removal.
        screen.await("Remove the old Zand app")
        screen.click("Remove old app")
        val removal = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, removal.action)
        assertEquals("package:ir.alrelix.twa", removal.data.toString())
    }
}
