/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): an empty marker for the local stream type. */
package org.webrtc;

public class MediaStream {}
