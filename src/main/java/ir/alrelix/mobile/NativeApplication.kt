package ir.alrelix.mobile

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.util.Log
import ir.alrelix.mobile.data.AccountEvent
import ir.alrelix.mobile.data.AccountRepository
import ir.alrelix.mobile.data.AccountSecurityRepository
import ir.alrelix.mobile.data.AccountSyncRepository
import ir.alrelix.mobile.data.DisplayPreferences
import ir.alrelix.mobile.data.GroupRepository
import ir.alrelix.mobile.data.OnboardingRepository
import ir.alrelix.mobile.data.PostMediaFiles
import ir.alrelix.mobile.data.PostPublishingRepository
import ir.alrelix.mobile.data.PostRepository
import ir.alrelix.mobile.data.PresenceRepository
import ir.alrelix.mobile.data.PrivacyRepository
import ir.alrelix.mobile.data.ProfileMediaFiles
import ir.alrelix.mobile.data.ProfileMediaRepository
import ir.alrelix.mobile.data.RoomLibraryStore
import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SocialRepository
import ir.alrelix.mobile.model.ProfileMediaKind
import ir.alrelix.mobile.network.ApiAuthority
import ir.alrelix.mobile.network.ImageLoader
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.network.PostUploadHttp
import ir.alrelix.mobile.network.ProfileMediaHttp
import ir.alrelix.mobile.network.RecordedMediaHttp
import ir.alrelix.mobile.network.StageAuthority
import ir.alrelix.mobile.notifications.CallAlertSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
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
    internal lateinit var postMediaFiles: PostMediaFiles; private set
    private lateinit var profileMediaFiles: ProfileMediaFiles
    internal lateinit var profileMedia: ProfileMediaRepository; private set
    internal lateinit var images: ImageLoader; private set
    lateinit var display_2: DisplayPreferences; private set
    lateinit var callAlerts: CallAlertSettings; private set

    val mutableCall = MutableStateFlow(NativeCallSnapshot())
    val callState: StateFlow<NativeCallSnapshot> = mutableCall.asStateFlow()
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
        callAlerts = CallAlertSettings(this)
        scope.launch { account.restore() }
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
     * Every post change, from a repository or from the socket, reaches the shared post repository
     * and every screen that collects [postUpdates].
     */
    fun postChanged(event: AccountEvent) {
        val postId = event.value.optString("postId")
        when (event.name) {
            "post:patch" -> posts.patch(postId, event.value)
            "post:removed", "post:hidden" -> posts.remove(postId)
        }
        mutablePostUpdates.tryEmit(event)
    }

    /**
     * The server confirmed a new photo, banner or framing: the security page takes the new
     * identity now, and the refreshed profile carries it to everything that shows this user.
     */
    fun profileMediaChanged(kind: ProfileMediaKind, value: JSONObject) {
        security.applyAuthIdentity(value)
        scope.launch { account.refreshProfile() }
    }

    /** Collapses a burst of group events into one list refresh 200 ms after the last. */
    fun scheduleGroups() {
        groupRefresh?.cancel()
        groupRefresh = scope.launch {
            delay(200L)
            groups.refresh()
        }
    }

    /** A repository of its own for one post screen. */
    fun postRepository(): PostRepository = PostRepository(api, PostChangedHandler(this), ::postRepositoryLambda0)

    /** A separate instance for one profile screen, so its loads never disturb the main screens. */
    fun profileRepository(): SocialRepository = SocialRepository(api)

    fun publishingRepository(): PostPublishingRepository =
        PostPublishingRepository(PostUploadHttp(authority)::publish, PostChangedHandler(this))

    /** Playback of a post's media stays allowed while the session and the access revision hold. */
    fun recordedMedia(reference: String, type: String, token: String, revision: Long): RecordedMediaHttp =
        RecordedMediaHttp(authority, reference, token, type) { recordedMediaLambda1(token, revision) }

    /**
     * The rooms' saved-room toggle: accountSync stores it, and a refusal is reported back to rooms.
     */
    internal fun onCreateLambda4(record: SessionRecord, id: String, saved: Boolean) {
        scope.launch(block = SavedRoomSync(this, id, saved, record))
    }

    internal fun postRepositoryLambda0(): Long = postAccessRevision

    internal fun recordedMediaLambda1(token: String, revision: Long): Boolean =
        account.state.value.session?.token == token && postAccessRevision == revision

    companion object {
        /** The diagnostic of profile media: the failure's type only, never its message. */
        @JvmStatic
        internal fun onCreateLambda3(error: Exception) {
            Log.w("NativeApplication", "Profile image failed: ${error.javaClass.simpleName}")
        }
    }
}
