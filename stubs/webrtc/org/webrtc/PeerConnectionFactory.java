/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): initialize loads nothing; the factory hands out the stand-in sources,
 * tracks and connections and keeps them, the newest factory as last. */
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeerConnectionFactory {
    public static volatile PeerConnectionFactory last;
    public final List<VideoSource> sources = new CopyOnWriteArrayList<>();
    public final List<MediaStreamTrack> tracks = new CopyOnWriteArrayList<>();
    public final List<PeerConnection> connections = new CopyOnWriteArrayList<>();

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }
        public static class Builder { public InitializationOptions createInitializationOptions() { return new InitializationOptions(); } }
    }
    public static class Builder {
        /**
         * The encoder and decoder factories are dropped here; in WebRTC they decide which codecs
         * the built factory can use.
         */
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoders) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoders) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return last = new PeerConnectionFactory(); }
    }
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }

    public VideoSource createVideoSource(boolean isScreencast) { VideoSource source = new VideoSource(); sources.add(source); return source; }
    public VideoTrack createVideoTrack(String id, VideoSource source) { VideoTrack track = new VideoTrack(id); tracks.add(track); return track; }
    /**
     * The constraints are ignored and the source is not kept in sources.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { AudioTrack track = new AudioTrack(id); tracks.add(track); return track; }
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        PeerConnection connection = new PeerConnection(configuration, observer);
        connections.add(connection);
        return connection;
    }
    public void dispose() {}
}
