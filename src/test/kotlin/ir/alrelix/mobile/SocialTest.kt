package ir.alrelix.mobile

import android.os.Looper
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.MessageReceipt
import ir.alrelix.mobile.model.receipt
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication

    /** A new account, signed in over HTTP. */
    private fun account(prefix: String): SessionRecord {
        val name = "$prefix${System.nanoTime() % 100000}"
        val (status, body) = server.call("POST", "/api/auth/register", JSONObject().put("username", name).put("nickname", name).put("password", "Secret123x").put("regCode", "WELCOME"))
        assertEquals(200, status)
        return SessionRecord(body.getString("token"), body.getString("userId"), body.getString("username"))
    }

    /** Runs a repository call on the app's main-thread scope, idling the paused looper until it ends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> run(block: suspend () -> T): T {
        val job = app.scope.async { block() }
        val deadline = System.currentTimeMillis() + 15_000
        while (!job.isCompleted) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        return job.getCompleted()
    }

    @Test
    fun aMessageFromOneFriendArrivesForTheOtherAndIsRead() {
        val alice = account("ali")
        val bob = account("bob")
        // Alice asks from Bob's profile, on a profile screen's own repository.
        val profile = app.profileRepository()
        profile.setAccount(alice)
        run { profile.loadProfile(bob.userId) }
        assertEquals("none", profile.state.value.profile!!.getString("friendStatus"))
        assertTrue(run { profile.friendAction("add") })
        assertEquals("sent", profile.state.value.profile!!.getString("friendStatus"))
        assertEquals(200, server.call("POST", "/api/friends/${alice.userId}/accept", JSONObject(), bob.token).first)

        val social = app.social
        social.setAccount(alice)
        run { social.refreshConversations() }
        run { social.openThread(social.state.value.friends.single { it.id == bob.userId }) }
        assertTrue(run { social.send("Hello Bob", null) })

        social.setAccount(bob)
        run { social.refreshConversations() }
        val row = social.state.value.conversations.single()
        assertEquals(listOf(alice.userId, "Hello Bob", 1), listOf(row.user.id, row.last, row.unread))
        run { social.openThread(row.user) }
        val hello = social.state.value.messages.single()
        run { social.markVisibleRead() }
        assertEquals(0, social.state.value.conversations.single().unread)
        assertTrue(run { social.send("Hi Alice", hello.id) })

        social.setAccount(alice)
        run { social.refreshConversations() }
        run { social.openThread(social.state.value.friends.single()) }
        val thread = social.state.value
        assertEquals(listOf("Hello Bob", "Hi Alice"), thread.messages.map { it.text })
        assertEquals(hello.id, thread.messages.last().replyToId)
        assertEquals(MessageReceipt.READ, thread.messages.first().receipt(thread.peerReadAt))
    }
}
