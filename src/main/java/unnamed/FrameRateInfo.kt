/*
 * A constructor-only type that takes a frame rate as any Number; VideoFpsInfo names the same
 * class.
 */
package unnamed

/** A video track's frame rate in frames per second (-1 or 0 when unknown). */
class FrameRateInfo(fps: Number)

typealias VideoFpsInfo = FrameRateInfo
