/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): a track is its kind, id and enabled flag. */
package org.webrtc;

public abstract class MediaStreamTrack {
    public final String kind, id;
    public volatile boolean enabled = true;
    MediaStreamTrack(String kind, String id) { this.kind = kind; this.id = id; }
    public boolean setEnabled(boolean enabled) { this.enabled = enabled; return true; }
    public void dispose() {}
}
