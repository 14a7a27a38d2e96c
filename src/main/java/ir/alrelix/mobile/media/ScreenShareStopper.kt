package ir.alrelix.mobile.media

/** Stops screen sharing only if the given generation is still the current one. */
internal class ScreenShareStopper(
  private val engine: NativeMediaEngine,
  private val generation: Long,
  private val onStop: () -> Unit,
) {
  fun run() {
    // A stop from an older generation is ignored.
    if (engine.screenOperation.current(generation)) {
      engine.stopScreenShare()
      onStop()
    }
  }
}
