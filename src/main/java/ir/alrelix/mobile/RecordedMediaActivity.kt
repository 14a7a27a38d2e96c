/*
 * Plays one recorded audio or video item, either a media slot of a post or a conversation
 * attachment, only while the session that opened it stays signed in. onCreate reads the intent,
 * rejects bad ids or slots, and builds the header, a black player screen with an audio
 * placeholder, and the transport controls. onStart starts the session and call observers and calls
 * load, which either prepares an attachment at once or launches a RecordedMediaLoad. prepare
 * builds an ExoPlayer over the OkHttp client of a RecordedMediaHttp and starts a 500 ms loop that
 * redraws the controls and rechecks access about every 30 seconds. release, revoke and failed tear
 * playback down, and update redraws the controls from the player, the mute flag and the revoked
 * flag.
 */
package ir.alrelix.mobile

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import ir.alrelix.mobile.call.CallActionController
import ir.alrelix.mobile.data.PostRepository
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.AttachmentScope
import ir.alrelix.mobile.model.MessageAttachment
import ir.alrelix.mobile.model.PostCard
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.PostMedia
import ir.alrelix.mobile.model.RecordedPlayback
import ir.alrelix.mobile.network.RecordedAccessRevoked
import ir.alrelix.mobile.network.RecordedMediaHttp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Plays a recorded post media item or a conversation attachment for the signed-in owner.
class RecordedMediaActivity : LiveVideoHostActivity() {
    val app get() = application as NativeApplication
    lateinit var repository: PostRepository
    /**
     * Runs on the main thread, and the SupervisorJob keeps one failing child (observer, load or
     * poll) from cancelling the others; the scope is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Token and owner are captured once at creation; owned() compares them with the live session,
     * so a sign-out or an account switch makes every later check fail.
     */
    private var token: String? = null
    private var owner: String? = null
    var id = ""
    var index = -1
    var conversation = false
    private var attachmentScope: AttachmentScope? = null
    private var attachment: MessageAttachment? = null
    /**
     * Snapshot of app.postAccessRevision; if the app value moves on, the activity revokes instead
     * of playing.
     */
    var revision = 0L
    /**
     * True only on a fresh launch or after Retry; prepare uses it for playWhenReady and then
     * clears it, and onStop clears it too, so coming back to the screen does not autoplay.
     */
    var firstPlay = true
    /**
     * Set by release and handed to setMediaItem, so a rebuilt player resumes where the old one
     * stopped.
     */
    private var resumePosition = 0L
    private var muted = false
    private var filled = false
    private var observers: Job? = null
    private var loading: Job? = null
    private var polling: Job? = null
    var player: ExoPlayer? = null
    private var http: RecordedMediaHttp? = null
    /**
     * Nothing in this class clears it, so after a revoke load returns early and the controls stay
     * disabled.
     */
    var revoked = false
    var revealed = false
    var callAudio = false
    private var audioFile = false
    private lateinit var ui: DesignSystem
    lateinit var title: TextView
    lateinit var caption: TextView
    lateinit var status: TextView
    lateinit var retry: TextView
    lateinit var dock: SettingsCallDock
    private lateinit var fit: FrameLayout
    private lateinit var screen: FrameLayout
    private lateinit var video: PlayerView
    private lateinit var audio: ScrollView
    lateinit var audioName: TextView
    private lateinit var seek: SeekBar
    private lateinit var play: FrameLayout
    private lateinit var sound: FrameLayout
    private lateinit var elapsed: TextView
    private lateinit var duration: TextView
    private var dragging = false
    /**
     * Last drawn play and mute states; null forces the first update to draw both icons.
     */
    private var renderedPlaying: Boolean? = null
    private var renderedMuted: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = app.account.state.value
        token = account.session?.token
        owner = intent.getStringExtra("actorId")
        id = intent.getStringExtra("postId").orEmpty()
        index = intent.getIntExtra("mediaIndex", -1)
        // The presence of an attachment id switches to conversation mode, and id is then replaced
        // by that attachment id.
        conversation = intent.hasExtra("attachmentId")
        if (conversation) {
            id = intent.getStringExtra("attachmentId").orEmpty()
            val found = app.attachments.scope(intent.getStringExtra("attachmentKind").orEmpty(), intent.getStringExtra("attachmentContext").orEmpty())
            attachmentScope = found
            // A missing scope leaves attachment null, which the type check below turns into
            // finish.
            attachment = if (found != null) app.attachments.attachment(found, id) else null
        }
        // Returning here ends onCreate before any view is built, so the lateinit views stay unset;
        // update and release guard on play being initialised for that case.
        if (!owned() || !PostFields.validId(id)) return finish()
        // Post media slots 0 to 3 are accepted; a missing extra gives -1 and finishes.
        if (!conversation && index !in 0..3) return finish()
        // A null attachment gives a null type, which is not in the set, so it also finishes.
        if (conversation && attachment?.type !in setOf("audio", "video")) return finish()
        revision = app.postAccessRevision
        resumePosition = RecordedPlayback.position(savedInstanceState?.getLong("position") ?: 0L)
        // A fresh launch autoplays; a recreated activity restores position and flags but waits for
        // the user.
        firstPlay = savedInstanceState == null
        muted = savedInstanceState?.getBoolean("muted") ?: false
        filled = savedInstanceState?.getBoolean("filled") ?: false
        ui = DesignSystem(this)
        repository = app.postRepository()
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val root = ui.column().apply { setBackgroundColor(0xFF070A12.toInt()) }
        setContentView(root)
        // From API 30 the window draws edge to edge and the root pads itself by the system bar
        // insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }

        val header = ui.row().apply { setPaddingRelative(ui.dp(12f), ui.dp(8f), ui.dp(12f), ui.dp(8f)) }
        header.addView(ui.iconButton("arrow_left", if (conversation) "Back to conversation" else "Back to post", 0xFFF2F5FB.toInt(), false) { finish() })
        title = ui.text("Media", 19, 0xFFF2F5FB.toInt(), true)
        header.addView(title, ui.weight())
        // Flips between fill and fit; the button stays hidden until a video is prepared.
        fit = ui.iconButton("maximize_2", "Fill video", 0xFFA3ADC4.toInt(), false) { filled = !filled; applyFit() }.apply { visibility = View.GONE }
        header.addView(fit)
        ui.add(root, header)

        caption = ui.text("", 13, 0xFFA3ADC4.toInt(), false).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPaddingRelative(ui.dp(20f), 0, ui.dp(20f), ui.dp(8f))
            // In landscape the caption is hidden to leave height for the player screen.
            if (landscape) visibility = View.GONE
        }
        ui.add(root, caption)

        screen = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        // Inflated against screen for its layout params but not attached, then added below with
        // match_parent size.
        video = layoutInflater.inflate(R.layout.recorded_player, screen, false) as PlayerView
        video.apply {
            useController = false
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            setShutterBackgroundColor(0xFF000000.toInt())
            contentDescription = "Recorded video"
            visibility = View.GONE
        }
        screen.addView(video, FrameLayout.LayoutParams(-1, -1))
        audio = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(0xFF070A12.toInt())
        }
        val band = ui.column().apply {
            gravity = Gravity.CENTER
            setPadding(ui.dp(24f), ui.dp(16f), ui.dp(24f), ui.dp(16f))
        }
        band.addView(ui.iconTile("music", 40, 0xFF7FA8FF.toInt(), 0xFF1B2A52.toInt()), ui.params(88, 88))
        ui.gap(band, 18)
        audioName = ui.text("Audio", 19, 0xFFF2F5FB.toInt(), true).apply {
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        ui.add(band, audioName)
        audio.addView(band)
        screen.addView(audio, FrameLayout.LayoutParams(-1, -1))
        // Height 0 with weight 1 lets the player screen take all space left by header and
        // controls.
        root.addView(screen, LinearLayout.LayoutParams(-1, 0, 1f))

        val controls = ui.column().apply { setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(16f), ui.dp(12f)) }
        status = ui.text("Loading media", 13, 0xFFA3ADC4.toInt(), false).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        ui.add(controls, status)
        // Retry sets firstPlay so the reloaded media starts playing on its own.
        retry = ui.command("Retry media", false) {
            firstPlay = true
            load()
        }.apply { visibility = View.GONE }
        ui.add(controls, retry)
        seek = SeekBar(this).apply {
            // Progress is on a 0 to 1000 scale; RecordedPlayback.fraction maps position to it and
            // RecordedPlayback.seek maps it back to milliseconds.
            max = 1000
            contentDescription = "Playback position"
            minimumHeight = ui.dp(48f)
            progressTintList = ColorStateList.valueOf(0xFF7FA8FF.toInt())
            thumbTintList = ColorStateList.valueOf(0xFF7FA8FF.toInt())
            isEnabled = false
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, value: Int, user: Boolean) {
                    // While the user drags, only the elapsed label previews the target; the actual
                    // seek waits for the touch to end.
                    if (user) player?.duration?.takeIf { it > 0 }?.let { elapsed.text = RecordedPlayback.time(RecordedPlayback.seek(it, value)) }
                }

                // Stops update from moving the thumb under the user's finger.
                override fun onStartTrackingTouch(seekBar: SeekBar) { dragging = true }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    dragging = false
                    val current = player ?: return
                    val length = current.duration
                    // Seeks only when the duration is known and access still holds.
                    if (length > 0 && owned() && !revoked) current.seekTo(RecordedPlayback.seek(length, seekBar.progress))
                }
            })
        }
        val transport = ui.row()
        play = ui.iconButton("play", "Play media", 0xFF7FA8FF.toInt(), true) {
            val current = player ?: return@iconButton
            if (!owned() || revoked) return@iconButton
            if (current.isPlaying) current.pause() else {
                // After the end, play restarts from zero instead of staying at the end.
                if (current.playbackState == Player.STATE_ENDED) current.seekTo(0)
                current.play()
            }
        }
        transport.addView(play)
        elapsed = ui.text("0:00", 13, 0xFFA3ADC4.toInt(), false).apply {
            fontFeatureSettings = "tnum"
            setPaddingRelative(ui.dp(8f), 0, 0, 0)
        }
        transport.addView(elapsed)
        // Landscape puts the seek bar inline in the transport row; portrait gives it a full-width
        // row above, with a flexible spacer keeping duration and mute at the end.
        if (landscape) transport.addView(seek, LinearLayout.LayoutParams(0, ui.dp(48f), 1f))
        else {
            controls.addView(seek, ui.params(-1, 48))
            transport.addView(View(this), LinearLayout.LayoutParams(0, ui.dp(1f), 1f))
        }
        duration = ui.text("0:00", 13, 0xFFA3ADC4.toInt(), false).apply {
            fontFeatureSettings = "tnum"
            setPaddingRelative(0, 0, ui.dp(4f), 0)
        }
        transport.addView(duration)
        sound = ui.iconButton("volume_2", "Mute media audio", 0xFFF2F5FB.toInt(), false) {
            muted = !muted
            // Volume changes apply at once, and the flag survives recreation through
            // onSaveInstanceState.
            player?.volume = if (muted) 0f else 1f
            update()
        }
        transport.addView(sound)
        ui.add(controls, transport)
        ui.add(root, controls)
        dock = SettingsCallDock(ui, CallActionController(this), landscape) { finish() }
        // In landscape the call dock joins the header to save height.
        if (landscape) header.addView(dock.view) else ui.add(root, dock.view)
        // Draws the controls disabled, since no player exists yet.
        update()
    }

    override fun onStart() {
        super.onStart()
        // Guards against running with the views never built after an early finish.
        if (isFinishing) return
        if (!owned()) return finish()
        // Access was reset while the activity was stopped, so nothing is loaded.
        if (app.postAccessRevision != revision) return revoke()
        // coroutineScope keeps the job alive until both collectors end, so cancelling observers
        // stops both.
        observers = scope.launch { coroutineScope { observeAccess() } }
        load()
    }

    // Leaves when the session changes and follows whether a call owns audio output.
    private fun CoroutineScope.observeAccess() {
        launch {
            app.account.state.collect {
                // The state flow delivers its current value first, so a session that changed while
                // stopped is caught at once.
                if (!owned()) finish()
            }
        }
        launch {
            app.callState.collect { snapshot ->
                val owns = RecordedPlayback.callOwnsAudio(snapshot.status)
                // Audio attributes are rebuilt only when the call-owns-audio answer actually
                // changes.
                if (owns != callAudio) {
                    callAudio = owns
                    configureAudio()
                }
            }
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // A live player's position is preferred; after release the saved resumePosition is used.
        out.putLong("position", player?.currentPosition ?: resumePosition)
        out.putBoolean("muted", muted)
        out.putBoolean("filled", filled)
    }

    override fun onStop() {
        observers?.cancel()
        observers = null
        loading?.cancel()
        loading = null
        polling?.cancel()
        polling = null
        // Cleared so that the restart in onStart does not autoplay.
        firstPlay = false
        // The player is released on every stop, after the jobs are cancelled, and onStart rebuilds
        // it through load.
        release()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels all remaining coroutines before the final release.
        scope.cancel()
        release()
        super.onDestroy()
    }

    /**
     * All five conditions must hold; a different user, a new token or a non-signed-in status makes
     * it false.
     */
    fun owned() = owner != null && owner == app.account.state.value.session?.userId && token != null && token == app.account.state.value.session?.token && app.account.state.value.status == SessionState.Status.SIGNED_IN

    fun load() {
        if (!owned() || revoked || app.postAccessRevision != revision) return
        // Cancels any earlier load and drops the old player so that at most one player exists.
        loading?.cancel()
        release()
        status.text = "Loading media"
        retry.visibility = View.GONE
        if (conversation) {
            val current = attachment ?: return
            // An attachment no longer in the app's attachment store is treated as revoked, not as
            // a failure.
            if (!attachmentOwned()) return revoke()
            title.text = if (current.type == "video") "Video" else "Audio"
            audioName.text = current.name
            caption.text = current.name
            try {
                // The attachment name fills both of the last two PostMedia fields.
                prepare(PostMedia(current.url, current.type, current.name, current.name))
            } catch (_: Exception) {
                release()
                failed("Media cannot be played on this device.")
            }
            return
        }
        // The launched job is kept in loading so a later load, revoke or onStop can cancel it.
        loading = scope.launch { RecordedMediaLoad(this@RecordedMediaActivity)() }
    }

    // Loads the post, checks access to the requested media item and starts playback.
    private suspend fun loadRecord() {
        repository.load(id)
        // Rechecked after the suspending load, since the session or revision may change during the
        // request.
        if (!owned() || app.postAccessRevision != revision) return revoke()
        val state = repository.state.value
        // A post that fails to parse becomes a null card, which the next line turns into a revoke.
        val card = state.post?.let { runCatching { PostCard.parse(it) }.getOrNull() }
        val media = card?.media?.getOrNull(index) ?: return revoke()
        // UNAVAILABLE ends access for good, while RETRY leaves the Retry button to try again.
        when (RecordedPlayback.access(state.unavailable, card, index, media, revealed)) {
            RecordedPlayback.Access.UNAVAILABLE -> return revoke()
            RecordedPlayback.Access.RETRY -> return failed("Access could not be checked. Playback paused. Try again.")
            RecordedPlayback.Access.CONFIRMED -> Unit
        }
        title.text = if (media.type == "video") "Video" else "Audio"
        try {
            prepare(media)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            release()
            failed("Media cannot be played on this device.")
        }
    }

    fun prepare(media: PostMedia) {
        // The non-null assertions rely on onCreate and load: conversation mode passed the
        // attachment checks, and post mode passed owned(), which needs a non-null token.
        val current = if (conversation) app.recordedAttachment(media.url, media.type, attachmentScope!!, id, attachment!!) else app.recordedMedia(media.url, media.type, token!!, revision)
        http = current
        // Keeps 5 to 15 seconds of media, starts after 0.5 s buffered and 1.2 s after a rebuffer,
        // targets 8 MiB, and keeps no back buffer, so seeking backwards refetches.
        val buffers = DefaultLoadControl.Builder()
            .setBufferDurationsMs(5_000, 15_000, 500, 1_200)
            .setTargetBufferBytes(8 * 1_048_576)
            .setPrioritizeTimeOverSizeThresholds(false)
            .setBackBuffer(0, false)
            .build()
        val newPlayer = ExoPlayer.Builder(this)
            .setLoadControl(buffers)
            .setMediaSourceFactory(ProgressiveMediaSource.Factory(OkHttpDataSource.Factory(current.client)))
            .build()
        player = newPlayer
        // Pauses when audio output switches to the device speaker, for example when headphones are
        // unplugged.
        newPlayer.setHandleAudioBecomingNoisy(true)
        audioFile = media.type == "audio"
        callAudio = RecordedPlayback.callOwnsAudio(app.callState.value.status)
        configureAudio()
        newPlayer.volume = if (muted) 0f else 1f
        newPlayer.addListener(object : Player.Listener {
            // Events from a player that has since been replaced are ignored.
            override fun onEvents(current: Player, events: Player.Events) { if (player === newPlayer) this@RecordedMediaActivity.update() }
            override fun onRenderedFirstFrame() { if (player === newPlayer) Unit }
            override fun onPlayerError(error: PlaybackException) {
                // A stale player's error must not tear down its replacement.
                if (player !== newPlayer) return
                release()
                failed("Media could not be played. Try again.")
            }
        })
        video.player = newPlayer
        video.visibility = if (media.type == "video") View.VISIBLE else View.GONE
        audio.visibility = if (media.type == "audio") View.VISIBLE else View.GONE
        fit.visibility = if (media.type == "video") View.VISIBLE else View.GONE
        applyFit()
        // Starts at resumePosition, so a rebuilt player continues from the saved point.
        newPlayer.setMediaItem(MediaItem.fromUri(current.url), resumePosition)
        newPlayer.prepare()
        newPlayer.playWhenReady = firstPlay
        firstPlay = false
        polling?.cancel()
        polling = scope.launch {
            var ticks = 0
            // The loop ends on its own once the player is released or replaced.
            while (isActive && player === newPlayer) {
                // Attachment membership is checked on every 500 ms tick.
                if (conversation && !attachmentOwned()) return@launch revoke()
                update()
                delay(500)
                ticks += 1
                // 60 ticks of 500 ms give a remote access check about every 30 seconds, plus the
                // time each tick takes.
                if (ticks % 60 == 0) {
                    if (conversation) try {
                        withContext(Dispatchers.IO) { current.checkAccess() }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: RecordedAccessRevoked) {
                        revoke()
                        return@launch
                    } catch (_: Exception) {
                        release()
                        failed("Access could not be checked. Playback paused. Try again.")
                        return@launch
                    } else {
                        // Post mode reloads the post and applies the same access rules as the
                        // first load.
                        repository.load(id)
                        val card = repository.state.value.post?.let { runCatching { PostCard.parse(it) }.getOrNull() }
                        if (!owned() || app.postAccessRevision != revision) return@launch revoke()
                        when (RecordedPlayback.access(repository.state.value.unavailable, card, index, media, revealed)) {
                            RecordedPlayback.Access.UNAVAILABLE -> return@launch revoke()
                            RecordedPlayback.Access.RETRY -> {
                                release()
                                failed("Access could not be checked. Playback paused. Try again.")
                                return@launch
                            }
                            RecordedPlayback.Access.CONFIRMED -> Unit
                        }
                    }
                }
            }
        }
    }

    fun attachmentOwned(): Boolean {
        val current = attachmentScope ?: return false
        // The comparison with true turns a null attachment into false.
        return attachment?.let { app.attachments.contains(current, id, it) } == true
    }

    fun configureAudio() {
        player?.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(if (callAudio) C.USAGE_VOICE_COMMUNICATION else C.USAGE_MEDIA)
                .setContentType(if (audioFile) C.AUDIO_CONTENT_TYPE_MUSIC else C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            !callAudio,
        )
    }

    private fun applyFit() {
        // Zoom crops the video to fill the screen; fit shows it whole with letterboxing.
        video.resizeMode = if (filled) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
        fit.removeAllViews()
        fit.addView(ui.icon(if (filled) "minimize_2" else "maximize_2", 20, 0xFFA3ADC4.toInt()), FrameLayout.LayoutParams(ui.dp(20f), ui.dp(20f), Gravity.CENTER))
        fit.contentDescription = if (filled) "Fit video" else "Fill video"
        fit.tooltipText = fit.contentDescription
    }

    fun release() {
        val current = player
        // player is cleared first so the listener and the poll loop treat the old player as
        // replaced.
        player = null
        if (current != null) {
            // The position is stored before the player is released, for the next prepare or a
            // saved state.
            resumePosition = RecordedPlayback.position(current.currentPosition)
            video.player = null
            current.release()
        }
        http?.close()
        http = null
        polling?.cancel()
        polling = null
        // Skipped when onCreate finished before the views were built.
        if (::play.isInitialized) update()
    }

    fun revoke() {
        revoked = true
        loading?.cancel()
        release()
        // Hides the player surfaces and clears titles so no media detail stays on screen.
        video.visibility = View.GONE
        audio.visibility = View.GONE
        caption.text = ""
        title.text = "Media"
        fit.visibility = View.GONE
        status.text = if (conversation) "This attachment is no longer available." else "This media is no longer available. Reopen the post to check access."
        status.setTextColor(0xFFFF8090.toInt())
        // No Retry after a revoke, since load refuses to run once revoked is set.
        retry.visibility = View.GONE
    }

    fun failed(message: String) {
        status.text = message
        status.setTextColor(0xFFFF8090.toInt())
        // Unlike revoke, a failure offers Retry, which reloads with autoplay.
        retry.visibility = View.VISIBLE
        update()
    }

    fun update() {
        if (!::play.isInitialized) return
        val current = player
        val playing = current?.isPlaying == true
        // The play icon is rebuilt only when the playing state changes.
        if (renderedPlaying != playing) {
            renderedPlaying = playing
            play.removeAllViews()
            play.addView(ui.icon(if (playing) "pause" else "play", 20, 0xFF7FA8FF.toInt()), FrameLayout.LayoutParams(ui.dp(20f), ui.dp(20f), Gravity.CENTER))
            play.contentDescription = if (playing) "Pause media" else "Play media"
            play.tooltipText = play.contentDescription
        }
        play.isEnabled = current != null && !revoked
        play.alpha = if (play.isEnabled) 1f else 0.4f
        sound.isEnabled = current != null && !revoked
        sound.alpha = if (sound.isEnabled) 1f else 0.4f
        sound.contentDescription = if (muted) "Unmute media audio" else "Mute media audio"
        sound.tooltipText = sound.contentDescription
        if (renderedMuted != muted) {
            renderedMuted = muted
            ui.selected(sound, muted)
            sound.removeAllViews()
            sound.addView(
                ui.icon(if (muted) "volume_x" else "volume_2", 20, if (muted) 0xFFFF8090.toInt() else 0xFFF2F5FB.toInt()),
                FrameLayout.LayoutParams(ui.dp(20f), ui.dp(20f), Gravity.CENTER),
            )
        }
        // An unknown duration, a negative value in ExoPlayer, shows as 0 and keeps the seek bar
        // disabled.
        val length = current?.duration?.takeIf { it > 0 } ?: 0L
        // Without a player the saved resumePosition is shown, so the labels hold their place
        // between players.
        val position = current?.currentPosition?.coerceAtLeast(0L) ?: resumePosition
        if (!dragging) {
            seek.progress = RecordedPlayback.fraction(position, length)
            elapsed.text = RecordedPlayback.time(position)
        }
        duration.text = RecordedPlayback.time(length)
        seek.isEnabled = current != null && current.isCurrentMediaItemSeekable && length > 0 && !revoked
        // The status text is overwritten only while a player exists, so failure and revoke
        // messages stay after release.
        if (current != null) {
            status.setTextColor(0xFFA3ADC4.toInt())
            status.text = when {
                current.playbackState == Player.STATE_BUFFERING -> "Buffering"
                current.playbackState == Player.STATE_ENDED -> "Finished"
                playing -> "Playing"
                else -> "Paused"
            }
        }
    }

}
