/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): the microphone source holds nothing. */
package org.webrtc;

public class AudioSource {
    public void dispose() {}
}
