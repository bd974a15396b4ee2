/*
 * Lists the names of the children of an SMB directory through jcifs and returns them as an array.
 * The child iterator is closed when the listing ends, and each child is closed right after its
 * name is read.
 */
package unnamed

import jcifs.CIFSException
import jcifs.ResourceFilter
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import java.util.ArrayList

/**
 * The filter accepts every entry, so nothing is skipped, and an empty directory gives an empty
 * array.
 */
suspend fun listSmbNamesContinuation(smbFile: SmbFile): Array<String> =
        try {
            smbFile
                .children(ResourceFilter { true })
                .use { iterator ->
                    ArrayList<String>()
                        .also { names ->
                            while (iterator.hasNext()) {
                                // The cast expects every child from the iterator to be an SmbFile.
                                val child = iterator.next() as SmbFile

                                child.use { file ->
                                    names.add(file.name)
                                }
                            }
                        }
                        .toTypedArray()
                }
        } catch (e: CIFSException) {
            // Only a CIFSException is translated, to the SmbException the listing reports; other
            // exceptions propagate unchanged.
            throw e as? SmbException ?: SmbException(e.message, e)
        }
