/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): the callbacks of creating and setting a description. */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
