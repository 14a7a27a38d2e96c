package ir.alrelix.mobile.media

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the first frame has arrived. */
private class FirstFrameAwaiter(private val frame: CompletableDeferred<Unit>) {
  /**
   * Suspends until frame completes; an exceptional completion is rethrown here.
   */
  suspend fun run() {
    frame.await()
  }
}
