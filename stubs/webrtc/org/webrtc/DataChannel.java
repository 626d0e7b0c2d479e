/* Stand-in for WebRTC's Java API (its native library does not load on the JVM): a channel opens once its connection has the remote answer, and keeps each message it sends. */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataChannel {
    public static class Init { public boolean ordered = true; public int maxRetransmits = -1; }
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;
        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }
    public final String label;
    public final Init init;
    public final List<byte[]> sent = new CopyOnWriteArrayList<>();
    volatile State state = State.CONNECTING;

    DataChannel(String label, Init init) { this.label = label; this.init = init; }
    public State state() { return state; }
    public long bufferedAmount() { return 0; }
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        return sent.add(bytes);
    }
    public void close() { state = State.CLOSED; }
    public void dispose() {}
}
