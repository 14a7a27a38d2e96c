/*
 * Stores two display flags in private shared preferences and bumps a counter flow after each write
 * so observers know to re-read them.
 */
package ir.alrelix.mobile.data

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class DisplayPreferences(context: Context) {
    private val store = context.getSharedPreferences("native_display", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(0L)
    val changes = mutable.asStateFlow()

    val reduceMotion get() = store.getBoolean("reduce_motion", false)
    val animatedImages get() = store.getBoolean("animated_images", true)

    /**
     * Omitted arguments keep the currently stored value, so update(reduceMotion = true) leaves
     * animatedImages unchanged.
     */
    fun update(reduceMotion: Boolean = this.reduceMotion, animatedImages: Boolean = this.animatedImages) {
        store.edit {
            putBoolean("reduce_motion", reduceMotion)
            putBoolean("animated_images", animatedImages)
        }
        mutable.value += 1
    }

    fun reset() = update(false, true)
}
