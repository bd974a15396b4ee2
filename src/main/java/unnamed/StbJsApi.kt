/*
 * Exposes the player to the portal's JavaScript through @JavascriptInterface methods in the
 * set-top box's style. These take numeric arguments, use seconds for times and 0 to 100 for
 * volume, and return JSON strings for track lists. Actions go through player, which launches the
 * block and does nothing when there is no current player. Getters run on the WebView's background
 * bridge thread, read the player at once, and return a fallback such as 0, 1 or -1 when there is
 * none. Results and events go back through invokeCallback, which runs a JavaScript call in the
 * active web view.
 */
package unnamed

import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import dagger.Lazy
import dagger.internal.DoubleCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import kotlin.math.roundToInt
import timber.log.Timber

/** The bridge the app adds to the portal's web views as window.gSTB. */
class StbJsApi(host: Host) : JsApiBridge(host), JsApiModule, UpnpBrowserHost, MediaPlayerStarterOwner {
    /**
     * DoubleCheck.lazy builds the browser once, on the first get, from the app component's
     * provider.
     */
    override val upnpBrowser: Lazy<UpnpBrowser> = DoubleCheck.lazy(AppComponentHolder.appComponent.upnpBrowserProvider)

    init {
        // Both are taken from the app component while the bridge is being built, so that component
        // has to exist by then.
        uiManager = AppComponentHolder.appComponent.uiManagerProvider.get()
        mediaPlayerHelper = AppComponentHolder.appComponent.playerManagerProvider.get()
    }

    /** The portal's bridge hears the players' states for as long as the main screen lives. */
    override fun onAttach() {
        // The listener runs in the activity's lifecycleScope, so it stops when that activity is
        // destroyed. With no main activity, nothing listens.
        getMainActivity()?.lifecycleScope?.launch { MediaPlayerStarter(this@StbJsApi).run() }
    }

    /**
     * Sends a state change to the portal as the set-top box does, stbEvent.onEvent(code, info): 1 end
     * of stream, 2 tracks known, 4 playback started, 5 content can't be opened, 7 video info; other
     * states go as 0. The info is the event's name.
     */
    override suspend fun onPlayerState(state: Any?) {
        // Anything that is not a StatusEvent is ignored.
        val event = (state as? StatusEvent)?.event ?: return
        // For example, EVENT_PLAYING gives code 4 and the call stbEvent.onEvent(4,
        // "EVENT_PLAYING").
        val code = when (event) {
            PlayerEvent.EVENT_EOF -> 1
            PlayerEvent.EVENT_TRACKS_CHANGED -> 2
            PlayerEvent.EVENT_PLAY_START, PlayerEvent.EVENT_PLAYING -> 4
            PlayerEvent.EVENT_ERROR, PlayerEvent.EVENT_HTTP_ERROR -> 5
            PlayerEvent.EVENT_VIDEO_SIZE_CHANGED, PlayerEvent.EVENT_INFO -> 7
            else -> 0
        }
        invokeCallback(code, "stbEvent.onEvent", "\"${event.name}\"")
    }

    /** Plays [playStr], a solution name and the URL after a space (or the URL alone), with the languages set so far. */
    @JavascriptInterface
    fun Play(playStr: String) = player {
        play(FileMetadataImpl(playStr.trim().substringAfter(' ')), (streamSettings ?: StreamSettings()).copy(subsUrl = null))
    }

    @JavascriptInterface
    fun Pause() = player { pause() }

    /** Resumes what Pause paused. */
    @JavascriptInterface
    fun Continue() = player { PlayerResumeTask(this as BasePlayer).run() }

    @JavascriptInterface
    fun Stop() = player { stop() }

    @JavascriptInterface
    fun IsPlaying(): Boolean = getMediaPlayer()?.isPlaying == true

    /** Seeks to [time] seconds. */
    @JavascriptInterface
    fun SetPosTime(time: Int) = player { seekTo(time * 1000L) }

    /**
     * Milliseconds become whole seconds rounded down, so 90500 gives 90. SetPosTime goes the other
     * way, so 90 becomes 90000. No player gives 0.
     */
    @JavascriptInterface
    fun GetPosTime(): Int = ((getMediaPlayer()?.getCurrentPosition() ?: 0L) / 1000).toInt()

    /** The stream's length in seconds. */
    @JavascriptInterface
    fun GetMediaLen(): Int = ((getMediaPlayer()?.getDuration() ?: 0L) / 1000).toInt()

    @JavascriptInterface
    fun GetBufferLoad(): Int = getMediaPlayer()?.getBufferPercentage() ?: 0

    /**
     * Returns 1 when there is no player.
     */
    @JavascriptInterface
    fun GetSpeed(): Int = getMediaPlayer()?.getSpeed() ?: 1

    @JavascriptInterface
    fun SetSpeed(speed: Int) = player { setSpeed(speed) }

    /** The volume, 0 to 100. */
    @JavascriptInterface
    fun SetVolume(volume: Int) = player { setVolume(volume / 100f) }

    /**
     * The player's 0 to 1 volume is scaled back and rounded, so 0.333 gives 33. SetVolume divides
     * by 100, so 75 becomes 0.75. No player reads as 0.
     */
    @JavascriptInterface
    fun GetVolume(): Int = ((getMediaPlayer()?.getVolume() ?: 0f) * 100).roundToInt()

    /** 1 mutes, 0 unmutes. */
    @JavascriptInterface
    fun SetMute(mute: Int) = player { setMuted(mute != 0) }

    /**
     * SetMute treats any non-zero value as muted. The getter reports 1 or 0, and gives 0 when
     * there is no player.
     */
    @JavascriptInterface
    fun GetMute(): Int = if (getMediaPlayer()?.getMuted() == true) 1 else 0

    /** The video window, in the portal's 1920x1080 space. */
    @JavascriptInterface
    fun SetViewport(xsize: Int, ysize: Int, xpos: Int, ypos: Int) = player { setViewport(xsize, ysize, xpos, ypos) }

    /** [state] 1 is full screen; 0 a window [scale]/256 of the screen at [xpos], [ypos]. */
    @JavascriptInterface
    fun SetPIG(state: Int, scale: Int, xpos: Int, ypos: Int) = player {
        // Full screen leaves the sizing to the player. The window scales the player's maximum
        // width and height by scale/256 with integer division, so scale 128 gives half of each and
        // 64 gives a quarter.
        if (state == 1) {
            isFullScreen = true
            updateVideoSize()
        } else {
            setViewport(BasePlayer.MAX_SCREEN_WIDTH * scale / 256, BasePlayer.MAX_SCREEN_HEIGHT * scale / 256, xpos, ypos)
        }
    }

    /** The aspect-ratio mode, as the index of the toolbar menu's modes (SurfaceMode). */
    @JavascriptInterface
    fun SetAspect(aspect: Int) = player { SurfaceMode.values().getOrNull(aspect)?.let { aspectRatio = it } }

    /**
     * Returns the mode's ordinal, the same index that SetAspect takes. SetAspect ignores an index
     * outside SurfaceMode, and no player gives 0.
     */
    @JavascriptInterface
    fun GetAspect(): Int = getMediaPlayer()?.aspectRatio?.ordinal ?: 0

    /** The audio tracks as [{"pid":id,"lang":[...]}]. */
    @JavascriptInterface
    fun GetAudioPIDs(): String = pids(getMediaPlayer()?.audioPIDs)

    /**
     * Returns -1 when there is no player or no current audio track.
     */
    @JavascriptInterface
    fun GetAudioPID(): Int = getMediaPlayer()?.audioPID?.id ?: -1

    @JavascriptInterface
    fun SetAudioPID(pid: Int) = player { selectTrackForType(TrackType.AUDIO, pid, TrackSelectReason.USER) }

    @JavascriptInterface
    fun GetSubtitlePIDs(): String = pids(getMediaPlayer()?.subtitlePIDs)

    @JavascriptInterface
    fun GetSubtitlePID(): Int = getMediaPlayer()?.subtitlePID?.id ?: -1

    @JavascriptInterface
    fun SetSubtitlePID(pid: Int) = player { selectTrackForType(TrackType.SUBTITLES, pid, TrackSelectReason.USER) }

    @JavascriptInterface
    fun SetSubtitles(enable: Boolean) = player {
        // The switch is also kept in streamSettings, so the next Play starts with subtitles on or
        // off as set here.
        streamSettings = (streamSettings ?: StreamSettings()).copy(subtitlesEnabled = enable)
        enableSubtitles(enable)
    }

    /** The preferred audio languages, for this stream and the next. */
    @JavascriptInterface
    fun SetAudioLangs(priLang: String, secLang: String) = player {
        // The pair is stored for the next Play and applied to the current stream at once.
        streamSettings = (streamSettings ?: StreamSettings()).copy(audioLanguages = listOf(priLang, secLang))
        (this as BasePlayer).selectAudioLanguage(priLang, secLang)
    }

    /** The preferred subtitle languages, for this stream and the next. */
    @JavascriptInterface
    fun SetSubtitleLangs(priLang: String, secLang: String) = player {
        streamSettings = (streamSettings ?: StreamSettings()).copy(subtitlesLanguages = listOf(priLang, secLang))
        (this as BasePlayer).selectSubtitlesLanguage(priLang, secLang)
    }

    @JavascriptInterface
    fun LoadExternalSubtitles(url: String) = player { loadExternalSubtitles(url) }

    @JavascriptInterface
    fun SetSubtitlesEncoding(encoding: String) = player { setSubtitlesEncoding(encoding) }

    /** Runs [block] on the current player, on the main thread. */
    private fun player(block: suspend IMediaPlayer.() -> Unit) = launch { getMediaPlayer()?.block() }

    /**
     * A track with id 3 and languages [eng] becomes {"pid":3,"lang":["eng"]}. No player gives an
     * empty list.
     */
    private fun pids(tracks: List<Track>?): String =
        toJsonList(tracks.orEmpty().map { mapOf("pid" to it.id, "lang" to it.languages) })

    /** The video in front of the portal's page (1) or behind it (0). */
    @JavascriptInterface
    fun SetTopWin(win: Int) {
        VideoOnFrontTask(win, this).run()
    }

    /** The video view in front of the web views. */
    fun attachVideo(parent: FrameLayout) {
        parent.bringToFront()
    }

    /** The web views in front of the video view. */
    fun detachVideo() {
        uiManager.getContentView()?.bringToFront()
    }

    /** Takes the media server described at [location] for the UPnP calls below; returns once connected (on the JS thread). */
    @JavascriptInterface
    fun upnpConnect(location: String) {
        // Any exception, whether a malformed location or a failed connection, is only logged. The
        // portal gets no error callback.
        try {
            upnpBrowser.get().connect(URL(location))
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /** Lists UPnP container [id]; the portal gets the items through onOpenContext. */
    @JavascriptInterface
    fun upnpOpenContext(id: String) {
        // The call is launched, so the JavaScript call returns at once and the items arrive
        // through the callback.
        launch { UpnpOpenContextCoroutine(this, id)() }
    }

    /** Lists SMB folder [url] (smb://host/share/folder/); the portal gets the names through onSmbOpenContext. */
    @JavascriptInterface
    fun smbOpenContext(url: String) {
        // Runs on the IO dispatcher because the listing blocks on the network. Status 0 carries
        // the names, and status 1 with an empty array follows an SmbException. Other exceptions
        // send no callback.
        scope.launch(Dispatchers.IO) {
            try {
                invokeCallback(0, "onSmbOpenContext", toJsonArray(listSmbNamesContinuation(SmbFile(url)).toList()))
            } catch (e: SmbException) {
                Timber.e(e)
                invokeCallback(1, "onSmbOpenContext", toJsonArray(emptyList<Any>()))
            }
        }
    }

    /** Calls the portal's JavaScript function [method] with the status and a JSON value. */
    override fun invokeCallback(status: Int, method: String, json: String) {
        // WebView calls belong on the main thread, so the script is posted there, and it is
        // dropped when there is no active web view. json is inserted as raw script: (0,
        // "onSmbOpenContext", "[]") runs onSmbOpenContext(0, []).
        scope.launch(Dispatchers.Main) {
            getWebViewManager()?.getActiveWebView()?.evaluateJavascript("$method($status, $json)", null)
        }
    }

    companion object {
        /** The name the portal's JavaScript calls the bridge by. */
        const val NAME = "gSTB"
    }
}
