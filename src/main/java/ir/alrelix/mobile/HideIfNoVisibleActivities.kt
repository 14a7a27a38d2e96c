package ir.alrelix.mobile

import kotlinx.coroutines.delay

internal suspend fun NativeApplication.hideIfNoVisibleActivities() {
    // Re-check visibility after a short delay before marking the app hidden.
    delay(300)
    // An activity shown during the wait keeps the app visible.
    if (visibleActivities.isEmpty()) {
        appVisible.value = false
        updateRealtimeMode()
    }
}
