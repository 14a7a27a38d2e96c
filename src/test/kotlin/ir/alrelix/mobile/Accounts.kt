package ir.alrelix.mobile

import android.os.Looper
import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SessionState
import java.time.Duration
import java.util.UUID
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Accounts made over HTTP, friendships between them, and signing the app in as one of them. */
class Accounts(private val server: TestServer) {
    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication

    fun register(prefix: String): SessionRecord {
        val name = "$prefix${System.nanoTime() % 100000}"
        val (status, body) = server.call("POST", "/api/auth/register", JSONObject().put("username", name).put("nickname", name).put("password", PASSWORD).put("regCode", "WELCOME"))
        assertEquals(200, status)
        return SessionRecord(body.getString("token"), body.getString("userId"), body.getString("username"))
    }

    fun befriend(a: SessionRecord, b: SessionRecord) {
        assertEquals(200, server.call("POST", "/api/friends/${b.userId}/add", JSONObject(), a.token).first)
        assertEquals(200, server.call("POST", "/api/friends/${a.userId}/accept", JSONObject(), b.token).first)
    }

    /** A post made over HTTP, as PostUploadHttp sends it (multipart, one "file" part a file); its id. */
    fun post(author: SessionRecord, text: String, vararg files: Pair<String, ByteArray>, visibility: String = "friends", spoiler: Boolean = false): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("text", text).addFormDataPart("visibility", visibility).addFormDataPart("spoiler", spoiler.toString())
            .addFormDataPart("clientKey", UUID.randomUUID().toString()).addFormDataPart("altText", "A blue dot")
        files.forEach { (name, bytes) -> body.addFormDataPart("file", name, bytes.toRequestBody("application/octet-stream".toMediaType())) }
        val request = Request.Builder().url(server.origin + "/api/zandfeed").header("x-session-token", author.token).post(body.build()).build()
        OkHttpClient().newCall(request).execute().use { response ->
            assertEquals(200, response.code)
            return JSONObject(response.body!!.string()).getJSONObject("post").getString("id")
        }
    }

    /**
     * Signs the app in through AccountRepository and waits for its realtime connection to be ready,
     * so screens opened next don't see realtime:ready arrive in the middle of their first load.
     */
    fun signIn(account: SessionRecord): SessionRecord {
        val ready = app.scope.async { app.rooms.events.first { it.name == "realtime:ready" } }
        run { app.account.login(account.username, PASSWORD) }
        settle("signed in") { app.account.state.value.status == SessionState.Status.SIGNED_IN }
        settle("realtime") { ready.isCompleted }
        return app.account.state.value.session!!
    }

    /**
     * [user] on rooms of their own repository, as another phone would be, connected and listing
     * [room]. The connect setup's own refresh may supersede the one made here; the room is listed
     * once either lands.
     */
    internal fun anotherPhone(user: SessionRecord, room: String): RoomRepository {
        val rooms = RoomRepository(app.api, app.scope, revoke = {}).apply { setAccount(user, AccountRealtimeMode.APP) }
        settle("the member connected") { rooms.state.value.connected }
        run { rooms.refresh() }
        settle("the room listed") { rooms.state.value.rooms.any { it.id == room } }
        return rooms
    }

    /** Runs a suspending call on the app's main-thread scope, idling the paused looper until it ends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> run(block: suspend () -> T): T {
        val job = app.scope.async { block() }
        settle("the call to end") { job.isCompleted }
        return job.getCompleted()
    }

    companion object {
        const val PASSWORD = "Secret123x"
    }
}

private fun settle(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}
