/*
 * Plays the room's shared music track on this device from a foreground service, keeping an
 * ExoPlayer in step with the room's music snapshot. onStartCommand checks the request against the
 * current room boundary and signed-in user, then posts the notification. It starts one loop that
 * calls update every 500 ms until ownership is lost. update builds a player when the track id
 * changes, resyncs position, reports finished tracks as "music:ended" commands and refreshes the
 * media session and notification when their keys change. release tears down the player, HTTP
 * endpoint, track and call-audio flag together.
 */
package ir.alrelix.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.RecordedPlayback
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.network.PhoneAuthority
import ir.alrelix.mobile.network.RecordedMediaHttp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

import kotlin.math.abs

class RoomMusicService : Service() {
    companion object {
        /**
         * Sent by the notification's stop action; it is handled before any ownership check.
         */
        const val STOP = "ir.alrelix.mobile.MUSIC_STOP"
        private const val CHANNEL = "zand_room_music"
        /**
         * Shared by the foreground notification, its later notify updates and the request code of
         * both pending intents.
         */
        private const val ID = 7206
    }

    private val app get() = application as NativeApplication
    /**
     * Main.immediate keeps the loop, collectors and player listeners on the main thread;
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var session: MediaSession
    private var player: ExoPlayer? = null
    private var http: RecordedMediaHttp? = null
    /**
     * Id of the track the current player was built for; release resets it to null so the next
     * listening update rebuilds.
     */
    private var track: String? = null
    /**
     * Adopted on the first accepted start; later starts for another boundary are refused.
     */
    private var boundary: RoomActionScope? = null
    private var revision = 0L
    private var lastSync = 0L
    private var rendered = ""
    /**
     * Elapsed time when listening turned off; 0 means not paused.
     */
    private var pausedAt = 0L
    /**
     * Throttles the fallback ended report in update to one every 2 seconds.
     */
    private var endedAttemptAt = 0L
    /**
     * Null forces audio attributes to be applied on the next update with a player; release resets
     * it so each new player gets them.
     */
    private var audioCall: Boolean? = null
    /**
     * running ensures a single update loop; the rendered keys and statePublishedAt let update skip
     * unchanged session publishes.
     */
    private var running = false; private var renderedPlayback = ""; private var renderedMetadata = ""; private var statePublishedAt = 0L

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Low importance, with sound and vibration off, so the ongoing notification stays quiet.
        NotificationChannel(CHANNEL, "Room music", NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null); enableVibration(false) }.also(manager::createNotificationChannel)
        session = MediaSession(this, "ZandRoomMusic").apply { setCallback(object : MediaSession.Callback() {
            // Play resumes only while this service still owns the room, but pause is always
            // allowed; the loop applies either within 500 ms.
            override fun onPlay() { if (owned()) app.localMusic.value = app.localMusic.value.copy(listening = true, error = null) }
            override fun onPause() { app.localMusic.value = app.localMusic.value.copy(listening = false) }
            override fun onStop() { stopSelf() }
        }); isActive = true }
        // Acts only after a boundary has been adopted; any different boundary, including null,
        // ends playback and the service.
        scope.launch { app.activities.state.collect { if (boundary != null && it.boundary != boundary) { release(); stopSelf() } } }
    }

    /**
     * True only when a boundary is adopted, it equals the room's current one, the account is
     * signed in and the session token matches the boundary's token.
     */
    private fun owned(): Boolean {
        val boundary = app.activities.state.value.boundary
        return this.boundary != null && this.boundary == boundary && app.account.state.value.status == SessionState.Status.SIGNED_IN &&
            app.account.state.value.session?.token == this.boundary?.token
    }

    override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int {
        if (intent?.action == STOP) { stopSelf(); return START_NOT_STICKY }
        val current = app.activities.state.value.boundary
        // Refuses when there is no room, the actorId extra differs from the signed-in user id, or
        // this service already serves another boundary.
        if (current == null || intent?.getStringExtra("actorId") != app.account.state.value.session?.userId || (boundary != null && boundary != current)) {
            stopSelf(); return START_NOT_STICKY
        }
        boundary = current
        app.localMusic.value = app.localMusic.value.copy(listening = true, error = null)
        // On API 29+ the media playback type is declared. A RuntimeException here is reported as
        // an error and the service stops.
        try { if (Build.VERSION.SDK_INT >= 29) startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) else startForeground(ID, notification()) }
        catch (_: RuntimeException) { app.localMusic.value = app.localMusic.value.copy(listening = false, error = "Music could not start in the background. Open the room and try again."); stopSelf(); return START_NOT_STICKY }
        // Starts the loop only once; it stops the service as soon as ownership is lost.
        if (!running) { running = true; scope.launch { while (isActive) { if (!owned()) { stopSelf(); break }; update(); delay(500) } } }
        return START_NOT_STICKY
    }

    private fun release() {
        player?.release(); player = null
        http?.close(); http = null
        track = null; audioCall = null
    }

    private fun update() {
        val snapshot = app.activities.state.value.music
        val listening = app.localMusic.value
        val now = SystemClock.elapsedRealtime()
        // While not listening, the player pauses and the service stops after 60 s continuously
        // paused; e.g. paused at 10_000, it stops at the first tick after 70_000.
        if (!listening.listening) {
            player?.pause()
            if (pausedAt == 0L) pausedAt = now
            if (now - pausedAt > 60_000) { stopSelf(); return }
        } else pausedAt = 0L
        val next = snapshot?.track
        // With no track in the snapshot the player is dropped on every tick.
        if (next == null) release()
        else if (listening.listening && next.id != track) {
            // track is set before building so a failure is not retried every tick; the catch sets
            // listening off, so a retry waits for the user.
            release(); track = next.id
            try {
                // Without a token update returns early, leaving track set so this id is not
                // rebuilt.
                val actor = boundary?.token ?: run { return }
                // The gate lets the endpoint serve requests only while owned and while the room
                // still plays this same track.
                val endpoint = RecordedMediaHttp(PhoneAuthority(), next.url, actor, "audio") {
                    owned() && app.activities.state.value.music?.track?.id == next.id
                }
                http = endpoint
                // Buffer 5 to 15 s, start after 500 ms, resume after 1.2 s of rebuffer, target 4
                // MiB.
                val control = DefaultLoadControl.Builder().setBufferDurationsMs(5_000, 15_000, 500, 1_200).setTargetBufferBytes(4 * 1024 * 1024).build()
                ExoPlayer.Builder(this).setLoadControl(control)
                    .setMediaSourceFactory(ProgressiveMediaSource.Factory(OkHttpDataSource.Factory(endpoint.client)))
                    .build().apply {
                        player = this
                        setHandleAudioBecomingNoisy(true)
                        addListener(object : Player.Listener {
                            override fun onPlayWhenReadyChanged(ready: Boolean, reason: Int) {
                                // Focus loss or a noisy-audio event turns listening off, so the
                                // loop does not set playWhenReady back on.
                                if (player == this@apply && !ready && reason in setOf(Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS, Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)) {
                                    app.localMusic.value = app.localMusic.value.copy(listening = false)
                                }
                            }
                            override fun onPlayerError(error: PlaybackException) {
                                // Checks against player ignore callbacks from an already replaced
                                // instance; release clears track so listening again rebuilds.
                                if (player == this@apply) {
                                    app.localMusic.value = app.localMusic.value.copy(listening = false, error = "This track could not be played. Retry listening to check access again.")
                                    this@RoomMusicService.release()
                                }
                            }
                            override fun onPlaybackStateChanged(state: Int) {
                                // Reports the end only if the room still plays this track, sending
                                // the room's current revision.
                                if (player == this@apply && state == Player.STATE_ENDED) {
                                    val current = app.activities.state.value.music
                                    if (current?.track?.id == next.id && current.playing) scope.launch {
                                        app.activities.command("music:ended", JSONObject().put("trackId", next.id).put("revision", current.revision))
                                    }
                                }
                            }
                        })
                        addAnalyticsListener(object : AnalyticsListener {
                            override fun onAudioPositionAdvancing(eventTime: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long) {}
                        })
                        // Starts at the snapshot's position for now instead of zero, so the
                        // listener joins mid-track.
                        setMediaItem(MediaItem.fromUri(endpoint.url), snapshot.position(now)); prepare()
                    }
                revision = snapshot.revision; lastSync = now
            } catch (_: Exception) {
                release()
                app.localMusic.value = app.localMusic.value.copy(listening = false, error = "This track source is unavailable on Android.")
            }
        }
        player?.let { exo ->
            snapshot?.let { t ->
                val calling = RecordedPlayback.callOwnsAudio(app.callState.value.status)
                if (audioCall != calling) {
                    audioCall = calling
                    exo.setAudioAttributes(AudioAttributes.Builder().setUsage(if (calling) C.USAGE_VOICE_COMMUNICATION else C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), !calling)
                }
                // Deafened mutes; otherwise volume is clamped, so 1.4 becomes 1.
                exo.volume = if (app.callState.value.intent.deafened) 0f else listening.volume.coerceIn(0f, 1f)
                // Resyncs on a new revision or every 5 s, seeking only past 1.5 s drift: position
                // 42_000 against target 44_000 seeks, 43_000 does not.
                if (t.revision != revision || now - lastSync > 5_000) {
                    val target = t.position(now)
                    if (abs(exo.currentPosition - target) > 1_500) exo.seekTo(target)
                    revision = t.revision; lastSync = now
                }
                exo.playWhenReady = listening.listening && t.playing
                // Fallback ended report while the room still plays, throttled to 2 s and skipped
                // while activities are busy.
                if (exo.playbackState == Player.STATE_ENDED && t.playing && now - endedAttemptAt > 2_000 &&
                    !app.activities.state.value.busy) {
                    endedAttemptAt = now; scope.launch {
                        app.activities.command("music:ended", JSONObject().put("trackId", next?.id).put("revision", t.revision))
                    }
                }
            }
        }
        val playing = app.localMusic.value.listening && (snapshot?.playing == true)
        val stateKey = "${if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED}:${snapshot?.revision}:${next?.id}"
        // Republished every 5 s even when unchanged so the session's reported position stays
        // current.
        if (renderedPlayback != stateKey || now - statePublishedAt > 5_000) {
            renderedPlayback = stateKey; statePublishedAt = now
            session.setPlaybackState(PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP or PlaybackState.ACTION_PLAY_PAUSE)
                .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, player?.currentPosition ?: 0, if (playing) 1f else 0f).build())
        }
        val metadataKey = "${next?.id}:${next?.name}"
        // Metadata changes only with the track id or name.
        if (renderedMetadata != metadataKey) {
            renderedMetadata = metadataKey
            session.setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, next?.name ?: "Room music")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, app.rooms.state.value.current?.name ?: "Zand")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, next?.durationMs ?: 0).build())
        }
        val key = "${next?.id}:${app.localMusic.value.listening}:${snapshot?.playing}"
        // The notification is rebuilt only when track, listening or playing changes; setOngoing
        // follows listening.
        if (key != rendered) { rendered = key; (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ID, notification()) }
    }

    private fun notification(): Notification {
        // Carries the actor and room ids back to the activities screen.
        val open = Intent(this, RoomActivitiesActivity::class.java).putExtra("actorId", app.account.state.value.session?.userId)
            .putExtra("roomId", boundary?.roomId)
        val pending = PendingIntent.getActivity(this, ID, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, ID, Intent(this, RoomMusicService::class.java).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Builder(this, CHANNEL)
        return builder.setSmallIcon(R.drawable.music).setContentTitle(app.activities.state.value.music?.track?.name ?: "Room music")
            .setContentText(app.rooms.state.value.current?.name ?: "Zand").setContentIntent(pending).setOnlyAlertOnce(true)
            .setOngoing(app.localMusic.value.listening)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))
            .addAction(Notification.Action.Builder(android.R.drawable.ic_media_pause, "Stop listening", stop).build())
            .build()
    }

    /**
     * Called by the system when the foreground time limit is reached; the user sees why music
     * stopped.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        app.localMusic.value = app.localMusic.value.copy(listening = false, error = "Android paused background music. Open the room to listen again.")
        stopSelf()
    }

    /**
     * The scope is cancelled before release so the loop cannot call update on a released player or
     * session.
     */
    override fun onDestroy() { scope.cancel(); release(); session.release(); app.localMusic.value = app.localMusic.value.copy(listening = false); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null
}
