package ir.alrelix.mobile

import android.app.Application
import ir.alrelix.mobile.data.AccountRepository
import ir.alrelix.mobile.data.AccountSyncRepository
import ir.alrelix.mobile.data.OnboardingRepository
import ir.alrelix.mobile.data.RoomLibraryStore
import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SocialRepository
import ir.alrelix.mobile.network.ApiAuthority
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.network.StageAuthority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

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
    internal lateinit var libraryStore: RoomLibraryStore; private set
    internal lateinit var rooms: RoomRepository; private set
    lateinit var accountSync: AccountSyncRepository; private set
    lateinit var social: SocialRepository; private set

    override fun onCreate() {
        super.onCreate()
        ZandStartup.app = this
        registerActivityLifecycleCallbacks(UpdatePrompt)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        authority = StageAuthority(BuildConfig.SERVER_ORIGIN)
        api = NativeApi(authority)
        account = AccountRepository(this, api)
        onboarding = OnboardingRepository(api, account)
        libraryStore = RoomLibraryStore(this)
        rooms = RoomRepository(api, scope, revoke = RevokeIfCurrentHandler(account), loadLibrary = RoomLibraryLoader(libraryStore), saveLibrary = RoomLibrarySave(libraryStore), syncSaved = OnCreateSessionLambda(this))
        accountSync = AccountSyncRepository(api, applyRooms = SavedRoomsApply(rooms), legacyRooms = LegacySavedLookup(libraryStore), clearLegacy = LegacyClear(libraryStore))
        social = SocialRepository(api)
        scope.launch { account.restore() }
    }

    /**
     * The rooms' saved-room toggle: accountSync stores it, and a refusal is reported back to rooms.
     */
    internal fun onCreateLambda4(record: SessionRecord, id: String, saved: Boolean) {
        scope.launch(block = SavedRoomSync(this, id, saved, record))
    }

    /** A separate instance for one profile screen, so its loads never disturb the main screens. */
    fun profileRepository(): SocialRepository = SocialRepository(api)
}
