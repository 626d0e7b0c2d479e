/*
 * Stand-in for the phone's audio policy service, which Robolectric lacks: playback capture gets its
 * policy registered (0, accepted) and a plain AudioRecord at the mix's rate and encoding, mono. play()
 * has every AudioRecord read 640-byte chunks (20 ms at 16 kHz) of a rising byte count, as media playing.
 * Without these shadows Android's refusal runs instead.
 */
package br.com.garlevia.datela.host;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiopolicy.AudioMix;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

public final class AppAudio {
    @Implements(AudioManager.class)
    public static class Policies extends ShadowAudioManager {
        @Implementation protected static int registerAudioPolicyStatic(AudioPolicy policy) { return 0; }
    }

    @Implements(AudioPolicy.class)
    public static class Sinks {
        @Implementation protected AudioRecord createAudioRecordSink(AudioMix mix) {
            AudioFormat format = mix.getFormat();
            return new AudioRecord(MediaRecorder.AudioSource.DEFAULT, format.getSampleRate(), AudioFormat.CHANNEL_IN_MONO, format.getEncoding(), 4096);
        }
    }

    public static void play() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private byte next;
            @Override public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException stopped) { return 0; }
                for (int index = 0; index < size; index += 1) audio[offset + index] = next++;
                return size;
            }
        });
    }
}
