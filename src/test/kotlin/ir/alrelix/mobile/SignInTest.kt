/*
 * Exercises sign-up, email codes, sign-in, session restore, password reset and sign-out through
 * the app's screens against a server started once for the class with a one-second resend cooldown
 * in its environment. Accounts that a test does not create through the UI are registered over HTTP
 * by account(), which switches the server's email-code policy on for the registration and back off
 * in a finally. Screen.next follows the intent that a click started into a newly built activity,
 * because Robolectric records started activities instead of launching them. Results are read from
 * app.account's state, from the server's mail log or from further HTTP calls.
 */
package ir.alrelix.mobile

import android.content.Intent
import android.net.Uri
import ir.alrelix.mobile.data.SessionState
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.launch

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    companion object {
        private lateinit var server: TestServer
        /**
         * The counter keeps names apart even when two calls land on the same nanoTime value; for
         * example, unique("reg") gives "reg" plus up to five digits plus the counter, such as
         * "reg423170".
         */
        private var counter = 0

        @BeforeClass @JvmStatic
        fun start() { server = TestServer("RESEND_COOLDOWN_SECONDS" to "1") }

        @AfterClass @JvmStatic
        fun stop() = server.stop()

        fun unique(prefix: String) = "$prefix${System.nanoTime() % 100000}${counter++}"

        /** An account made over HTTP; with an email it is verified, so sign-in asks for a code. */
        fun account(username: String, password: String, email: String? = null) {
            val payload = JSONObject().put("username", username).put("nickname", username).put("password", password).put("regCode", "WELCOME")
            if (email != null) {
                // The policy has to be on before the challenge request, so the server issues an
                // email code for this registration.
                server.call("POST", "/__test/policy", JSONObject().put("emailCode", true))
                payload.put("email", email)
                val challenge = server.call("POST", "/api/auth/register/email/request", payload).second
                // The code is read from the newest mail to the address in the mail log, and "!!"
                // fails the setup if no mail arrived.
                payload.put("emailChallengeId", challenge.getString("challengeId")).put("emailCode", server.mailTo(email)!!.getString("code"))
            }
            try {
                assertEquals(200, server.call("POST", "/api/auth/register", payload).first)
            } finally {
                // Switching the policy back off lets later plain registrations in this class go
                // through without a code.
                server.call("POST", "/__test/policy", JSONObject().put("emailCode", false))
            }
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication

    private fun launch(intent: Intent? = null): Screen {
        // An intent is passed when a test opens the app from a link; otherwise the default launch
        // intent is used.
        val controller = if (intent == null) Robolectric.buildActivity(ConnectedActivity::class.java) else Robolectric.buildActivity(ConnectedActivity::class.java, intent)
        return Screen(controller.setup().get())
    }

    /** Follows the screen to the activity it started. */
    private fun Screen.next(): Screen {
        // Takes the oldest recorded started intent, so it must be called right after the click
        // that started it.
        val started = shadowOf(activity).nextStartedActivity
        // The target class is loaded by name and built with the same intent, so it sees the extras
        // and data that the first screen sent; asSubclass throws if the class is not an Activity.
        return Screen(Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(android.app.Activity::class.java), started).setup().get())
    }

    private fun signIn(screen: Screen, username: String, password: String) {
        // The test waits for the sign-in title first, so the fields it types into belong to the
        // sign-in form.
        screen.await("Sign in to Zand")
        screen.type("Username", username)
        screen.type("Password", password)
        screen.click("Sign in")
    }

    @Test
    fun createAccountWithInviteCode() {
        val name = unique("reg")
        val auth = launch().apply { click("Create account") }.next()
        auth.type("Username", name)
        auth.type("Display name", "Reg")
        auth.type("Password", "Secret123x")
        auth.type("Confirm password", "Secret123x")
        auth.type("Invite code", "WELCOME")
        auth.click("Create account")
        auth.waitUntil("signed in") { app.account.state.value.status == SessionState.Status.SIGNED_IN }
        assertEquals(name, app.account.state.value.session!!.username)
        // isFinishing turns true once the sign-up activity calls finish after a successful
        // registration.
        Screen(auth.activity).waitUntil("the sign-up screen closes") { auth.activity.isFinishing }
    }

    @Test
    fun createAccountWithEmailCodeWhenThePolicyAsks() {
        // The policy is switched on for the whole test and switched off again in finally, so a
        // failure does not leave later tests needing codes.
        server.call("POST", "/__test/policy", JSONObject().put("emailCode", true))
        try {
            val name = unique("mail")
            val email = "$name@example.com"
            val auth = launch().apply { click("Create account") }.next()
            auth.type("Username", name)
            auth.type("Display name", "Mail")
            auth.type("Email address", email)
            auth.type("Password", "Secret123x")
            auth.type("Confirm password", "Secret123x")
            auth.type("Invite code", "WELCOME")
            auth.click("Send verification code")
            auth.await("Verify your email")
            // The code is taken from the server's mail log, as it would be from the user's inbox.
            auth.type("Email verification code", server.mailTo(email)!!.getString("code"))
            auth.click("Verify and create account")
            auth.waitUntil("signed in") { app.account.state.value.session?.username == name }
        } finally {
            server.call("POST", "/__test/policy", JSONObject().put("emailCode", false))
        }
    }

    @Test
    fun signInWithTheEmailedCodeAfterAResend() {
        val name = unique("code")
        val email = "$name@example.com"
        account(name, "Secret123x", email)
        val screen = launch()
        signIn(screen, name, "Secret123x")
        screen.await("Check your email")
        val first = server.mailTo(email)!!.getString("code")
        // The mail count and challenge id taken before the resend let the wait below tell a new
        // mail and a new challenge from the old ones.
        val sent = server.mailsTo(email)
        val challenge = app.account.state.value.verification!!.id
        screen.click("Resend code")
        // Both must change, so the code read next belongs to the challenge the app now holds.
        screen.waitUntil("a second code") { server.mailsTo(email) > sent && app.account.state.value.verification?.id != challenge }
        val second = server.mailTo(email)!!.getString("code")
        screen.type("Sign-in code", second)
        screen.click("Verify")
        screen.click("You")
        screen.await("Signed in as @$name")
        assertEquals(SessionState.Status.SIGNED_IN, app.account.state.value.status)
        assertNotEquals(null, first)
    }

    @Test
    fun wrongCodeKeepsTheChallengeAndSaysWhy() {
        val name = unique("bad")
        val email = "$name@example.com"
        account(name, "Secret123x", email)
        val screen = launch()
        signIn(screen, name, "Secret123x")
        screen.await("Check your email")
        // "12" is shorter than a six-digit code, so it is refused with a message while the
        // challenge stays in place.
        screen.type("Sign-in code", "12")
        screen.click("Verify")
        screen.await("Enter the 6-digit code.")
        assertEquals(SessionState.Status.CHALLENGE, app.account.state.value.status)
    }

    @Test
    fun savedSessionIsRestoredUntilTheServerForgetsIt() {
        val name = unique("keep")
        account(name, "Secret123x")
        val screen = launch()
        signIn(screen, name, "Secret123x")
        screen.click("You")
        screen.await("Signed in as @$name")
        val token = app.account.state.value.session!!.token
        // The next launch restores the saved session and checks it with the server.
        app.scope.launch { app.account.restore() }
        screen.waitUntil("restored") { app.account.state.value.status == SessionState.Status.SIGNED_IN }
        assertEquals(token, app.account.state.value.session!!.token)
        // Logging out over HTTP makes the server forget this token, so the next restore cannot
        // check it.
        server.call("POST", "/api/auth/logout", JSONObject(), token)
        app.scope.launch { app.account.restore() }
        // The new launch's await drives the looper while the second restore runs, until the
        // sign-in title shows.
        val again = launch()
        again.await("Sign in to Zand")
    }

    @Test
    fun wrongPasswordIsRefused() {
        val name = unique("pw")
        account(name, "Secret123x")
        val screen = launch()
        signIn(screen, name, "Wrong123x")
        // The test waits for the error first, then checks that the status stayed SIGNED_OUT.
        screen.waitUntil("an error") { app.account.state.value.error != null }
        assertEquals(SessionState.Status.SIGNED_OUT, app.account.state.value.status)
        screen.await("Sign in to Zand")
    }

    @Test
    fun resetPasswordFromTheEmailedLink() {
        val name = unique("reset")
        val email = "$name@example.com"
        account(name, "Secret123x", email)
        val recover = launch().apply { click("Forgot password") }.next()
        recover.type("Recovery email", email)
        recover.click("Request reset link")
        // The registration code mail also went to this address, so the wait checks that the newest
        // mail carries a link.
        recover.waitUntil("the reset mail") { server.mailTo(email)?.has("link") == true }
        val link = server.mailTo(email)!!.getString("link")
        // The link is opened as a VIEW intent into the main activity, and next() follows it to the
        // screen that activity starts.
        val reset = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).next()
        reset.type("New password", "Changed123x")
        reset.type("Confirm new password", "Changed123x")
        reset.click("Change password")
        reset.await("Password changed")
        // The test expects 202 for the new password and 401 for the old one.
        assertEquals(202, server.call("POST", "/api/auth/login", JSONObject().put("username", name).put("password", "Changed123x")).first)
        assertEquals(401, server.call("POST", "/api/auth/login", JSONObject().put("username", name).put("password", "Secret123x")).first)
    }

    @Test
    fun signOutOfThisDeviceThenTheYouPageShowsTheNextAccount() {
        val name = unique("out")
        val next = unique("next")
        account(name, "Secret123x")
        account(next, "Secret123x")
        val screen = launch()
        signIn(screen, name, "Secret123x")
        screen.click("You")
        screen.await("Signed in as @$name")
        val token = app.account.state.value.session!!.token
        screen.click("Sign out")
        screen.await("Sign out of this device?")
        // The dialog's confirm button has the same label as the row that opened it.
        screen.click("Sign out")
        screen.await("Sign in to Zand")
        // The server is polled with the old token until /api/auth/me answers 401, because the
        // server-side sign-out completes asynchronously.
        screen.waitUntil("the server forgets the session") { server.call("GET", "/api/auth/me", token = token).first == 401 }
        // The same screen signs in again on the You page, which loads the new account's profile.
        signIn(screen, next, "Secret123x")
        // Signing in again on the same screen returns to the You page, which is expected to show
        // the second account's handle.
        screen.await("@$next")
    }
}
