/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): the encoder choice is taken and does nothing. */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
