/*
 * The sink that the capture texture feeds: each captured frame goes on to the video source's
 * CapturerObserver, unless the captured content is hidden or capture has stopped. Frames arrive on
 * the capture thread; needsRefresh, visibility and stop are called on the main thread.
 */
package br.com.garlevia.datela;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

final class ScreenFrames implements VideoSink {
    /** A screen with no new frame for this long counts as still, and its last frame is re-sent. */
    private static final long STILL_NANOS = 500_000_000L;
    private final CapturerObserver observer;
    private volatile boolean visible = true, stopped;
    /** System.nanoTime of the last frame passed on; 0 until the first one. */
    private volatile long lastFrame;

    ScreenFrames(CapturerObserver observer) { this.observer = observer; }

    @Override public void onFrame(VideoFrame frame) {
        if (stopped || !visible) return;
        lastFrame = System.nanoTime();
        observer.onFrameCaptured(frame);
    }

    /** True when a frame has gone out before and none since STILL_NANOS, while frames may go on. */
    boolean needsRefresh(long nowNanos) {
        return !stopped && visible && lastFrame != 0 && nowNanos - lastFrame >= STILL_NANOS;
    }

    void visibility(boolean visible) { this.visible = visible; }

    void stop() { stopped = true; }
}
