/*
 * Drives playback through the libmpv binding MPVLib and fits it to the BasePlayer contract. Each
 * start tears down any running mpv instance and builds a fresh one in initializeMpv, setting
 * options before MPVLib.init. It then attaches the current surface and issues loadfile for the
 * metadata URL. Property access goes through small get and set helpers. Until the volatile
 * initialized flag is set, these helpers do nothing or return a caller-given default, so queries
 * made before a session never reach the native library. Track lists are rebuilt by walking mpv's
 * track-list properties, and the SurfaceMode setting is mapped to panscan, keepaspect and
 * video-aspect-override.
 */
package com.telvovia.stbemu.core.player.mpv.impl

import android.content.Context
import android.media.AudioManager
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import `is`.xyz.mpv.MPVLib
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import unnamed.AudioTrackInfo
import unnamed.BasePlayer
import unnamed.FileMetadataImpl
import unnamed.MediaPlayerHelper
import unnamed.MetadataTrackInfo
import unnamed.MpvEventObserver
import unnamed.PlayerConfig
import unnamed.PlayerEvent
import unnamed.SubtitleTrackInfo
import unnamed.SurfaceMode
import unnamed.SurfaceSize
import unnamed.Track
import unnamed.TrackSelectReason
import unnamed.TrackSupport
import unnamed.TrackType
import unnamed.UnknownTrackInfo
import unnamed.VideoFpsInfo
import unnamed.VideoSarInfo
import unnamed.VideoTrackInfo

class MpvPlayer(
        parentView: View,
        helper: MediaPlayerHelper,
        configuration: PlayerConfig,
        coroutineScope: CoroutineScope
) : BasePlayer(parentView, helper, configuration, coroutineScope) {

    override val supportsMute: Boolean
        get() = true
    override fun supportsNativeVolume(): Boolean = true

    /**
     * Set to true right after MPVLib.create in initializeMpv, and checked by every property
     * helper. It is volatile so a write on one thread is seen by getters called from other
     * threads. It is internal, so other code in the module can change it.
     */
    @Volatile internal var initialized = false

    private val isInitialized: Boolean
        get() = initialized

    override fun createStreamList(): List<String> {
        return listOf("c++_shared", "mpv", "player")
    }

    /**
     * Assets are copied at most once per process because assetsCopied is shared through the
     * companion object. The copy finishes on the IO dispatcher before initializeMpv runs.
     */
    override suspend fun init() {
        super.init()
        if (!assetsCopied) {
            withContext(Dispatchers.IO) { copyAssets(this@MpvPlayer) }
            assetsCopied = true
        }
        initializeMpv()
    }

    /**
     * Each start uses a fresh instance, so options and observers from the previous session do not
     * carry over. onSizeChanged runs before loadfile so the aspect settings are in place for the
     * first frame. With no metadata or URL, loadfile receives an empty string.
     */
    override suspend fun start() {
        clearSurface()
        release()
        initializeMpv()
        updateState(PlayerEvent.EVENT_PREPARING)
        val uri = (this.metadata() as FileMetadataImpl?)?.url ?: ""
        sendMediaSessionInfo()

        onSizeChanged()
        if (isInitialized) {
            MPVLib.command(arrayOf("loadfile", uri))
        } else {
            Timber.e("Cannot play stream")
        }
    }

    override suspend fun pause() {
        withContext(Dispatchers.Main) { this@MpvPlayer.pausePlayback(this) }
    }

    override suspend fun stop() {
        stopPlayback(this)
        release()
    }

    /**
     * mpv reports cache-buffering-state as a percentage from 0 to 100. This returns 0 when mpv is
     * not initialized or the property is unavailable.
     */
    override fun getBufferPercentage(): Int {
        return getIntProperty(0, "cache-buffering-state")
    }

    /**
     * time-pos is read as whole seconds and scaled to milliseconds, so 12 becomes 12000 and any
     * sub-second part is lost. getDuration converts duration the same way.
     */
    override fun getCurrentPosition(): Long {
        return getIntProperty(0, "time-pos").toLong() * 1000
    }

    override fun getDuration(): Long = getIntProperty(0, "duration").toLong() * 1000

    override fun getMuted(): Boolean {
        return getStringProperty("mute", "no") == "yes"
    }

    override fun getSpeed(): Int
        = 0

    /**
     * Volume is returned as a fraction of volume-max; for example, 50 out of 130 gives about
     * 0.385. The zero check avoids dividing by zero when volume-max is unavailable and its default
     * of 0 comes back.
     */
    override fun getVolume(): Float {
        if (isInitialized) {
            val curVolume = getIntProperty(0, "volume")
            val maxVolume = getIntProperty(0, "volume-max")
            if (maxVolume != 0) {
                return curVolume.toFloat() / maxVolume.toFloat()
            }
        }
        return 0f
    }

    /**
     * True only while mpv exists and core-idle is false. core-idle reads false when mpv is
     * uninitialized, so the initialized check decides that case.
     */
    override val isPlaying: Boolean get() {
        val coreIdle = getBooleanProperty("core-idle")
        getBooleanProperty("idle")
        return isInitialized && !coreIdle
    }

    override suspend fun release() {
        withContext(Dispatchers.Main) { releasePlayer(this@MpvPlayer) }
    }

    /**
     * The PLAYING state is reported even when mpv is not initialized and the wait is skipped.
     */
    override suspend fun resume() {
        if (isInitialized) {
            withContext(Dispatchers.Main) { waitForPlayback(MP_EVENT_PROPERTY_CHANGE) }
        }
        updateState(PlayerEvent.EVENT_PLAYING)
    }

    override fun setMuted(muted: Boolean) {
        Timber.i("[player:mpv]")
        Timber.d("setMuted(%s)", muted)
        setStringProperty("mute", if (muted) "yes" else "no")
    }

    /**
     * This is the inverse of getVolume: the fraction is scaled by volume-max and truncated, so 0.5
     * with a maximum of 130 sets volume 65. Calls made before initialization are dropped.
     */
    override fun setVolume(volume: Float) {
        if (isInitialized) {
            val maxVolume = getIntProperty(0, "volume-max")
            setIntProperty((volume * maxVolume).toInt(), "volume")
        }
    }

    override fun setSpeed(speed: Int) {}

    override fun loadExternalSubtitles(url: String) {
        super.loadExternalSubtitles(url)
        if (isInitialized) {
            MPVLib.command(arrayOf("sub-add", url))
        }
    }

    override fun detachSurface() {
        if (isInitialized) {
            MPVLib.detachSurface()
        }
    }

    override fun attachSurface(surface: Surface) {
        if (isInitialized) {
            MPVLib.attachSurface(surface)
            // Select the first video track on the new surface
            setIntProperty(1, "vid")
        }
    }

    /**
     * Integer division drops the sub-second part, so 90500 ms seeks to 90 s. The keyframes flag
     * lets mpv land on a keyframe instead of decoding up to the exact time.
     */
    override fun seekTo(position: Long) {
        if (isInitialized) {
            // mpv seeks in seconds
            MPVLib.command(arrayOf("seek", (position / 1000).toString(), "absolute+keyframes"))
        }
    }

    /**
     * The select reason is stored under the trackHolder lock before mpv is changed. An index of -1
     * disables the aid or sid stream with "no"; any other index is passed to mpv as its track id.
     * Video and other types are ignored, and the method returns null in every case.
     */
    override fun selectTrackForType(trackType: TrackType,
                                    index: Int,
                                    reason: TrackSelectReason): Track? {
        when (trackType) {
            TrackType.AUDIO -> {
                synchronized(trackHolder) { trackHolder.audio.selectReason = reason }
                if (index == -1) {
                    this.setStringProperty("aid", "no")
                } else {
                    this.setIntProperty(index, "aid")
                }
            }
            TrackType.SUBTITLES -> {
                synchronized(trackHolder) { trackHolder.subtitles.selectReason = reason }
                if (index == -1) {
                    this.setStringProperty("sid", "no")
                } else {
                    this.setIntProperty(index, "sid")
                }
            }
            else -> {}
        }
        return null
    }

    override fun getSubtitlesEncoding(): String {
        return getStringProperty("sub-codepage", "utf-8")
    }

    override fun setSubtitlesEncoding(encoding: String) {
        setStringProperty("sub-codepage", encoding)
    }

    fun updateVideoSettings() {}

    /**
     * "auto" lets mpv pick a subtitle track by its own rules, while "no" turns subtitles off.
     */
    override fun enableSubtitles(enable: Boolean) {
        setStringProperty("sid", if (enable) "auto" else "no")
    }

    /**
     * Passes the new surface dimensions to mpv as WxH; for example, 1920 by 1080 becomes
     * "1920x1080".
     */
    override fun onSurfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
    ) {
        setStringProperty("android-surface-size", "${width}x${height}")
    }

    /**
     * The base class computes the size, then mpv receives the same dimensions and the aspect
     * settings are reapplied for the new area.
     */
    override fun changeSurfaceSize(): SurfaceSize {
        val newSize = super.changeSurfaceSize()
        setStringProperty("android-surface-size", "${newSize.width}x${newSize.height}")
        onSizeChanged()
        return newSize
    }

    /**
     * Rebuilds the list after the base class resets it, reading tracks by position from 0 up to
     * track-list/count and adding each one to trackHolder under its lock. Default audio and
     * subtitle tracks are ensured only when the scan completes.
     */
    override fun resetTracks() {
        super.resetTracks()

        if (isInitialized) {
            // Keeps a track unless mpv marks it external. Because the check is a string compare, a
            // missing flag still keeps the track.
            fun filterTrack(id: Int): Boolean {
                return getStringProperty("track-list/${id}/external", "") != "yes"
            }

            // Returns null for any type other than video, sub or audio, and the caller treats null
            // as the end of the scan.
            fun buildTrack(id: Int): Track? {
                val rawTypeStr = this.getStringProperty("track-list/${id}/type", "")
                val trackType =
                        when (rawTypeStr) {
                            "video" -> TrackType.VIDEO
                            "sub" -> TrackType.SUBTITLES
                            "audio" -> TrackType.AUDIO
                            else -> {
                                Timber.d("Unknown track type '%s'", rawTypeStr)
                                return null
                            }
                        }
                // This is mpv's own track id, which is the value aid and sid expect in
                // selectTrackForType, not the list position id.
                val trackIndex = getIntProperty(0, "track-list/$id/id")
                val label = getStringPropertyOrNull("track-list/${id}/title")
                val lang = getStringProperty("track-list/${id}/lang", "")
                val codec = getStringPropertyOrNull("track-list/${id}/codec")
                val codecName = getStringPropertyOrNull("track-list/${id}/decoder-desc")
                val extFileName: String? =
                        if (getBooleanProperty("track-list/${id}/external")) {
                            this.getStringPropertyOrNull("track-list/${id}/external-filename")
                        } else {
                            null
                        }
                val selected = getBooleanProperty("track-list/${id}/selected")

                // Each present part is followed by a space. So title "Main", lang "eng" and codec
                // "aac" give "Main eng aac ", with the trailing space kept, and forced tracks add
                // "[F] ".
                val trackNameBuilder = StringBuilder()
                if (!label.isNullOrEmpty()) trackNameBuilder.append("$label ")
                if (lang.isNotEmpty()) trackNameBuilder.append("$lang ")
                if (!codec.isNullOrEmpty()) trackNameBuilder.append("$codec ")
                if (!extFileName.isNullOrEmpty()) trackNameBuilder.append("$extFileName ")
                if (getBooleanProperty("track-list/${id}/forced"))
                        trackNameBuilder.append("[F] ")
                // Holds the language and its first two letters with duplicates removed. "eng"
                // gives [eng, en], "en" gives [en], and an empty language gives [""].
                val trackProps = arrayOf(lang, lang.take(2)).distinct()
                return when (trackType) {
                    TrackType.VIDEO -> {
                        // width and height are mpv's current video properties, not per-track
                        // values. Each defaults to -1 when unavailable, and the size stays null
                        // unless both are positive.
                        val videoWidth = getIntProperty(-1, "width")
                        val videoHeight = getIntProperty(-1, "height")
                        val videoSize =
                                if (videoWidth > 0 && videoHeight > 0) Size(videoWidth, videoHeight) else null
                        VideoTrackInfo(
                                trackIndex = trackIndex,
                                name = trackNameBuilder.toString(),
                                description = codecName,
                                language = lang,
                                languages = trackProps,
                                isSelected = selected,
                                codec = codec,
                                bitrate = getIntProperty(0, "track-list/$id/demux-bitrate"),
                                supportedFormats = TrackSupport.SUPPORTED,
                                formats = videoSize,
                                sar = VideoSarInfo(getDoubleProperty("track-list/$id/demux-par")),
                                fps = VideoFpsInfo(getDoubleProperty("track-list/$id/demux-fps"))
                        )
                    }
                    TrackType.AUDIO -> {
                        val sampleRate =
                                getIntProperty(0, "track-list/$id/demux-samplerate")
                        val channelCount =
                                getIntProperty(0, "track-list/$id/demux-channel-count")
                        AudioTrackInfo(
                                trackIndex = trackIndex,
                                name = trackNameBuilder.toString(),
                                description = codecName,
                                language = lang,
                                isDefault = false,
                                languages = trackProps,
                                isSelected = selected,
                                bitrate = 0,
                                supportedFormats = TrackSupport.SUPPORTED,
                                channelCount = channelCount,
                                maxInputChannelCount = 0,
                                maxOutputChannelCount = 0,
                                sampleRate = sampleRate,
                                codec = codec
                        )
                    }
                    TrackType.SUBTITLES -> {
                        SubtitleTrackInfo(
                                trackIndex = trackIndex,
                                name = trackNameBuilder.toString(),
                                description = codecName,
                                language = lang,
                                languages = trackProps,
                                isSelected = selected,
                                supportedFormats = TrackSupport.SUPPORTED,
                                codec = codec,
                        )
                    }
                    TrackType.METADATA -> {
                        MetadataTrackInfo(
                                trackIndex = trackIndex,
                                name = trackNameBuilder.toString(),
                                description = codecName,
                                language = lang,
                                languages = trackProps,
                                isSelected = selected,
                                supportedFormats = TrackSupport.SUPPORTED)
                    }
                    else -> {
                        UnknownTrackInfo(trackType)
                    }
                }
            }

            val count = this.getIntProperty(0, "track-list/count")
            for (id in 0 until count) {
                if (!filterTrack(id)) continue
                // An unknown track type ends the whole scan
                val track = buildTrack(id) ?: return
                synchronized(trackHolder) { trackHolder.add(track) }
            }
            ensureDefaultTrack(TrackType.AUDIO)
            ensureDefaultTrack(TrackType.SUBTITLES)
        }
    }

    fun onCreate() {}

    override fun onDestroy() {}

    fun onStart() {}

    /**
     * panscan and keepaspect are reset first so each mode starts from the same base; otherwise a
     * previous FILL would leave keepaspect off. An override of -1 clears any forced ratio.
     * FIT_HORIZONTAL uses full panscan to crop the video to fill the surface, and FILL turns off
     * keepaspect to stretch it.
     */
    override fun onSizeChanged() {
        setStringProperty("panscan", "0.0")
        setBooleanProperty("keepaspect", true)
        when (this.aspectRatio) {
            SurfaceMode.SURFACE_AUTO,
            SurfaceMode.SURFACE_FIT_VERTICAL -> this.setIntProperty(
                -1,
                "video-aspect-override"
            )
            SurfaceMode.SURFACE_FIT_HORIZONTAL -> {
                this.setIntProperty(-1, "video-aspect-override")
                this.setStringProperty("panscan", "1.0")
            }
            SurfaceMode.SURFACE_FILL -> {
                this.setIntProperty(-1, "video-aspect-override")
                this.setBooleanProperty("keepaspect", false)
            }
            // Fixed modes pass a ratio string that mpv parses itself, either W:H or a decimal form
            // such as 2.35:1.
            SurfaceMode.SURFACE_2_1 -> this.setVideoAspectOverride("2:1")
            SurfaceMode.SURFACE_4_3 -> this.setVideoAspectOverride("4:3")
            SurfaceMode.SURFACE_5_4 -> this.setVideoAspectOverride("5:4")
            SurfaceMode.SURFACE_3_2 -> this.setVideoAspectOverride("3:2")
            SurfaceMode.SURFACE_14_10 -> this.setVideoAspectOverride("14:10")
            SurfaceMode.SURFACE_16_10 -> this.setVideoAspectOverride("16:10")
            SurfaceMode.SURFACE_16_9 -> this.setVideoAspectOverride("16:9")
            SurfaceMode.SURFACE_1_1 -> this.setVideoAspectOverride("1:1")
            SurfaceMode.SURFACE_21_9 -> this.setVideoAspectOverride("21:9")
            SurfaceMode.SURFACE_11_8 -> this.setVideoAspectOverride("11:8")
            SurfaceMode.SURFACE_14_9 -> this.setVideoAspectOverride("14:9")
            SurfaceMode.SURFACE_235_100 -> this.setVideoAspectOverride("2.35:1")
            SurfaceMode.SURFACE_239_100 -> this.setVideoAspectOverride("2.39:1")
            SurfaceMode.SURFACE_2414_1000 -> this.setVideoAspectOverride("2.414:1")
            SurfaceMode.SURFACE_276_100 -> this.setVideoAspectOverride("2.76:1")
        }
    }

    private fun setVideoAspectOverride(aspect: String) {
        this.setStringProperty("video-aspect-override", aspect)
    }

    /**
     * The config directory is prepared on IO before any native call. A live instance is released
     * first so MPVLib.create never runs on top of one. Every setOptionString call comes before
     * MPVLib.init, because mpv takes options before initialization; properties are observed only
     * after init.
     */
    private suspend fun initializeMpv() {
        val configDir = withContext(Dispatchers.IO) { prepareConfigDir(this@MpvPlayer) }
        if (initialized) {
            release()
        }
        MPVLib.create(this.getContext())
        initialized = true
        // Setting config to yes together with config-dir makes mpv load its config files from the
        // prepared directory.
        MPVLib.setOptionString("config", "yes")
        MPVLib.setOptionString("config-dir", configDir.path)
        val am: AudioManager =
            this.getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Buffer size and sample rate come from the device so that OpenSL ES output matches it.
        // The !! operators throw if AudioManager returns null for either value.
        val fps = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
        val srate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        MPVLib.setOptionString("opensles-frames-per-buffer", fps!!)
        MPVLib.setOptionString("opensles-sample-rate", srate!!)
        // Caps the demuxer cache at 32 MiB, which is 33554432 bytes.
        MPVLib.setOptionString("demuxer-max-bytes", "${32 * 1024 * 1024}")
        MPVLib.setOptionString("vo", "gpu")
        MPVLib.setOptionString("gpu-context", "android")
        MPVLib.setOptionString("ao", "opensles")
        // TLS certificates are verified against cacert.pem in the config directory.
        MPVLib.setOptionString("tls-verify", "yes")
        MPVLib.setOptionString("tls-ca-file", "${configDir.path}/cacert.pem")
        MPVLib.setPropertyInt("vid", 1)
        MPVLib.addObserver(MpvEventObserver(this))
        MPVLib.init()
        // attachSurface does nothing until initialized is true, which is why an existing surface
        // is attached only here, after the flag is set.
        this.surface.ifPresent { this.attachSurface(it) }
        MPVLib.setPropertyInt("vid", 1)
        // mpv formats: 4 = int64, 3 = flag, 0 = none
        MPVLib.observeProperty("time-pos", 4)
        MPVLib.observeProperty("duration", 4)
        MPVLib.observeProperty("pause", 3)
        MPVLib.observeProperty("track-list", 0)
    }

    /**
     * Each getter returns its default (false for booleans) when mpv is not initialized or MPVLib
     * yields null for the property.
     */
    private fun getBooleanProperty(name: String): Boolean {
        return if (this.isInitialized) MPVLib.getPropertyBoolean(name) ?: false else false

    }

    private fun getIntProperty(default: Int, name: String): Int {
        return if (this.isInitialized) MPVLib.getPropertyInt(name) ?: default else default
    }

    private fun getStringProperty(name: String, default: String): String {
        return if (this.isInitialized) MPVLib.getPropertyString(name) ?: default else default
    }

    private fun getStringPropertyOrNull(name: String): String? {
        return if (this.isInitialized) MPVLib.getPropertyString(name) else null
    }

    /**
     * Setters drop the write when mpv is not initialized. setIntProperty takes the value before
     * the name, unlike the other setters.
     */
    private fun setIntProperty(num: Int, name: String) {
        if (this.isInitialized) MPVLib.setPropertyInt(name, num)
    }

    private fun setStringProperty(name: String, value: String) {
        if (this.isInitialized) MPVLib.setPropertyString(name, value)
    }

    private fun setBooleanProperty(name: String, value: Boolean) {
        if (this.isInitialized) MPVLib.setPropertyBoolean(name, value)
    }

    /**
     * This flag is shared by every MpvPlayer in the process, so only the first init copies assets.
     */
    companion object {
        private var assetsCopied = false
    }

    /**
     * Returns 0.0 when mpv is uninitialized or the property is unavailable, and the sar and fps
     * values built from it then carry 0.0.
     */
    private fun getDoubleProperty(name: String): Double {
        return if (this.isInitialized) MPVLib.getPropertyDouble(name) ?: 0.0 else 0.0
    }
}
