/*
 * Stand-in for the call server, on this machine, built on mockwebserver (HTTP and the websocket). The
 * rooms it is opened with take participants over REST (POST, and DELETE with the participant's
 * token), give a participant's token its ICE servers, and relay the signalling socket as listed in
 * shared/JOBS.md: joined and person-joined, share-request (two screens at most), screen-stop,
 * messages with "to" passed on with "from", ping, and person-left on close. Alone:
 * CallServer PORT CODE...
 */
package br.com.garlevia.datela.host;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static br.com.garlevia.datela.host.Viewer.json;

public final class CallServer extends Dispatcher implements Closeable {
    private final MockWebServer http = new MockWebServer();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    /** A room's tokens by participant, and under its own lock, its open sockets and shared screens. */
    private static final class Room {
        final Map<String, String> tokens = new ConcurrentHashMap<>();
        final Map<String, WebSocket> sockets = new LinkedHashMap<>();
        final Set<String> screens = new LinkedHashSet<>();
        boolean holds(String id, String token) { return id != null && token != null && token.equals(tokens.get(id)); }
        void all(JSONObject message) { for (WebSocket socket : sockets.values()) socket.send(message.toString()); }
    }

    public CallServer(int port, String... codes) throws IOException {
        for (String code : codes) rooms.put(code, new Room());
        http.setDispatcher(this);
        http.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public static void main(String[] args) throws Exception {
        String[] words = String.join(" ", args).trim().split("\\s+"), codes = Arrays.copyOfRange(words, 1, words.length);
        new CallServer(Integer.parseInt(words[0]), codes);
        System.out.println("Servidor de chamadas em http://127.0.0.1:" + words[0] + ", salas " + String.join(", ", codes));
        Thread.currentThread().join();
    }

    /** Each request as "METHOD /path STATUS LINE", oldest first. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    /** Ends the room's signalling: each socket is closed as the server closes it. */
    public void end(String code) {
        Room room = rooms.get(code);
        synchronized (room) { for (WebSocket socket : room.sockets.values()) socket.close(1000, "Sala encerrada"); }
    }

    @Override public void close() throws IOException { http.shutdown(); }

    @Override public MockResponse dispatch(RecordedRequest request) {
        MockResponse response = route(request);
        log.add(request.getMethod() + " " + request.getRequestUrl().encodedPath() + " " + response.getStatus());
        return response;
    }

    private MockResponse route(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        String method = request.getMethod(), token = request.getHeader("X-Participant-Token");
        try {
            if (path.size() >= 4 && path.get(0).equals("api") && path.get(1).equals("rooms") && path.get(3).equals("participants")) {
                Room room = rooms.get(path.get(2));
                if (room == null) return status(404);
                if (method.equals("POST") && path.size() == 4) {
                    new JSONObject(request.getBody().readUtf8()).getString("username");
                    String id = "p" + ids.incrementAndGet(), secret = UUID.randomUUID().toString();
                    room.tokens.put(id, secret);
                    return status(200).setBody(json("participantId", id, "participantToken", secret).toString());
                }
                if (method.equals("DELETE") && path.size() == 5) {
                    if (!room.holds(path.get(4), token)) return status(403);
                    room.tokens.remove(path.get(4));
                    return status(204);
                }
            } else if (path.equals(List.of("api", "ice-servers")) && method.equals("GET")) {
                Room room = rooms.get(String.valueOf(url.queryParameter("room")));
                if (room == null || !room.holds(url.queryParameter("id"), token)) return status(403);
                return status(200).setBody(new JSONArray().put(json("urls", new JSONArray().put("stun:127.0.0.1:3478").put("stun:127.0.0.1:3479")))
                        .put(json("urls", "turn:127.0.0.1:3478", "username", url.queryParameter("id"), "credential", token)).toString());
            } else if (path.equals(List.of("signal"))) {
                Room room = rooms.get(String.valueOf(url.queryParameter("room")));
                String id = url.queryParameter("participantId");
                if (room == null || id == null || !room.tokens.containsKey(id)) return status(403);
                return new MockResponse().withWebSocketUpgrade(new Peer(room, id));
            }
        } catch (JSONException badBody) { return status(400); }
        return status(404);
    }

    private static MockResponse status(int code) { return new MockResponse().setResponseCode(code); }

    /** One participant's signalling socket. */
    private static final class Peer extends WebSocketListener {
        private final Room room;
        private final String id;

        Peer(Room room, String id) { this.room = room; this.id = id; }

        @Override public void onOpen(WebSocket socket, Response response) {
            synchronized (room) {
                room.all(json("type", "person-joined", "person", json("id", id)));
                room.sockets.put(id, socket);
                JSONArray people = new JSONArray();
                for (String person : room.sockets.keySet()) people.put(json("id", person));
                socket.send(json("type", "joined", "people", people).toString());
            }
        }

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                synchronized (room) {
                    if (message.has("to")) {
                        WebSocket target = room.sockets.get(message.getString("to"));
                        if (target != null) target.send(message.put("from", id).toString());
                    } else if (type.equals("share-request")) {
                        if (room.screens.contains(id) || room.screens.size() < 2) {
                            room.screens.add(id);
                            room.all(json("type", "screen-started", "ownerId", id));
                        } else socket.send(json("type", "screen-busy").toString());
                    } else if (type.equals("screen-stop") && room.screens.remove(id)) {
                        room.all(json("type", "screen-stopped", "ownerId", id));
                    }
                }
            } catch (JSONException badMessage) { socket.close(1003, "JSON inválido"); }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(1000, null); left(); }
        @Override public void onClosed(WebSocket socket, int code, String reason) { left(); }
        @Override public void onFailure(WebSocket socket, Throwable error, Response response) { left(); }

        private void left() {
            synchronized (room) {
                if (room.sockets.remove(id) == null) return;
                room.screens.remove(id);
                room.all(json("type", "person-left", "personId", id));
            }
        }
    }
}
