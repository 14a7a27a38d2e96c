/*
 * Robolectric tests that drive the post composer and the post screen against one test server
 * started for the whole class, then check what the server stored by calling its API directly. Each
 * test registers fresh accounts, signs in as the user the app acts for, opens an activity through
 * open with string or Int extras, and works the screen by visible text or content description
 * through Screen. Results are read back with server.call, whose pair holds the status code first
 * and the JSON body second. The server and the application instance are shared by all tests, so
 * each test makes its own users and posts instead of relying on earlier ones.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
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

// Native graphics: post photos are decoded with ImageDecoder, which legacy graphics can't run.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PostsTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * A getter, so each use reads the application Robolectric has set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication
    /**
     * A new Accounts around the shared server on each access; no account state is kept in this
     * class between calls.
     */
    private val accounts get() = Accounts(server)

    /**
     * Reified so A::class.java can be used inside the inline body; setup() takes the activity
     * through create, start and resume before it is wrapped in a Screen.
     */
    private inline fun <reified A : Activity> open(vararg extras: Pair<String, Any>): Screen {
        val intent = Intent(app, A::class.java)
        // Int values stay Int so getIntExtra can read them; every other value goes in as its
        // string, so "postId" to id arrives as a string extra.
        extras.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
        return Screen(Robolectric.buildActivity(A::class.java, intent).setup().get())
    }

    @Test
    fun createAPostWithTextMediaAudienceSpoilerAndTopic() {
        val me = accounts.signIn(accounts.register("poster"))
        // Installed before any TestDocuments URI below is created and handed to the picker.
        TestDocuments.install()
        val composer = open<CreatePostActivity>("actorId" to me.userId)
        composer.click("Public")
        composer.type("What's on your mind?", "Three files from the composer")
        // single() fails the test unless the composer shows exactly one Switch; clicking it gives
        // the spoiler flag asserted as true later.
        composer.views().filterIsInstance<Switch>().single().performClick()
        // Position 1 of the only Spinner is the topic read back as "gaming".
        composer.views().filterIsInstance<Spinner>().single().setSelection(1)
        composer.click("Add photos, video or audio")
        // The intent the media button launched for a result; the document picker is never shown,
        // its answer is injected below.
        val picker = shadowOf(composer.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Three items in order png, mp4, wav, which is the order the media types are asserted in
        // at the end.
        val picked = ClipData.newRawUri("", TestDocuments.png("picture.png")).apply {
            addItem(ClipData.Item(TestDocuments.mp4("clip.mp4")))
            addItem(ClipData.Item(TestDocuments.wav("voice.wav")))
        }
        // Delivers the selection to the composer as though the picker had returned RESULT_OK with
        // this clip data.
        shadowOf(composer.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // Both texts must show before publishing: the file count and the "3 of 3" progress, so all
        // three files are ready.
        composer.waitUntil("three prepared files") { composer.showsContaining("3 files") && composer.shows("3 of 3") }
        // The description is checked below on media index 0, the image.
        composer.type("Media description", "A blue dot")
        composer.click("Publish post")

        // The composer finishes once the post is published; only then is the post screen's intent
        // taken from nextStartedActivity.
        composer.waitUntil("the new post to open") { composer.activity.isFinishing }
        val opened = shadowOf(composer.activity).nextStartedActivity
        assertEquals(PostActivity::class.java.name, opened.component!!.className)
        // The new post is fetched over HTTP with the signed-in user's token and compared field by
        // field below.
        val post = server.call("GET", "/api/zandfeed/${opened.getStringExtra("postId")}", null, me.token).second.getJSONObject("post")
        assertEquals(listOf("Three files from the composer", "public", true, "gaming", "A blue dot"),
            listOf(post.getString("text"), post.getString("visibility"), post.getBoolean("spoiler"), post.getString("topic"), post.getJSONArray("media").getJSONObject(0).getString("altText")))
        val media = post.getJSONArray("media")
        assertEquals(listOf("image", "video", "audio"), (0 until media.length()).map { media.getJSONObject(it).getString("type") })

        // The post screen shows it behind its spoiler.
        val screen = Screen(Robolectric.buildActivity(PostActivity::class.java, opened).setup().get())
        // A spoilered post shows a reveal control, so waiting for it shows the spoiler flag
        // reached the screen.
        screen.await("Reveal spoiler")
    }

    /**
     * Exact match on content description, for controls whose state shows only in their label, not
     * in visible text.
     */
    private fun Screen.described(text: String) = views().any { it.contentDescription?.toString() == text }

    @Test
    fun openAPostReplyDeleteTheReplyAndLoadOlderReplies() {
        val author = accounts.register("author")
        val me = accounts.register("reader")
        accounts.befriend(author, me)
        // The author adds 51 replies with distinct client keys, one more than the 50 on the newest
        // page, so only "Reply 1" is left for the second page.
        val id = accounts.post(author, "A post with many replies")
        (1..51).forEach { server.call("POST", "/api/zandfeed/$id/replies", JSONObject().put("text", "Reply $it").put("clientKey", "k$it"), author.token) }
        accounts.signIn(me)
        val screen = open<PostActivity>("actorId" to me.userId, "postId" to id)
        screen.await("A post with many replies")
        screen.await("Reply 51")
        // The newest page holds 50; the oldest comes with the next page.
        assertEquals(false, screen.shows("Reply 1"))
        screen.click("Load more replies")
        screen.await("Reply 1")
        // After the second page nothing older remains, so the load control is gone.
        assertEquals(false, screen.shows("Load more replies"))

        screen.type("Write a reply...", "My answer")
        screen.click("Send reply")
        screen.await("My answer")
        // 51 replies from the author plus this one make 52.
        assertEquals(52, server.call("GET", "/api/zandfeed/$id", null, me.token).second.getJSONObject("post").getInt("replyCount"))

        // Deleting asks for confirmation; the positive button of the latest dialog confirms it.
        screen.click("Delete reply by ${me.username}")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.waitUntil("the reply to go") { !screen.shows("My answer") }
        // Back to the author's 51 once the reply is removed.
        assertEquals(51, server.call("GET", "/api/zandfeed/$id", null, me.token).second.getJSONObject("post").getInt("replyCount"))
    }

    @Test
    fun reactSaveEditAndDeleteOwnPostHideMuteAndReportAFriendsPost() {
        val friend = accounts.register("friend")
        val me = accounts.register("owner")
        accounts.befriend(friend, me)
        val mine = accounts.post(me, "Mine to edit")
        val theirs = accounts.post(friend, "Theirs to hide")
        val other = accounts.post(friend, "Their other post")
        accounts.signIn(me)

        val own = open<PostActivity>("actorId" to me.userId, "postId" to mine)
        own.click("React to post: Mine to edit")
        own.click("React with heart")
        // One heart from this user, shown with its count.
        own.await("❤️ 1")
        own.click("Save post: Mine to edit")
        // Saving is seen when the save control's description changes to its remove form.
        own.waitUntil("saved") { own.described("Remove saved post: Mine to edit") }
        own.click("Post options: $mine")
        own.click("Edit post")
        own.type("Post text", "Edited text")
        own.click("Save post")
        own.await("Edited text")
        own.click("Post options: $mine")
        own.click("Delete post")
        own.click("Delete for everyone")
        own.await("Post unavailable")
        // Deleted for everyone, the post is gone from the server too: 404.
        assertEquals(404, server.call("GET", "/api/zandfeed/$mine", null, me.token).first)

        // Re-fetches the friends tab on every call and returns the post ids in order.
        val feed = { server.call("GET", "/api/zandfeed?tab=friends", null, me.token).second.getJSONArray("posts").let { posts -> (0 until posts.length()).map { posts.getJSONObject(it).getString("id") } } }
        val post = open<PostActivity>("actorId" to me.userId, "postId" to theirs)
        post.await("Theirs to hide")
        post.click("Post options: $theirs")
        post.click("Report post")
        post.type("Report details", "Links to spam")
        post.click("Send report")
        // Polls the server's test endpoint until exactly one report is stored.
        post.waitUntil("the report") { server.call("GET", "/__test/post-reports").second.getJSONArray("reports").length() == 1 }
        val report = server.call("GET", "/__test/post-reports").second.getJSONArray("reports").getJSONObject(0)
        assertEquals(listOf(theirs, "spam", "Links to spam"), listOf(report.getString("postId"), report.getString("reason"), report.getString("details")))
        post.click("Post options: $theirs")
        post.click("Hide post")
        // Hiding removes only that post, so the friend's other post is all that is left.
        post.waitUntil("the post hidden from the feed") { feed() == listOf(other) }
        post.click("Post options: $theirs")
        post.click("Mute author in Feed")
        post.click("Mute author")
        // Empty now: the own post is deleted, one friend post hidden and the other's author muted.
        post.waitUntil("the author muted in the feed") { feed().isEmpty() }
    }

    @Test
    fun playAPostsAudioAndVideoAndViewItsImage() {
        val friend = accounts.register("player")
        val me = accounts.register("viewer")
        accounts.befriend(friend, me)
        // Three files in order image, video, audio, so the audio is media index 2.
        val id = accounts.post(friend, "Three kinds of media", "picture.png" to TestDocuments.png(), "clip.mp4" to TestDocuments.mp4(), "voice.wav" to TestDocuments.wav())
        accounts.signIn(me)
        val post = open<PostActivity>("actorId" to me.userId, "postId" to id)
        post.click("Open post image")
        post.await("Image")
        // The image viewer's view is found by the image's description.
        val image = post.views().first { it is NativeImageView && it.contentDescription == "A blue dot" } as NativeImageView
        // Child 1 of the viewer is read as the ImageView; a non-null drawable means the image has
        // been decoded.
        post.waitUntil("the image to load") { (image.getChildAt(1) as ImageView).drawable != null }
        post.click("Close Image")

        post.click("Play audio: Three kinds of media")
        val audio = shadowOf(post.activity).nextStartedActivity
        // The audio player is opened with the viewer as actor, the post id and media index 2.
        assertEquals(listOf(RecordedMediaActivity::class.java.name, me.userId, id, 2), listOf(audio.component!!.className, audio.getStringExtra("actorId"), audio.getStringExtra("postId"), audio.getIntExtra("mediaIndex", -1)))
        val player = Screen(Robolectric.buildActivity(RecordedMediaActivity::class.java, audio).setup().get())
        player.await("Audio")
        // Either state counts, so the check does not depend on whether the short audio has already
        // ended.
        player.waitUntil("playback") { player.shows("Playing") || player.shows("Finished") }

        post.click("Play video: Three kinds of media")
        // The video control starts the same player activity; it is built from the intent it
        // started.
        val video = Screen(Robolectric.buildActivity(RecordedMediaActivity::class.java, shadowOf(post.activity).nextStartedActivity).setup().get())
        video.await("Video")
        // The file is an MP4 header without frames: the player fetches it and reports that it can't play it.
        video.await("Media could not be played. Try again.")
    }
}
