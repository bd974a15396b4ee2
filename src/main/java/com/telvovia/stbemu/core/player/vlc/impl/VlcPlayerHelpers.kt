package com.telvovia.stbemu.core.player.vlc.impl

// VlcPlayer's helpers.

/** Ends the media session; VlcPlayer.stop sends EVENT_STOPPED itself. */
internal suspend fun VlcPlayer.stopPlayback() = stopMediaSession()

/** The pause counterpart of BasePlayer.onResume: pause() has already sent the state; the media session stays. */
internal fun VlcPlayer.onPause() {}
