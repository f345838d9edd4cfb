/*
 * Tests AudioPlayer.Helpers through EnginePlayer, whose members delegate to those helpers over a
 * PlaybackEngine. The engine keeps milliseconds while the helpers work in seconds. Fades run in
 * the player's scope. Muting keeps the engine silent while the player still records the volume
 * that was asked for.
 */
package expo.modules.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import playback.PlaybackEngine
import runtime.ScopeOwner

/** An AudioPlayer as its callers write one, on the stand-in engine (the library example uses it too). */
internal class EnginePlayer(private val engine: PlaybackEngine, override val scope: ScopeOwner?) : AudioPlayer {
  /**
   * The helpers read and drive the engine that getPlayer returns; the rest of the behaviour is
   * delegated to AudioPlayer.Helpers with this player.
   */
  override fun getPlayer() = engine
  override fun stop() = AudioPlayer.Helpers.stop(this)
  override fun pause() = AudioPlayer.Helpers.pause(this)
  override fun isReady() = true
  override val isPlaying get() = AudioPlayer.Helpers.isPlaying(this)
  override var isMuted = false
  override fun fadeTo(targetVolume: Float?) = AudioPlayer.Helpers.fadeToAsync(this, targetVolume)
  override val speed = 1f
  override var volume = 1f
}

class AudioPlayerHelpersTest {

  private val engine = PlaybackEngine(durationMs = 90_500, playing = true)
  private val player = EnginePlayer(engine, ScopeOwner { CoroutineScope(Dispatchers.Default) })

  /**
   * The !! holds because player has a scope; join waits for the fade to finish.
   */
  private fun fade(target: Float?) = runBlocking { player.fadeTo(target)!!.join() }

  @Test
  fun helpersReadAndDriveTheEngineInSeconds() {
    AudioPlayer.Helpers.seekTo(player, 1.2345)
    // 1.2345 s is kept in whole milliseconds and reads back as 1.234; 90 500 ms reads as 90.5 s,
    // and an engine with no duration gives 0.0.
    assertEquals(1.234, AudioPlayer.Helpers.getPositionSeconds(player), 0.0)
    assertEquals(90.5, AudioPlayer.Helpers.getDurationSeconds(player), 0.0)
    assertEquals(0.0, AudioPlayer.Helpers.getDurationSeconds(EnginePlayer(PlaybackEngine(), null)), 0.0)
    assertEquals(1f, AudioPlayer.Helpers.getVolume(player))

    assertTrue(player.isPlaying)
    player.pause()
    assertFalse(player.isPlaying)
    player.stop()
    // stop() also rewinds the position to 0.
    assertEquals(0.0, AudioPlayer.Helpers.getPositionSeconds(player), 0.0)
  }

  @Test
  fun fadeClampsTheTargetAndNeedsAScope() {
    assertNull(EnginePlayer(engine, null).fadeTo(0.2f))

    // Targets are clamped to 0..1, so 1.5 gives 1 and -0.2 gives 0, while null means full volume.
    fade(1.5f)
    assertEquals(1f, engine.getVolume())
    fade(-0.2f)
    assertEquals(0f, player.volume)
    fade(null)
    assertEquals(1f, engine.getVolume())
  }

  @Test
  fun whileMutedTheEngineStaysSilent() {
    player.isMuted = true

    // While muted the engine stays at 0, and volume keeps the 0.8 asked for; a later fade to 0
    // does not overwrite it.
    fade(0.8f)
    assertEquals(0f, engine.getVolume())
    assertEquals(0.8f, player.volume)
    fade(0f)
    assertEquals(0.8f, player.volume)
  }
}
