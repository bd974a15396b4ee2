// Stand-in for media3's media source building blocks (data source factories, media items, manifest and
// playlist readers, the DASH/SmoothStreaming/RTSP/HLS/progressive/side-loaded sources and the small
// utilities ExoPlayer2 calls). A source only keeps its media item and the factory that opens its URI;
// PlayerEngine reads them when it prepares. Nothing is decoded.
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

object DrmManager {
    val UNSUPPORTED get() = this
    /**
     * Every item gets the same unsupported manager, whatever DRM settings it names; media3's
     * default provider builds a DRM session manager from the item's DRM configuration.
     */
    fun get(item: MediaEntry) = UNSUPPORTED
}

class DefaultOptions
class ClipSettings(options: DefaultOptions)
class LiveSettingsBuilder
class LiveSettings(builder: LiveSettingsBuilder)
class MediaInfo { companion object { val EMPTY = MediaInfo() } }
class RequestInfo { companion object { val EMPTY = RequestInfo() } }
object ImmutableItemList { fun empty(): List<Any> = emptyList() }
class MediaEntryLocation(val streamKeys: List<*>, val uri: Uri, mimeType: String?)
class MediaEntry(
    mediaId: String, clip: ClipSettings, val location: MediaEntryLocation, live: LiveSettings, info: MediaInfo, request: RequestInfo
)

interface ManifestReader
class DashManifestReader : ManifestReader
class StreamingManifestReader(kind: Int) : ManifestReader
class FilteringParser(kind: Int, reader: Any?, keys: List<*>) : ManifestReader
interface PlaylistParserSource
class PlaylistParserFactory(kind: Int, flags: Byte) : PlaylistParserSource
class FilteringPlaylistParsers(kind: Int, parsers: PlaylistParserSource, keys: List<*>) : PlaylistParserSource
class PlaylistTracker(dataSourceFactory: Any?, loadErrorPolicy: Any?, parsers: PlaylistParserSource)
class HlsExtractors(flags: Int) { var parserFactory: Any? = null }
class ComponentFactory(source: Any?) { var extensionMode = 0 }
class SsChunkFactory(source: Any?)
interface ChannelFactory
class TcpChannelFactory : ChannelFactory
class UdpChannelFactory(timeoutMs: Int) : ChannelFactory
object AsciiText { fun equalsIgnoreCase(a: String, b: String) = a.equals(b, ignoreCase = true) }
class ValueSupplier(val value: Any?, kind: Int)

class ExtractorSettings {
    var seekingEnabled = false
    var tsFlags = 0
    var mode = 0
    var flags = 0
}

interface PlayableSource
/** factory opens the URI: a MediaDataSourceFactory, or an RTSP ChannelFactory. */
open class BasePlayableSource(val mediaItem: MediaEntry, val factory: Any?, vararg parts: Any?) : PlayableSource
typealias DashSource = BasePlayableSource
typealias SmoothSource = BasePlayableSource
typealias RtspSource = BasePlayableSource
typealias ProgressiveSource = BasePlayableSource
/** Only an HLS source is read for its tracks. */
class HlsSource(item: MediaEntry, factory: Any?, vararg parts: Any?) : BasePlayableSource(item, factory)
class SingleSampleSource(val config: SubtitleConfig, factory: MediaDataSourceFactory, options: DefaultOptions) : PlayableSource
class MergedSource(vararg val sources: PlayableSource) : PlayableSource

class FormatBuilder { var sampleMimeType: String? = null }

class SubtitleConfigBuilder {
    var uri: Uri? = null
    var mimeType: String? = null
    var language: String? = null
    var selectionFlags = 0
}

class SubtitleConfig(b: SubtitleConfigBuilder) {
    val uri = b.uri
    val mimeType = b.mimeType
    val language = b.language
    val selectionFlags = b.selectionFlags
}

object MimeTypeUtil { fun normalize(mimeType: String): String = mimeType.trim().lowercase() }

object MediaUtil {
    val deviceInfo = "${Build.DEVICE}, ${Build.MODEL}, ${Build.MANUFACTURER}, ${Build.VERSION.SDK_INT}"

    /** From the scheme and the path's extension, as media3 does for a URI alone. */
    fun inferContentType(uri: Uri): Int {
        if (uri.scheme.equals("rtsp", true) || uri.scheme.equals("rtspt", true)) return 3
        val path = uri.path?.lowercase() ?: return 4
        return when {
            path.endsWith(".mpd") -> 0
            path.endsWith(".m3u8") -> 2
            path.endsWith(".ism") || path.endsWith(".isml") || path.endsWith(".ism/manifest") -> 1
            else -> 4
        }
    }

    fun usToMs(us: Long) = if (us == -9223372036854775807L || us == Long.MIN_VALUE) us else us / 1000

    fun constrain(value: Int, min: Int, max: Int) = maxOf(min, minOf(value, max))
}

object Checks {
    fun checkState(ok: Boolean) = check(ok)
    fun checkNotNullState(value: Any?) = checkNotNull(value)
    fun multiplySaturated(a: Long, b: Long): Long = try {
        Math.multiplyExact(a, b)
    } catch (e: ArithmeticException) {
        if ((a < 0) != (b < 0)) Long.MIN_VALUE else Long.MAX_VALUE
    }
}

class NetworkClientBuilder {
    var followRedirects = false
    var followSslRedirects = false
}

class NetworkClient(val builder: NetworkClientBuilder)

class HttpDataSourceFactory(val client: NetworkClient) {
    var userAgent: String? = null
    var transferListener: BandwidthEstimator? = null
}

/**
 * The transferListener is stored but never called, so loads report no bytes to the bandwidth
 * meter. media3's DefaultDataSource also opens content, asset and data URIs, which this stub
 * rejects.
 */
class MediaDataSourceFactory(context: Context?, private val http: HttpDataSourceFactory) {
    var transferListener: BandwidthEstimator? = null

    /**
     * http(s) through HttpURLConnection with the user agent; a path or file: URI from the file system;
     * null for udp and rtp, read by a socket, which the stand-in does not open; any other scheme can't
     * be opened.
     */
    fun open(uri: Uri): InputStream? = when (uri.scheme?.lowercase()) {
        "http", "https" -> (URL(uri.toString()).openConnection() as HttpURLConnection).run {
            instanceFollowRedirects = http.client.builder.followRedirects
            http.userAgent?.let { setRequestProperty("User-Agent", it) }
            inputStream
        }
        null, "file" -> FileInputStream(uri.path)
        "udp", "rtp" -> null
        else -> throw IOException("Unsupported scheme: ${uri.scheme}")
    }
}

class ListenerHolder(val listener: Any?) { var released = false }

/**
 * The constructor arguments are dropped and no estimate is ever made; only the listener list
 * exists, unlike media3's DefaultBandwidthMeter, which measures transfers.
 */
class BandwidthEstimator(context: Context?, initialBitrates: Map<Int, Long>) {
    val eventDispatcher = Dispatcher()

    class Dispatcher { val listeners = CopyOnWriteArrayList<ListenerHolder>() }
}
