// Stand-in for libVLC's LibVLC: the engine instance the player's options are given to; it loads no native code.
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;

public class LibVLC {
    private static boolean sLoaded;

    /**
     * Options are ignored here, unlike in libVLC.
     */
    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
    }

    public void release() {
    }
}
