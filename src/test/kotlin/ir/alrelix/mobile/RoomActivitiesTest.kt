/*
 * Tests the room activities screen, its music upload screen and the room music service against the
 * test server. enter creates a room over HTTP and has the app sign in and join it, waiting until
 * both the rooms and the activities state point at it; open then starts the activities screen on a
 * "music" or "games" tab. Tracks are added by upload, which posts a generated silent WAV of 300
 * seconds, and game tests add a second player with member, which joins through a separate rooms
 * object and gets its own RoomActivitiesRepository to send commands. Assertions read the app's
 * activities state through music() and game() and the labels on screen.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.widget.SeekBar
import ir.alrelix.mobile.data.RoomActivitiesRepository
import ir.alrelix.mobile.data.SessionRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** RoomActivitiesActivity (room music and games), RoomMusicUploadActivity and RoomMusicService, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class RoomActivitiesTest {
    companion object {
        private lateinit var server: TestServer

        @BeforeClass @JvmStatic
        fun start() { server = TestServer() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as NativeApplication
    /**
     * Lazy, so one Accounts is made per test instance and only when first used.
     */
    private val accounts by lazy { Accounts(server) }

    /** A room made over HTTP by a new account, which the app signs in as and joins; its id. */
    private fun enter(owner: SessionRecord): String {
        // The room's JSON from the create response; its id is taken from it below.
        val room = server.call("POST", "/api/rooms", JSONObject().put("name", "Music ${owner.username}").put("password", ""), owner.token).second.getJSONObject("room")
        accounts.signIn(owner)
        accounts.run { app.rooms.refresh() }
        val id = room.getString("id")
        // Connecting may already rejoin the room its creator is in, so this waits for the room, not the call.
        accounts.run { app.rooms.join(app.rooms.state.value.rooms.single { it.id == id }, "", false) }
        // Both must match: the app in the room and the activities state bound to the same room.
        idleUntil("the room's activities") { app.rooms.state.value.current?.id == id && app.activities.state.value.boundary?.roomId == id }
        return id
    }

    /**
     * tab picks the tab the screen opens on, "music" or "games" here.
     */
    private fun open(owner: SessionRecord, room: String, tab: String): Screen {
        val intent = Intent(app, RoomActivitiesActivity::class.java).putExtra("actorId", owner.userId).putExtra("roomId", room).putExtra("tab", tab)
        return Screen(Robolectric.buildActivity(RoomActivitiesActivity::class.java, intent).setup().get())
    }

    /** A silent WAV whose header says 100 bytes a second, so a small file lasts [seconds]. */
    private fun wav(seconds: Int): ByteArray {
        // One byte per sample at 100 samples a second, so wav(300) holds 30000 samples after the
        // 44-byte header and lasts 300 s.
        val samples = seconds * 100
        val wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own field: 36 more header bytes plus the
        // samples.
        wav.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVE".toByteArray())
        // Format chunk: 16 bytes, PCM (1), one channel, 100 Hz, 100 bytes a second, one byte per
        // frame, 8 bits.
        wav.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(100).putInt(100).putShort(1).putShort(8)
        wav.put("data".toByteArray()).putInt(samples)
        // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
        repeat(samples) { wav.put(0x80.toByte()) }
        return wav.array()
    }

    /** A room track uploaded over HTTP, as RoomMusicUploadHttp sends it. */
    private fun upload(owner: SessionRecord, room: String, name: String) {
        // Every uploaded track is wav(300), 300 seconds long, which the seek check below depends
        // on.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "$name.wav", wav(300).toRequestBody("audio/wav".toMediaType())).build()
        val request = Request.Builder().url(server.origin + "/api/rooms/$room/music").header("x-session-token", owner.token).post(body).build()
        // use closes the response; anything but 200 fails the test.
        OkHttpClient().newCall(request).execute().use { assertEquals(200, it.code) }
    }

    /**
     * Fails with a null pointer if the activities state has no music.
     */
    private fun music() = app.activities.state.value.music!!

    @Test
    fun controlRoomMusic() {
        val owner = accounts.register("dj")
        val room = enter(owner)
        upload(owner, room, "alpha")
        upload(owner, room, "beta")
        val screen = open(owner, room, "music")
        screen.await("Nothing playing")
        screen.click("Play alpha")
        screen.await("Playing with the room")
        assertEquals("alpha", music().track?.name)
        screen.click("Pause for room")
        screen.await("Paused")
        screen.click("Play for room")
        screen.await("Playing with the room")
        // The bar runs 0..1000 over the track: half way into 300 s is 150 s. It is enabled once the resume is done.
        fun bar() = screen.views().filterIsInstance<SeekBar>().firstOrNull { it.contentDescription == "Room music position" && it.isEnabled }
        screen.waitUntil("the position bar") { bar() != null }
        val bar = bar()!!
        bar.progress = 500
        // Setting progress does not seek; the stop-tracking callback is what makes the screen send
        // the seek.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        // 150 s is the lower bound; the extra 10 s allows for playback going on after the seek.
        screen.waitUntil("the seek") { music().position(SystemClock.elapsedRealtime()) in 150_000L..160_000L }
        screen.click("Next room track")
        screen.await("beta")
        // The revision before shuffling, so the wait knows when the shuffled queue has come back.
        val revision = music().revision
        screen.click("Shuffle room queue")
        screen.waitUntil("the shuffle") { music().revision > revision && !app.activities.state.value.busy }
        // Shuffling changes only the order, so the set of names stays the same.
        assertEquals(setOf("alpha", "beta"), music().queue.map { it.name }.toSet())
        screen.click("Repeat all")
        screen.waitUntil("the play style") { music().style == "loop_all" }
        screen.click("Stop room music")
        screen.await("Nothing playing")
        assertTrue(app.activities.state.value.error == null)
    }

    @Test
    fun playFromASharedPlaylistAndUseRoomTracks() {
        val owner = accounts.register("rtu")
        val room = enter(owner)
        val playlist = "Mix ${owner.username}"
        for (title in listOf("dawn", "dusk")) {
            // The test endpoint puts two 120-second tracks into a shared playlist named after the
            // owner.
            assertEquals(200, server.call("POST", "/__test/rtu", JSONObject().put("playlist", playlist).put("title", title).put("seconds", 120)).first)
        }
        val screen = open(owner, room, "music")
        screen.click("Open playlist $playlist")
        screen.click("Play dawn from $playlist")
        screen.await("Playing with the room")
        // Playing from the playlist puts the music into "rtu" mode.
        assertEquals("rtu" to "dawn", music().mode to music().track?.name)
        // A copy of a shared track joins the room's own tracks.
        screen.click("Add dusk to room queue")
        // The copy appears among the room's custom tracks, keeping "rtu" as its source.
        screen.waitUntil("the room copy") { music().customTracks.any { it.name == "dusk" && it.source == "rtu" } }
        screen.click("Use room tracks")
        screen.await("Nothing playing")
        // Switching to the room's own tracks stops playback and sets the mode to "custom".
        assertEquals("custom", music().mode)
        screen.click("Play linked dusk")
        screen.await("Playing with the room")
        assertEquals("dusk", music().track?.name)
    }

    @Test
    fun listenOnThisPhoneUntilTheNotificationStopsIt() {
        val owner = accounts.register("ear")
        val room = enter(owner)
        upload(owner, room, "hum")
        val screen = open(owner, room, "music")
        screen.click("Play hum")
        screen.await("Playing with the room")
        screen.click("Listen on this phone")
        // Joining the room started the call service before; the music service comes after it.
        val started = generateSequence { shadowOf(screen.activity).nextStartedService }.last()
        assertEquals(RoomMusicService::class.java.name, started.component?.className)
        // The service is built from the intent the screen started, then given start id 1.
        val controller = Robolectric.buildService(RoomMusicService::class.java, started).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val notice = service.lastForegroundNotification!!
        // android.title is the notification's title extra, here the track's name.
        assertEquals("hum", notice.extras.getString("android.title"))
        assertTrue(app.localMusic.value.listening)
        screen.await("Stop listening on this phone")
        // The notification's action stops the service; the system then destroys it.
        val stop = shadowOf(notice.actions.single().actionIntent).savedIntent
        assertEquals(RoomMusicService.STOP, stop.action)
        // Start id 2 carries the stop intent, which makes the service stop itself.
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf)
        // Destroying it as the system would is what the screen waits on to show the listen control
        // again.
        controller.destroy()
        screen.await("Listen on this phone")
    }

    @Test
    fun uploadAudioCancelAnUploadAndRemoveATrack() {
        val owner = accounts.register("up")
        val room = enter(owner)
        TestDocuments.install()
        val screen = open(owner, room, "music")
        screen.await("No room tracks")

        // Each call presses the upload button and builds the upload screen from the intent it
        // started.
        fun uploadScreen(): Screen {
            screen.click("Upload audio")
            val opened = shadowOf(screen.activity).nextStartedActivity
            assertEquals(RoomMusicUploadActivity::class.java.name, opened.component?.className)
            return Screen(Robolectric.buildActivity(RoomMusicUploadActivity::class.java, opened).setup().get())
        }
        // Answers the file picker with the given document URI.
        fun Screen.pick(uri: android.net.Uri) {
            click("Choose audio file")
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }

        val upload = uploadScreen()
        upload.pick(TestDocuments.wav("song.wav"))
        upload.await("song.wav")
        upload.click("Upload to room")
        upload.await("Audio added to the room.")
        upload.click("Back to room tracks")
        assertTrue(upload.activity.isFinishing)
        // The uploaded song.wav shows as a track named song.
        screen.waitUntil("the uploaded track") { screen.views().any { it.contentDescription == "Remove uploaded song" } }

        // Cancelled while it is sent, the upload is left unconfirmed.
        val second = uploadScreen()
        second.pick(TestDocuments.wav("other.wav"))
        second.await("other.wav")
        // Pressed without idling the main looper, so the server's answer can't arrive in between.
        fun press(text: String) = check(second.views().first { it.contentDescription?.toString() == text && it.isEnabled }.performClick())
        press("Upload to room")
        press("Cancel upload")
        second.await("Upload not confirmed. Check room tracks before adding this audio again; it may already be there.")
        second.click("Back to room tracks")

        // Removing a track asks for confirmation with "Remove track".
        screen.click("Remove uploaded song")
        screen.click("Remove track")
        screen.waitUntil("the removal") { music().customTracks.none { it.name == "song" } }
        // The list is checked separately from the state.
        screen.waitUntil("the list without it") { !screen.shows("song") }
    }

    @Test
    fun aGuestLeavesPlaybackToTheDjAndSigningOutClosesTheScreen() {
        val owner = accounts.register("own")
        // The owner creates the room over HTTP but never joins it in the app; only the guest does.
        val room = server.call("POST", "/api/rooms", JSONObject().put("name", "Guests ${owner.username}").put("password", ""), owner.token).second.getJSONObject("room").getString("id")
        val guest = accounts.register("guest")
        accounts.signIn(guest)
        accounts.run { app.rooms.refresh() }
        accounts.run { app.rooms.join(app.rooms.state.value.rooms.single { it.id == room }, "", false) }
        idleUntil("the room's activities") { app.activities.state.value.boundary?.roomId == room }
        // Anyone in the room may add audio while uploads are open.
        upload(guest, room, "tune")
        val screen = open(guest, room, "music")
        screen.await("The room DJ controls shared playback.")
        screen.await("tune")
        // Play controls are shown to the guest but disabled.
        assertTrue(screen.views().none { it.contentDescription == "Play tune" && it.isEnabled })
        // The server refuses it too.
        assertEquals(false, accounts.run { app.activities.command("music:play", JSONObject().put("trackId", music().queue.single().id)) })
        screen.await("The room DJ controls shared playback.")
        // Still no track after the refusal.
        assertEquals(null, music().track)
        accounts.run { app.account.logout() }
        // Signing out closes the activities screen.
        screen.waitUntil("the screen to close") { screen.activity.isFinishing }
    }

    /** A second member in the room, on rooms and activities of their own as another phone would be. */
    private fun member(room: String, screen: Screen): Pair<SessionRecord, RoomActivitiesRepository> {
        // Each call registers a new user, so every member is a distinct account.
        val user = accounts.register("pal")
        val rooms = accounts.anotherPhone(user, room)
        accounts.run { rooms.join(rooms.state.value.rooms.single { it.id == room }, "", false) }
        // Ready when the member is in the room, no longer joining and holds a media grant for this
        // room.
        screen.waitUntil("the member's grant") { rooms.state.value.current?.id == room && !rooms.state.value.joining && rooms.mediaGrant.value?.roomId == room }
        // Its own repository, built on the app's api with the member's rooms behind
        // ActivityAckCall, so commands go out as that member.
        val activities = RoomActivitiesRepository(app.api, ActivityAckCall(rooms), SystemClock::elapsedRealtime)
        activities.bind(user, rooms.state.value, rooms.mediaGrant.value)
        return user to activities
    }

    /**
     * Fails with a null pointer if no game is in the state.
     */
    private fun game() = app.activities.state.value.game!!

    /**
     * For actions that ask for confirmation before they are sent.
     */
    private fun Screen.confirm(text: String) {
        click(text)
        click("Confirm")
    }

    @Test
    fun playChessResignPlayAgainAndEndTheGame() {
        val owner = accounts.register("host")
        val room = enter(owner)
        val screen = open(owner, room, "games")
        val (pal, other) = member(room, screen)
        screen.click("Chess")
        screen.await("Waiting for players")
        // The second player joins through its own repository before the host starts.
        assertTrue(accounts.run { other.command("room:game_join") })
        screen.click("Start game")
        screen.await("Your turn")
        screen.click("e2 White Pawn")
        screen.click("e4 empty")
        // The move counts once the state's board holds "P" at index 36, the square this test
        // expects for e4.
        screen.waitUntil("the move") { game().value.getJSONObject("state").getJSONArray("board").opt(36) == "P" }
        screen.waitUntil("the other side's turn") { screen.showsContaining("${pal.username}'s turn") }
        val move = JSONObject().put("action", JSONObject().put("type", "move").put("from", "e7").put("to", "e5"))
        // The other player answers as Black with e7 to e5, which hands the turn back.
        assertTrue(accounts.run { other.command("room:game_action", move) })
        screen.await("Your turn")
        screen.confirm("Resign")
        screen.await("Finished: ${owner.username} resigned")
        // A new game starts with the host to move again.
        screen.click("Play again")
        screen.await("Your turn")
        screen.confirm("End room game")
        screen.await("Start a room game")
    }

    @Test
    fun rollDiceLeaveAGameThenDrawAndPlayCards() {
        val owner = accounts.register("dice")
        val room = enter(owner)
        val screen = open(owner, room, "games")
        val (pal, other) = member(room, screen)
        screen.click("Snakes & Ladders")
        assertTrue(accounts.run { other.command("room:game_join") })
        screen.click("Start game")
        screen.click("Roll dice")
        // After the roll the turn passes to the second player.
        screen.waitUntil("the roll") { screen.showsContaining("Last roll: ") && screen.showsContaining("${pal.username}'s turn") }
        // With one player left the game ends, and the other player hosts it.
        screen.confirm("Leave game")
        screen.await("Finished: ${pal.username} wins")
        // The remaining player now hosts the finished game, so it closes it.
        assertTrue(accounts.run { other.command("room:game_close") })
        screen.await("Start a room game")

        screen.click("Zand Eights")
        assertTrue(accounts.run { other.command("room:game_join") })
        screen.click("Start game")
        screen.await("Your turn")
        screen.click("Draw")
        // Drawing takes the host's hand to 8, from 7.
        screen.waitUntil("the drawn card") { game().value.getJSONObject("state").getJSONArray("ownHand").length() == 8 }
        screen.waitUntil("a card to play") { screen.views().any { it.contentDescription?.startsWith("Play ") == true && it.isEnabled } }
        // The first enabled play control, whichever card it is.
        val card = screen.views().first { it.contentDescription?.startsWith("Play ") == true && it.isEnabled }.contentDescription.toString()
        screen.click(card)
        // A wild card asks for its colour first.
        if (card.contains("Wild")) screen.click("Red")
        // Back to 7 once the card is played, after which the turn passes.
        screen.waitUntil("the played card") { game().value.getJSONObject("state").getJSONArray("ownHand").length() == 7 }
        screen.await("${pal.username}'s turn")
    }
}
