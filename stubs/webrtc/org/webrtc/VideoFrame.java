/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): a frame is only its size. */
package org.webrtc;

public class VideoFrame {
    public final int width, height;
    public VideoFrame(int width, int height) { this.width = width; this.height = height; }
}
