// Stand-in for the media engine behind AudioPlayer (a device player): it keeps position,
// duration, volume and the playing state in memory and plays no sound.
package playback

/** [durationMs] is the unset sentinel (Long.MIN_VALUE + 1) while no media is loaded. */
class PlaybackEngine(
  private val durationMs: Long = -9223372036854775807L,
  private var playing: Boolean = false
) {
  private var positionMs = 0L
  private var volume = 1f

  /**
   * Position never advances while playing here, as a real player's does.
   */
  fun getCurrentPosition(): Long = positionMs
  fun getDuration(): Long = durationMs
  fun getVolume(): Float = volume
  fun setVolume(volume: Float) { this.volume = volume }
  fun isPlaying(): Boolean = playing
  fun pause() { playing = false }
  fun stop() { playing = false; positionMs = 0 }
  fun seekTo(positionMs: Long) { this.positionMs = positionMs }
}
