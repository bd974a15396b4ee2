package unnamed

import com.telvovia.stbemu.core.player.exo.impl.ExoPlayer2

/**
 * Updates the track list of the {@link ExoPlayer2}.
 *
 * When {@link streamSettings} is set and {@link ExoPlayer2} is not ready, it selects default
 * tracks for video, audio and subtitles. When no default audio track or default subtitles track
 * is given, it selects the tracks by the configured audio languages/subtitles languages instead.
 */
suspend fun ExoPlayer2.trackListSetupContinuation(tracksInfo: TrackInfoHolder) {
    updateTrackList(tracksInfo)

    // Defaults apply only while not ready. Setting ready below stops later track-list updates from
    // selecting the tracks again.
    val settings = streamSettings
        ?.takeIf { !ready }

    if (settings != null) {
        // At first select default video track

        selectDefaultTrack(TrackType.VIDEO, settings.videoTrack)

        // After that try to select default audio track

        if (settings.audioTrack >= 0) {
            // A non-negative audio track index takes priority over the configured languages.
            selectDefaultTrack(TrackType.AUDIO, settings.audioTrack)
        } else {
            selectAudioLanguage(
                StreamSettings.languageAt(0, settings.audioLanguages),
                StreamSettings.languageAt(1, settings.audioLanguages)
            )
        }

        // After all try to select subtitles track, if they are enabled

        if (settings.subtitlesEnabled) {
            // A negative subtitles track means no explicit choice, so the first two configured
            // languages are tried instead.
            if (settings.subtitlesTrack < 0) {
                selectSubtitlesLanguage(
                    StreamSettings.languageAt(0, settings.subtitlesLanguages),
                    StreamSettings.languageAt(1, settings.subtitlesLanguages)
                )
            } else {
                selectDefaultTrack(TrackType.SUBTITLES, settings.subtitlesTrack)
            }
        }

        ready = true
    }
}
