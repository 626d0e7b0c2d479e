/*
 * Captures the device screen through a MediaProjection, joins a remote room over HTTP, and streams
 * the capture to each other participant through its own WebRTC peer connection. onStartCommand
 * checks the room code and grant, goes foreground, builds the capture pipeline, then chains join,
 * loadServers and signal asynchronously, each step needing credentials from the one before.
 * Network and WebRTC callbacks post to the main handler, so links, audience, live and closing are
 * changed on one thread. fail and onDestroy set closing, which every later callback checks, and
 * onDestroy releases resources roughly in reverse order of creation.
 */
package br.com.garlevia.datela;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class ShareService extends Service {
    /**
     * STOP is the action the notification's stop button sends back to this service; ORIGIN (the
     * system property datela.origin where set) is the base for both the REST paths and the
     * websocket, whose URL swaps https for wss.
     */
    private static final String CHANNEL = "sharing", STOP = "STOP", ORIGIN = System.getProperty("datela.origin", "https://call.example");
    /**
     * Package-visible static state that other classes can read without binding, since onBind
     * returns null; message is the notification text, replaced on each status change and reset in
     * onDestroy.
     */
    static volatile String room, message = "";
    static volatile boolean hasMic, muted, hasAppAudio;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With redirects off, a 3xx reply reaches the callbacks as an unsuccessful response, which
     * join treats as a failure; pingInterval adds protocol-level websocket pings alongside the
     * JSON ping that signal schedules.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false)
            .connectTimeout(9, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS).build();
    /**
     * Keyed by viewer participant id; offer replaces an entry and drop removes it, so at most one
     * Link exists per viewer.
     */
    private final Map<String, Link> links = new HashMap<>();
    private final List<PeerConnection.IceServer> servers = new ArrayList<>();
    /**
     * Ids of the other participants, gathered from joined and person-joined; it can hold viewers
     * with no Link yet, because offers only start once live.
     */
    private final Set<String> audience = new HashSet<>();
    private VirtualDisplay mirror;
    private ScreenFrames frames;
    private Surface surface;
    private SurfaceTextureHelper texture;
    private MediaProjection projection;
    private PeerConnectionFactory factory;
    private VideoSource source;
    private AudioSource micSource;
    private VideoTrack video;
    private AudioTrack micTrack;
    private AudioRecord playbackRecord;
    private Thread playbackThread;
    /**
     * Grows by one per frame actually broadcast; only its low 32 bits are written, so overflow
     * past Integer.MAX_VALUE keeps counting continuously modulo 2^32.
     */
    private int appAudioSequence;
    private EglBase egl;
    private WebSocket socket;
    private String code, self, token;
    private int density, width, height;
    /**
     * live becomes true once the server reports this participant's screen started; closing is set
     * once by fail or onDestroy and never cleared; started spans from capture start to teardown.
     */
    private boolean live, closing, started;

    /**
     * Registered with the main handler, so these callbacks run on the same thread as everything
     * else; onStop ends the service when the projection is stopped from outside.
     */
    private final MediaProjection.Callback projectionEvents = new MediaProjection.Callback() {
        @Override public void onStop() {
            if (frames != null) frames.stop();
            if (!closing) stopSelf();
        }
        @Override public void onCapturedContentResize(int w, int h) {
            // Sizes delivered before started or during teardown are ignored, because resize would
            // then touch a missing or released virtual display.
            if (!closing && started) resize(w, h);
        }
        @Override public void onCapturedContentVisibilityChanged(boolean visible) {
            if (frames != null) frames.visibility(visible);
        }
    };
    // Re-sends the last frame while the screen is static so viewers keep receiving video.
    private final Runnable refreshStillScreen = new Runnable() {
        // Reschedules itself every 500 ms until closing or capture stops; onDestroy also removes
        // it.
        @Override public void run() {
            if (closing || !started) return;
            // Forcing a frame only when live with at least one link avoids encoding work nobody
            // receives; whether a refresh is due is left to frames.needsRefresh with the current
            // nanosecond clock.
            if (live && !links.isEmpty() && frames.needsRefresh(System.nanoTime())) texture.forceFrame();
            main.postDelayed(this, 500);
        }
    };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the STOP action ends the service without touching the session.
        if (intent == null || STOP.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // MUTE only acts when a microphone track exists; reposting with id 12 updates the existing
        // foreground notification in place.
        if ("MUTE".equals(intent.getAction())) {
            if (micTrack != null) {
                muted = !muted;
                micTrack.setEnabled(!muted);
                message = muted ? "Microfone silenciado." : "Microfone ligado.";
                getSystemService(NotificationManager.class).notify(12, notification());
            }
            return START_NOT_STICKY;
        }
        // A non-null code means a session already started, so later start commands other than STOP
        // or MUTE are ignored and one service runs one room.
        if (code != null) return START_NOT_STICKY;
        code = intent.getStringExtra("room");
        Intent grant = intent.getParcelableExtra("grant");
        // The code must be exactly 12 uppercase hex characters, e.g. "0A1B2C3D4E5F" passes and
        // "0a1b2c3d4e5f" fails; this also keeps it free of characters needing escaping where it is
        // joined into URLs.
        if (code == null || !code.matches("[0-9A-F]{12}") || grant == null) { stopSelf(); return START_NOT_STICKY; }
        room = code;
        // Microphone use needs both the caller's request and the runtime permission; app audio
        // also needs API 29, where playback capture exists.
        hasMic = intent.getBooleanExtra("microphone", false)
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        muted = false;
        hasAppAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && intent.getBooleanExtra("internalAudio", false)
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Compartilhamento de tela", NotificationManager.IMPORTANCE_LOW));
            message = "Conectando à sala…";
            // The foreground service starts before startProjection because recent Android releases
            // require a running media-projection foreground service before getMediaProjection; the
            // microphone type is added only on API 30+ and only when a mic is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(12, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    | (hasMic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
            else startForeground(12, notification());
            startProjection(grant);
            join();
            // Watchdog: if the server has not reported the screen live within 30 seconds, the
            // session fails.
            main.postDelayed(() -> { if (!live && !closing) fail("A sala não respondeu. Tente novamente."); }, 30_000);
        } catch (RuntimeException | LinkageError captureStartFailure) {
            fail("Não foi possível iniciar a captura neste telefone.");
        }
        return START_NOT_STICKY;
    }

    /**
     * Both PendingIntents are immutable; request codes 1 and 2 keep the open and stop intents
     * distinct.
     */
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, ShareActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, ShareService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder n = new Notification.Builder(this, CHANNEL)
                .setContentTitle("DaTela • Compartilhando a tela").setContentText(message)
                .setSmallIcon(R.drawable.share).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open).addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.share), "Parar", stop).build());
        // On API 31+ this shows the notification at once instead of letting the system delay
        // foreground-service notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) n.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return n.build();
    }

    /**
     * Idempotent: only the first failure's text is shown, and because closing is set before
     * stopSelf, onDestroy keeps that text instead of the generic ending message.
     */
    private void fail(String text) {
        if (closing) return;
        closing = true;
        message = text;
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        stopSelf();
    }

    /**
     * Any exception here propagates to onStartCommand and fails the session. One EGL context is
     * shared by the encoder factory and the SurfaceTextureHelper, so captured textures can be
     * encoded directly.
     */
    private void startProjection(Intent grant) {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());
        egl = EglBase.create();
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
        texture = SurfaceTextureHelper.create("DaTelaCapture", egl.getEglBaseContext());
        if (texture == null) throw new IllegalStateException();
        source = factory.createVideoSource(true);
        projection = getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, grant);
        if (projection == null) throw new IllegalStateException("Projection unavailable");
        projection.registerCallback(projectionEvents, main);
        density = getResources().getConfiguration().densityDpi;
        // Falls back to display metrics when the configuration reports no density.
        if (density <= 0) density = getResources().getDisplayMetrics().densityDpi;
        // Runs before the virtual display exists, so resize only sizes the source and texture
        // here; started is still false, so mirror is not touched.
        displaySize();
        surface = new Surface(texture.getSurfaceTexture());
        frames = new ScreenFrames(source.getCapturerObserver());
        source.getCapturerObserver().onCapturerStarted(true);
        // started and the frame listener are set before the virtual display is created, so the
        // first frames it produces already reach frames.
        started = true;
        texture.startListening(frames);
        // AUTO_MIRROR makes the virtual display mirror the default display at the computed size
        // and density, with callbacks on main.
        mirror = projection.createVirtualDisplay("DaTela", width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, main);
        if (mirror == null) throw new IllegalStateException("Display unavailable");
        video = factory.createVideoTrack("datela-screen", source);
        if (hasMic) {
            micSource = factory.createAudioSource(new MediaConstraints());
            micTrack = factory.createAudioTrack("datela-mic", micSource);
        }
        // startAppAudio handles its own failures, so capture continues with video only when
        // playback capture is refused.
        if (hasAppAudio) startAppAudio();
        main.postDelayed(refreshStillScreen, 500);
    }

    /**
     * Captures only media and game playback as 16 kHz mono 16-bit PCM; the buffer is twice the
     * platform minimum but at least 4096 bytes.
     */
    private void startAppAudio() {
        try {
            AudioPlaybackCaptureConfiguration configuration =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .build();
            AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build();
            int minimumBuffer = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimumBuffer <= 0) throw new IllegalStateException("Audio buffer unavailable");
            playbackRecord = new AudioRecord.Builder().setAudioFormat(format)
                    .setAudioPlaybackCaptureConfig(configuration)
                    .setBufferSizeInBytes(Math.max(4096, minimumBuffer * 2)).build();
            if (playbackRecord.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("Audio input unavailable");
            playbackRecord.startRecording();
            if (playbackRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                throw new IllegalStateException("Audio capture denied");
            // A local copy lets the reader thread keep its record even though the field is cleared
            // during teardown.
            AudioRecord record = playbackRecord;
            playbackThread = new Thread(() -> {
                // 640 bytes is 320 samples, which at 16000 samples per second is 20 ms of audio
                // per read.
                byte[] buffer = new byte[640];
                // The loop stops when closing or app audio is turned off; a read that throws ends
                // the thread quietly.
                while (!closing && hasAppAudio) {
                    int read;
                    try { read = record.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING); }
                    catch (RuntimeException readFailure) { return; }
                    if (read < 0) {
                        // A negative read is an error code: app audio is switched off and the
                        // notification updated, unless the service is already closing.
                        main.post(() -> { if (!closing) { hasAppAudio = false;
                            message = "Áudio dos apps parou. Reinicie o compartilhamento.";
                            getSystemService(NotificationManager.class).notify(12, notification()); } });
                        return;
                    }
                    if (read == 0) continue;
                    // Copied because the read buffer is reused by the next iteration before the
                    // posted broadcast runs on the main thread.
                    byte[] audio = Arrays.copyOf(buffer, read);
                    main.post(() -> broadcastAppAudio(audio));
                }
            }, "DaTelaAppAudio");
            playbackThread.start();
        } catch (RuntimeException audioFailure) {
            hasAppAudio = false;
            if (playbackRecord != null) {
                try { playbackRecord.stop(); } catch (RuntimeException ignored) {}
                playbackRecord.release();
                playbackRecord = null;
            }
            message = "Tela ativa. O Android não liberou o áudio dos aplicativos.";
        }
    }

    private void broadcastAppAudio(byte[] audio) {
        // Only full 640-byte chunks are sent; the sequence number advances only for frames that
        // pass this check.
        if (closing || !live || !hasAppAudio || audio.length != 640) return;
        int sequence = appAudioSequence++;
        // Each frame starts with a little-endian 32-bit sequence number followed by the PCM samples.
        byte[] frame = new byte[644];
        // For example sequence 258 is written as bytes 0x02, 0x01, 0x00, 0x00.
        frame[0] = (byte) sequence; frame[1] = (byte) (sequence >>> 8);
        frame[2] = (byte) (sequence >>> 16); frame[3] = (byte) (sequence >>> 24);
        System.arraycopy(audio, 0, frame, 4, audio.length);
        for (Link target : links.values()) {
            DataChannel channel = target.appAudio;
            // Channels that are not open or have more than 32768 bytes queued skip this frame; the
            // channels are unordered with no retransmits, so a skipped frame simply leaves a gap
            // in the sequence numbers.
            if (channel != null && channel.state() == DataChannel.State.OPEN && channel.bufferedAmount() <= 32768)
                try { channel.send(new DataChannel.Buffer(ByteBuffer.wrap(frame), true)); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * On API 30+ the size comes from the maximum window metrics of a window context on the default
     * display; older versions use real display metrics; both go through resize.
     */
    private void displaySize() {
        Display device = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Context windowed = createDisplayContext(device).createWindowContext(
                    WindowManager.LayoutParams.TYPE_APPLICATION, null);
            Rect bounds = windowed.getSystemService(WindowManager.class)
                    .getMaximumWindowMetrics().getBounds();
            resize(bounds.width(), bounds.height());
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            device.getRealMetrics(metrics);
            resize(metrics.widthPixels, metrics.heightPixels);
        }
    }

    /**
     * Scales so the longer side is at most 1600, then rounds each side down to an even number of
     * at least 2: 1440x3200 gives scale 0.5 and 720x1600, while 1000x801 keeps scale 1 and becomes
     * 1000x800.
     */
    private void resize(int nextWidth, int nextHeight) {
        if (nextWidth <= 0 || nextHeight <= 0) return;
        double scale = Math.min(1.0, 1600.0 / Math.max(nextWidth, nextHeight));
        nextWidth = Math.max(2, (int) (nextWidth * scale) / 2 * 2);
        nextHeight = Math.max(2, (int) (nextHeight * scale) / 2 * 2);
        // An unchanged size is a no-op, so repeated callbacks do not resize the virtual display.
        if (nextWidth == width && nextHeight == height) return;
        width = nextWidth;
        height = nextHeight;
        // The video source output is also capped at 24 frames per second.
        source.adaptOutputFormat(nextWidth, nextHeight, 24);
        texture.setTextureSize(nextWidth, nextHeight);
        if (started) {
            // A failed virtual display resize ends the whole session.
            try { mirror.resize(nextWidth, nextHeight, density); }
            catch (RuntimeException resizeFailure) { fail("A captura foi encerrada ao ajustar a tela."); }
        }
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Below API 34 rotation and other configuration changes trigger re-measuring; on 34+ sizes
        // arrive through onCapturedContentResize instead.
        if (started && !closing && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) displaySize();
    }

    /**
     * Takes alternating key and value arguments, keys as Strings; JSONException is rethrown
     * unchecked.
     */
    private static JSONObject obj(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]); }
        catch (JSONException internalFailure) { throw new IllegalArgumentException(internalFailure); }
        return object;
    }

    /**
     * Every REST call targets ORIGIN's api path and carries ORIGIN as its Origin header.
     */
    private Request.Builder api(String path) {
        return new Request.Builder().url(ORIGIN + "/api/" + path).header("Origin", ORIGIN);
    }

    /**
     * Registers this device as a participant; the reply's participantId and participantToken
     * become self and token, which loadServers and signal need.
     */
    private void join() {
        RequestBody body = RequestBody.create(MediaType.get("application/json"),
                obj("username", "Tela do Android").toString());
        http.newCall(api("rooms/" + code + "/participants").post(body).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                main.post(() -> fail("Confira a conexão e o código da sala."));
            }
            @Override public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early
                // return.
                try (response) {
                    if (!response.isSuccessful()) { main.post(() -> fail("Sala cheia, encerrada ou código inválido.")); return; }
                    JSONObject object = new JSONObject(response.body().string());
                    String me = object.getString("participantId"), grant = object.getString("participantToken");
                    main.post(() -> {
                        // If the service began closing while the request was in flight, the new
                        // participant is removed at once instead of being stored.
                        if (closing) { leave(me, grant); return; }
                        self = me; token = grant; loadServers();
                    });
                } catch (Exception ignored) { main.post(() -> fail("Não foi possível entrar na sala.")); }
            }
        });
    }

    /**
     * Fire-and-forget removal of a participant; network failures are ignored and any response is
     * closed.
     */
    private void leave(String person, String grant) {
        http.newCall(api("rooms/" + code + "/participants/" + person)
                .header("X-Participant-Token", grant).delete().build()).enqueue(
                new Callback() {
                    @Override public void onFailure(Call call, IOException error) {}
                    @Override public void onResponse(Call call, Response response) { response.close(); }
                });
    }

    /**
     * Fetches ICE servers with the participant token; the websocket is opened only after they are
     * parsed, since offers need them.
     */
    private void loadServers() {
        http.newCall(api("ice-servers?room=" + code + "&id=" + self).header("X-Participant-Token", token).build()).enqueue(
                new Callback() {
                    @Override public void onFailure(Call call, IOException error) { main.post(() -> fail("Não foi possível preparar a conexão.")); }
                    @Override public void onResponse(Call call, Response response) {
                        try (response) {
                            JSONArray list = new JSONArray(response.body().string());
                            List<PeerConnection.IceServer> parsed = new ArrayList<>();
                            for (int index = 0; index < list.length(); index += 1) {
                                JSONObject entry = list.getJSONObject(index);
                                JSONArray urls = entry.optJSONArray("urls");
                                // "urls" may be an array or a single string; each URL becomes its
                                // own IceServer sharing the entry's username and credential, which
                                // default to empty strings.
                                if (urls == null) urls = new JSONArray().put(entry.getString("urls"));
                                for (int at = 0; at < urls.length(); at += 1)
                                    parsed.add(PeerConnection.IceServer.builder(urls.getString(at))
                                            .setUsername(entry.optString("username", ""))
                                            .setPassword(entry.optString("credential", "")).createIceServer());
                            }
                            // Servers are stored and signalling begins only if the session is
                            // still open when the result reaches the main thread.
                            main.post(() -> { if (!closing) { servers.addAll(parsed); signal(); } });
                        } catch (Exception ignored) { main.post(() -> fail("Não foi possível preparar os servidores de vídeo.")); }
                    }
                });
    }

    /**
     * Any message that fails to parse or process ends the whole session; every close or failure
     * event also ends it through fail, whose guard makes repeats harmless.
     */
    private void signal() {
        Request request = new Request.Builder()
                .url(ORIGIN.replace("https://", "wss://") + "/signal?room=" + code + "&participantId=" + self)
                .header("Origin", ORIGIN).build();
        socket = http.newWebSocket(request, new WebSocketListener() {
            @Override public void onMessage(WebSocket socket, String text) {
                main.post(() -> { if (closing) return;
                    try { handle(new JSONObject(text)); } catch (JSONException | RuntimeException ignored) { fail("Falha ao conectar o vídeo."); } });
            }
            // Replying with close code 1000 completes the close handshake the server started.
            @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(1000, null); main.post(() -> fail("A conexão foi encerrada.")); }
            @Override public void onClosed(WebSocket socket, int code, String reason) { main.post(() -> fail("A sala foi encerrada.")); }
            @Override public void onFailure(WebSocket socket, Throwable error, Response response) { main.post(() -> fail("Conexão perdida. A captura foi encerrada.")); }
        });
        // The first JSON ping goes out after 15 seconds, then every 20 seconds until closing.
        main.postDelayed(new Runnable() {
            @Override public void run() { if (!closing) { socket.send(obj("type", "ping").toString()); main.postDelayed(this, 20_000); } }
        }, 15_000);
    }

    /**
     * Processes one signalling message on the main thread; before going live, viewers are only
     * collected, and the screen-started event for this participant triggers offers to all of them
     * at once.
     */
    private void handle(JSONObject event) throws JSONException {
        String type = event.getString("type"), from = event.optString("from");
        switch (type) {
            case "joined" -> {
                JSONArray people = event.getJSONArray("people");
                for (int index = 0; index < people.length(); index += 1) audience.add(people.getJSONObject(index).getString("id"));
                // The room list includes this participant, which is removed so no offer is made to
                // itself.
                audience.remove(self);
                socket.send(obj("type", "share-request").toString());
            }
            case "kicked" -> fail("O anfitrião encerrou sua transmissão.");
            case "screen-started" -> { if (self.equals(event.getString("ownerId")) && !live) {
                live = true;
                message = "Ao vivo. Você pode alternar entre aplicativos.";
                getSystemService(NotificationManager.class).notify(12, notification());
                for (String viewer : audience) offer(viewer); } }
            case "screen-stopped" -> { if (self.equals(event.optString("ownerId"))) stopSelf(); }
            case "person-joined" -> {
                String person = event.getJSONObject("person").getString("id");
                // A viewer is offered only when newly added and the screen is live; duplicates
                // from repeated events are ignored.
                if (!self.equals(person) && audience.add(person) && live) offer(person);
            }
            case "person-left" -> { String person = event.getString("personId"); audience.remove(person); drop(person); }
            case "screen-busy" -> fail("A sala já tem duas telas compartilhadas.");
            // A retry from a known viewer rebuilds that viewer's connection, since offer drops any
            // existing link.
            case "retry" -> { if (live && audience.contains(from)) offer(from); }
            case "answer", "ice" -> {
                // Answers and candidates for another participant's stream are ignored.
                if (!self.equals(event.optString("streamOwnerId"))) return;
                Link link = links.get(from);
                JSONObject payload = event.optJSONObject("data");
                if (link == null || payload == null) return;
                // The remote answer is applied once per link; when it is set, ready runs on main
                // and flushes queued candidates.
                if (type.equals("answer") && !link.answered && "answer".equals(payload.optString("type")))
                    link.pc.setRemoteDescription(new Sdp() { @Override public void onSetSuccess() { main.post(() -> link.ready()); } },
                            new SessionDescription(SessionDescription.Type.ANSWER, payload.getString("sdp")));
                else if (type.equals("ice") && !payload.optString("candidate").isEmpty()) {
                    // sdpMid and sdpMLineIndex default to "0" and 0 when absent; candidates
                    // arriving before the answer are queued, up to 128, and further ones dropped.
                    IceCandidate candidate = new IceCandidate(payload.optString("sdpMid", "0"),
                            payload.optInt("sdpMLineIndex", 0), payload.optString("candidate"));
                    if (link.answered) link.pc.addIceCandidate(candidate);
                    else if (link.pending.size() < 128) link.pending.add(candidate);
                }
            }
            default -> {}
        }
    }

    /**
     * The link is removed from the map first, so its active() is false for callbacks still in
     * flight; the data channel is closed and disposed before the peer connection.
     */
    private void drop(String person) {
        Link old = links.remove(person);
        if (old != null) { if (old.appAudio != null) { old.appAudio.close(); old.appAudio.dispose(); }
            if (old.pc != null) old.pc.dispose(); }
    }

    /**
     * Always starts from a fresh connection for the viewer; if the peer connection cannot be
     * created, nothing is stored and the viewer gets no stream.
     */
    private void offer(String person) {
        drop(person);
        Link link = new Link(person);
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(servers);
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        link.pc = factory.createPeerConnection(configuration, link);
        if (link.pc == null) return;
        links.put(person, link);
        // Video and microphone share the stream id "datela", so the receiver sees them as one
        // stream.
        link.pc.addTrack(video, Collections.singletonList("datela"));
        if (hasAppAudio) {
            DataChannel.Init channel = new DataChannel.Init();
            // The audio data channel is unordered with zero retransmits, and is created before the
            // offer so it appears in the SDP.
            channel.ordered = false; channel.maxRetransmits = 0;
            link.appAudio = link.pc.createDataChannel("datela-system-audio-v2", channel);
        }
        if (micTrack != null) link.pc.addTrack(micTrack, Collections.singletonList("datela"));
        link.pc.createOffer(new Sdp() {
            @Override public void onCreateSuccess(SessionDescription description) { main.post(() -> {
                // A link replaced or dropped while the offer was being created is abandoned;
                // otherwise the local description is set and only then the offer is sent.
                if (!link.active()) return;
                link.pc.setLocalDescription(new Sdp() { @Override public void onSetSuccess() {
                    main.post(() -> link.send("offer", obj("type", "offer", "sdp", description.description))); } }, description); }); }
        }, new MediaConstraints());
    }

    /**
     * One per viewer and the observer of its peer connection; WebRTC calls it on its own threads,
     * so callbacks that change state post to main.
     */
    private final class Link implements PeerConnection.Observer {
        final String id;
        PeerConnection pc;
        DataChannel appAudio;
        final List<IceCandidate> pending = new ArrayList<>();
        boolean answered;

        Link(String id) { this.id = id; }
        /**
         * True only while this object is still the map entry for its viewer and the service is
         * open; late callbacks from replaced links fail this check.
         */
        boolean active() { return !closing && links.get(id) == this; }

        void ready() {
            if (!active()) return;
            answered = true;
            // Candidates queued before the answer are added now that the remote description
            // exists.
            for (IceCandidate candidate : pending) pc.addIceCandidate(candidate);
            pending.clear();
        }

        void send(String type, JSONObject data) {
            // Outgoing messages name this participant as streamOwnerId and the viewer as to.
            if (active()) socket.send(obj("type", type, "streamOwnerId", self, "to", id, "data", data).toString());
        }

        @Override public void onIceCandidate(IceCandidate candidate) {
            main.post(() -> send("ice", obj("candidate", candidate.sdp, "sdpMid", candidate.sdpMid,
                    "sdpMLineIndex", candidate.sdpMLineIndex)));
        }
        /**
         * Channels opened by the remote side are closed at once; only the locally created audio
         * channel is used.
         */
        @Override public void onDataChannel(DataChannel channel) { channel.close(); }
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    }

    /**
     * SdpObserver with empty defaults; creation and setting failures are ignored.
     */
    private static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }

    @Override public void onDestroy() {
        // Keeps a failure message set by fail and uses the generic ending text otherwise.
        if (!closing) message = "Compartilhamento encerrado.";
        closing = true;
        room = null;
        hasMic = false;
        muted = false;
        hasAppAudio = false;
        // Stopping and releasing the recorder here, with closing and hasAppAudio already cleared,
        // ends the app-audio reader loop.
        if (playbackRecord != null) {
            try { playbackRecord.stop(); } catch (RuntimeException ignored) {}
            playbackRecord.release();
            playbackRecord = null;
        }
        // With an open socket, a screen-stop is sent only if live before closing; with no socket
        // yet but a joined participant, the participant is removed through REST.
        if (socket != null) { if (live) socket.send(obj("type", "screen-stop").toString()); socket.close(1000, ""); }
        else if (self != null) leave(self, token);
        main.removeCallbacks(refreshStillScreen);
        if (frames != null) frames.stop();
        // started is cleared before the capture is stopped so projection and refresh callbacks
        // stop acting on it.
        if (started) { started = false; texture.stopListening(); source.getCapturerObserver().onCapturerStopped(); }
        if (mirror != null) mirror.release();
        if (surface != null) surface.release();
        // Unregistering first keeps projectionEvents from running while the projection is stopped.
        if (projection != null) { projection.unregisterCallback(projectionEvents); projection.stop(); }
        // Iterates a copy because drop removes entries; peer connections go before the tracks,
        // sources, factory and EGL context they use.
        for (String id : new ArrayList<>(links.keySet())) drop(id);
        if (micTrack != null) micTrack.dispose();
        if (micSource != null) micSource.dispose();
        if (video != null) video.dispose();
        if (source != null) source.dispose();
        if (texture != null) texture.dispose();
        if (factory != null) factory.dispose();
        if (egl != null) egl.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Binding is not supported; other classes read session state through the static fields.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
