package unnamed

import jcifs.CIFSException
import jcifs.CloseableIterator
import jcifs.ResourceFilter
import jcifs.SmbResource
import jcifs.smb.SmbException
import jcifs.smb.SmbFile

// jcifs-ng's directory listing under the names listSmbNamesContinuation calls it by.
typealias MJ0 = SmbFile
typealias Ki = CIFSException

/** SmbFile.getName. */
fun MJ0.l(): String = name

/** Takes every child, hidden and system ones too. */
class CC : ResourceFilter {
    override fun accept(resource: SmbResource) = true
}

/** A filter with the DOS attributes asked for; the filter alone decides what is listed. */
class sm0(filter: ResourceFilter, @Suppress("UNUSED_PARAMETER") attributes: Int) : ResourceFilter by filter

object KJ0 {
    /** The children of [directory] that [filter] accepts, as an iterator to close. */
    @JvmStatic
    fun b(directory: SmbFile, filter: ResourceFilter, @Suppress("UNUSED_PARAMETER") nameFilter: Any?): CloseableIterator<SmbResource> =
        directory.children(filter)
}

object LJ0 {
    /** A CIFS failure as the SmbException the listing reports. */
    @JvmStatic
    fun d(e: CIFSException): SmbException = e as? SmbException ?: SmbException(e.message, e)
}
