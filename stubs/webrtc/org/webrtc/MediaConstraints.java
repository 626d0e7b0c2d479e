/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): the constraints, which ShareService passes empty. */
package org.webrtc;

public class MediaConstraints {}
