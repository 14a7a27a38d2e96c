/*
 * Signs a freshly registered account in through the launcher's form on a server started with
 * EMAIL_VERIFICATION_REQUIRED set to "1". The launcher must then hold the user at the verify-email
 * step. AccountSettingsActivity, opened with emailOnly, sends a code, which the test reads from
 * the server's captured mail. A wrong code is entered first, then the right one, and closing the
 * page lets the launcher reach Rooms.
 */
package ir.alrelix.mobile

import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An account without a verified email, on a server that requires one (EMAIL_VERIFICATION_REQUIRED). */
@RunWith(RobolectricTestRunner::class)
class EmailVerificationTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer("EMAIL_VERIFICATION_REQUIRED" to "1") }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    @Test
    fun verifyTheEmailFromTheLauncherThenGoOn() {
        val account = Accounts(server).register("verify")
        val launcher = Screen(Robolectric.buildActivity(ConnectedActivity::class.java).setup().get())
        launcher.await("Sign in to Zand")
        launcher.type("Username", account.username)
        launcher.type("Password", Accounts.PASSWORD)
        launcher.click("Sign in")
        launcher.await("Verify your email")
        launcher.click("Verify email")
        val started = shadowOf(launcher.activity).nextStartedActivity
        assertTrue(started.getBooleanExtra("emailOnly", false))
        val page = Screen(Robolectric.buildActivity(AccountSettingsActivity::class.java, started).setup().get())
        val address = "${account.username}@example.com"
        page.type("Email address", address)
        page.click("Send verification code")
        page.waitUntil("the mailed code") { server.mailTo(address) != null }
        val code = server.mailTo(address)!!.getString("code")
        // A code that is sure to be wrong: add one and wrap at a million, keeping six digits. For
        // example, "999999" gives 1000000 % 1000000 = 0, which pads to "000000".
        page.type("Email verification code", ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        page.click("Verify email")
        page.await("That code is not correct.")
        page.type("Email verification code", code)
        page.click("Verify email")
        // The page finishes itself once the code is accepted.
        page.waitUntil("the page closes itself") { page.activity.isFinishing }
        // The launcher follows the refreshed profile to the main screen.
        launcher.await("Rooms")
    }
}
