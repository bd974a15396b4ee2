/*
 * Relays each MediaCodec frame-rendered callback to the held RenderTarget, passing on only the
 * presentation time in microseconds. Below Android R the time reaches the target as a message
 * posted to the target's Handler. From R on, the listener calls the target's onRendered directly
 * in the calling thread.
 */
package unnamed;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

/**
 * Forwards frame-rendered events of a {@link MediaCodec} to a {@link RenderTarget}.
 */
public final class FrameRenderedListener
        implements MediaCodec.OnFrameRenderedListener {
    /**
     * Selects the listener variant; all variants currently behave the same.
     */
    public final int variant;
    public final RenderTarget renderTarget;

    public FrameRenderedListener(final CodecHolder codecHolder,
                                 final RenderTarget renderTarget,
                                 final int variant) {
        this.variant = variant;
        this.renderTarget = renderTarget;
    }

    @Override
    public void onFrameRendered(final MediaCodec codec,
                                final long presentationTimeUs,
                                final long systemNanoTime) {
        switch (variant) {
            default: {
                final RenderTarget target = renderTarget;
                final Handler handler = target.handler;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Packs the 64-bit time into the two int message arguments: arg1 holds the
                    // upper 32 bits and arg2 the lower 32, so the receiver must rejoin them with
                    // arg2 read as unsigned. For example, 5,000,000,000 us gives arg1 1 and arg2
                    // 705,032,704. Posting at the front makes this message run before those
                    // already queued.
                    handler.sendMessageAtFrontOfQueue(Message.obtain(handler,
                            0,
                            (int) (presentationTimeUs >> 32),
                            (int) (presentationTimeUs)));
                } else {
                    target.onRendered(presentationTimeUs);
                }
            }
            break;
            case 0: {
                final RenderTarget target = renderTarget;
                final Handler handler = target.handler;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    handler.sendMessageAtFrontOfQueue(Message.obtain(handler,
                            0,
                            (int) (presentationTimeUs >> 32),
                            (int) (presentationTimeUs)));
                } else {
                    target.onRendered(presentationTimeUs);
                }
            }
        }
    }
}
