/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): what a capturer tells its video source. */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
