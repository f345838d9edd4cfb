package expo.modules.audio

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import playback.PlaybackEngine
import runtime.ScopeOwner

/**
 * Abstract interface for the object that manages audio playback.
 */
interface AudioPlayer {
  /**
   * Provides access to core underlying audio player.
   * Must be implemented by each AudioPlayer subclass.
   */
  fun getPlayer(): PlaybackEngine

  fun stop()

  /**
   * Pauses playback.
   */
  fun pause()

  /**
   * Whether or not this AudioPlayer is ready.
   */
  fun isReady(): Boolean

  /**
   * Checks whether this audio player is actively playing.
   */
  val isPlaying: Boolean

  /**
   * Whether the player is muted.
   */
  var isMuted: Boolean

  /**
   * Sets the volume of this player to the given level (clamped to 0..1, default 1).
   */
  fun fadeTo(targetVolume: Float?): Job?

  /**
   * Playback speed multiplier.
   */
  val speed: Float

  /**
   * Volume level between 0 and 1.
   */
  var volume: Float

  /**
   * Provides the coroutine scope used for async playback operations.
   */
  val scope: ScopeOwner?

  abstract class Helpers {
    companion object {
      @JvmStatic
      fun getPositionSeconds(audio: AudioPlayer): Double {
        // The engine reports milliseconds, so 2500 becomes 2.5 seconds.
        return audio.getPlayer().getCurrentPosition() / 1000.0
      }

      @JvmStatic
      fun getDurationSeconds(audio: AudioPlayer): Double {
        // This sentinel duration is reported as 0.0 rather than as a huge negative number of
        // seconds.
        return if (audio.getPlayer().getDuration() != -9223372036854775807L) {
          audio.getPlayer().getDuration() / 1000.0
        } else {
          0.0
        }
      }

      @JvmStatic
      fun getVolume(audio: AudioPlayer): Float {
        return audio.getPlayer().getVolume()
      }

      @JvmStatic
      fun isPlaying(audio: AudioPlayer): Boolean {
        return audio.getPlayer().isPlaying()
      }

      @JvmStatic
      fun pause(audio: AudioPlayer) {
        return audio.getPlayer().pause()
      }

      @JvmStatic
      fun stop(audio: AudioPlayer) {
        return audio.getPlayer().stop()
      }

      @JvmStatic
      fun seekTo(audio: AudioPlayer, positionSeconds: Double) {
        // Truncates toward zero: 1.2345 seconds seeks to 1234 ms.
        return audio.getPlayer().seekTo((positionSeconds * 1000).toLong())
      }

      @JvmStatic
      fun fadeToAsync(audio: AudioPlayer, targetVolume: Float?): Job? {
        // Returns null and changes nothing when there is no scope.
        return audio.scope?.coroutineScope()?.launch {
          // A null target means full volume; 1.5 becomes 1.0 and -0.2 becomes 0.0.
          val clampedVolume = targetVolume?.coerceIn(0f, 1f) ?: 1f
          // While muted, the engine stays at 0; the stored volume takes the new level, but a zero
          // target leaves it unchanged.
          if (audio.isMuted) {
            if (clampedVolume > 0f) {
              audio.volume = clampedVolume
            }
            audio.getPlayer().setVolume(0f)
          } else {
            audio.volume = clampedVolume
            audio.getPlayer().setVolume(clampedVolume)
          }
        }
      }
    }
  }
}
