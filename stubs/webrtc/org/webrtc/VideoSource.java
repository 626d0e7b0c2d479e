/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): its capturer observer counts the frames that reach it and keeps the last one. */
package org.webrtc;

public class VideoSource {
    public volatile int frames, width, height;
    public volatile VideoFrame last;
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) { last = frame; frames++; }
    };
    public CapturerObserver getCapturerObserver() { return observer; }
    public void adaptOutputFormat(int width, int height, int fps) { this.width = width; this.height = height; }
    public void dispose() {}
}
