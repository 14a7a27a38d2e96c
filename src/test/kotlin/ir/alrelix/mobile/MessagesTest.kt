/*
 * Robolectric tests of ConnectedActivity's Messages tab and direct-message threads, run against
 * one TestServer per class. signIn signs an account in through Accounts, builds the activity,
 * keeps its controller in a field for later lifecycle and intent calls, and opens the Messages
 * tab. The peer's side is played over HTTP through say, or by a second repository on the same
 * application, and thread and texts read a conversation back as a chosen viewer to check what the
 * app sent, deleted or marked read. Loading and pushes are asynchronous, so each check goes
 * through Screen.await or waitUntil.
 */
package ir.alrelix.mobile

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.VoiceCapturePhase
import ir.alrelix.mobile.model.MessageReceipt
import ir.alrelix.mobile.model.receipt
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The Messages tab and the direct-message thread of ConnectedActivity, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Read on every access and cast to the app's own Application class, whose repositories the
     * tests reach into.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication
    /**
     * A new Accounts wrapper around the shared server is built on each access.
     */
    private val accounts get() = Accounts(server)
    /**
     * Set by signIn; reading it before signIn throws, so tests that use it must sign in first.
     */
    private lateinit var controller: ActivityController<ConnectedActivity>

    private fun account(prefix: String) = accounts.register(prefix)

    private fun befriend(one: SessionRecord, other: SessionRecord) = accounts.befriend(one, other)

    /**
     * Runs a suspend block to completion from the plain test thread, for repository calls made
     * outside the UI.
     */
    private fun <T> run(block: suspend () -> T): T = accounts.run(block)

    /** A message sent over HTTP, as the other person's phone would. */
    private fun say(from: SessionRecord, to: SessionRecord, text: String): JSONObject {
        // The clientId is made from nanoTime so that each send gets its own id; the returned JSON
        // is the server's stored message, which tests replay or use for its id.
        val (status, body) = server.call("POST", "/api/dm/${to.userId}/message", JSONObject().put("text", text).put("clientId", "c${System.nanoTime()}"), from.token)
        assertEquals(200, status)
        return body.getJSONObject("message")
    }

    /**
     * The thread as [viewer] sees it, including its messages and the peer's read time.
     */
    private fun thread(viewer: SessionRecord, peer: SessionRecord): JSONObject =
        server.call("GET", "/api/dm/${peer.userId}/messages", token = viewer.token).second

    /**
     * Message texts in the server's order; the tests treat the last one as the newest.
     */
    private fun texts(viewer: SessionRecord, peer: SessionRecord): List<String> =
        thread(viewer, peer).getJSONArray("messages").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("text") } }

    /** Signs [user] in through the account repository, then opens the launcher on the Messages tab. */
    private fun signIn(user: SessionRecord): Screen {
        // Signing in before the activity is built means it starts on the signed-in account.
        accounts.signIn(user)
        // As on a phone, the resumed screen has the window's focus.
        controller = Robolectric.buildActivity(ConnectedActivity::class.java).setup().windowFocusChanged(true)
        val screen = Screen(controller.get())
        // The New message button appearing shows the Messages tab has opened.
        screen.click("Messages")
        screen.await("New message")
        return screen
    }

    /**
     * Screen holds a plain Activity; the cast gives access to screenKey.
     */
    private fun activity(screen: Screen) = screen.activity as ConnectedActivity

    @Test
    fun viewTheConversationList() {
        val alice = account("lis")
        val bob = account("bob")
        val carol = account("car")
        befriend(alice, bob)
        befriend(alice, carol)
        say(bob, alice, "Hi from ${bob.username}")
        val screen = signIn(alice)
        screen.await("Conversations")
        screen.await("Hi from ${bob.username}")
        // The unread count is part of the row's content description, so a wait on it checks the
        // count as well.
        screen.waitUntil("the unread conversation") { screen.views().any { it.contentDescription == "Open conversation with ${bob.username}, 1 unread" } }
        // A message that arrives twice counts once.
        val again = say(bob, alice, "Again from ${bob.username}")
        // Waits until the normal push has already counted the message as the second unread.
        screen.waitUntil("the pushed message") { screen.views().any { it.contentDescription == "Open conversation with ${bob.username}, 2 unread" } }
        // The same message JSON is fed in a second time, and the unread count must stay at 2.
        app.social.realtimeMessage(again)
        screen.await("Again from ${bob.username}")
        assertEquals(2, app.social.state.value.conversations.single { it.user.id == bob.userId }.unread)
        // A friend without a conversation yet is listed to write to.
        screen.await("Friends")
        screen.click("Message ${carol.username}")
        // screenKey names the open thread by the peer's user id.
        screen.waitUntil("the thread with the friend") { activity(screen).screenKey == "thread:${carol.userId}" }
        screen.await("No messages yet. Say hello.")
        screen.click("Back to messages")
        screen.await("New message")
    }

    @Test
    fun openAThreadLoadOlderMessagesAndReadIt() {
        val alice = account("red")
        val bob = account("old")
        befriend(alice, bob)
        // Sends Note 0 through Note 54, so Note 54 is the newest.
        repeat(55) { say(bob, alice, "Note $it") }
        val screen = signIn(alice)
        screen.click("Open conversation with ${bob.username}, 55 unread")
        screen.await("Note 54")
        // Only the newest messages load at first, so the oldest one is not yet shown.
        assertFalse(screen.shows("Note 0"))
        // The newest message is on screen, so the thread is marked read, and Bob's phone sees it.
        screen.waitUntil("read on the server") { thread(bob, alice).getLong("peerReadAt") > 0 }
        // A second profile repository on the same app, set to Bob, plays Bob's phone in-process.
        val bobSide = app.profileRepository()
        bobSide.setAccount(bob)
        run { bobSide.refreshConversations() }
        // Bob has one friend, Alice, so single() opens their thread.
        run { bobSide.openThread(bobSide.state.value.friends.single()) }
        val seen = bobSide.state.value
        // The receipt is worked out from the thread's peerReadAt; the newest message must come out
        // as READ.
        assertEquals(MessageReceipt.READ, seen.messages.last().receipt(seen.peerReadAt))
        // On Alice's side the conversation has no unread messages left.
        assertEquals(0, app.social.state.value.conversations.single().unread)
        screen.click("Load older messages")
        screen.await("Note 0")
        // The button goes once the oldest message has loaded, so there is nothing older to ask
        // for.
        screen.waitUntil("no more older messages") { !screen.shows("Load older messages") }
    }

    @Test
    fun sendAMessageAndAReplyAndReceiveOne() {
        val alice = account("snd")
        val bob = account("rcv")
        befriend(alice, bob)
        val screen = signIn(alice)
        screen.click("Message ${bob.username}")
        screen.type("Message", "Hello ${bob.username}")
        screen.click("Send message")
        // Checked as Bob sees the thread, so the message really went through the server.
        screen.waitUntil("the message on the server") { texts(bob, alice) == listOf("Hello ${bob.username}") }
        screen.waitUntil("the field cleared") { screen.field("Message").text.isEmpty() }
        // Bob answers from his phone; the answer shows in the open thread at once.
        val answer = say(bob, alice, "Hi ${alice.username}")
        screen.await("Hi ${alice.username}")
        screen.click("Message actions: Hi ${alice.username}")
        screen.click("Reply")
        screen.await("Replying to ${bob.username}")
        screen.type("Message", "Glad you wrote")
        screen.click("Send message")
        screen.waitUntil("the reply on the server") { texts(bob, alice).lastOrNull() == "Glad you wrote" }
        val reply = thread(bob, alice).getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }
        // The reply sent from the reply bar points at the answered message.
        assertEquals(answer.getString("id"), reply.getString("replyToId"))
        screen.waitUntil("the reply bar closed") { !screen.shows("Replying to ${bob.username}") }
    }

    @Test
    fun deleteYourMessage() {
        val alice = account("del")
        val bob = account("kep")
        befriend(alice, bob)
        say(alice, bob, "Oops, wrong chat")
        say(alice, bob, "Still here")
        val screen = signIn(alice)
        screen.click("Open conversation with ${bob.username}")
        screen.click("Message actions: Oops, wrong chat")
        screen.click("Delete message")
        screen.await("Delete this message?")
        screen.click("Delete")
        screen.waitUntil("the message gone") { !screen.shows("Oops, wrong chat") }
        // Only the deleted message is gone; the other one from Alice is still stored.
        assertEquals(listOf("Still here"), texts(bob, alice))
        // Only your own messages can be deleted.
        say(bob, alice, "Mine to keep")
        screen.await("Mine to keep")
        screen.click("Message actions: Mine to keep")
        // Waiting for Copy text proves the menu is open, so the missing Delete below is not just a
        // menu that has not appeared yet.
        screen.await("Copy text")
        assertFalse(screen.shows("Delete message"))
    }

    @Test
    fun attachAFileAndOpenOrSaveOneReceived() {
        val alice = account("att")
        val bob = account("snd")
        befriend(alice, bob)
        // Bob sends a song from his phone.
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("clientUploadId", "u${System.nanoTime()}").addFormDataPart("text", "")
            .addFormDataPart("file", "song.mp3", "ID3 song".toByteArray().toRequestBody("audio/mpeg".toMediaType())).build()
        OkHttpClient().newCall(Request.Builder().url(server.origin + "/api/dm/${alice.userId}/file").header("x-session-token", bob.token).post(upload).build())
            .execute().use { assertEquals(200, it.code) }
        val screen = signIn(alice)
        screen.click("Open conversation with ${bob.username}, 1 unread")
        // Play opens the recorded-media player on the attachment.
        screen.click("Play attachment: song.mp3")
        // Tapping play starts another activity rather than playing inline; the shadow records the
        // intent.
        val player = shadowOf(screen.activity).nextStartedActivity
        assertEquals(RecordedMediaActivity::class.java.name, player.component!!.className)
        // The player learns the attachment's kind and which conversation it belongs to from the
        // extras.
        assertEquals(listOf("dm", bob.userId), listOf(player.getStringExtra("attachmentKind"), player.getStringExtra("attachmentContext")))
        // Save asks for a place, then downloads the file there.
        val saved = Uri.parse("content://ir.alrelix.test/saved/song.mp3")
        val written = ByteArrayOutputStream()
        // Registering the content URI captures whatever the app writes to it, so the download can
        // be read back.
        shadowOf(app.contentResolver).registerOutputStream(saved, written)
        screen.click("Save attachment: song.mp3")
        val save = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        // Delivers the document picker's answer, with the saved URI, as if the user had chosen a
        // place.
        shadowOf(screen.activity).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(saved))
        screen.await("Saved to your selected location.")
        // The bytes written are the ones Bob uploaded.
        assertEquals("ID3 song", written.toString())
        // Alice attaches a picture of her own, with the typed message as its caption.
        TestDocuments.install()
        // TestDocuments supplies a content URI for a picture the app can read.
        val file = TestDocuments.png("picture.png")
        screen.click("Remove attachment")
        screen.click("Attach a file")
        val picker = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Answers the open-document picker with that picture.
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        screen.type("Message", "Read this")
        screen.click("Send attachment")
        screen.waitUntil("the file on the server") {
            // The newest stored message carries both the file and the typed caption.
            thread(bob, alice).getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }.let { it.optString("fileName") == "picture.png" && it.getString("text") == "Read this" }
        }
        // The composer text is cleared after the send.
        assertEquals("", screen.field("Message").text.toString())
        // The picture shows in the thread and opens larger.
        screen.click("Open attachment image: picture.png")
        screen.click("Close attachment image")
    }

    @Test
    fun recordReviewAndSendAVoiceMessage() {
        val alice = account("voi")
        val bob = account("ear")
        befriend(alice, bob)
        // Recording needs the microphone permission, granted before the thread is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = signIn(alice)
        screen.click("Message ${bob.username}")
        // Waits until the thread has an attachment scope, which the recording is sent into.
        screen.waitUntil("the thread loaded") { app.attachments.scope("dm", bob.userId) != null }
        screen.click("Record voice message")
        screen.await("Voice message")
        screen.waitUntil("recording") { app.voiceNotes.state.value.phase == VoiceCapturePhase.RECORDING }
        // Robolectric's MediaRecorder writes nothing: the recording is put in its file here, and
        // its metadata is what the platform's retriever would read from it.
        val note = File(app.noBackupFilesDir, "voice-notes").listFiles()!!.single()
        // 2048 bytes, so the recorded file is not empty.
        note.writeBytes(ByteArray(2048) { it.toByte() })
        val source = DataSource.toDataSource(note.absolutePath)
        // The retriever is told the file lasts 1500 ms and has audio, as it would read from a real
        // recording.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        // The player gets the same 1500 ms length, so review playback can start.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(1500, 0))
        // Stopping before 1500 ms have gone by could give a shorter note than the metadata says.
        screen.waitUntil("a second and a half recorded") { app.voiceNotes.state.value.duration >= 1500 }
        screen.click("Stop recording")
        // The recording waits above the message field, to review before sending.
        screen.click("Review voice message")
        screen.await("Ready to play")
        screen.click("Play voice message")
        screen.await("Playing")
        screen.click("Close voice message")
        screen.click("Send attachment")
        screen.waitUntil("the voice message on the server") {
            // Exactly one stored message, of the voice type.
            thread(bob, alice).getJSONArray("messages").let { it.length() == 1 && it.getJSONObject(0).getString("type") == "voice" }
        }
        screen.await("Voice message")
    }

    @Test
    fun anIncomingMessageShowsAPrivateNotificationThatOpensTheConversation() {
        val alice = account("not")
        val bob = account("pin")
        befriend(alice, bob)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = signIn(alice)
        // Previews are turned on, so the notice can show the message text.
        app.callAlerts.setMessages(alice.userId, previews = true)
        // Waits until the alert settings and presence preference have loaded, before any message
        // arrives.
        screen.waitUntil("alerts ready") { app.accountSync.state.value.notificationsReady && app.presence.state.value.preference != null }
        // The notice names the sender from the friends list, once it has loaded.
        screen.waitUntil("the friends list") { app.social.state.value.friends.any { it.id == bob.userId } }
        val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        say(bob, alice, "Ping from ${bob.username}")
        screen.waitUntil("the notification") { notices.allNotifications.isNotEmpty() }
        val notice = notices.allNotifications.single()
        // The title is the sender's username, taken from the loaded friends list.
        assertEquals(bob.username, notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ping from ${bob.username}", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // On a locked screen only "New message" shows.
        assertEquals(Notification.VISIBILITY_PRIVATE, notice.visibility)
        assertEquals("New message", notice.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Delivers the notification's content intent to the running activity, as tapping the
        // notice would.
        controller.newIntent(shadowOf(notice.contentIntent).savedIntent)
        screen.waitUntil("the conversation open") { activity(screen).screenKey == "thread:${bob.userId}" }
        screen.await("Ping from ${bob.username}")
        // The open conversation's notice is gone, and its messages are not notified.
        screen.waitUntil("the notice cleared") { notices.allNotifications.isEmpty() }
        say(bob, alice, "Still there?")
        screen.await("Still there?")
        // A message arriving in the open conversation posts no notice.
        assertTrue(notices.allNotifications.isEmpty())
    }

    @Test
    fun openARoomInviteFromAMessageAndJoin() {
        val alice = account("gue")
        val bob = account("hos")
        befriend(alice, bob)
        // An empty password makes an open room.
        val (status, created) = server.call("POST", "/api/rooms", JSONObject().put("name", "Den ${bob.username}").put("password", ""), bob.token)
        assertEquals(200, status)
        val room = created.getJSONObject("room")
        // Bob's phone is in the room when he sends the invite.
        val screen = signIn(alice)
        // A separate room repository on the app's own API and scope plays Bob's phone; its revoke
        // callback does nothing.
        val host = RoomRepository(app.api, app.scope, revoke = {})
        host.setAccount(bob, AccountRealtimeMode.APP)
        screen.waitUntil("the host connected") { host.state.value.connected }
        // The connect setup's own refresh lists the room (a second refresh would race it).
        screen.waitUntil("the room listed") { host.state.value.rooms.any { it.id == room.getString("id") } }
        // Bob joins with an empty password.
        run { host.join(host.state.value.rooms.single { it.id == room.getString("id") }, "", false) }
        screen.waitUntil("the host in the room") { host.state.value.current != null }
        // The invite text carries a link ending in the room's id, from which the app picks out the
        // room.
        say(bob, alice, "Join me in Den ${bob.username}\nhttps://rooms.example/room/${room.getString("id")}")
        // Refreshing fetches the invite message into the list before the conversation is opened.
        screen.click("Refresh messages")
        screen.click("Open conversation with ${bob.username}, 1 unread")
        screen.click("Open room invite")
        // One person in the room: Bob, as the host.
        screen.await("1 in the room")
        screen.click("Join invited room")
        // Alice's current room is the invited one, and no join is still in progress.
        screen.waitUntil("in the invited room") { app.rooms.state.value.current?.id == room.getString("id") && !app.rooms.state.value.joining }
        screen.await("In the room")
        // Clearing the host repository's account stops it acting for Bob after the test.
        host.setAccount(null, AccountRealtimeMode.APP)
    }
}
