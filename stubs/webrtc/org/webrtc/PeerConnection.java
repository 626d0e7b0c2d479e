/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): createOffer writes an SDP with an m= line for each added track
 * and one for the data channels; after the local description the observer gets a host candidate; the remote
 * answer opens the data channels; as in WebRTC, a candidate is taken only once a remote description is set. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
    public enum SignalingState {}
    public enum IceConnectionState {}
    public enum IceGatheringState {}

    public static class IceServer {
        public final String url, username, password;
        IceServer(String url, String username, String password) { this.url = url; this.username = username; this.password = password; }
        public static Builder builder(String url) { return new Builder(url); }
        public static class Builder {
            private final String url;
            private String username = "", password = "";
            Builder(String url) { this.url = url; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(url, username, password); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = new ArrayList<>(iceServers); }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
    }

    public final RTCConfiguration configuration;
    public final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    public final List<IceCandidate> candidates = new CopyOnWriteArrayList<>();
    public volatile SessionDescription local, remote;
    public volatile boolean disposed;
    private final Observer observer;
    private final List<String> sections = new ArrayList<>();

    PeerConnection(RTCConfiguration configuration, Observer observer) { this.configuration = configuration; this.observer = observer; }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        sections.add("m=" + track.kind + " 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:" + streamIds.get(0) + " " + track.id + "\r\n");
    }
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, init);
        channels.add(channel);
        return channel;
    }
    /**
     * The callback runs at once on the caller's thread and the constraints are ignored; WebRTC
     * calls back later on its signalling thread.
     */
    public void createOffer(SdpObserver callback, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String section : sections) sdp.append(section);
        if (!channels.isEmpty()) sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        for (DataChannel channel : channels) sdp.append("a=label:").append(channel.label).append("\r\n");
        callback.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }
    public void setLocalDescription(SdpObserver callback, SessionDescription description) {
        local = description;
        callback.onSetSuccess();
        // One fixed loopback host candidate is handed over straight away; WebRTC gathers
        // candidates from the network and reports them later.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
    }
    public void setRemoteDescription(SdpObserver callback, SessionDescription description) {
        remote = description;
        // Every data channel opens once any remote description is set, whatever its type or
        // content; in WebRTC a channel opens only after the transport connects.
        for (DataChannel channel : channels) channel.state = DataChannel.State.OPEN;
        callback.onSetSuccess();
    }
    public boolean addIceCandidate(IceCandidate candidate) { return remote != null && candidates.add(candidate); }
    public void dispose() { disposed = true; for (DataChannel channel : channels) channel.state = DataChannel.State.CLOSED; }
}
