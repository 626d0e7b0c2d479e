/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): a microphone track. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super("audio", id); }
}
