/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): the texture that the virtual display draws into. drawn() stands for the display drawing a
 * frame and forceFrame re-sends one: either hands the listener a frame of the texture's size. */
package org.webrtc;

import android.graphics.SurfaceTexture;

public class SurfaceTextureHelper {
    public static volatile SurfaceTextureHelper last;
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    private volatile VideoSink listener;
    private volatile int width, height;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context context) { return last = new SurfaceTextureHelper(); }
    public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }
    public void setTextureSize(int width, int height) { this.width = width; this.height = height; }
    public void startListening(VideoSink sink) { listener = sink; }
    public void stopListening() { listener = null; }
    public void forceFrame() { drawn(); }
    public void drawn() { VideoSink sink = listener; if (sink != null) sink.onFrame(new VideoFrame(width, height)); }
    public void dispose() { surfaceTexture.release(); }
}
