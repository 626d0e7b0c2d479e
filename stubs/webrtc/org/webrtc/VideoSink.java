/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): the receiver of captured frames. */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
