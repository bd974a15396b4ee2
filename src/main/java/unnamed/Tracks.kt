/*
 * Models a stream's tracks for every player backend. Track holds the fields callers read, and each
 * subclass for one type turns each backend's constructor form into a single call of the base
 * constructor. Those forms are the full one, the same with a trailing mask, mpv's and libVLC's.
 * TrackSet keeps one type's tracks keyed by trackId, and TrackCache sorts incoming tracks into
 * four TrackSets and hands out copies. The typealiases let code that uses the other names compile
 * against these classes.
 */
package unnamed

import android.util.Size

/** The kind of a track. ExoPlayer2 names it TrackKind. */
enum class TrackType { VIDEO, AUDIO, SUBTITLES, METADATA, UNKNOWN }
/**
 * A plain alias, so TrackKind and TrackType are one type in signatures and when branches.
 */
typealias TrackKind = TrackType

/** Whether the device can play a track. ExoPlayer2 names it SupportLevel. */
enum class TrackSupport { SUPPORTED, NOT_SUPPORTED, FORMAT_EXCEEDS_CAPABILITIES }
typealias SupportLevel = TrackSupport

/** Why the current track of a type was chosen. ExoPlayer2 names it SelectionReason. */
enum class TrackSelectReason { NONE, AUTO, USER }
/**
 * NONE is the starting value of every TrackSet's reason.
 */
typealias SelectionReason = TrackSelectReason

/** A track's selection flags. */
enum class TrackFlag { DEFAULT_TRACK, FORCED, AUTO_SELECT }

/**
 * One track of a stream (TrackInfo in ExoPlayer2). Java reads trackId, support and selected as
 * fields; Kotlin reads id. The subclasses take the players' positional, named and trailing
 * default-mask forms; the callers' mask indexes a longer parameter list than
 * these classes keep, so it is accepted and the given values are used as they are.
 */
open class Track(
    @JvmField val trackId: Int,
    @JvmField val type: TrackType,
    groupId: String? = null,
    flags: Set<TrackFlag>? = null,
    @JvmField val name: String? = null,
    description: String? = null,
    @JvmField val languages: List<String> = emptyList(),
    mimeType: String? = null,
    @JvmField val support: TrackSupport = TrackSupport.SUPPORTED,
    @JvmField var selected: Boolean = false,
) {
    /**
     * Of the constructor's arguments, only trackId, type, name, languages, support and selected
     * become fields. id gives Kotlin callers trackId under a shorter name.
     */
    val id: Int get() = trackId
    val language: String get() = languages.firstOrNull() ?: ""

    /**
     * The subclass's simple name leads, so AudioTrackInfo(1, "Main", listOf("en", null)) prints
     * AudioTrackInfo(1, Main, [en], selected=false).
     */
    override fun toString() = "${javaClass.simpleName}($trackId, $name, $languages, selected=$selected)"
}
typealias TrackInfo = Track

/**
 * Adds size as its own field. mpv's form uses codec as both the MIME type and the codec and puts 0
 * for profile, level and both bitrates. libVLC's form drops null languages, so [en, null] becomes
 * [en], and puts 0 for the average and peak bitrates. Both forms leave group and flags null.
 */
class VideoTrackInfo(
    id: Int, groupId: String?, flags: Set<TrackFlag>?, name: String?, description: String?,
    languages: List<String>, mimeType: String?, support: TrackSupport, selected: Boolean,
    bitrate: Int?, codec: String?, profile: Int, level: Int,
    averageBitrate: Int, peakBitrate: Int, @JvmField val size: Size?,
    sar: VideoSarInfo?, frameRate: FrameRateInfo?, color: Any?,
    projection: VideoProjection?,
) : Track(id, TrackType.VIDEO, groupId, flags, name, description, languages, mimeType, support, selected) {

    /**
     * Takes the primary constructor's arguments in the same order plus mask, so a call made with a
     * trailing default mask resolves here and builds the same track.
     */
    constructor(
        id: Int, groupId: String?, flags: Set<TrackFlag>?, name: String?, description: String?,
        languages: List<String>, mimeType: String?, support: TrackSupport, selected: Boolean, bitrate: Int?,
        codec: String?, profile: Int, level: Int, averageBitrate: Int, peakBitrate: Int, size: Size?,
        sar: VideoSarInfo?, frameRate: FrameRateInfo?, color: Any?, projection: VideoProjection?, @Suppress("UNUSED_PARAMETER") mask: Int,
    ) : this(id, groupId, flags, name, description, languages, mimeType, support, selected, bitrate, codec,
        profile, level, averageBitrate, peakBitrate, size, sar, frameRate, color, projection)

    /** mpv's form. */
    constructor(
        trackIndex: Int, name: String?, description: String?, @Suppress("UNUSED_PARAMETER") language: String,
        languages: List<String>, isSelected: Boolean, codec: String?, bitrate: Int, supportedFormats: TrackSupport,
        formats: Size?, sar: VideoSarInfo?, fps: FrameRateInfo?,
    ) : this(trackIndex, null, null, name, description, languages, codec, supportedFormats, isSelected, bitrate,
        codec, 0, 0, 0, 0, formats, sar, fps, null, null)

    /** libVLC's form. */
    constructor(
        id: Int, codec: String?, originalCodec: String?, title: String?, description: String?, language: List<String?>,
        profile: Int, level: Int, supportStatus: TrackSupport, isSelected: Boolean, bitrate: Int, size: Size?,
        sar: VideoSarInfo?, frameRate: FrameRateInfo?, projection: VideoProjection?, orientation: VideoOrientation?,
    ) : this(id, null, null, title, description, language.filterNotNull(), codec, supportStatus, isSelected, bitrate,
        codec, profile, level, 0, 0, size, sar, frameRate, null, projection)
}

/**
 * Adds no fields to Track. The internal player's form gives a supported, unselected track with no
 * group, flags or MIME type, drops null language names and puts 0 for every number. mpv's form
 * passes codec as the MIME type, and libVLC's form drops null languages and keeps its own profile,
 * level and bitrate.
 */
class AudioTrackInfo(
    id: Int, groupId: String?, flags: Set<TrackFlag>?, isDefault: Boolean, name: String?,
    description: String?, languages: List<String>, mimeType: String?, support: TrackSupport, selected: Boolean,
    bitrate: Int?, codec: String?, profile: Int, level: Int,
    averageBitrate: Int, peakBitrate: Int, channelCount: Int,
    sampleRate: Int,
) : Track(id, TrackType.AUDIO, groupId, flags, name, description, languages, mimeType, support, selected) {

    constructor(
        id: Int, groupId: String?, flags: Set<TrackFlag>?, isDefault: Boolean, name: String?, description: String?,
        languages: List<String>, mimeType: String?, support: TrackSupport, selected: Boolean, bitrate: Int?,
        codec: String?, profile: Int, level: Int, averageBitrate: Int, peakBitrate: Int, channelCount: Int,
        sampleRate: Int, @Suppress("UNUSED_PARAMETER") mask: Int,
    ) : this(id, groupId, flags, isDefault, name, description, languages, mimeType, support, selected, bitrate,
        codec, profile, level, averageBitrate, peakBitrate, channelCount, sampleRate)

    /** The internal player's form: the index among audio tracks, its name and language. */
    constructor(pid: Int, name: String?, languageNames: List<String?>) :
        this(pid, null, null, false, name, null, languageNames.filterNotNull(), null, TrackSupport.SUPPORTED,
            false, null, null, 0, 0, 0, 0, 0, 0)

    /** mpv's form. */
    constructor(
        trackIndex: Int, name: String?, description: String?, @Suppress("UNUSED_PARAMETER") language: String,
        isDefault: Boolean, languages: List<String>, isSelected: Boolean, bitrate: Int, supportedFormats: TrackSupport,
        channelCount: Int, @Suppress("UNUSED_PARAMETER") maxInputChannelCount: Int,
        @Suppress("UNUSED_PARAMETER") maxOutputChannelCount: Int, sampleRate: Int, codec: String?,
    ) : this(trackIndex, null, null, isDefault, name, description, languages, codec, supportedFormats, isSelected,
        bitrate, codec, 0, 0, 0, 0, channelCount, sampleRate)

    /** libVLC's form. */
    constructor(
        id: Int, codec: String?, originalCodec: String?, title: String?, description: String?, language: List<String?>,
        profile: Int, level: Int, supportStatus: TrackSupport, isSelected: Boolean, channels: Int, rate: Int, bitrate: Int,
    ) : this(id, null, null, false, title, description, language.filterNotNull(), codec, supportStatus, isSelected,
        bitrate, codec, profile, level, 0, 0, channels, rate)
}

/**
 * Adds no fields to Track. mpv's form passes a null bitrate and uses codec as the MIME type.
 * libVLC's form drops null languages and keeps the given bitrate, profile, level and encoding.
 */
class SubtitleTrackInfo(
    id: Int, groupId: String?, flags: Set<TrackFlag>?, name: String?, description: String?,
    languages: List<String>, mimeType: String?, support: TrackSupport, selected: Boolean,
    bitrate: Int?, codec: String?, profile: Int, level: Int,
    averageBitrate: Int, encoding: String?,
) : Track(id, TrackType.SUBTITLES, groupId, flags, name, description, languages, mimeType, support, selected) {

    constructor(
        id: Int, groupId: String?, flags: Set<TrackFlag>?, name: String?, description: String?,
        languages: List<String>, mimeType: String?, support: TrackSupport, selected: Boolean, bitrate: Int?,
        codec: String?, profile: Int, level: Int, averageBitrate: Int, encoding: String?,
        @Suppress("UNUSED_PARAMETER") mask: Int,
    ) : this(id, groupId, flags, name, description, languages, mimeType, support, selected, bitrate, codec,
        profile, level, averageBitrate, encoding)

    /** mpv's form. */
    constructor(
        trackIndex: Int, name: String?, description: String?, @Suppress("UNUSED_PARAMETER") language: String,
        languages: List<String>, isSelected: Boolean, supportedFormats: TrackSupport, codec: String?,
    ) : this(trackIndex, null, null, name, description, languages, codec, supportedFormats, isSelected, null,
        codec, 0, 0, 0, null)

    /** libVLC's form. */
    constructor(
        id: Int, codec: String?, originalCodec: String?, title: String?, description: String?, language: List<String?>,
        profile: Int, level: Int, supportStatus: TrackSupport, isSelected: Boolean, bitrate: Int, encoding: String?,
    ) : this(id, null, null, title, description, language.filterNotNull(), codec, supportStatus, isSelected, bitrate,
        codec, profile, level, 0, encoding)
}

/**
 * Only the base fields are kept. mpv's form passes no MIME type and no group or flags.
 */
class MetadataTrackInfo(
    id: Int, groupId: String?, flags: Set<TrackFlag>?, name: String?, description: String?,
    languages: List<String>, mimeType: String?, support: TrackSupport, selected: Boolean,
) : Track(id, TrackType.METADATA, groupId, flags, name, description, languages, mimeType, support, selected) {

    constructor(
        id: Int, groupId: String?, flags: Set<TrackFlag>?, name: String?, description: String?,
        languages: List<String>, mimeType: String?, support: TrackSupport, selected: Boolean,
        @Suppress("UNUSED_PARAMETER") mask: Int,
    ) : this(id, groupId, flags, name, description, languages, mimeType, support, selected)

    /** mpv's form. */
    constructor(
        trackIndex: Int, name: String?, description: String?, @Suppress("UNUSED_PARAMETER") language: String,
        languages: List<String>, isSelected: Boolean, supportedFormats: TrackSupport,
    ) : this(trackIndex, null, null, name, description, languages, null, supportedFormats, isSelected)
}

/**
 * Has id -1 and the given type; otherwise it is unselected, SUPPORTED and has no languages. Even
 * UnknownTrackInfo(TrackType.AUDIO) is dropped by TrackCache.add, because it is not an
 * AudioTrackInfo.
 */
class UnknownTrackInfo(type: TrackType) : Track(-1, type)

/** The tracks of one type, in the order added, and why the current one was chosen. */
class TrackSet<T : Track> {
    /**
     * Insertion order is kept and a replaced track keeps its slot. Adding ids 0 and 1 and then a
     * new 0 leaves the new 0 first and 1 second.
     */
    private val list = ArrayList<T>()
    /**
     * Set by callers; TrackSet itself never changes it.
     */
    var selectReason: TrackSelectReason = TrackSelectReason.NONE

    /** ExoPlayer2's name for selectReason. */
    var selectionReason: TrackSelectReason
        get() = selectReason
        set(value) { selectReason = value }

    /** A copy, so callers may iterate while the player rebuilds the list. */
    val tracks: List<T> get() = ArrayList(list)

    /** The selected track, or null when none is. */
    fun current(): T? = list.firstOrNull { it.selected }
    /** A track with the id of one listed takes its place, so the list keeps one "Disabled" entry. */
    fun add(track: T) { list.indexOfFirst { it.trackId == track.trackId }.let { if (it < 0) list.add(track) else list[it] = track } }
    /**
     * selectReason keeps its value across clear.
     */
    fun clear() = list.clear()
    /**
     * Each trackId counts once, since add replaces a track that has the same id.
     */
    fun count(): Int = list.size
}

/** A player's track lists by type (BasePlayer's trackHolder, ExoPlayer2's trackMetadata). */
class TrackCache {
    /**
     * Each set is typed by subclass, so only tracks of the matching class can go in.
     */
    val video = TrackSet<VideoTrackInfo>()
    val audio = TrackSet<AudioTrackInfo>()
    val subtitles = TrackSet<SubtitleTrackInfo>()
    val metadata = TrackSet<MetadataTrackInfo>()

    /** Adds the track to the list of its type; an unknown track is dropped. */
    fun add(track: Track) {
        // Sorting is by subclass, not by the type field, so a plain Track built with type AUDIO
        // goes nowhere.
        when (track) {
            is VideoTrackInfo -> video.add(track)
            is AudioTrackInfo -> audio.add(track)
            is SubtitleTrackInfo -> subtitles.add(track)
            is MetadataTrackInfo -> metadata.add(track)
        }
    }

    /**
     * Hands out each set's copy, so changing the returned list never alters the cache. UNKNOWN
     * always yields an empty list.
     */
    fun getTracks(type: TrackType): List<Track> = when (type) {
        TrackType.VIDEO -> video.tracks
        TrackType.AUDIO -> audio.tracks
        TrackType.SUBTITLES -> subtitles.tracks
        TrackType.METADATA -> metadata.tracks
        TrackType.UNKNOWN -> emptyList()
    }
}
/**
 * A plain alias, so code written against TrackMetadata uses this class unchanged.
 */
typealias TrackMetadata = TrackCache
