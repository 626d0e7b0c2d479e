/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): a screen track. */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super("video", id); }
}
