/*
 * The launcher screen: the room code, the microphone and app-audio options and the share button.
 * Share asks for RECORD_AUDIO first when an audio option is ticked, then for the screen-capture
 * consent, whose result starts ShareService. While shown, it reads ShareService's static state every
 * half second, and its mute and stop buttons send the service the MUTE and STOP actions.
 */
package br.com.garlevia.datela;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public final class ShareActivity extends Activity {
    private static final int AUDIO = 1, CONSENT = 2;
    private final Handler main = new Handler(Looper.getMainLooper());
    private EditText code;
    private CheckBox microphone, appAudio;
    private TextView status, room;
    private Button mute, stop;
    private final Runnable refresh = new Runnable() {
        @Override public void run() { show(); main.postDelayed(this, 500); }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.share);
        code = findViewById(R.id.code);
        microphone = findViewById(R.id.microphone);
        appAudio = findViewById(R.id.appAudio);
        status = findViewById(R.id.status);
        room = findViewById(R.id.room);
        mute = findViewById(R.id.mute);
        stop = findViewById(R.id.stop);
        findViewById(R.id.share).setOnClickListener(view -> share());
        mute.setOnClickListener(view -> startService(new Intent(this, ShareService.class).setAction("MUTE")));
        stop.setOnClickListener(view -> startService(new Intent(this, ShareService.class).setAction("STOP")));
    }

    @Override protected void onResume() { super.onResume(); main.post(refresh); }

    @Override protected void onPause() { main.removeCallbacks(refresh); super.onPause(); }

    private void show() {
        String current = ShareService.room;
        status.setText(ShareService.message.isEmpty() ? "Digite o código da sala e toque em compartilhar." : ShareService.message);
        room.setText(current == null ? "" : "Sala " + current + (ShareService.hasAppAudio ? " • com áudio dos aplicativos" : ""));
        mute.setVisibility(current != null && ShareService.hasMic ? View.VISIBLE : View.GONE);
        mute.setText(ShareService.muted ? "Ligar o microfone" : "Silenciar o microfone");
        stop.setVisibility(current == null ? View.GONE : View.VISIBLE);
    }

    /** The service checks RECORD_AUDIO itself, so a refusal only leaves the audio out. */
    private void share() {
        if ((microphone.isChecked() || appAudio.isChecked())
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, AUDIO);
        else consent();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request == AUDIO) consent();
    }

    private void consent() {
        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), CONSENT);
    }

    @Override protected void onActivityResult(int request, int result, Intent grant) {
        if (request != CONSENT || result != RESULT_OK || grant == null) return;
        startForegroundService(new Intent(this, ShareService.class).putExtra("room", code.getText().toString().trim())
                .putExtra("grant", grant).putExtra("microphone", microphone.isChecked())
                .putExtra("internalAudio", appAudio.isChecked()));
    }
}
