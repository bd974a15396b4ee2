/*
 * Helpers for switching players. playerId exposes the manager's current name under another name.
 * syncPlayerState stops and releases the old player in that order, resumePlayback replays a
 * player's stored file, and refreshSettings saves the new id.
 */
package unnamed

/** The id of the current player; Java reads it as the field currentPlayerName. */
var PlayerManager.playerId: String
    get() = currentPlayerName
    set(value) { currentPlayerName = value }

/** The old player stops and lets go of its engine before the new one is made. */
internal suspend fun syncPlayerState(old: Player) {
    old.stop()
    // Release comes after stop, so the engine is let go only once playback has ended.
    old.release()
}

/** The new player plays what the old one played. */
internal suspend fun resumePlayback(player: Player) {
    // A player that has played nothing has no metadata and is left idle.
    val metadata = player.fileMetadata ?: return
    // Missing stream settings are replaced by default ones instead of skipping playback.
    player.play(metadata, player.streamSettings ?: StreamSettings())
}

internal fun refreshSettings(id: String, repository: PlayerRepository) {
    repository.playerId = id
}
