package ir.alrelix.mobile.data

import ir.alrelix.mobile.notifications.BackgroundWarmupQueue

internal class RoomReset(
    val warmup: BackgroundWarmupQueue,
    val repository: RoomRepository,
) {
    suspend operator fun invoke() {
        // Trackers are cleared before the state update, so the next connection sends every watch
        // again.
        warmup.clear()
        repository.attemptedWatches.clear()
        repository.confirmedWatches.clear()
        repository.resetChatActions()
        repository.mutable.value =
            repository.mutable.value.copy(
                joining = false,
            )
    }
}
