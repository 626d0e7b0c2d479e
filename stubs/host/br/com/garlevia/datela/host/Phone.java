/*
 * The host's part of a run, not the app's: the phone's user and system under Robolectric. It opens
 * ShareActivity from the launcher, types the room code, ticks the options, taps share, grants
 * RECORD_AUDIO and the screen-capture consent (Consent), starts the ShareService that Android would
 * start and hands it each later intent (the buttons' and the notification's), destroys it once it
 * stopped itself, and runs the main looper with the clock following real time.
 * main() is the README's start: the call server stand-in on 127.0.0.1 holding 0A1B2C3D4E5F, datela.origin
 * pointed at it, one Viewer joining once the share is live, and the status line and what the viewer
 * receives printed as they change; after the seconds given it taps stop.
 */
package br.com.garlevia.datela.host;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.com.garlevia.datela.R;
import br.com.garlevia.datela.ShareActivity;
import br.com.garlevia.datela.ShareService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    public static final String ROOM = "0A1B2C3D4E5F";
    public final ActivityController<ShareActivity> screen;
    public final Consent consent = new Consent();
    public ServiceController<ShareService> service;
    private boolean destroyed;
    private int starts;
    private long clock = System.nanoTime();

    public Phone() { this(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("br.com.garlevia.datela")); }

    public Phone(Intent launch) { screen = Robolectric.buildActivity(ShareActivity.class, launch).setup(); }

    /** The call server's origin, http://127.0.0.1 on a port free when first asked, kept in datela.origin. */
    public static synchronized String origin() throws IOException {
        if (System.getProperty("datela.origin") == null) try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("datela.origin", "http://127.0.0.1:" + free.getLocalPort());
        }
        return System.getProperty("datela.origin");
    }

    public static int port() throws IOException { return Integer.parseInt(origin().replaceAll(".*:", "")); }

    /** Types the code, ticks the options, taps share, grants what is asked and hands the service its start. */
    public void share(String code, boolean microphone, boolean appAudio) {
        ShareActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.code)).setText(code);
        ((CheckBox) activity.findViewById(R.id.microphone)).setChecked(microphone);
        ((CheckBox) activity.findViewById(R.id.appAudio)).setChecked(appAudio);
        activity.findViewById(R.id.share).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent.grant());
        pump();
    }

    /** What Android does between two steps of the app. */
    public void pump() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null || destroyed) { service = Robolectric.buildService(ShareService.class, intent).create(); destroyed = false; }
            service.withIntent(intent).startCommand(0, ++starts);
        }
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        if (service != null && !destroyed && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); destroyed = true; }
    }

    /** Pumps until the condition holds or the seconds pass; says whether it holds. */
    public boolean until(double seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            Thread.sleep(10);
        }
    }

    public boolean running() { return service != null && !destroyed; }

    public void tap(int view) { screen.get().findViewById(view).performClick(); pump(); }

    public String shown(int view) { return ((TextView) screen.get().findViewById(view)).getText().toString(); }

    /** The share's notification, or null once it has gone. */
    public Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(12);
    }

    public String notice() { Notification shown = notification(); return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    /** Taps the notification's action of that title. */
    public void action(String title) throws PendingIntent.CanceledException {
        for (Notification.Action action : notification().actions) if (action.title.toString().equals(title)) action.actionIntent.send();
        pump();
    }

    public static void main(String[] args) {
        System.setProperty("datela.run", String.join(" ", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) System.out.println("Falhou: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run under Robolectric: datela.run holds the room code, "microfone", "audio" and the seconds. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {AppAudio.Policies.class, AppAudio.Sinks.class})
    public static final class Run {
        @Test public void run() throws Exception {
            List<String> words = Arrays.asList(System.getProperty("datela.run", "").trim().split("\\s+"));
            String code = words.get(0).isEmpty() ? ROOM : words.get(0), last = words.get(words.size() - 1);
            long seconds = last.matches("\\d+") ? Long.parseLong(last) : 10;
            try (CallServer server = new CallServer(port(), ROOM)) {
                AppAudio.play();
                Phone phone = new Phone();
                System.out.println("Servidor de chamadas: " + origin() + " (sala " + ROOM + ")");
                System.out.println("Tela: " + phone.shown(R.id.status));
                phone.share(code, words.contains("microfone"), words.contains("audio"));
                Viewer viewer = null;
                String status = "", toast = null;
                int read = 0;
                long end = System.nanoTime() + seconds * 1_000_000_000L;
                while (phone.running() && System.nanoTime() < end) {
                    phone.until(0.1, () -> false);
                    String now = phone.shown(R.id.status) + " " + phone.shown(R.id.room);
                    if (!now.equals(status)) System.out.println("Tela: " + (status = now).trim());
                    if (viewer == null && phone.shown(R.id.status).startsWith("Ao vivo")) {
                        viewer = new Viewer(origin(), code, true);
                        System.out.println("Espectador " + viewer.id + " entrou na sala");
                    }
                    for (; viewer != null && read < viewer.received.size(); read += 1) System.out.println("Espectador recebeu: " + viewer.received.get(read));
                    String latest = ShadowToast.getTextOfLatestToast();
                    if (latest != null && !latest.equals(toast)) System.out.println("Aviso: " + (toast = latest));
                }
                if (phone.running()) { System.out.println("Tocando em Parar"); phone.tap(R.id.stop); }
                phone.until(5, () -> !phone.running());
                phone.until(0.6, () -> false);
                System.out.println("Tela: " + phone.shown(R.id.status));
                if (viewer != null) viewer.close();
            }
        }
    }
}
