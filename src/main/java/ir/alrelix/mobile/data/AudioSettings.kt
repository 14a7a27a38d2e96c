/*
 * Persists per-owner audio processing flags, output gain and per-person gains in private shared
 * preferences, with every key prefixed by the owner. set serializes writes with a mutex, pushes
 * the settings to the active media engine first, and only then stores them and bumps revision. get
 * and people read straight from the store and clamp gains to 0..2 on the way out.
 */
package ir.alrelix.mobile.data

import android.content.Context
import androidx.core.content.edit
import ir.alrelix.mobile.NativeApplication
import ir.alrelix.mobile.media.AudioPreference
import ir.alrelix.mobile.model.PostFields
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AudioSettings(private val app: NativeApplication) {
    private val store = app.getSharedPreferences("native_audio", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    private val changes = MutableStateFlow(0L)
    val revision = changes.asStateFlow()

    fun get(owner: String) = AudioPreference(
        store.getBoolean("$owner.ns", true),
        store.getBoolean("$owner.ec", true),
        store.getBoolean("$owner.agc", true),
        store.getFloat("$owner.output", 1f).coerceIn(0f, 2f)
    )

    /**
     * Collects Float entries under owner.person., strips the prefix and clamps each gain to 0..2;
     * for example, u1.person.abc = 3.5 yields abc to 2.0.
     */
    fun people(owner: String): Map<String, Float> {
        val prefix = "$owner.person."
        return store.all.mapNotNull { (key, value) ->
            if (key.startsWith(prefix) && value is Float) key.removePrefix(prefix) to value.coerceIn(0f, 2f) else null
        }.toMap(linkedMapOf())
    }

    /**
     * Returns false without saving unless owner is the signed-in session user; require throws
     * IllegalArgumentException on an invalid id or a non-finite gain.
     */
    suspend fun set(owner: String, value: AudioPreference, person: Pair<String, Float>? = null): Boolean =
        mutex.withLock {
            val source = app.account.state.value.session
            if (source == null || source.userId != owner ||
                app.account.state.value.status != SessionState.Status.SIGNED_IN
            ) return false
            // Starts from the stored people map so the engine receives every saved gain plus the
            // new one.
            val map = people(owner).toMutableMap()
            person?.let {
                require(PostFields.validId(it.first) && it.second.isFinite())
                map[it.first] = it.second.coerceIn(0f, 2f)
            }
            val media = app.activeMedia.value
            media?.configureAudio(value, map)
            // Only persist when the session and media engine are still the ones that were configured.
            if (app.account.state.value.session != source || app.activeMedia.value !== media) return false
            store.edit {
                putBoolean("$owner.ns", value.noiseSuppression)
                putBoolean("$owner.ec", value.echoCancellation)
                putBoolean("$owner.agc", value.autoGainControl)
                putFloat("$owner.output", value.output)
                person?.let { putFloat("$owner.person.${it.first}", map.getValue(it.first)) }
            }
            // Incremented only after a successful write, so revision collectors know to re-read.
            changes.value += 1
            true
        }
}
