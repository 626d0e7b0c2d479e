/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): nothing is decoded, since the app only sends. */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
