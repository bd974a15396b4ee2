/*
 * Stops the given libVLC MediaPlayer directly, without suspending or switching threads.
 */
package unnamed

import org.videolan.libvlc.MediaPlayer

suspend fun stopPlayerAction(player: MediaPlayer) {
    player.stop()
}
