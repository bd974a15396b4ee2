// Stand-in for media3's track side: Tracks and its groups, TrackGroup, TrackGroupArray, the mapped track
// info, DefaultTrackSelector with its parameters and overrides, DefaultTrackNameProvider, the language
// table, and the HLS playlist reader whose EXT-X-STREAM-INF / EXT-X-MEDIA lines give the tracks.
package unnamed

import android.content.Context
import android.content.res.Resources
import androidx.media3.common.C
import androidx.media3.common.Format
import java.net.URL
import java.util.Locale

class MediaTrackGroup(val id: String, val type: Int, val formats: List<Format>) { val length get() = formats.size }

/** support holds media3's format support per track (4: handled); selected, whether the track plays. */
class TrackGroupInfo(val mediaTrackGroup: MediaTrackGroup, val support: IntArray, val selected: BooleanArray) {
    val length get() = mediaTrackGroup.length
}

class TrackList(val groups: List<TrackGroupInfo>)
typealias TrackGroupsInfo = TrackList
typealias TrackInfoHolder = TrackList

class TrackGroupArray(val groups: List<MediaTrackGroup>) {
    val length get() = groups.size
    fun get(index: Int) = groups[index]
}

/** Per renderer: its groups, and the support of each track (all handled). */
class MappedInfo(val rendererTrackGroups: List<TrackGroupArray>) {
    val formatSupport = Array(rendererTrackGroups.size) { i ->
        Array(rendererTrackGroups[i].length) { j -> IntArray(rendererTrackGroups[i].get(j).length) { 4 } }
    }
}

class AdaptiveSelectionFactory(minDurationForQualityIncreaseMs: Int)

/** Plays tracks trackIndices of group; an empty list turns that type off. */
class TrackOverride(val group: MediaTrackGroup, val trackIndices: List<Int>)

/** Renderer override: tracks of the group at groupIndex in the renderer's TrackGroupArray. */
class TrackSelectionChoice(val tracks: IntArray, val groupIndex: Int)

class SelectorParamsBuilder() {
    var autoSelectEnabled = true
    val overrides = LinkedHashMap<MediaTrackGroup, TrackOverride>()
    val rendererOverrides = HashMap<Int, MutableMap<TrackGroupArray, TrackSelectionChoice?>>()

    constructor(params: SelectorParams) : this() {
        overrides.putAll(params.overrides)
        params.rendererOverrides.forEach { (i, map) -> rendererOverrides[i] = HashMap(map) }
    }
}

/** Takes the builder's maps: a builder is dropped once built, and one made from these params copies them. */
class SelectorParams(b: SelectorParamsBuilder) {
    val overrides: Map<MediaTrackGroup, TrackOverride> = b.overrides
    val rendererOverrides: Map<Int, Map<TrackGroupArray, TrackSelectionChoice?>> = b.rendererOverrides
}

/** Holds the parameters; PlayerEngine sets onChange to select again when they are updated. */
class MediaTrackSelector(context: Context?, factory: AdaptiveSelectionFactory) {
    val lock = Any()
    var params = SelectorParams(SelectorParamsBuilder())
    @Volatile
    var mappedInfo: MappedInfo? = null
    var onChange: (() -> Unit)? = null

    fun applyParams(params: SelectorParams) = synchronized(lock) { this.params = params }

    fun updateParams(params: SelectorParams) {
        applyParams(params)
        onChange?.invoke()
    }
}

/** Language, size, channels and bitrate of a track, "Unknown" when none is known. */
class TrackNamer(resources: Resources) {
    fun getTrackName(f: Format): String = listOfNotNull(
        f.language?.takeIf { it.isNotEmpty() && it != "und" }?.let { Locale(it).displayName },
        if (f.width > 0 && f.height > 0) "${f.width}x${f.height}" else null,
        when (f.h) { -1, 0 -> null; 1 -> "Mono"; 2 -> "Stereo"; 6, 7 -> "Surround 5.1"; 8 -> "Surround 7.1"; else -> "Surround" },
        if (f.k > 0) String.format(Locale.US, "%.2f Mbps", f.k / 1_000_000f) else null,
    ).joinToString(", ").ifEmpty { "Unknown" }
}

/** Two- and three-letter ISO 639 codes to their locale. */
object LanguageCodes {
    val locales: Map<String?, Locale> = HashMap<String?, Locale>().apply {
        for (code in Locale.getISOLanguages()) {
            val locale = Locale(code)
            put(code, locale)
            runCatching { put(locale.isO3Language, locale) }
        }
    }
}

/** Also read by the libVLC and mpv stand-ins (read, attributes). */
object HlsPlaylist {
    private val attribute = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")

    @JvmStatic
    fun read(url: String) = URL(url).readText()

    /** A tag line's attributes, without quotes. */
    @JvmStatic
    fun attributes(line: String) = attribute.findAll(line.substringAfter(':', ""))
        .associate { it.groupValues[1] to it.groupValues[2].trim('"') }

    /**
     * A master playlist gives a video group of its variants (RESOLUTION, BANDWIDTH, FRAME-RATE, CODECS),
     * an audio group of its EXT-X-MEDIA audio renditions (or one muxed track when CODECS names audio) and
     * a text group of its subtitles and captions (NAME, LANGUAGE, DEFAULT/FORCED/AUTOSELECT). A media
     * playlist gives one video track, and with EXT-X-ENDLIST its EXTINF sum as the duration (µs).
     */
    fun parse(text: String): Pair<List<MediaTrackGroup>, Long> {
        val video = ArrayList<Format>()
        val audio = ArrayList<Format>()
        val text3 = ArrayList<Format>()
        val codecs = ArrayList<String>()
        var durationUs = 0L
        var endList = false
        for (line in text.lineSequence().map { it.trim() }) {
            val a = attributes(line)
            val flags = (if (a["DEFAULT"] == "YES") 1 else 0) or (if (a["FORCED"] == "YES") 2 else 0) or
                (if (a["AUTOSELECT"] == "YES") 4 else 0)
            when (line.substringBefore(':')) {
                "#EXT-X-STREAM-INF" -> {
                    val size = a["RESOLUTION"]?.split('x')
                    a["CODECS"]?.let { codecs += it }
                    video += Format(
                        sampleMimeType = if (a["CODECS"]?.contains("hvc1|hev1".toRegex()) == true) "video/hevc" else "video/avc",
                        width = size?.getOrNull(0)?.toIntOrNull() ?: -1, height = size?.getOrNull(1)?.toIntOrNull() ?: -1,
                        k = a["BANDWIDTH"]?.toIntOrNull() ?: -1, y = a["FRAME-RATE"]?.toFloatOrNull() ?: -1f,
                    )
                }
                "#EXT-X-MEDIA" -> when (a["TYPE"]) {
                    "AUDIO" -> audio += Format(a["NAME"], a["LANGUAGE"], "audio/mp4a-latm", flags, h = a["CHANNELS"]?.substringBefore('/')?.toIntOrNull() ?: -1)
                    "SUBTITLES" -> text3 += Format(a["NAME"], a["LANGUAGE"], "text/vtt", flags)
                    "CLOSED-CAPTIONS" -> text3 += Format(a["NAME"], a["LANGUAGE"], "application/cea-608", flags)
                }
                "#EXTINF" -> durationUs += ((line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0) * 1e6).toLong()
                "#EXT-X-ENDLIST" -> endList = true
            }
        }
        if (video.isEmpty()) video += Format()
        if (audio.isEmpty() && codecs.any { it.contains("mp4a|ac-3|ec-3".toRegex()) }) audio += Format(sampleMimeType = "audio/mp4a-latm")
        val groups = listOf(
            MediaTrackGroup("video", C.TRACK_TYPE_VIDEO, video),
            MediaTrackGroup("audio", C.TRACK_TYPE_AUDIO, audio.distinctBy { it.label to it.language }),
            MediaTrackGroup("text", C.TRACK_TYPE_TEXT, text3.distinctBy { it.label to it.language }),
        ).filter { it.length > 0 }
        return Pair(groups, if (endList && durationUs > 0) durationUs else C.TIME_UNSET)
    }
}
