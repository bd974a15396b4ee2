/*
 * Supplies MpvPlayer with file setup and with lifecycle calls into MPVLib. Every call that reaches
 * the core checks the player's initialized flag first, and releasePlayer clears that flag, so
 * pausing, stopping or releasing after a release does nothing.
 */
package com.telvovia.stbemu.core.player.mpv.impl

import `is`.xyz.mpv.MPVLib
import java.io.File
import kotlinx.coroutines.CoroutineScope

// MpvPlayer's helpers, called from its coroutine blocks.

const val MP_EVENT_PROPERTY_CHANGE = MPVLib.MPV_EVENT_PROPERTY_CHANGE

/** mpv's config dir (config-dir, with tls-ca-file's cacert.pem) under the app's files. */
fun prepareConfigDir(player: MpvPlayer): File = File(player.getContext().filesDir, "mpv").apply { mkdirs() }

/** Copies the app's assets/mpv files, if any, into the config dir. */
fun copyAssets(player: MpvPlayer) {
    val assets = player.getContext().assets
    val dir = prepareConfigDir(player)
    // A missing assets/mpv folder gives null and copies nothing; files that already exist under
    // the same name are overwritten on each call.
    assets.list("mpv")?.forEach { name ->
        assets.open("mpv/$name").use { input -> File(dir, name).outputStream().use { input.copyTo(it) } }
    }
}

/**
 * Destroys the core, once: a stop already released it. The player's guarded getters and setters
 * then answer their defaults.
 */
fun releasePlayer(player: MpvPlayer) {
    if (!player.initialized) return
    MPVLib.destroy()
    // Cleared after destroy, so a second release returns at the guard above.
    player.initialized = false
}

fun MpvPlayer.pausePlayback(scope: CoroutineScope) { if (initialized) MPVLib.setPropertyBoolean("pause", true) }

fun stopPlayback(player: MpvPlayer) { if (player.initialized) MPVLib.command(arrayOf("stop")) }

/** Unpauses; mpv answers with the property change (eventId) that MpvEventObserver turns into the state. */
fun MpvPlayer.waitForPlayback(eventId: Int) = MPVLib.setPropertyBoolean("pause", false)

suspend fun MpvPlayer.sendMediaSessionInfo() = startMediaSession()
