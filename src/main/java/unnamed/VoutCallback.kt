package unnamed

import org.videolan.libvlc.interfaces.IVLCVout

/** VlcPlayer's video-output callback. */
class VoutCallback : IVLCVout.Callback
