/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): a candidate line with the media section it belongs to. */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid, sdp;
    public final int sdpMLineIndex;
    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) { this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp; }
}
