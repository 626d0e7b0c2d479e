/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): the EGL context is only a token here; nothing is rendered. */
package org.webrtc;

public class EglBase {
    public interface Context {}
    private final Context context = new Context() {};
    public static EglBase create() { return new EglBase(); }
    public Context getEglBaseContext() { return context; }
    public void release() {}
}
