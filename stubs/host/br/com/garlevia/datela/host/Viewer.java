/*
 * Stand-in for a viewer's browser: a participant that joins the room over REST, opens the signalling
 * socket and keeps every message it receives. It answers each offer addressed to it, at once or, with
 * answers off, when answer() is called; candidate() and retry() send what a browser would.
 */
package br.com.garlevia.datela.host;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class Viewer extends WebSocketListener implements Closeable {
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final String id;
    private final WebSocket socket;
    private final boolean answers;
    private volatile String sharer;

    public Viewer(String origin, String room, boolean answers) throws IOException, JSONException {
        this.answers = answers;
        OkHttpClient http = new OkHttpClient();
        try (Response joined = http.newCall(new Request.Builder().url(origin + "/api/rooms/" + room + "/participants")
                .post(RequestBody.create(json("username", "Espectador").toString(), MediaType.get("application/json"))).build()).execute()) {
            if (!joined.isSuccessful()) throw new IOException("Sala recusada: " + joined.code());
            id = new JSONObject(joined.body().string()).getString("participantId");
        }
        socket = http.newWebSocket(new Request.Builder().url(origin + "/signal?room=" + room + "&participantId=" + id).build(), this);
    }

    @Override public void onMessage(WebSocket socket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            if (message.optString("type").equals("screen-started")) sharer = message.getString("ownerId");
            if (message.optString("type").equals("offer")) sharer = message.getString("from");
            received.add(message);
            // Each offer gets the same fixed SDP whatever the offer lists, where a browser would
            // build its answer from the offer's media sections.
            if (answers && message.optString("type").equals("offer")) answer("v=0\r\ns=espectador\r\n");
        } catch (JSONException badMessage) { socket.close(1003, null); }
    }

    /** The messages received of one type, oldest first. */
    public List<JSONObject> of(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : received) if (message.optString("type").equals(type)) found.add(message);
        return found;
    }

    public void answer(String sdp) { toSharer("answer", json("type", "answer", "sdp", sdp)); }

    public void candidate(String line) { toSharer("ice", json("candidate", line, "sdpMid", "0", "sdpMLineIndex", 0)); }

    public void retry() { send(json("type", "retry", "to", sharer)); }

    public void send(JSONObject message) { socket.send(message.toString()); }

    private void toSharer(String type, JSONObject data) { send(json("type", type, "streamOwnerId", sharer, "to", sharer, "data", data)); }

    @Override public void close() { socket.close(1000, null); }

    /** A JSON object from alternating keys and values. */
    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try { for (int index = 0; index < pairs.length; index += 2) object.put((String) pairs[index], pairs[index + 1]); }
        catch (JSONException wrongValue) { throw new IllegalArgumentException(wrongValue); }
        return object;
    }
}
