package unnamed

import java.util.ArrayList

suspend fun listSmbNamesContinuation(smbFile: MJ0): Array<String> =
        try {
            // The iterator is closed even if listing fails partway through.
            KJ0
                .b(smbFile, sm0(CC(), 5), null)
                .use { iterator ->
                    ArrayList<String>()
                        .also { names ->
                            while (iterator.hasNext()) {
                                // An element of any other type throws ClassCastException.
                                val child = iterator.next() as MJ0

                                // Each child is closed right after its name is read.
                                child.use { file ->
                                    names.add(file.l())
                                }
                            }
                        }
                        .toTypedArray()
                }
        } catch (e: Ki) {
            // Only Ki is translated; other exceptions propagate unchanged.
            throw LJ0.d(e)
        }
