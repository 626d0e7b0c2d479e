/*
 * Stand-in for the phone's screen-capture consent (Robolectric has no media projection service): a
 * granted projection token. grant() is the result intent the consent screen hands back, from which
 * MediaProjectionManager.getMediaProjection makes a real MediaProjection. revoke(), resize() and
 * visibility() are what the system tells a running projection: the user ended it, the captured
 * content changed size, or it was hidden or shown again.
 */
package br.com.garlevia.datela.host;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Consent extends IMediaProjection.Stub {
    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    public Intent grant() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this);
        return new Intent().putExtras(extras);
    }

    public void revoke() throws RemoteException { stop(); }

    public void resize(int width, int height) throws RemoteException {
        for (IMediaProjectionCallback callback : callbacks) callback.onCapturedContentResize(width, height);
    }

    public void visibility(boolean visible) throws RemoteException {
        for (IMediaProjectionCallback callback : callbacks) callback.onCapturedContentVisibilityChanged(visible);
    }

    @Override public void start(IMediaProjectionCallback callback) { callbacks.add(callback); }
    @Override public void stop() throws RemoteException {
        if (!running) return;
        running = false;
        for (IMediaProjectionCallback callback : callbacks) callback.onStop();
    }
    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
    @Override public void setTaskId(int task) {}
    @Override public boolean isValid() { return running; }
    @Override public void notifyVirtualDisplayCreated(int display) {}
}
