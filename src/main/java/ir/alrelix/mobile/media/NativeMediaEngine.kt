/*
 * Wraps one LiveKit room for a call client. It connects the room, keeps the microphone in line
 * with a call intent and a moderator mute, previews and publishes the camera, and shares the
 * screen, optionally mixing device playback audio into the microphone. It also picks which remote
 * tracks to subscribe to, keeps renderer sinks paired with their tracks, and swaps viewer-presence
 * packets with peers. Two mutexes split the work: actions guards connect and microphone or audio
 * changes, and captureActions guards camera and screen capture. Room events collected on the
 * main-thread scope drive the subscription, presence and volume refreshes, and StateFlows expose
 * the results. connect must succeed before any capture call, since those check for CONNECTED, and
 * close ends the engine for good.
 */
package ir.alrelix.mobile.media

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.video.CameraCapturerUtils
import io.livekit.android.room.track.video.CameraCapturerWithSize
import io.livekit.android.room.track.video.CameraEventsDispatchHandler
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.VideoSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * validateEndpoint turns the caller's endpoint into the URL that connect hands to the room, and
 * any exception it throws stops the connect. adaptiveVideo becomes the room's adaptiveStream
 * option. When it is true, videoViewport does nothing and updateSubscriptions skips its manual
 * enable and dimension calls.
 */
class NativeMediaEngine(
    context: Context,
    private val validateEndpoint: (String) -> String = LabEndpoint::validate,
    private val adaptiveVideo: Boolean = true
) : AutoCloseable {
    /**
     * Camera enumeration, window metrics and orientation lookups all go through this application
     * context rather than the context passed in.
     */
    private val appContext = context.applicationContext
    val room: Room = createRoom(context)
    /**
     * SupervisorJob keeps one failed child, such as the event collector or the presence loop, from
     * cancelling the others. Main.immediate runs launched work on the main thread, starting at
     * once when the caller is already there.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serialises connect, intent and moderator microphone changes, audio configuration and
     * device-audio refreshes.
     */
    private val actions = Mutex()
    /**
     * Serialises camera and screen capture changes, so a publish and a release never interleave.
     * The camera failure handler takes this lock too before it releases the track.
     */
    private val captureActions = Mutex()
    /**
     * Holds the camera and screen preferences, the revision that configureCamera and
     * configureScreen compare against, and the device-audio status.
     */
    internal val mutablePublishing = MutableStateFlow(PublishingSnapshot())
    val publishing = mutablePublishing.asStateFlow()
    /**
     * One buffer slot lets the camera failure handler use tryEmit without suspending. An emission
     * that finds no free slot is lost.
     */
    private val mutableCameraFailures = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val cameraFailures = mutableCameraFailures.asSharedFlow()
    /**
     * setCamera gets a generation from start and must still have frame(generation) accepted before
     * it publishes. The failure handler acts only when fail(generation) accepts, and
     * releasePublishedCamera calls stop.
     */
    private val cameraGate = CaptureGate()
    /**
     * Screen changes read its revision first, register their job with track, check
     * current(revision) before committing and call finish afterwards. stopScreenShare calls stop.
     */
    internal val screenOperation = CaptureOperation()
    /**
     * The infix and binds tighter than !=, so this tests the debuggable flag bit. It is true only
     * for debuggable builds and gates the QA log lines.
     */
    private val diagnostics = 0 != context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
    private var audioPreference = AudioPreference()
    /**
     * Volume factors keyed by participant identity, replaced wholesale by configureAudio.
     * Identities with no entry use 1.
     */
    private var personVolumes: Map<String, Float> = emptyMap()
    /**
     * Maps each surface renderer to the track it shows. The probe maps hold the extra sink added
     * next to each renderer, which detach must remove along with it.
     */
    private val renderers = mutableMapOf<SurfaceViewRenderer, VideoTrack>()
    private val rendererProbes = mutableMapOf<SurfaceViewRenderer, VideoSink>()
    private val textures = mutableMapOf<TextureViewRenderer, VideoTrack>()
    private val textureProbes = mutableMapOf<TextureViewRenderer, VideoSink>()
    /**
     * The unpublished preview track. previewCamera refuses to start a second one while this is
     * set.
     */
    private var cameraPreview: LocalVideoTrack? = null
    private var previewProbe: VideoSink? = null
    /**
     * The preview's dispatcher and handler are kept as a pair so that stopCameraPreview can
     * unregister exactly the handler it registered.
     */
    private var previewEvents: Pair<CameraEventsDispatchHandler, CameraVideoCapturer.CameraEventsHandler>? = null
    /**
     * The camera track created by setCamera. The failure handler compares against it by identity
     * to ignore callbacks from a replaced track.
     */
    private var publishedCamera: LocalVideoTrack? = null
    private var cameraEvents: Pair<CameraEventsDispatchHandler, CameraVideoCapturer.CameraEventsHandler>? = null
    internal var publishedScreen: LocalVideoTrack? = null
    internal var playbackMixer: PlaybackAudioMixer? = null
    private var playbackTrack: LocalAudioTrack? = null
    private var playbackWatchdog: Job? = null
    /**
     * True while configureCamera switches or reformats the live track. Camera failures reported
     * during that window are ignored by observeCamera.
     */
    private var changingCamera = false
    /**
     * Set only after the screen track has been published. It feeds the device-audio policy.
     */
    internal var screenPublishing = false
    /**
     * The remote video size requested when adaptive video is off. It starts at 1280x720 until
     * videoViewport computes another.
     */
    private var videoDimensions = Track.Dimensions(1280, 720)
    /**
     * The remote screen publisher the user is watching, with screenAudioMuted. Both feed
     * ScreenAudioPolicy and watching().
     */
    private var screenAudioIdentity: String? = null
    private var screenAudioMuted = true
    /**
     * The call intent combines with moderatorMuted in canPublishMicrophone, and its deafened flag
     * feeds the receive volume.
     */
    internal val mutableIntent = MutableStateFlow(CallIntent())
    val intent = mutableIntent.asStateFlow()
    internal val mutableTracks = MutableStateFlow<List<VideoTrack>>(emptyList())
    val remoteVideos = mutableTracks.asStateFlow()
    internal val mutableLocalTracks = MutableStateFlow<List<VideoTrack>>(emptyList())
    val localVideos = mutableLocalTracks.asStateFlow()
    /**
     * A counter bumped on remote track refreshes and camera changes, so observers see a change
     * even when the track lists compare equal.
     */
    private val mutableVideoChanges = MutableStateFlow(0L)
    val videoChanges = mutableVideoChanges.asStateFlow()
    /**
     * Owners with an open video view. Any non-empty set turns on video subscription and allows
     * screen audio and watching reports.
     */
    private val videoViewers = mutableSetOf<Any>()
    /**
     * Stores viewer packets received from peers and builds the presence snapshot from them.
     */
    internal val viewerRegistry = StreamViewerRegistry()
    private val mutableStreamPresence = MutableStateFlow(StreamPresence())
    val streamPresence = mutableStreamPresence.asStateFlow()
    /**
     * The elapsedRealtime of the last reply sent to each requesting identity, used for the
     * one-second reply throttle. refreshStreamPresence prunes it to present identities.
     */
    internal val lastViewerReplies = mutableMapOf<String, Long>()
    private var moderatorMuted = false
    /**
     * The pending delayed viewer packet. Each publishWatching call cancels and replaces it.
     */
    private var viewerNotice: Job? = null
    /**
     * Passed to VideoSubscriptionPolicy as the preferred candidate.
     */
    private var focusedVideo: String? = null
    /**
     * Once set, this is never cleared. Most public calls check it and throw or return early.
     */
    internal var closed = false

    // Falls back to the back camera when the device has cameras but no front one.
    init {
        // cameraFacings maps front cameras to true and back cameras to false, so none { it } means
        // no front camera was found.
        val cameras = cameraFacings()
        if (cameras.isNotEmpty() && cameras.none { it }) {
            // On a back-only device the facings are {false}, so the default preference becomes
            // CameraPreference(false). An empty set, from no cameras or a failed enumeration,
            // keeps the default.
            mutablePublishing.value = mutablePublishing.value.copy(camera = CameraPreference(false))
        }
        room.audioSwitchHandler?.loggingEnabled = false
        scope.launch {
            // Routes each room event to the refreshes it affects. The collector lives until close
            // cancels the scope.
            room.events.collect { event ->
                when (event) {
                    is RoomEvent.DataReceived -> receiveViewers(event)
                    is RoomEvent.TrackSubscribed, is RoomEvent.TrackUnsubscribed -> {
                        // A subscription change alters the remote video list, and the volumes are
                        // reapplied so a newly subscribed audio track gets its computed level.
                        refreshRemoteTracks()
                        applyReceiveVolume()
                    }
                    is RoomEvent.TrackPublished, is RoomEvent.TrackUnpublished,
                    is RoomEvent.ParticipantConnected, is RoomEvent.ParticipantDisconnected -> {
                        // Publications or participants coming and going change the candidate set
                        // and the presence data.
                        updateSubscriptions()
                        refreshStreamPresence()
                    }
                    is RoomEvent.TrackMuted, is RoomEvent.TrackUnmuted -> refreshStreamPresence()
                    else -> Unit
                }
            }
        }
        // Every 15 seconds presence is recomputed, because the snapshot is built from
        // elapsedRealtime, and the watching list is sent again. The loop ends when close cancels
        // the scope.
        scope.launch {
            while (true) {
                delay(15_000)
                refreshStreamPresence()
                publishWatching(false)
            }
        }
    }

    /**
     * Room defaults are 192 kbps microphone audio with DTX off and RED on, camera at 3 Mbps and 30
     * fps, and screen at the same encoding with simulcast off. adaptiveStream follows
     * adaptiveVideo and dynacast is on.
     */
    private fun createRoom(context: Context): Room {
        val app = context.applicationContext
        val audio = AudioTrackPublishDefaults(audioBitrate = 192_000, dtx = false, red = true)
        val camera = VideoTrackPublishDefaults(videoEncoding = VideoEncoding(3_000_000, 30))
        val screen = VideoTrackPublishDefaults(videoEncoding = VideoEncoding(3_000_000, 30), simulcast = false)
        val options = RoomOptions(
            adaptiveStream = adaptiveVideo,
            dynacast = true,
            audioTrackPublishDefaults = audio,
            videoTrackPublishDefaults = camera,
            screenShareTrackPublishDefaults = screen,
        )
        // AdaptiveVoice.attach receives the new room before it is returned.
        return LiveKit.create(app, options).also(AdaptiveVoice::attach)
    }

    /**
     * Requires an open engine, a DISCONNECTED room and a non-blank token. autoSubscribe is off, so
     * nothing is received until updateSubscriptions picks publications. publishWatching(true)
     * sends a request packet asking peers to reply with their watching lists.
     */
    suspend fun connect(endpoint: String, token: String) = actions.withLock {
        check(!closed && room.state == Room.State.DISCONNECTED)
        require(token.isNotBlank())
        val validated = validateEndpoint(endpoint)
        room.connect(validated, token, ConnectOptions(autoSubscribe = false))
        updateSubscriptions()
        publishWatching(true)
        // If enabling the microphone or applying the volume fails, the room is disconnected before
        // the error is rethrown, so a later connect finds it DISCONNECTED again.
        try {
            if (mutableIntent.value.canPublishMicrophone(moderatorMuted)) {
                // setMicrophoneEnabled returning false makes check throw. An eight-second timeout
                // throws too, and both lead to the disconnect below.
                microphoneOperation { check(room.localParticipant.setMicrophoneEnabled(true)) }
            }
            applyReceiveVolume()
        } catch (source: Exception) {
            room.disconnect()
            throw source
        }
    }

    /**
     * Runs one microphone publish or mute change, bounded to eight seconds so a stalled change
     * never keeps the actions lock.
     */
    private suspend fun microphoneOperation(change: suspend () -> Unit) = withTimeout(8_000) { change() }

    /**
     * The intent and the room-level mute are updated before the lock is taken, so audio mutes at
     * once even while another action holds actions. The publication change then happens under the
     * lock.
     */
    suspend fun setIntent(value: CallIntent) {
        check(!closed)
        mutableIntent.value = value
        room.setMicrophoneMute(!value.canPublishMicrophone(moderatorMuted))
        // Device audio is mixed into the microphone, so it stops as soon as the microphone may not
        // publish.
        if (!value.canPublishMicrophone(moderatorMuted)) stopPlaybackAudio()
        applyReceiveVolume()
        actions.withLock {
            check(!closed)
            // The intent is read again under the lock because a later setIntent may have replaced
            // it while this call waited. The latest value decides.
            val desired = mutableIntent.value.canPublishMicrophone(moderatorMuted)
            // The publication is touched only when connected, and only when enabling or when a
            // microphone publication already exists, so a never-published microphone is not
            // created just to disable it.
            if (room.state == Room.State.CONNECTED && (desired ||
                    room.localParticipant.getTrackPublication(Track.Source.MICROPHONE) != null)) {
                microphoneOperation {
                    check(room.localParticipant.setMicrophoneEnabled(desired))
                }
            }
            // Once the microphone state is settled, the device-audio mixer is started or stopped
            // to match the policy.
            updatePlaybackAudio()
        }
    }

    /**
     * Same order as setIntent: mute at once, then change the publication under the lock using the
     * latest flags.
     */
    suspend fun setModeratorMuted(blocked: Boolean) {
        check(!closed)
        moderatorMuted = blocked
        room.setMicrophoneMute(!mutableIntent.value.canPublishMicrophone(blocked))
        if (blocked) stopPlaybackAudio()
        actions.withLock {
            check(!closed)
            val desired = mutableIntent.value.canPublishMicrophone(moderatorMuted)
            if (room.state == Room.State.CONNECTED && (desired ||
                    room.localParticipant.getTrackPublication(Track.Source.MICROPHONE) != null)
            ) {
                microphoneOperation {
                    check(room.localParticipant.setMicrophoneEnabled(desired))
                }
            }
            updatePlaybackAudio()
        }
    }

    suspend fun configureAudio(
        value: AudioPreference,
        people: Map<String, Float> = emptyMap(),
    ) = actions.withLock {
        check(!closed)
        // Only the three processing flags are copied onto the room's current capture defaults.
        val defaults = room.audioTrackCaptureDefaults.copy(
            noiseSuppression = value.noiseSuppression,
            echoCancellation = value.echoCancellation,
            autoGainControl = value.autoGainControl,
        )
        val publication = room.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
        (publication?.track as? LocalAudioTrack)?.applyOptions(defaults)?.getOrThrow()
        room.audioTrackCaptureDefaults = defaults
        audioPreference = value
        // toMap copies the caller's map, so later changes to it do not affect the volumes.
        personVolumes = people.toMap()
        applyReceiveVolume()
    }

    // Releases the preview track and the renderer when setup or start fails.
    fun previewCamera(
        renderer: SurfaceViewRenderer,
        onFirstFrame: (Int, Int) -> Unit = { _, _ -> },
        onFailure: () -> Unit = {},
    ) {
        // Only one preview can exist at a time, and the engine must be open.
        check(!closed && cameraPreview == null)
        val track = try {
            room.localParticipant.createVideoTrack(options = cameraOptions(mutablePublishing.value.camera))
        } catch (error: Exception) {
            if (diagnostics) Log.w("ZandNativeMediaQA", "Camera preview setup: ${error.javaClass.simpleName}")
            // The renderer is not yet in renderers at this point, so detach could not find it, and
            // it is released here directly.
            runCatching { renderer.release() }
            throw error
        }
        // Stored before anything can fail, so stopCameraPreview in the catch below can stop and
        // dispose it.
        cameraPreview = track
        // Once the renderer is in renderers, stopCameraPreview's detach releases it. The catch
        // releases it directly only when that has not happened, so it is never released twice.
        var rendererReady = false
        try {
            room.initVideoRenderer(renderer)
            renderers[renderer] = track
            rendererReady = true
            renderer.setMirror(mutablePublishing.value.camera.mirrorSelfView())
            track.addRenderer(renderer)
            var firstFrame = true
            // Reports the rotated size of the first frame only. Later frames pass through the
            // probe unnoticed.
            val probe = VideoSink { frame ->
                if (firstFrame) {
                    firstFrame = false
                    onFirstFrame(frame.rotatedWidth, frame.rotatedHeight)
                }
            }
            track.addRenderer(probe)
            previewProbe = probe
            // Failure callbacks exist only for capturers that expose a dispatch handler. Other
            // capturers start without them.
            val capturer = track.capturer as? CameraCapturerWithSize
            capturer?.cameraEventsDispatchHandler?.let { dispatch ->
                val events = object : CameraVideoCapturer.CameraEventsHandler {
                    override fun onCameraError(errorDescription: String?) {
                        if (diagnostics) Log.w("ZandNativeMediaQA", "Camera preview error: $errorDescription")
                        // Each of the error, disconnect, freeze and closed callbacks calls
                        // onFailure, so a caller can receive it more than once for one breakdown.
                        onFailure()
                    }
                    override fun onCameraDisconnected() {
                        if (diagnostics) Log.w("ZandNativeMediaQA", "Camera preview disconnected")
                        onFailure()
                    }

                    override fun onCameraFreezed(errorDescription: String?) {
                        if (diagnostics) Log.w("ZandNativeMediaQA", "Camera preview frozen: $errorDescription")
                        onFailure()
                    }

                    override fun onCameraOpening(cameraName: String?) = Unit
                    override fun onFirstFrameAvailable() = Unit
                    override fun onCameraClosed() = onFailure()
                }
                dispatch.registerHandler(events)
                previewEvents = dispatch to events
            }
            // Capture starts last, so the renderer, the probe and the event handler are all in
            // place before the first frame.
            track.startCapture()
        } catch (error: Exception) {
            if (diagnostics) Log.w("ZandNativeMediaQA", "Camera preview start: ${error.javaClass.simpleName}")
            runCatching { stopCameraPreview() }
            if (!rendererReady) {
                runCatching { renderer.release() }
            }
            throw error
        }
    }

    fun stopCameraPreview() {
        // Returns at once when no preview exists, and the field is cleared first, so repeated
        // calls are harmless.
        val track = cameraPreview ?: return
        cameraPreview = null
        // The handler is unregistered before the track stops, so closing the camera here does not
        // reach onCameraClosed and call the preview's onFailure.
        previewEvents?.let { (dispatch, events) -> dispatch.unregisterHandler(events) }
        previewEvents = null
        previewProbe?.let { sink -> runCatching { track.removeRenderer(sink) } }
        previewProbe = null
        // Renderers showing the preview are detached, which also releases them.
        renderers.filterValues { it == track }.keys.toList()
            .forEach { renderer -> runCatching { detach(renderer) } }
        try {
            track.stop()
        } finally {
            // dispose runs even when stop throws.
            track.dispose()
        }
    }

    suspend fun setCamera(enabled: Boolean) = captureActions.withLock {
        // Camera publishing needs a connected room. Any preview is stopped first, so the preview
        // and the published capture never run at the same time.
        check(!closed && room.state == Room.State.CONNECTED)
        stopCameraPreview()
        if (!enabled) {
            releasePublishedCamera()
            refreshLocalTracks()
            return@withLock
        }
        // A camera that is already published and enabled is left as it is.
        if (publishedCamera != null && room.localParticipant.isCameraEnabled) return@withLock
        releasePublishedCamera()
        try {
            val preference = mutablePublishing.value.camera
            // Throws when the preferred facing is absent, for example front=true on a device whose
            // facings are {false}. The catch then cleans up and rethrows.
            require(cameraFacings().contains(preference.front))
            room.videoTrackCaptureDefaults = cameraOptions(preference)
            val track = room.localParticipant.createVideoTrack(options = cameraOptions(preference))
            publishedCamera = track
            // A fresh gate generation is taken before the observer is registered, so failures from
            // this capture can be told apart from those of an earlier one.
            val generation = cameraGate.start()
            observeCamera(track, generation)
            track.startCapture()
            // Publishing waits until a frame has arrived, for up to eight seconds. Without a
            // frame, the timeout throws and the track is released.
            awaitFirstFrame(track)
            // The gate must still accept this generation after the first frame, or check throws
            // and the track is released unpublished.
            check(cameraGate.frame(generation))
            check(room.localParticipant.publishVideoTrack(track))
            if (diagnostics) Log.i("ZandNativeMediaQA", "Published camera position=${track.options.position}")
            refreshLocalTracks()
        } catch (source: Exception) {
            // Any failure releases whatever was created and refreshes the local list before the
            // error propagates.
            releasePublishedCamera()
            refreshLocalTracks()
            throw source
        }
    }

    // Releases the published camera when it reports an error, a disconnect or a freeze.
    private fun observeCamera(track: LocalVideoTrack, generation: Int) {
        // Callbacks hop onto the engine scope. The checks run once before the lock and again
        // inside it, because another capture action may replace or release the track while this
        // one waits. The failure is ignored during configureCamera, for a replaced track, or when
        // the gate refuses the generation.
        fun failed() {
            scope.launch {
                if (closed || changingCamera || publishedCamera !== track || !cameraGate.fail(generation)) return@launch
                captureActions.withLock {
                    if (closed || publishedCamera !== track) return@withLock
                    releasePublishedCamera()
                    refreshLocalTracks()
                    // Listeners learn of the failure only after the track is released and the
                    // local list updated.
                    mutableCameraFailures.tryEmit(Unit)
                }
            }
        }

        val dispatch = (track.capturer as? CameraCapturerWithSize)?.cameraEventsDispatchHandler ?: return
        val events = object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraOpening(cameraName: String?) = Unit
            override fun onFirstFrameAvailable() = Unit
            // Unlike the preview, a camera that merely closes is not treated as a failure here.
            override fun onCameraClosed() = Unit
            override fun onCameraError(errorDescription: String?) = failed()
            override fun onCameraDisconnected() = failed()
            override fun onCameraFreezed(errorDescription: String?) = failed()
        }
        dispatch.registerHandler(events)
        cameraEvents = dispatch to events
    }

    // Detaches the published camera's renderers, then unpublishes, stops and disposes it.
    internal fun releasePublishedCamera() {
        // The gate is stopped and the handler unregistered even when no track is published, so no
        // stale failure callback stays registered.
        cameraGate.stop()
        cameraEvents?.let { (dispatch, events) -> dispatch.unregisterHandler(events) }
        cameraEvents = null
        val track = publishedCamera ?: return
        publishedCamera = null
        // Surface and texture renderers showing this track are found by identity and detached.
        renderers.filterValues { it === track }.keys.toList()
            .forEach { renderer -> runCatching { detach(renderer) } }
        textures.filterValues { it === track }.keys.toList()
            .forEach { renderer -> runCatching { detach(renderer) } }
        // The steps run in order: unpublish, stop, then dispose. Errors go to the logger, which
        // writes only in debuggable builds.
        MediaCleanup.run(
            { room.localParticipant.unpublishTrack(track) },
            track::stop,
            track::dispose,
        ) { error -> if (diagnostics) Log.w("ZandNativeMediaQA", "Camera cleanup: ${error.javaClass.simpleName}") }
    }

    suspend fun setScreenShare(
        enabled: Boolean,
        permission: Intent? = null,
        notification: Notification? = null,
        onStop: () -> Unit = {},
    ) {
        // Disabling skips captureActions, so it runs even while a start holds the lock waiting for
        // a frame. That start then finds screenOperation.current false before it publishes.
        if (!enabled) {
            stopScreenShare()
            return
        }
        captureActions.withLock {
            // Inside coroutineScope, the context Job is this call's own scope job. It is
            // registered with screenOperation and finished in the finally block.
            coroutineScope {
                check(!closed && room.state == Room.State.CONNECTED)
                // Enabling needs the media projection permission result. A null intent throws
                // IllegalArgumentException.
                val data = requireNotNull(permission)
                val operation = screenOperation.revision
                val callerJob = kotlin.coroutines.coroutineContext[Job]
                screenOperation.track(callerJob)
                try {
                    // Any earlier share is released before a new one is created.
                    releasePublishedScreen()
                    room.screenShareTrackCaptureDefaults = screenOptions(mutablePublishing.value.screen)
                    val track = room.localParticipant.createScreencastTrack(
                        mediaProjectionPermissionResultData = data,
                        onStop = { onStop() },
                    )
                    publishedScreen = track
                    // Media projection capture needs a running foreground service on recent
                    // Android versions, so the service starts before capture.
                    track.startForegroundService(null, notification)
                    track.startCapture()
                    awaitFirstFrame(track)
                    // If a stop or close happened during the frame wait, check throws and the
                    // catch releases the new track.
                    check(screenOperation.current(operation) && !closed)
                    check(room.localParticipant.publishVideoTrack(track))
                    // Marked as publishing only after publish succeeds, so updatePlaybackAudio can
                    // start the device-audio mixer.
                    screenPublishing = true
                    updatePlaybackAudio()
                } catch (error: Exception) {
                    releasePublishedScreen()
                    throw error
                } finally {
                    // Runs on success and failure alike. refreshLocalTracks lists only camera
                    // tracks, so here it mainly refreshes presence.
                    screenOperation.finish(callerJob)
                    refreshLocalTracks()
                }
            }
        }
    }

    fun stopScreenShare() {
        // Stopping the operation first invalidates any start or reconfigure still in flight.
        screenOperation.stop()
        releasePublishedScreen()
        refreshLocalTracks()
    }

    /**
     * The system ended the screen capture of the given operation: the share stops, and the caller
     * hears of it, only while that operation is still the current one.
     */
    internal fun screenShareTrackStopped(generation: Long, stopped: () -> Unit) =
        ScreenShareStopper(this, generation, stopped).run()

    internal fun releasePublishedScreen() {
        // The flag is cleared before stopPlaybackAudio, so the status that call computes already
        // sees no screen publishing.
        screenPublishing = false
        stopPlaybackAudio()
        val track = publishedScreen ?: return
        publishedScreen = null
        MediaCleanup.run(
            { room.localParticipant.unpublishTrack(track) },
            track::stop,
            track::dispose,
        ) { error -> if (diagnostics) Log.w("ZandNativeMediaQA", "Screen cleanup: ${error.javaClass.simpleName}") }
    }

    /**
     * Cameras facing neither way are left out, and an enumeration exception yields an empty set.
     * One front and one back camera give {true, false}. Two back cameras give {false}.
     */
    fun cameraFacings(): Set<Boolean> = runCatching {
        val enumerator = CameraCapturerUtils.createCameraEnumerator(appContext)
        enumerator.deviceNames.mapNotNull {
            when {
                enumerator.isFrontFacing(it) -> true
                enumerator.isBackFacing(it) -> false
                else -> null
            }
        }.toSet()
    }.getOrDefault(emptySet())

    /**
     * The facing and capture size and rate come from the preference. The quality's width, height
     * and fps pass straight into the capture parameters.
     */
    private fun cameraOptions(value: CameraPreference): LocalVideoTrackOptions = LocalVideoTrackOptions(
        position = if (value.front) CameraPosition.FRONT else CameraPosition.BACK,
        captureParams = VideoCaptureParameter(value.quality.width, value.quality.height, value.quality.fps, false),
    )

    internal fun screenOptions(value: ScreenPreference): LocalVideoTrackOptions {
        // The real metrics of the default display, including system bars, feed PublishingPolicy.
        val metrics = DisplayMetrics()
        (appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getRealMetrics(metrics)
        val dimensions = PublishingPolicy.screenDimensions(metrics.widthPixels, metrics.heightPixels, value.quality)
        // The larger side always becomes the width and the smaller the height. A policy result of
        // (720, 1600) gives a 1600x720 capture, and configureScreen swaps it back for portrait.
        return LocalVideoTrackOptions(
            isScreencast = true,
            captureParams = VideoCaptureParameter(
                maxOf(dimensions.first, dimensions.second),
                minOf(dimensions.first, dimensions.second),
                value.quality.fps,
                false,
            ),
        )
    }

    /**
     * The revision works as an optimistic check. A caller that read revision 4 commits revision 5,
     * and a second caller still holding 4 then fails check with IllegalStateException. An equal
     * preference returns without bumping the revision.
     */
    suspend fun configureCamera(value: CameraPreference, expectedRevision: Long) = captureActions.withLock {
        check(!closed && expectedRevision == mutablePublishing.value.revision)
        require(cameraFacings().contains(value.front))
        val current = mutablePublishing.value.camera
        if (value == current) return@withLock
        val publication = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
        // Only a published, unmuted camera track is changed live. Otherwise only the defaults and
        // the stored preference change, for the next setCamera.
        val track = publication?.takeIf { !it.muted }?.track as? LocalVideoTrack
        // Suppresses the failure observer while the camera switches or reformats.
        changingCamera = true
        try {
            if (track != null) {
                if (value.front != current.front) {
                    val position = if (value.front) CameraPosition.FRONT else CameraPosition.BACK
                    track.switchCamera(position = position)
                    // The loop polls the track position every 50 ms until it matches, giving up
                    // after eight seconds with a timeout exception.
                    withTimeout(8_000) {
                        while (track.options.position != position) delay(50)
                    }
                    awaitFirstFrame(track)
                }
                if (value.quality != current.quality) {
                    val newOptions = cameraOptions(value)
                    // The options are updated along with the capture format, so both hold the new
                    // quality.
                    track.options = track.options.copy(captureParams = newOptions.captureParams)
                    track.capturer.changeCaptureFormat(value.quality.width, value.quality.height, value.quality.fps)
                    awaitFirstFrame(track)
                }
            }
            room.videoTrackCaptureDefaults = cameraOptions(value)
            mutablePublishing.value = mutablePublishing.value.copy(camera = value, revision = expectedRevision + 1)
            // Bumps the change counter so observers redraw even though the track list is
            // unchanged.
            mutableVideoChanges.value++
        } catch (source: Exception) {
            // Restoring re-applies the previous capture format and, if the facing changed,
            // switches back, then waits for a frame.
            if (track != null) {
                // Returns the track to the committed settings; a camera that cannot get back is released.
                val restored = runCatching {
                    track.options = track.options.copy(captureParams = cameraOptions(current).captureParams)
                    track.capturer.changeCaptureFormat(
                        current.quality.width,
                        current.quality.height,
                        current.quality.fps,
                    )
                    if (value.front != current.front) {
                        track.switchCamera(
                            position = if (current.front) CameraPosition.FRONT else CameraPosition.BACK,
                        )
                    }
                    awaitFirstFrame(track)
                }
                if (restored.isFailure) {
                    // A track that cannot return to its previous settings is unpublished and
                    // released instead of being left half-configured.
                    releasePublishedCamera()
                    refreshLocalTracks()
                }
            }
            throw source
        } finally {
            // Cleared in finally, so failures are observed again whatever the outcome.
            changingCamera = false
        }
    }

    suspend fun configureScreen(value: ScreenPreference, expectedRevision: Long) = captureActions.withLock {
        coroutineScope {
            // Same revision rule as configureCamera. Device audio is refused below Android Q with
            // IllegalArgumentException.
            check(!closed && expectedRevision == mutablePublishing.value.revision)
            require(!(value.deviceAudio && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q))
            val current = mutablePublishing.value.screen
            if (value == current) return@coroutineScope
            // Only a live screen-share publication is reformatted. Without one, just the defaults
            // and the preference change.
            val track = room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)?.track as? LocalVideoTrack
            val operation = screenOperation.revision
            val callerJob = kotlin.coroutines.coroutineContext[Job]
            screenOperation.track(callerJob)
            try {
            val options = screenOptions(value)
            if (track != null && value.quality != current.quality) {
                val previous = track.options
                try {
                    track.options = options
                    // The options keep the larger side as width, so in portrait the format is
                    // requested with width and height swapped. 1600x720 options become a 720x1600
                    // request.
                    val portrait = appContext.resources.configuration.orientation ==
                        Configuration.ORIENTATION_PORTRAIT
                    track.capturer.changeCaptureFormat(
                        if (portrait) options.captureParams.height else options.captureParams.width,
                        if (portrait) options.captureParams.width else options.captureParams.height,
                        value.quality.fps,
                    )
                    awaitFirstFrame(track)
                } catch (error: Exception) {
                    // The previous options are restored only when this operation is still current
                    // and the track is still the published one, so a share stopped in the meantime
                    // is left alone.
                    if (screenOperation.current(operation) && publishedScreen === track) {
                        track.options = previous
                        runCatching {
                            val portrait = appContext.resources.configuration.orientation ==
                                Configuration.ORIENTATION_PORTRAIT
                            track.capturer.changeCaptureFormat(
                                if (portrait) previous.captureParams.height else previous.captureParams.width,
                                if (portrait) previous.captureParams.width else previous.captureParams.height,
                                previous.captureParams.maxFps,
                            )
                        }
                    }
                    throw error
                }
            }
            // The commit is refused if a stop or close happened while the new format was being
            // applied.
            check(screenOperation.current(operation) && !closed)
            room.screenShareTrackCaptureDefaults = options
            mutablePublishing.value = mutablePublishing.value.copy(screen = value, revision = expectedRevision + 1)
            // deviceAudio may have changed, so the mixer is started or stopped to match.
            updatePlaybackAudio()
            } finally {
                screenOperation.finish(callerJob)
            }
        }
    }

    internal fun stopPlaybackAudio(status: DeviceAudioStatus? = null) {
        // The watchdog is cancelled and the mixer field cleared before closing, so the mixer's own
        // status callbacks, which compare against playbackMixer, are ignored from here on.
        playbackWatchdog?.cancel()
        playbackWatchdog = null
        val mixer = playbackMixer
        playbackMixer = null
        // Detaching the buffer callback stops the microphone feeding the mixer. Errors are
        // ignored.
        runCatching { playbackTrack?.setAudioBufferCallback(null) }
        playbackTrack = null
        // The mixer is closed only on Android Q and above, the same level updatePlaybackAudio
        // needs before creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching { mixer?.close() }
        val current = mutablePublishing.value
        val policyStatus = PublishingPolicy.deviceAudio(
            Build.VERSION.SDK_INT,
            current.screen.deviceAudio,
            screenPublishing,
            mutableIntent.value.canPublishMicrophone(moderatorMuted),
            room.state == Room.State.CONNECTED,
        )
        // An OFF result from the policy always wins. Otherwise a passed status overrides the
        // policy. UNAVAILABLE with an OFF policy records OFF, and with an ACTIVE policy records
        // UNAVAILABLE.
        val resolvedStatus = when {
            policyStatus == DeviceAudioStatus.OFF -> policyStatus
            status != null -> status
            else -> policyStatus
        }
        mutablePublishing.value = current.copy(audio = resolvedStatus)
    }

    internal fun updatePlaybackAudio() {
        val current = mutablePublishing.value
        val status = PublishingPolicy.deviceAudio(
            Build.VERSION.SDK_INT,
            current.screen.deviceAudio,
            screenPublishing,
            mutableIntent.value.canPublishMicrophone(moderatorMuted),
            room.state == Room.State.CONNECTED,
        )
        // Any policy result other than ACTIVE tears the mixer down and records that result.
        if (status != DeviceAudioStatus.ACTIVE) {
            stopPlaybackAudio()
            return
        }
        // Below Android Q nothing is started, and a running mixer is left as it is, so repeated
        // calls are harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || playbackMixer != null) return
        val microphone = room.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            ?.track as? LocalAudioTrack
        val screenTrack = publishedScreen?.capturer as? ScreenCapturerAndroid
        val projection = screenTrack?.mediaProjection
        // Mixing needs the published microphone track and the screen capturer's media projection.
        // If either is missing, the status becomes UNAVAILABLE.
        if (microphone == null || projection == null) {
            stopPlaybackAudio(DeviceAudioStatus.UNAVAILABLE)
            return
        }
        try {
            // lateinit lets the status callback refer to the mixer it belongs to. It ignores
            // updates once that mixer is no longer the current one.
            lateinit var mixer: PlaybackAudioMixer
            mixer = PlaybackAudioMixer(projection) { mixerStatus ->
                scope.launch {
                    if (playbackMixer !== mixer) return@launch
                    if (mixerStatus == DeviceAudioStatus.UNAVAILABLE) {
                        stopPlaybackAudio(mixerStatus)
                    } else {
                        mutablePublishing.value = mutablePublishing.value.copy(audio = mixerStatus)
                    }
                }
            }
            playbackMixer = mixer
            playbackTrack = microphone
            // STARTING is recorded before the buffer callback attaches. Later statuses from the
            // mixer replace it, and UNAVAILABLE tears the mixer down.
            mutablePublishing.value = mutablePublishing.value.copy(audio = DeviceAudioStatus.STARTING)
            microphone.setAudioBufferCallback(mixer)
            // After one second, the watchdog asks the mixer whether it has stalled, then asks
            // again every second. A stall marks audio UNAVAILABLE. The loop ends once this mixer
            // is replaced or cleared.
            playbackWatchdog = scope.launch {
                if (playbackMixer !== mixer) return@launch
                delay(1_000)
                while (playbackMixer === mixer) {
                    if (mixer.stalled()) {
                        stopPlaybackAudio(DeviceAudioStatus.UNAVAILABLE)
                        return@launch
                    }
                    delay(1_000)
                }
            }
        } catch (_: Exception) {
            stopPlaybackAudio(DeviceAudioStatus.UNAVAILABLE)
        }
    }

    /**
     * After a reconnect, checks that the camera and screen this engine captures are still
     * published to the room's peers. A capture whose publication is gone is published again when
     * allowRestart is set, and released otherwise.
     */
    internal suspend fun capturePublisherPeers(allowRestart: Boolean) = captureActions.withLock {
        if (closed || room.state != Room.State.CONNECTED) return@withLock
        // Collects the tracks that back the current local publications. A capture missing from
        // this list was unpublished, for example by a reconnect.
        val published = room.localParticipant.trackPublications.values.mapNotNull { it.track }
        publishedCamera?.takeIf { it !in published }?.let { track ->
            if (!allowRestart || !room.localParticipant.publishVideoTrack(track)) releasePublishedCamera()
        }
        publishedScreen?.takeIf { it !in published }?.let { track ->
            if (!allowRestart || !room.localParticipant.publishVideoTrack(track)) releasePublishedScreen()
        }
        refreshLocalTracks()
    }

    // Recomputes the device-audio status, restarting the mixer when the policy allows it again.
    internal suspend fun refreshDeviceAudioStatus() = actions.withLock {
        // Runs under actions, so it does not overlap with microphone changes.
        if (!closed) updatePlaybackAudio()
    }

    // Waits up to eight seconds for the track to deliver a frame.
    internal suspend fun awaitFirstFrame(track: VideoTrack) {
        // Any frame completes the deferred. complete is idempotent, so later frames are harmless.
        val result = CompletableDeferred<Unit>()
        val sink = VideoSink { result.complete(Unit) }
        track.addRenderer(sink)
        try {
            // A timeout throws TimeoutCancellationException to the caller, and the sink is removed
            // either way.
            withTimeout(8_000) { result.await() }
        } finally {
            runCatching { track.removeRenderer(sink) }
        }
    }

    internal fun refreshLocalTracks() {
        // Only unmuted camera publications are listed. Screen-share tracks never appear here.
        mutableLocalTracks.value = room.localParticipant.trackPublications.values
            .filter { !it.muted && it.source == Track.Source.CAMERA }
            .mapNotNull { it.track as? VideoTrack }
        refreshStreamPresence()
    }

    fun watchVideos(owner: Any, active: Boolean) {
        if (closed) return
        // Owners live in a set: adding one twice keeps a single entry, and removing an unknown
        // owner changes nothing.
        if (active) videoViewers += owner else videoViewers -= owner
        updateSubscriptions()
        publishWatching(false)
    }

    fun focusVideo(id: String?) {
        // An unchanged focus does nothing, so repeated calls do not resubscribe.
        if (focusedVideo == id) return
        focusedVideo = id
        updateSubscriptions()
    }

    fun videoViewport(width: Int, height: Int) {
        // Used only when adaptive stream is off. Zero or negative sizes are ignored.
        if (adaptiveVideo || width <= 0 || height <= 0) return
        val target = VideoViewportPolicy.dimensions(width, height).let {
            Track.Dimensions(it.first, it.second)
        }
        // Subscriptions are refreshed only when the target dimensions actually change.
        if (target == videoDimensions) return
        videoDimensions = target
        updateSubscriptions()
    }

    fun screenAudio(identity: String?, muted: Boolean) {
        // Identical values return early. Otherwise subscriptions, volumes and the watching packet
        // are refreshed.
        if (screenAudioIdentity == identity && screenAudioMuted == muted) return
        screenAudioIdentity = identity
        screenAudioMuted = muted
        updateSubscriptions()
        applyReceiveVolume()
        publishWatching(false)
    }

    // The remote screen publisher this device is watching, if any video view is open.
    private fun watching(): Set<String> {
        val publisher = screenAudioIdentity ?: return emptySet()
        if (videoViewers.isEmpty()) return emptySet()
        // A device showing its own share is not watching a remote screen, so its own identity
        // gives an empty set.
        return if (publisher == room.localParticipant.identity?.value) emptySet() else setOf(publisher)
    }

    // Accepts viewer packets only from current remote participants.
    internal fun receiveViewers(event: RoomEvent.DataReceived) {
        // Packets on other topics, and anything arriving while not connected, are dropped.
        if (event.topic != "zand.stream-viewers.v1" || room.state != Room.State.CONNECTED) return
        val sender = event.participant ?: return
        // The sender must still be a current remote participant.
        if (sender !in room.remoteParticipants.values) return
        val identity = sender.identity?.value ?: return
        val receivedAt = SystemClock.elapsedRealtime()
        val active = room.remoteParticipants.values.mapNotNull { it.identity?.value }.toSet()
        // The registry gets the current remote identities and the receive time. A null result
        // means it did not produce a packet, and nothing more happens.
        val packet = viewerRegistry.receive(identity, event.data, active, receivedAt) ?: return
        if (!packet.request) return
        val lastReply = lastViewerReplies[identity]
        // Replies to requests are throttled per identity. A request at 10,000 ms is answered, one
        // at 10,600 ms is not, and one at 11,000 ms is answered again.
        if (lastReply == null || receivedAt - lastReply >= 1_000L) {
            lastViewerReplies[identity] = receivedAt
            publishWatching(false)
        }
    }

    internal fun refreshStreamPresence() {
        // A closed engine or a disconnected room always shows empty presence.
        if (closed || room.state != Room.State.CONNECTED) {
            mutableStreamPresence.value = StreamPresence()
            return
        }
        // The local participant is included, so its own screen and camera appear in the snapshot.
        val participants = room.remoteParticipants.values.toList() + room.localParticipant
        val identities = participants.mapNotNull { participant -> participant.identity?.value }.toSet()
        val screenIdentities = mutableSetOf<String>()
        val pausedScreenIdentities = mutableSetOf<String>()
        val cameraIdentities = mutableSetOf<String>()
        participants.forEach { participant ->
            val identity = participant.identity?.value ?: return@forEach
            participant.trackPublications.values.forEach { publication ->
                if (publication.kind != Track.Kind.VIDEO) return@forEach
                if (publication.source == Track.Source.SCREEN_SHARE) {
                    // Every screen publication counts as a screen, and a muted one is also marked
                    // as paused.
                    screenIdentities += identity
                    if (publication.muted) pausedScreenIdentities += identity
                }
                // Only unmuted camera publications mark a participant as showing a camera.
                if (publication.source == Track.Source.CAMERA && !publication.muted) cameraIdentities += identity
            }
        }
        // Reply timestamps are dropped for identities no longer in the room.
        lastViewerReplies.keys.retainAll(identities)
        mutableStreamPresence.value = viewerRegistry.snapshot(
            SystemClock.elapsedRealtime(),
            identities,
            screenIdentities,
            pausedScreenIdentities,
            cameraIdentities,
            room.localParticipant.identity?.value,
            watching(),
        )
    }

    // A short delay collapses bursts of changes into one packet.
    internal fun publishWatching(request: Boolean) {
        if (closed) return
        // Presence is refreshed first, so the filter below uses the current screens.
        refreshStreamPresence()
        viewerNotice?.cancel()
        viewerNotice = scope.launch {
            // Cancelling the previous job and waiting 50 ms means a burst of calls sends only the
            // last packet.
            delay(50)
            if (closed || room.state != Room.State.CONNECTED) return@launch
            // Only publishers whose screen is present and not paused are reported. Watching "a"
            // while a's screen is muted sends an empty list.
            val selected = watching().filter { identity ->
                mutableStreamPresence.value.screens.contains(identity) &&
                    !mutableStreamPresence.value.pausedScreens.contains(identity)
            }
            // The payload is a JSON object with a boolean request and an array of watched
            // identities, encoded as UTF-8.
            val payload = JSONObject().put("request", request).put("watching", JSONArray(selected)).toString()
            val packet = payload.toByteArray(Charsets.UTF_8)
            // Send failures are not rethrown. Debug builds log only the count and the outcome.
            val published = runCatching {
                room.localParticipant.publishData(packet, topic = "zand.stream-viewers.v1").getOrThrow()
            }
            if (diagnostics) {
                Log.d("ZandLivePlayerQA", "Viewer packet watching=${selected.size} success=${published.isSuccess}")
            }
        }
    }

    internal fun updateSubscriptions() {
        if (closed) return
        // Only remote publications are considered. Local tracks are never subscribed.
        val publications = room.remoteParticipants.values
            .flatMap { participant -> participant.trackPublications.values }
            .filterIsInstance<RemoteTrackPublication>()
        val videoCandidates = publications
            .filter { publication -> publication.kind == Track.Kind.VIDEO }
            .map { publication ->
                VideoCandidate(
                    publication.sid,
                    publication.source == Track.Source.SCREEN_SHARE,
                )
            }
        // The policy chooses video publications by sid, told whether any view is open and which
        // candidate is preferred.
        val selectedVideos = VideoSubscriptionPolicy.selected(
            videoCandidates,
            videoViewers.isNotEmpty(),
            preferred = focusedVideo,
        )
        publications.forEach { publication ->
            val publisher = room.remoteParticipants.values
                .firstOrNull { participant -> publication.sid in participant.trackPublications }
                ?.identity?.value
            val screenAudio = publication.kind == Track.Kind.AUDIO && ScreenAudioPolicy.audible(
                publication.source == Track.Source.SCREEN_SHARE_AUDIO,
                publisher, screenAudioIdentity, videoViewers.isNotEmpty(), screenAudioMuted,
            )
            // A publication is wanted either for screen audio the policy allows or because its
            // video was selected.
            val subscribed = screenAudio || selectedVideos.contains(publication.sid)
            // setSubscribed is called only when the desired state differs, so unchanged
            // publications are not touched.
            if (publication.isDesired != subscribed) publication.setSubscribed(subscribed)
            // Without adaptive stream, subscribed video publications are enabled or disabled by
            // hand and given the viewport dimensions.
            if (!adaptiveVideo && publication.kind == Track.Kind.VIDEO && publication.subscribed) {
                publication.setEnabled(subscribed)
                if (subscribed) publication.setVideoDimensions(videoDimensions)
            }
        }
    }

    // Reports the first frame the renderer receives.
    fun attach(track: VideoTrack, renderer: SurfaceViewRenderer, onFirstFrame: () -> Unit = {}) {
        // A renderer can show only one track, and attaching needs an open engine.
        check(!closed && renderers[renderer] == null)
        // If initialisation throws, nothing has been registered yet.
        room.initVideoRenderer(renderer)
        try {
            track.addRenderer(renderer)
            renderers[renderer] = track
            var firstFrame = true
            val probe = VideoSink {
                if (firstFrame) { firstFrame = false; onFirstFrame() }
            }
            rendererProbes[renderer] = probe
            track.addRenderer(probe)
        } catch (source: Exception) {
            // A renderer already in the map is detached, which removes its sinks and releases it.
            // Otherwise it is only released.
            runCatching { if (renderer in renderers) detach(renderer) else renderer.release() }
            throw source
        }
    }

    fun detach(renderer: SurfaceViewRenderer) {
        // An unknown renderer is ignored, so detaching twice is harmless.
        val track = renderers.remove(renderer) ?: return
        val probe = rendererProbes.remove(renderer)
        // The steps run in order: remove the probe, remove the renderer sink, then release the
        // renderer.
        MediaCleanup.run(
            { probe?.let(track::removeRenderer) },
            { track.removeRenderer(renderer) },
            renderer::release,
        )
    }

    // Counts decoded frames and reports the rotated size of every frame.
    fun attach(track: VideoTrack, renderer: TextureViewRenderer, onFrame: (Int, Int) -> Unit) {
        check(!closed && textures[renderer] == null)
        try {
            room.initVideoRenderer(renderer)
            textures[renderer] = track
            track.addRenderer(renderer)
            var decodedFrames = 0
            // The probe runs on every frame. onFrame gets each frame's rotated size, and debug
            // builds log every hundredth frame.
            val probe = VideoSink { frame ->
                decodedFrames++
                if (diagnostics && decodedFrames % 100 == 0) {
                    Log.d("ZandNativeVideo", "Decoded frames: $decodedFrames")
                }
                onFrame(frame.rotatedWidth, frame.rotatedHeight)
            }
            textureProbes[renderer] = probe
            track.addRenderer(probe)
        } catch (source: Exception) {
            // Same cleanup as the surface version: detach when registered, otherwise only release.
            runCatching { if (renderer in textures) detach(renderer) else renderer.release() }
            throw source
        }
    }

    fun detach(renderer: TextureViewRenderer) {
        // Mirrors the surface detach for texture renderers and their probes.
        val track = textures.remove(renderer) ?: return
        val probe = textureProbes.remove(renderer)
        MediaCleanup.run(
            { probe?.let(track::removeRenderer) },
            { track.removeRenderer(renderer) },
            renderer::release,
        )
    }

    internal fun refreshRemoteTracks() {
        // Collects every video track currently attached to a remote publication.
        mutableTracks.value = room.remoteParticipants.values.flatMap { participant ->
            participant.trackPublications.values.mapNotNull { it.track as? VideoTrack }
        }
        // Surface renderers whose track is no longer remote, local or the preview are detached.
        // Texture renderers skip the preview check, since the preview only draws to surface
        // renderers.
        renderers.filterValues { track ->
            track != cameraPreview && track !in mutableTracks.value && track !in mutableLocalTracks.value
        }.keys.toList().forEach(::detach)
        textures.filterValues { track ->
            track !in mutableTracks.value && track !in mutableLocalTracks.value
        }.keys.toList().forEach(::detach)
        // The counter is bumped on every refresh, even when the lists did not change.
        mutableVideoChanges.value++
    }

    internal fun applyReceiveVolume() {
        if (closed) return
        // Every remote publication is visited, and the safe cast below skips any that is not a
        // remote audio track.
        room.remoteParticipants.values.forEach { participant ->
            participant.trackPublications.values.forEach { publication ->
                val audible = ScreenAudioPolicy.audible(
                    publication.source == Track.Source.SCREEN_SHARE_AUDIO,
                    participant.identity?.value, screenAudioIdentity, videoViewers.isNotEmpty(), screenAudioMuted,
                )
                (publication.track as? RemoteAudioTrack)?.setVolume(
                    if (audible) {
                        // The person's factor comes from personVolumes, or 1 when the identity is
                        // unknown. The preference combines it with the deafened flag, while
                        // inaudible tracks get 0.
                        audioPreference.volume(
                            participant.identity?.value?.let(personVolumes::get) ?: 1f,
                            mutableIntent.value.deafened,
                        )
                    } else 0.0
                )
            }
        }
    }

    override fun close() {
        // close runs once. closed is set first, so handlers and queued actions that check it bail
        // out.
        if (closed) return
        closed = true
        stopScreenShare()
        videoViewers.clear()
        viewerRegistry.clear()
        lastViewerReplies.clear()
        mutableStreamPresence.value = StreamPresence()
        // Cancelling the scope stops the event collector, the presence loop, the playback watchdog
        // and any pending viewer packet.
        scope.cancel()
        runCatching { releasePublishedScreen() }
        runCatching { releasePublishedCamera() }
        runCatching { stopCameraPreview() }
        // Every remaining renderer is detached. Each step is wrapped, so one failure does not stop
        // the rest.
        renderers.keys.toList().forEach { renderer -> runCatching { detach(renderer) } }
        textures.keys.toList().forEach { renderer -> runCatching { detach(renderer) } }
        mutableTracks.value = emptyList()
        mutableLocalTracks.value = emptyList()
        // The room is disconnected and released last. Errors are logged in every build, not only
        // debuggable ones.
        MediaCleanup.run(
            room::disconnect,
            room::release,
        ) { error -> Log.w("ZandMedia", "Media cleanup failed: ${error.javaClass.simpleName}") }
    }
}
