/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): a description whose SDP the stand-in peer connection writes from what was added. */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }
    public final Type type;
    public final String description;
    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
