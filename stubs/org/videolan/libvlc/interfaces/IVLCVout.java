// Stand-in for libVLC's IVLCVout: the video output the surface view is attached to; it draws nothing.
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public interface IVLCVout {
    interface Callback {
    }

    void setVideoSurface(Surface surface, SurfaceHolder holder);

    void setVideoView(SurfaceView view);

    void addCallback(Callback callback);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();
}
