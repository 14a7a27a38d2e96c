package ir.alrelix.mobile.media

import io.livekit.android.room.track.Track

/** Forwards the screen-share track callback to the engine's handler. */
private class ScreenShareTrackListener(
  private val engine: NativeMediaEngine,
  private val generation: Long,
  private val onStop: () -> Unit,
) : (Track) -> Unit {
  /**
   * Passes the generation captured at construction, not whichever is current when called.
   */
  override fun invoke(publishedTrack: Track) {
    handleTrack(engine, generation, onStop, publishedTrack)
  }
}
