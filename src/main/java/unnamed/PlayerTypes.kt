/*
 * Holds the value types shared by the players and the portal. BasePlayer maps player events to a
 * numeric state and publishes them as StatusEvent. The surface maths fills in the aspect modes and
 * sizes defined here, and a playlist carries the media and stream descriptions. The options and
 * proxy settings a player is built with are here too. Several names are typealiases of one type,
 * so code written against either name gets the same class.
 */
package unnamed

/**
 * A player's state change. BasePlayer.state and updateState read the ordinals: state 0 idle (NONE),
 * 1 paused, 2 playing, 3 loading (PREPARING, BUFFERING, SEEKING), 6 ended or failed, 7 stopped;
 * STOPPED (5) ends the media session and PLAY_START (16) starts it.
 */
enum class PlayerEvent {
    /**
     * Entries are read by ordinal, so inserting, removing or reordering any of them shifts the
     * states and media-session triggers listed above.
     */
    EVENT_NONE, EVENT_PAUSE, EVENT_PREPARING, EVENT_PLAYING, EVENT_PAUSED, EVENT_STOPPED,
    EVENT_BUFFERING, EVENT_EOF, EVENT_ERROR, EVENT_SEEKING, EVENT_HTTP_ERROR, EVENT_INFO,
    EVENT_VIDEO_SIZE_CHANGED, EVENT_TRACKS_CHANGED, EVENT_SEEK_COMPLETE, EVENT_SUBTITLES_CHANGED,
    EVENT_PLAY_START,
}

/** What statusPublisher sends for each state change. */
data class StatusEvent(val event: PlayerEvent)

/** The aspect-ratio modes of the video surface. */
enum class SurfaceMode {
    /**
     * The first three entries are fitting modes; the rest name fixed width-to-height ratios, e.g.
     * SURFACE_16_9 is 16:9.
     */
    SURFACE_AUTO, SURFACE_FILL, SURFACE_FIT_HORIZONTAL, SURFACE_FIT_VERTICAL, SURFACE_1_1, SURFACE_2_1,
    SURFACE_3_2, SURFACE_4_3, SURFACE_5_4, SURFACE_11_8, SURFACE_14_9, SURFACE_14_10, SURFACE_16_9,
    SURFACE_16_10, SURFACE_21_9, SURFACE_235_100, SURFACE_239_100, SURFACE_276_100, SURFACE_2414_1000,
}

/** The picture's size inside the view area it was fitted to. */
data class SurfaceSize(val width: Int, val height: Int, val viewWidth: Int, val viewHeight: Int)

/** The portal's video window, in its 1920x1080 space. */
data class Viewport(val x: Int, val y: Int, val width: Int, val height: Int)

/** Sizes and modes the surface maths reads; a new player takes the old one's when switched. */
interface PlayerState

class PlayerStateImpl : PlayerState {
    /**
     * All sizes and margins start at 0 and hold whatever was last set; because a switched-to
     * player takes them over, they must all describe the same view.
     */
    var viewWidth = 0
    var viewHeight = 0
    var videoWidth = 0
    var videoHeight = 0
    var displayWidth = 0
    var displayHeight = 0
    var sarNum = 0
    var sarDen = 0
    var leftMargin = 0
    var topMargin = 0
    var aspectRatio = SurfaceMode.SURFACE_AUTO
    /** Full screen until the portal sets a viewport. */
    var fullScreen = true
}

/** The streams queued for a player. */
class Playlist {
    /**
     * Starts empty; callers add and remove entries directly, and ArrayList does no synchronization
     * of its own.
     */
    val items: MutableList<FileMetadata> = ArrayList()
}

/** Something that names a subtitles URL to merge with the stream (MediaDescriptor, StreamDescriptor). */
interface MediaDescriptor {
    val subtitlesUrl: String?
}
/**
 * Only a second name: a value typed as StreamDescriptor is a MediaDescriptor.
 */
typealias StreamDescriptor = MediaDescriptor

/** What is playing: its URL (FileMetadata, StreamMetadata). */
interface FileMetadata : MediaDescriptor {
    val url: String
}
typealias StreamMetadata = FileMetadata

/**
 * With both defaults the entry has an empty URL and no subtitles; data class equality compares url
 * and subtitlesUrl.
 */
data class FileMetadataImpl(override val url: String = "", override val subtitlesUrl: String? = null) : FileMetadata
typealias PlaybackMetadataImpl = FileMetadataImpl

/**
 * How a stream is played: default track indexes (negative: none), preferred languages, subtitles
 * on or off, and an external subtitles URL.
 */
data class StreamSettings(
    val videoTrack: Int = -1,
    val audioTrack: Int = -1,
    val subtitlesTrack: Int = -1,
    val audioLanguages: List<String> = emptyList(),
    val subtitlesLanguages: List<String> = emptyList(),
    val subtitlesEnabled: Boolean = false,
    val subsUrl: String? = null,
) : MediaDescriptor {
    /**
     * Exposes subsUrl under the MediaDescriptor name, so a StreamSettings can go wherever a
     * subtitles source is expected.
     */
    override val subtitlesUrl: String? get() = subsUrl

    companion object {
        /** The language at [index], or "" when the list is shorter. */
        @JvmStatic
        fun languageAt(index: Int, languages: List<String>?): String = languages?.getOrNull(index) ?: ""
    }
}

/**
 * The options a player is built with (PlayerArgs, PlayerConfiguration, PlayerConfig). The
 * component's config, PlayerConfigImpl, is one of them too.
 */
open class PlayerOptions(@JvmField val mediaSessionEnabled: Boolean = false)
/**
 * PlayerArgs, PlayerConfiguration and PlayerConfig are all PlayerOptions; mediaSessionEnabled is a
 * plain Java field, false by default, and stays false for PlayerConfigImpl.
 */
typealias PlayerArgs = PlayerOptions
typealias PlayerConfiguration = PlayerOptions
typealias PlayerConfig = PlayerOptions

/** A udpxy-like proxy for udp/rtp multicast: its address and the scheme multicast URLs get. */
class ProxyState(private val enabled: Boolean, private val address: String?, private val scheme: String = "") {
    /**
     * The proxy values are fixed at construction, so a changed proxy needs a new ProxyState; the
     * scheme is "" unless one is given.
     */
    fun proxyEnabled() = enabled
    fun proxyAddress() = address
    fun multicastScheme() = scheme
}

class PlayerPreferences(val screenMode: SurfaceMode)

fun interface PlayerSelectionListener {
    fun onPlayerSelected(id: String)
}

/** The players' shared config: the stored aspect ratio, the proxy and who hears of a player change. */
class PlayerConfigImpl(private val settingsRepository: SettingsRepository) : PlayerOptions() {
    /**
     * Both stay null until assigned.
     */
    var proxyState: ProxyState? = null
    var listener: PlayerSelectionListener? = null

    /**
     * Reads the settings on every call, so each PlayerPreferences carries the aspect ratio stored
     * at that moment, not one cached here.
     */
    fun preferences() = PlayerPreferences(settingsRepository.settings.aspectRatio)
}
