/*
 * Each test drives a share the way a user would, through ShareActivity and ShareService, against a
 * local CallServer on Phone.port(), with Viewer sockets in ROOM acting as the other participants.
 * Results are read from ShareService's static fields, the foreground notification, toasts, the
 * server's request log and the WebRTC objects held by PeerConnectionFactory.last. open() builds a
 * fresh server and Phone before each test. close() shuts the viewers, any running service and the
 * server, so no socket or service carries over into the next test.
 */
package br.com.garlevia.datela;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.com.garlevia.datela.host.AppAudio;
import br.com.garlevia.datela.host.CallServer;
import br.com.garlevia.datela.host.Phone;
import br.com.garlevia.datela.host.Viewer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;

import static br.com.garlevia.datela.host.Phone.ROOM;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of shared/JOBS.md, through ShareActivity and ShareService against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /**
     * The notification text of a connected share; live() checks it once the first offer has
     * arrived.
     */
    private static final String LIVE = "Ao vivo. Você pode alternar entre aplicativos.";
    private CallServer server;
    private Phone phone;
    private final List<Viewer> viewers = new ArrayList<>();

    @Before public void open() throws Exception {
        // Only ROOM exists on this server, so any other code gets 404 from the participants route,
        // which unknownRoomIsRefused relies on.
        server = new CallServer(Phone.port(), ROOM);
        // ShareActivity.show prints its prompt only while message is empty, so a message left by
        // an earlier test would break launcherOpensTheShareScreen.
        ShareService.message = ""; // as in a new process; ShareService reads datela.origin, set by Phone.port(), when first used
        phone = new Phone();
    }

    @After public void close() throws Exception {
        for (Viewer viewer : viewers) viewer.close();
        // Tests that end the share have already stopped the service, so only a share still running
        // is destroyed here.
        if (phone.running()) phone.service.destroy();
        server.close();
    }

    /**
     * Each viewer is kept so close() ends its socket; viewersComeAndGo passes false and sends its
     * answers itself.
     */
    private Viewer viewer(boolean answers) throws Exception {
        Viewer viewer = new Viewer(Phone.origin(), ROOM, answers);
        viewers.add(viewer);
        return viewer;
    }

    /** Shares into ROOM as the user does and waits for a viewer's first offer; returns its SDP. */
    private String live(Viewer viewer, boolean microphone, boolean appAudio) throws Exception {
        phone.share(ROOM, microphone, appAudio);
        // The offer reaches the viewer relayed by CallServer, which adds "from", the phone's
        // participant id that later tests address.
        assertTrue(phone.until(10, () -> !viewer.of("offer").isEmpty()));
        assertEquals(LIVE, phone.notice());
        return viewer.of("offer").get(0).getJSONObject("data").getString("sdp");
    }

    /**
     * In viewersComeAndGo, index 0 is the first viewer's link, 1 the link made on its retry, 2 the
     * second viewer's.
     */
    private static PeerConnection connection(int index) { return PeerConnectionFactory.last.connections.get(index); }

    /**
     * An ending must show in two places: ShareService.message and the latest toast.
     */
    private void assertEnds(String text) throws Exception {
        assertTrue(phone.until(10, () -> !phone.running()));
        assertEquals(text, ShareService.message);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test public void launcherOpensTheShareScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("br.com.garlevia.datela");
        assertEquals(ShareActivity.class.getName(), launch.getComponent().getClassName());
        for (int view : new int[] {R.id.code, R.id.microphone, R.id.appAudio, R.id.share})
            assertEquals(View.VISIBLE, phone.screen.get().findViewById(view).getVisibility());
        assertEquals("Digite o código da sala e toque em compartilhar.", phone.shown(R.id.status));
        // With no share, ShareService.room is null, so show() hides mute whatever hasMic holds.
        assertEquals(View.GONE, phone.screen.get().findViewById(R.id.mute).getVisibility());
    }

    @Test public void sharesTheScreenIntoTheRoom() throws Exception {
        Viewer viewer = viewer(true);
        phone.share(ROOM, false, false);
        // This is the notification text while joining, before any viewer has an offer.
        assertEquals("Conectando à sala…", shadowOf(phone.service.get()).getLastForegroundNotification().extras.getString("android.text"));
        String sdp = live(viewer, false, false);
        assertTrue(sdp.contains("m=video") && sdp.contains("datela-screen"));
        // With neither audio option ticked, the offer carries only the datela-screen video: no
        // audio line and no data channel.
        assertFalse(sdp.contains("m=audio") || sdp.contains("m=application"));
        // "urls" as an array gives one server a URL; as a string, one with the entry's credentials.
        List<PeerConnection.IceServer> ice = connection(0).configuration.iceServers;
        // The server's reply has two entries. The first has an array of two STUN URLs, giving
        // servers 0 and 1 with no username. The second, a TURN string, gives server 2.
        assertEquals(3, ice.size());
        assertEquals("", ice.get(1).username);
        // CallServer sets the TURN username to the participant id, and the relay adds that same id
        // as the offer's "from".
        assertEquals(viewer.of("offer").get(0).getString("from"), ice.get(2).username);
    }

    @Test public void badCodeOrNoGrantJoinsNothing() throws Exception {
        phone.share("0a1b2c3d4e5f", false, false);
        assertFalse(phone.running());
        // The service is started here with a room but without the "grant" extra that ShareActivity
        // always adds.
        phone.screen.get().startForegroundService(new Intent(phone.screen.get(), ShareService.class).putExtra("room", ROOM));
        phone.pump();
        assertFalse(phone.running());
        // The condition never holds, so this only waits 0.3 s for any late request before the
        // empty log is checked.
        phone.until(0.3, () -> false);
        assertEquals(List.of(), server.log);
        assertNull(ShareService.room);
    }

    @Test public void viewersComeAndGo() throws Exception {
        Viewer first = viewer(false);
        live(first, false, false);
        PeerConnection link = connection(0);
        // This candidate is sent before any answer, so the first check waits until the answer is
        // in.
        first.candidate("candidate:antes");
        first.answer("v=0\r\ns=primeira\r\n");
        assertTrue(phone.until(5, () -> link.candidates.size() == 1));
        // The second answer leaves the first remote description in place (checked below), but a
        // candidate sent after it is still added.
        first.answer("v=0\r\ns=segunda\r\n");
        first.candidate("candidate:depois");
        assertTrue(phone.until(5, () -> link.candidates.size() == 2));
        assertEquals("candidate:antes", link.candidates.get(0).sdp);
        assertEquals("v=0\r\ns=primeira\r\n", link.remote.description);
        // The phone's own candidates reach the viewer as "ice" messages carrying data.candidate.
        assertTrue(first.of("ice").get(0).getJSONObject("data").getString("candidate").startsWith("candidate:1 1 udp"));
        // A retry gets a second offer on a new link, and the phone disposes of the old one.
        first.retry();
        assertTrue(phone.until(5, () -> first.of("offer").size() == 2));
        assertTrue(link.disposed);
        Viewer second = viewer(true);
        assertTrue(phone.until(5, () -> second.of("offer").size() == 1));
        PeerConnection secondLink = connection(2);
        // Closing the socket makes CallServer send person-left, which disposes only that viewer's
        // link; the first viewer's newer link stays.
        second.close();
        assertTrue(phone.until(5, () -> secondLink.disposed));
        assertFalse(connection(1).disposed);
    }

    @Test public void microphoneIsSentAndMutes() throws Exception {
        String sdp = live(viewer(true), true, false);
        // With the microphone ticked, ShareActivity.share asked for RECORD_AUDIO before the
        // consent.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(phone.screen.get()).getLastRequestedPermission().requestedPermissions);
        assertTrue(sdp.contains("m=audio") && sdp.contains("datela-mic"));
        // A second screen is opened from the notification's content intent, as the user would by
        // tapping the notification.
        Phone fromNotification = new Phone(shadowOf(phone.notification().contentIntent).getSavedIntent());
        phone.pump();
        // The label has no app-audio suffix because app audio was not asked for.
        assertEquals("Sala " + ROOM, fromNotification.shown(R.id.room));
        View mute = fromNotification.screen.get().findViewById(R.id.mute);
        assertEquals(View.VISIBLE, mute.getVisibility());
        AudioTrack microphone = (AudioTrack) PeerConnectionFactory.last.tracks.get(1);
        // Each click sends the service a MUTE action, which toggles both the notice and the
        // track's enabled flag.
        mute.performClick();
        phone.pump();
        assertEquals("Microfone silenciado.", phone.notice());
        assertFalse(microphone.enabled);
        mute.performClick();
        phone.pump();
        assertEquals("Microfone ligado.", phone.notice());
        assertTrue(microphone.enabled);
    }

    /**
     * These shadows accept the audio policy and give a working sink; without them the refusal path
     * runs, as in refusedAppAudioKeepsTheVideo.
     */
    @Config(shadows = {AppAudio.Policies.class, AppAudio.Sinks.class})
    @Test public void appAudioGoesOutInNumberedFrames() throws Exception {
        // Every AudioRecord then reads 640 bytes each 20 ms, filled from a rising byte counter.
        AppAudio.play();
        assertTrue(live(viewer(true), false, true).contains("a=label:datela-system-audio-v2"));
        DataChannel channel = connection(0).channels.get(0);
        // The app-audio channel is unordered, so frames carry their own numbers.
        assertFalse(channel.init.ordered);
        assertTrue(phone.until(5, () -> channel.sent.size() >= 2));
        byte[] first = channel.sent.get(0), second = channel.sent.get(1);
        // 644 bytes is a 4-byte sequence number plus one 640-byte chunk.
        assertEquals(644, first.length);
        // The sequence number is little-endian: bytes 0 to 3 give the low to high bits.
        int sequence = (first[0] & 255) | (first[1] & 255) << 8 | (first[2] & 255) << 16 | (first[3] & 255) << 24;
        assertEquals(sequence + 1, (second[0] & 255) | (second[1] & 255) << 8 | (second[2] & 255) << 16 | (second[3] & 255) << 24);
        // The audio after the header comes from the counter, so byte 5 is byte 4 plus one,
        // wrapping as a byte.
        assertEquals((byte) (first[4] + 1), first[5]);
    }

    @Test public void refusedAppAudioKeepsTheVideo() throws Exception {
        Viewer viewer = viewer(true);
        phone.share(ROOM, false, true);
        // The refusal is reported as soon as the share starts, before any viewer has an offer.
        assertEquals("Tela ativa. O Android não liberou o áudio dos aplicativos.", ShareService.message);
        assertFalse(ShareService.hasAppAudio);
        String sdp = live(viewer, false, true);
        assertTrue(sdp.contains("m=video") && !sdp.contains("m=application"));
    }

    @Test public void framesReachTheSourceAndAStillScreenIsResent() throws Exception {
        live(viewer(true), false, false);
        VideoSource source = PeerConnectionFactory.last.sources.get(0);
        // One drawn texture frame passes through ScreenFrames.onFrame to the source.
        SurfaceTextureHelper.last.drawn();
        assertEquals(1, source.frames);
        // Nothing more is drawn, so the second frame can only be the last one re-sent once
        // ScreenFrames.needsRefresh holds, after 500 ms of stillness.
        assertTrue(phone.until(3, () -> source.frames >= 2));
        // Hidden content makes ScreenFrames drop new frames and keeps needsRefresh false. Over 1.2
        // s, more than twice the 500 ms, the count must not move.
        phone.consent.visibility(false);
        phone.pump();
        int frames = source.frames;
        SurfaceTextureHelper.last.drawn();
        phone.until(1.2, () -> false);
        assertEquals(frames, source.frames);
    }

    @Config(qualifiers = "w1440dp-h3200dp-mdpi")
    @Test public void captureIsSizedFromTheDisplay() throws Exception {
        live(viewer(true), false, false);
        // The display is 1440 by 3200 px at mdpi, and the capture is half of that on each side.
        assertEquals(new Point(720, 1600), captured());
        phone.consent.resize(1000, 801);
        phone.pump();
        // A resize to 1000 by 801 comes out as 1000 by 800.
        assertEquals(new Point(1000, 800), captured());
        SurfaceTextureHelper.last.drawn();
        VideoSource source = PeerConnectionFactory.last.sources.get(0);
        // The next drawn frame reaches the source at the new size.
        assertEquals(1000, source.last.width);
        assertEquals(800, source.last.height);
    }

    /**
     * Finds the virtual display named DaTela, or gives null when there is none.
     */
    private static Point captured() {
        for (Display display : RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplays())
            if (display.getName().equals("DaTela")) { Point size = new Point(); display.getRealSize(size); return size; }
        return null;
    }

    @Test public void stopEndsTheShare() throws Exception {
        Viewer viewer = viewer(true);
        live(viewer, false, false);
        phone.action("Parar");
        assertFalse(phone.running());
        // CallServer broadcasts screen-stopped only when a screen's owner sends screen-stop, and
        // person-left only when that owner's socket goes.
        assertTrue(phone.until(5, () -> !viewer.of("screen-stopped").isEmpty() && !viewer.of("person-left").isEmpty()));
        assertNull(phone.notification());
        // The activity refreshes every 500 ms, so the ending text appears within one second.
        assertTrue(phone.until(1, () -> phone.shown(R.id.status).equals("Compartilhamento encerrado.")));
    }

    @Test public void stopBeforeTheSocketRemovesTheParticipant() throws Exception {
        phone.share(ROOM, false, false);
        // Stop is tapped before the signalling socket has opened.
        phone.tap(R.id.stop);
        assertFalse(phone.running());
        // MockResponse.getStatus gives the whole status line, hence "HTTP/1.1 204". A 204 means
        // the DELETE carried the matching participant token.
        assertTrue(phone.until(5, () -> server.log.stream().anyMatch(line -> line.matches("DELETE /api/rooms/" + ROOM + "/participants/p\\d+ HTTP/1.1 204 .*"))));
        assertTrue(server.log.stream().noneMatch(line -> line.startsWith("GET /signal")));
    }

    @Test public void revokedProjectionEndsTheShare() throws Exception {
        live(viewer(true), false, false);
        // Consent.revoke calls onStop on each registered callback, once.
        phone.consent.revoke();
        phone.pump();
        assertFalse(phone.running());
        assertEquals("Compartilhamento encerrado.", ShareService.message);
    }

    @Test public void unknownRoomIsRefused() throws Exception {
        // This code is not a room on the server, so joining gets a 404.
        phone.share("ABCDEF012345", false, false);
        assertEnds("Sala cheia, encerrada ou código inválido.");
    }

    @Test public void noServerEndsTheShare() throws Exception {
        // The server is shut before sharing, so the first request cannot connect.
        server.close();
        phone.share(ROOM, false, false);
        assertEnds("Confira a conexão e o código da sala.");
    }

    @Test public void twoSharedScreensMakeTheRoomBusy() throws Exception {
        Viewer first = viewer(true), second = viewer(true);
        // Each viewer waits for its screen-started before the next one asks. Both of CallServer's
        // two screen slots are taken, so the phone's request gets screen-busy.
        for (Viewer sharing : List.of(first, second)) {
            sharing.send(new JSONObject().put("type", "share-request"));
            assertTrue(phone.until(5, () -> !sharing.of("screen-started").isEmpty()));
        }
        phone.share(ROOM, false, false);
        assertEnds("A sala já tem duas telas compartilhadas.");
    }

    @Test public void kickedEndsTheShare() throws Exception {
        Viewer viewer = viewer(true);
        live(viewer, false, false);
        // "kicked" is addressed with "to" set to the phone's id, taken from the offer's "from".
        viewer.send(new JSONObject().put("type", "kicked").put("to", viewer.of("offer").get(0).getString("from")));
        assertEnds("O anfitrião encerrou sua transmissão.");
    }

    @Test public void unreadableMessageEndsTheShare() throws Exception {
        Viewer viewer = viewer(true);
        live(viewer, false, false);
        // A message with "to" but no "type" is relayed as it is, and the phone ends the share on
        // it.
        viewer.send(new JSONObject().put("to", viewer.of("offer").get(0).getString("from")));
        assertEnds("Falha ao conectar o vídeo.");
    }

    @Test public void closedSocketEndsTheShare() throws Exception {
        live(viewer(true), false, false);
        // CallServer closes each socket in the room with code 1000.
        server.end(ROOM);
        // Replying to the server's close races onClosed's own message; either tells of the socket closed.
        assertTrue(phone.until(10, () -> !phone.running()));
        assertTrue(List.of("A conexão foi encerrada.", "A sala foi encerrada.").contains(ShareService.message));
        assertEquals(ShareService.message, ShadowToast.getTextOfLatestToast());
    }

    @Test public void silentRoomEndsTheShareAfterThirtySeconds() throws Exception {
        phone.share(ROOM, false, false);
        // The clock moves first, so the watchdog runs before any later step of the network.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // Thirty seconds pass with no answer from the room.
        assertEnds("A sala não respondeu. Tente novamente.");
    }
}
