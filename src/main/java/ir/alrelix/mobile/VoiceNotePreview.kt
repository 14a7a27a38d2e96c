/*
 * Shows a bottom dialog for reviewing a local voice recording, with play and pause buttons, a
 * status line and a time line. show() builds the views, registers the dialog and then calls
 * prepare(). prepare() creates a MediaPlayer and prepares it asynchronously, and its listeners
 * ignore any player that is no longer the current one. start() and pause() drive the player, and
 * tick re-posts itself every 250 ms while playing to refresh the time and to pause once allowed()
 * turns false. update() reads the shared player, prepared and length fields to set the buttons and
 * labels, and does nothing once dialog is null, so close() also ends all later view updates.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import ir.alrelix.mobile.model.VoiceNote
import java.io.File

/**
 * Plays an unsent voice message from its local file, so it can be reviewed before sending. Playback
 * starts only while allowed() holds, and pauses as soon as it stops holding.
 */
internal class VoiceNotePreview(
    private val ui: DesignSystem,
    private val file: File,
    private val allowed: () -> Boolean,
) {
    private val activity get() = ui.activity
    /**
     * Every tick runs on the main thread, the same thread that handles the button clicks and the
     * player callbacks set in prepare().
     */
    private val main = Handler(Looper.getMainLooper())
    private var dialog: Dialog? = null
    private var player: MediaPlayer? = null
    /**
     * Set only by the current player's prepared callback and cleared by close() and fail();
     * start() and update() check it because a MediaPlayer may not be started or asked for its
     * position before preparation.
     */
    private var prepared = false
    /**
     * Duration in milliseconds, clamped at zero because MediaPlayer reports -1 when the duration
     * is unknown.
     */
    private var length = 0L
    private lateinit var status: TextView
    private lateinit var time: TextView
    private lateinit var play: FrameLayout
    private lateinit var pause: FrameLayout
    /**
     * Each run reschedules itself only while the player is still playing, so a pause, a completion
     * or a lost permission ends the loop with no extra flag.
     */
    private val tick = object : Runnable {
        override fun run() {
            val current = player ?: return
            // Losing permission to play, e.g. by joining a room or a call, pauses the preview.
            if (current.isPlaying && !allowed()) {
                current.pause()
                update(R.string.voice_note_preview_busy)
                return
            }
            update(null)
            // At 250 ms the label moves four times a second; for example, a refresh at 1300 ms of
            // a 5000 ms note is followed by one at about 1550 ms.
            if (current.isPlaying) main.postDelayed(this, 250)
        }
    }

    fun show() {
        // A second show() while the dialog is open is ignored, so a preview holds at most one
        // player.
        if (dialog != null) return
        val panel = ui.column().apply { setPaddingRelative(ui.dp(16f), 0, ui.dp(16f), ui.dp(16f)) }
        val header = ui.row().apply { setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(8f), ui.dp(8f)) }
        header.addView(ui.heading("Voice message", 19), ui.weight())
        header.addView(ui.iconButton("x", "Close voice message", 0xFFA3ADC4.toInt(), false) { close() })
        val controls = ui.row().apply { gravity = Gravity.CENTER_VERTICAL }
        play = ui.iconButton("play", "Play voice message", 0xFF7FA8FF.toInt(), true) { start() }
        pause = ui.iconButton("pause", "Pause voice message", 0xFF7FA8FF.toInt(), true) { pause() }
        controls.addView(play)
        controls.addView(pause)
        val labels = ui.column().apply { setPaddingRelative(ui.dp(12f), 0, 0, 0) }
        status = ui.text("", 14, 0xFFF2F5FB.toInt(), true).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        time = ui.text("", 13, 0xFFA3ADC4.toInt(), false).apply { fontFeatureSettings = "'tnum' 1" }
        ui.add(labels, status)
        ui.gap(labels, 4)
        ui.add(labels, time)
        controls.addView(labels, ui.weight())
        ui.add(panel, controls)
        // dialog is set before the dialog is shown and before prepare(), because update() returns
        // early while dialog is null and would drop the preparing status.
        val current = Dialog(activity).also { dialog = it }
        // Dismissing by back or outside tap releases the player too.
        current.setOnDismissListener { if (dialog == current) close() }
        NativeDialog.show(ui, current, panel, Gravity.BOTTOM, header)
        prepare()
    }

    /**
     * The tick is cancelled first and the player released. dialog is cleared before dismiss(), so
     * the dismiss listener sees that dialog no longer equals its own dialog and does not call
     * close() a second time.
     */
    fun close() {
        main.removeCallbacks(tick)
        player?.release()
        player = null
        prepared = false
        val current = dialog
        dialog = null
        current?.dismiss()
    }

    private fun prepare() {
        // A missing file reports unavailable and leaves player null, so start() and pause() then
        // do nothing.
        if (!file.isFile) { update(R.string.voice_note_preview_unavailable); return }
        update(R.string.voice_note_preview_preparing)
        try {
            // player is assigned before any listener is attached, so each listener's identity
            // check compares against this instance; after close() or fail() sets player to null,
            // late callbacks from this instance do nothing.
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                setDataSource(file.path)
                setOnPreparedListener { ready ->
                    if (ready != player) return@setOnPreparedListener
                    prepared = true
                    length = ready.duration.toLong().coerceAtLeast(0L)
                    update(R.string.voice_note_preview_ready)
                }
                setOnCompletionListener { done ->
                    if (done != player) return@setOnCompletionListener
                    main.removeCallbacks(tick)
                    // Rewinding to 0 lets the next start() play from the beginning; the tick is
                    // removed because playback has already stopped.
                    done.seekTo(0)
                    update(R.string.voice_note_preview_ready)
                }
                setOnErrorListener { failed, _, _ ->
                    if (failed == player) fail()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                prepareAsync()
            }
        } catch (_: Exception) {
            // setDataSource or prepareAsync can throw, for example on an unreadable file; fail()
            // releases whatever player was already created.
            fail()
        }
    }

    private fun start() {
        val current = player ?: return
        if (!prepared) return
        // The recording may have been sent or removed since the preview opened.
        if (!file.isFile) { pause(); update(R.string.voice_note_preview_unavailable); return }
        // Playback is refused while allowed() is false; the same check in tick pauses playback if
        // allowed() turns false later.
        if (!allowed()) { update(R.string.voice_note_preview_busy); return }
        try {
            current.start()
        } catch (_: IllegalStateException) {
            fail()
            return
        }
        update(R.string.voice_note_preview_playing)
        // Removing before posting keeps a single tick loop even when start() is pressed
        // repeatedly.
        main.removeCallbacks(tick)
        main.post(tick)
    }

    private fun pause() {
        val current = player ?: return
        main.removeCallbacks(tick)
        // The player is paused only when it is prepared and playing; otherwise only the status and
        // the buttons are refreshed.
        if (prepared && current.isPlaying) current.pause()
        update(R.string.voice_note_preview_paused)
    }

    private fun fail() {
        main.removeCallbacks(tick)
        player?.release()
        player = null
        prepared = false
        update(R.string.voice_note_preview_failed)
    }

    /** A null message keeps the status line and only moves the time. */
    private fun update(message: Int?) {
        if (dialog == null) return
        message?.let { status.text = activity.getString(it) }
        // playing selects which button shows: for example, a prepared player that is playing hides
        // play and shows pause.
        val playing = prepared && player?.isPlaying == true
        play.visibility = if (playing) View.GONE else View.VISIBLE
        pause.visibility = if (playing) View.VISIBLE else View.GONE
        play.isEnabled = prepared
        play.alpha = if (prepared) 1f else 0.4f
        // Before preparation the position is taken as 0, and the time line is hidden anyway.
        val position = if (prepared) player?.currentPosition?.toLong() ?: 0L else 0L
        time.text = activity.getString(R.string.voice_note_preview_time, VoiceNote.time(position), VoiceNote.time(length))
        time.visibility = if (prepared) View.VISIBLE else View.GONE
    }
}
