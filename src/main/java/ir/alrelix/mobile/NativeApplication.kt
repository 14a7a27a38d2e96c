package ir.alrelix.mobile

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import ir.alrelix.mobile.call.NativeCallService
import ir.alrelix.mobile.data.AccountEvent
import ir.alrelix.mobile.data.AccountRepository
import ir.alrelix.mobile.data.AccountSecurityRepository
import ir.alrelix.mobile.data.AccountSyncRepository
import ir.alrelix.mobile.data.AndroidVoiceRecorder
import ir.alrelix.mobile.data.Attachments
import ir.alrelix.mobile.data.AudioSettings
import ir.alrelix.mobile.data.DirectCallRepository
import ir.alrelix.mobile.data.DisplayPreferences
import ir.alrelix.mobile.data.GroupRepository
import ir.alrelix.mobile.data.ManualActivityRepository
import ir.alrelix.mobile.data.OnboardingRepository
import ir.alrelix.mobile.data.PostMediaFiles
import ir.alrelix.mobile.data.PostPublishingRepository
import ir.alrelix.mobile.data.PostRepository
import ir.alrelix.mobile.data.PresenceRepository
import ir.alrelix.mobile.data.PrivacyRepository
import ir.alrelix.mobile.data.ProfileMediaFiles
import ir.alrelix.mobile.data.ProfileMediaRepository
import ir.alrelix.mobile.data.RoomActivitiesRepository
import ir.alrelix.mobile.data.RoomLibraryStore
import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.RoomMusicUploadRepository
import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SocialRepository
import ir.alrelix.mobile.data.VoiceNoteCapture
import ir.alrelix.mobile.data.VoiceRecorder
import ir.alrelix.mobile.media.NativeMediaEngine
import ir.alrelix.mobile.model.AttachmentScope
import ir.alrelix.mobile.model.MessageAttachment
import ir.alrelix.mobile.model.ProfileMediaKind
import ir.alrelix.mobile.model.VoiceNoteFiles
import ir.alrelix.mobile.network.ApiAuthority
import ir.alrelix.mobile.network.AttachmentHttp
import ir.alrelix.mobile.network.ImageLoader
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.network.PostUploadHttp
import ir.alrelix.mobile.network.ProfileMediaHttp
import ir.alrelix.mobile.network.RecordedMediaHttp
import ir.alrelix.mobile.network.RoomMusicUploadHttp
import ir.alrelix.mobile.network.StageAuthority
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.notifications.BackgroundNotifications
import ir.alrelix.mobile.notifications.CallAlertSettings
import ir.alrelix.mobile.notifications.backgroundRealtimeMode
import ir.alrelix.mobile.notifications.IncomingCallNotifier
import ir.alrelix.mobile.notifications.MessageNotifier
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the repositories every screen shares. They are created in onCreate, once the context is
 * attached, and live on the main thread: their generation counters are not synchronised.
 */
class NativeApplication : Application() {
    lateinit var scope: CoroutineScope; private set
    internal lateinit var authority: ApiAuthority; private set
    internal lateinit var api: NativeApi; private set
    lateinit var account: AccountRepository; private set
    lateinit var onboarding: OnboardingRepository; private set
    internal lateinit var security: AccountSecurityRepository; private set
    internal lateinit var libraryStore: RoomLibraryStore; private set
    internal lateinit var rooms: RoomRepository; private set
    lateinit var accountSync: AccountSyncRepository; private set
    lateinit var social: SocialRepository; private set
    lateinit var groups: GroupRepository; private set
    lateinit var posts: PostRepository; private set
    lateinit var presence: PresenceRepository; private set
    lateinit var privacy: PrivacyRepository; private set
    lateinit var manualActivity: ManualActivityRepository; private set
    lateinit var directCalls: DirectCallRepository; private set
    lateinit var activities: RoomActivitiesRepository; private set
    /** The room's grant, or else the direct call's. */
    lateinit var mediaGrant: StateFlow<RoomMediaGrant?>; private set
    internal lateinit var postMediaFiles: PostMediaFiles; private set
    private lateinit var profileMediaFiles: ProfileMediaFiles
    internal lateinit var profileMedia: ProfileMediaRepository; private set
    internal lateinit var images: ImageLoader; private set
    lateinit var display_2: DisplayPreferences; private set
    lateinit var attachments: Attachments; private set
    lateinit var voiceNotes: VoiceNoteCapture; private set
    lateinit var callAlerts: CallAlertSettings; private set
    lateinit var messageNotices: MessageNotifier; private set
    lateinit var callNotices: IncomingCallNotifier; private set
    lateinit var audioSettings: AudioSettings; private set
    internal lateinit var liveVideo: LiveVideoSession; private set
    internal lateinit var backgroundNotifications: BackgroundNotifications; private set

    val mutableCall = MutableStateFlow(NativeCallSnapshot())
    val callState: StateFlow<NativeCallSnapshot> = mutableCall.asStateFlow()
    /** The media engine of the connected call; NativeCallService sets and clears it. */
    val activeMedia = MutableStateFlow<NativeMediaEngine?>(null)
    internal val localMusic = MutableStateFlow(LocalRoomMusic())
    // tryEmit needs room to buffer, because collectors may be suspended when an event arrives.
    val mutablePostUpdates = MutableSharedFlow<AccountEvent>(extraBufferCapacity = 64)
    val postUpdates: SharedFlow<AccountEvent> = mutablePostUpdates.asSharedFlow()
    val appVisible = MutableStateFlow(false)
    val visibleActivities: MutableSet<Activity> = linkedSetOf()
    /** Bumped when friendship changes what posts and media this account may see. */
    @Volatile var postAccessRevision = 0L
    /** Unsent text per "userId:target" key; dropped for a user when that user signs out. */
    val drafts = mutableMapOf<String, String>()
    /** The message each draft replies to, under the same keys as [drafts]. */
    val draftReplies = mutableMapOf<String, String>()
    var friendRefresh: Job? = null
    var identityRefresh: Job? = null
    var groupRefresh: Job? = null
    var presenceRefresh: Job? = null
    var activityRefresh: Job? = null
    private var conversationRefresh: Job? = null

    override fun onCreate() {
        super.onCreate()
        ZandStartup.app = this
        registerActivityLifecycleCallbacks(UpdatePrompt)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        authority = StageAuthority(BuildConfig.SERVER_ORIGIN)
        api = NativeApi(authority)
        account = AccountRepository(this, api)
        onboarding = OnboardingRepository(api, account)
        security = AccountSecurityRepository(api, account)
        libraryStore = RoomLibraryStore(this)
        rooms = RoomRepository(api, scope, revoke = RevokeIfCurrentHandler(account), loadLibrary = RoomLibraryLoader(libraryStore), saveLibrary = RoomLibrarySave(libraryStore), syncSaved = OnCreateSessionLambda(this))
        accountSync = AccountSyncRepository(api, applyRooms = SavedRoomsApply(rooms), legacyRooms = LegacySavedLookup(libraryStore), clearLegacy = LegacyClear(libraryStore))
        social = SocialRepository(api)
        groups = GroupRepository(api, readChanged = GroupScheduleAction(this))
        posts = postRepository()
        presence = PresenceRepository(api)
        privacy = PrivacyRepository(api)
        manualActivity = ManualActivityRepository(scope, publish = ActivityPublish(rooms))
        directCalls = DirectCallRepository(api, scope, roomBusy = ::onCreateLambda7, ack = rooms::directCallAck)
        activities = RoomActivitiesRepository(api, ack = ActivityAckCall(rooms), clock = SystemClock::elapsedRealtime)
        mediaGrant = combine(rooms.mediaGrant, directCalls.mediaGrant) { room, direct -> room ?: direct }
            .stateIn(scope, SharingStarted.Eagerly, rooms.mediaGrant.value ?: directCalls.mediaGrant.value)
        postMediaFiles = PostMediaFiles(File(noBackupFilesDir, "post-media"))
        profileMediaFiles = ProfileMediaFiles(File(noBackupFilesDir, "profile-media"))
        profileMedia = ProfileMediaRepository(
            api,
            scope,
            prepare = ProfileMediaPrepare(profileMediaFiles),
            parts = profileMediaFiles::parts,
            upload = ProfileMediaHttp(authority)::upload,
            discard = ProfileMediaDiscarder(profileMediaFiles),
            changed = ProfileMediaChangeListener(this),
            revoked = RevokeIfCurrentAction(account),
            diagnostic = OnCreateExceptionLambda(),
        )
        images = ImageLoader(authority)
        display_2 = DisplayPreferences(this)
        attachments = Attachments(this, AttachmentHttp(authority))
        voiceNotes = VoiceNoteCapture(
            scope,
            VoiceNoteFiles(File(noBackupFilesDir, "voice-notes")),
            owns = attachments::owns,
            allowed = ::onCreateLambda8,
            accept = attachments::adoptVoice,
            clock = ::onCreateLambda9,
            factory = ::onCreateLambda10,
        )
        callAlerts = CallAlertSettings(this)
        backgroundNotifications = BackgroundNotifications(this)
        messageNotices = MessageNotifier(this)
        callNotices = IncomingCallNotifier(this)
        audioSettings = AudioSettings(this)
        liveVideo = LiveVideoSession(this)

        // The app is visible while one of its activities is started; the realtime mode follows.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                visibleActivities.add(activity)
                if (!appVisible.value) {
                    appVisible.value = true
                    updateRealtimeMode()
                    scope.launch { refreshAfterResume() }
                }
            }

            override fun onActivityStopped(activity: Activity) {
                visibleActivities.remove(activity)
                scope.launch { hideIfNoVisibleActivities() }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Hands the session to every repository, binds background notifications and opens the
        // socket in the mode updateRealtimeMode chooses.
        scope.launch { account.state.collect(AccountStateCollector(null, this@NativeApplication, null, null, null)) }
        scope.launch {
            combine(appVisible, backgroundNotifications.state, rooms.state, directCalls.state, manualActivity.state, RealtimeCombineHandler()::invoke)
                .collect(RealtimeModeUpdater(this@NativeApplication))
        }
        scope.launch { rooms.events.collect(AccountEventCollector(this@NativeApplication)) }
        scope.launch { accountSync.state.collect(SavedRoomsStatusCollector(this@NativeApplication)) }
        scope.launch {
            combine(account.state, rooms.state, rooms.mediaGrant, ::combineRoomState)
                .collect(ActivitiesBoundaryCollector<Unit>(this@NativeApplication))
        }
        scope.launch { presence.state.collect(PresenceStopWatcher(this@NativeApplication)) }
        scope.launch { rooms.state.collect(RoomDisconnectWatcher(this@NativeApplication)) }
        scope.launch {
            // A capture is rechecked whenever what owns it (the account, the open thread or room) or
            // what may forbid it (a call or a media grant) changes.
            val boundaries = combine(account.state, social.state, rooms.state, callState, directCalls.state) { _, _, _, _, _ -> }
            combine(boundaries, mediaGrant, RoomMediaGrantHandler()::invoke)
                .collect(VoiceNotesInvalidator<Unit>(this@NativeApplication))
        }
        scope.launch { combine(mediaGrant, callState, GrantSnapshotPairer()::invoke).collect(DirectMediaStarter(this@NativeApplication)) }
        scope.launch { account.restore() }
    }

    /**
     * Connects the voice of a joined room or a bound direct call once its grant is there, while no
     * call media runs; after a direct call's failure the dock's connect button retries.
     */
    fun startDirectMedia() {
        val grant = mediaGrant.value ?: return
        val call = callState.value
        if (call.status != "idle") return
        val intent = Intent(this, NativeCallService::class.java).setAction("ir.alrelix.native.CONNECT")
            .putExtra("userId", grant.userId)
            .putExtra("roomId", grant.roomId)
            .putExtra("leaseId", grant.voiceSessionId)
            .putExtra("expectedMuted", call.intent.muted)
            .putExtra("expectedDeafened", call.intent.deafened)
        try {
            startForegroundService(intent)
        } catch (_: Exception) {
            mutableCall.value = call.copy(error = "Call voice could not start. Open Zand and connect again.")
        }
    }

    /**
     * Who holds the account's socket: the app while it is visible or busy with a room, call or
     * shared game; otherwise the background connection when it runs, or nobody while it is
     * managed but stopped.
     */
    fun updateRealtimeMode() {
        val snapshot = account.state.value
        val released = snapshot.session.takeIf {
            snapshot.status == SessionState.Status.SIGNED_IN && snapshot.profile?.optBoolean("emailVerified", true) != false
        }
        val room = rooms.state.value
        val mode = backgroundRealtimeMode(
            running = backgroundNotifications.state.value.running,
            visible = appVisible.value,
            inRoom = room.current != null || room.joining,
            hasMedia = mediaGrant.value != null,
            outgoingCall = directCalls.state.value.call != null,
            sharingActivity = manualActivity.state.value.game != null,
            managed = backgroundNotifications.managesCurrentSession(),
        )
        rooms.setAccount(released, mode)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Hidden or short of memory: drop every cached image; otherwise keep half.
        images.trim(level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
    }

    /** An empty text removes the draft. */
    fun draft(key: String, text: String) {
        if (text.isEmpty()) drafts.remove(key) else drafts[key] = text
    }

    /** A null reply id removes the reply target. */
    fun replyDraft(key: String, replyId: String?) {
        if (replyId == null) draftReplies.remove(key) else draftReplies[key] = replyId
    }

    /**
     * Every post change, from a repository or from the socket, reaches the shared post repository,
     * the feed and profile posts, and every screen that collects [postUpdates].
     */
    fun postChanged(event: AccountEvent) {
        val postId = event.value.optString("postId")
        when (event.name) {
            "post:patch" -> {
                posts.patch(postId, event.value)
                social.patchPost(postId, event.value)
            }
            "post:removed", "post:hidden" -> {
                posts.remove(postId)
                social.removePost(postId)
            }
            "zandfeed:new_post", "zandfeed:update_post" -> social.postsChanged()
        }
        mutablePostUpdates.tryEmit(event)
    }

    /**
     * The server confirmed a new photo, banner or framing: the security page takes the new
     * identity now, and the refreshed profile carries it to rooms, social and the screens.
     */
    fun profileMediaChanged(kind: ProfileMediaKind, value: JSONObject) {
        security.applyAuthIdentity(value)
        scope.launch { account.refreshProfile() }
    }

    // Each schedule collapses a burst of events into one refresh 200 ms after the last.

    fun scheduleGroups() {
        groupRefresh?.cancel()
        groupRefresh = scope.launch {
            delay(200L)
            groups.refresh()
        }
    }

    fun scheduleConversations() {
        conversationRefresh?.cancel()
        conversationRefresh = scope.launch { delayedConversationsRefresh() }
    }

    fun schedulePresence() {
        presenceRefresh?.cancel()
        presenceRefresh = scope.launch {
            delay(200L)
            rooms.refreshPresence()
        }
    }

    fun scheduleActivities() {
        activityRefresh?.cancel()
        activityRefresh = scope.launch {
            delay(200L)
            activities.sync()
        }
    }

    /** The third flag is the camera: rooms sends it as hasVideo. */
    fun publishMediaState(mute: Boolean, deafen: Boolean, camera: Boolean) {
        rooms.publishMediaState(mute, deafen, camera)
    }

    suspend fun publishScreenSharing(enabled: Boolean) {
        rooms.publishScreenSharing(enabled)
    }

    /** A repository of its own for one post screen. */
    fun postRepository(): PostRepository = PostRepository(api, PostChangedHandler(this), ::postRepositoryLambda0)

    /** A separate instance for one profile screen, so its loads never disturb the main screens. */
    fun profileRepository(): SocialRepository = SocialRepository(api)

    fun publishingRepository(): PostPublishingRepository =
        PostPublishingRepository(PostUploadHttp(authority)::publish, PostChangedHandler(this))

    /** A repository of its own for one room audio upload screen. */
    internal fun musicUploadRepository(scope: CoroutineScope): RoomMusicUploadRepository = RoomMusicUploadRepository(
        scope,
        MusicUploadPrepare(postMediaFiles),
        MusicUploadDiscard(postMediaFiles),
        MusicUploadHttp(RoomMusicUploadHttp(authority)),
        MusicActivityPublish(activities),
    )

    /** Playback of a message's file stays allowed while the message is still shown in its scope. */
    internal fun recordedAttachment(reference: String, type: String, scope: AttachmentScope, id: String, attachment: MessageAttachment): RecordedMediaHttp =
        RecordedMediaHttp(authority, reference, scope.token, type) { recordedAttachmentLambda2(scope, id, attachment) }

    /** Playback of a post's media stays allowed while the session and the access revision hold. */
    fun recordedMedia(reference: String, type: String, token: String, revision: Long): RecordedMediaHttp =
        RecordedMediaHttp(authority, reference, token, type) { recordedMediaLambda1(token, revision) }

    /**
     * The rooms' saved-room toggle: accountSync stores it, and a refusal is reported back to rooms.
     */
    internal fun onCreateLambda4(record: SessionRecord, id: String, saved: Boolean) {
        scope.launch(block = SavedRoomSync(this, id, saved, record))
    }

    /** Direct calls treat a room with voice, or one being joined, as busy. */
    internal fun onCreateLambda7(): Boolean = rooms.mediaGrant.value != null || rooms.state.value.joining

    /** Voice notes may be recorded only with no media grant, no call and no direct call. */
    internal fun onCreateLambda8(): Boolean =
        mediaGrant.value == null && callState.value.status in setOf("idle", "failed") && directCalls.state.value.call == null

    internal fun onCreateLambda10(): VoiceRecorder = AndroidVoiceRecorder(this)

    internal fun postRepositoryLambda0(): Long = postAccessRevision

    internal fun recordedMediaLambda1(token: String, revision: Long): Boolean =
        account.state.value.session?.token == token && postAccessRevision == revision

    internal fun recordedAttachmentLambda2(scope: AttachmentScope, id: String, attachment: MessageAttachment): Boolean =
        attachments.contains(scope, id, attachment)

    companion object {
        /** The diagnostic of profile media: the failure's type only, never its message. */
        @JvmStatic
        internal fun onCreateLambda3(error: Exception) {
            Log.w("NativeApplication", "Profile image failed: ${error.javaClass.simpleName}")
        }

        /** The voice-note clock: elapsed time, which no wall-clock change moves. */
        @JvmStatic
        internal fun onCreateLambda9(): Long = SystemClock.elapsedRealtime()
    }
}

// The work AccountEventCollector launches for socket events.

internal suspend fun refreshPresenceHistoryTask(app: NativeApplication, userId: String) {
    app.social.refreshHistory(userId)
}

internal suspend fun refreshHistoryTask(app: NativeApplication, userId: String) {
    app.social.refreshHistory(userId)
}

/** A friendship changed: the friend list, and the open profile whose relationship it shows. */
internal suspend fun refreshFriendsTask(app: NativeApplication) {
    app.social.refreshConversations()
    app.social.state.value.profile?.optJSONObject("user")?.optString("userId")
        ?.takeIf { it.isNotBlank() }?.let { app.socialProfileLoad(it) }
}

internal suspend fun refreshIdentityTask(app: NativeApplication) {
    app.profileRefresh()
}

/** After a reconnect: what may have changed while the socket was down. */
internal suspend fun realtimeReadyTask(app: NativeApplication) {
    app.accountSyncRefresh()
    app.social.refreshConversations()
}
