/*
 * Page installs one instance as MediaSessionManager's service, so each session the app creates
 * talks to it. createSession keeps that session's callback and returns a session whose publish
 * calls record into the fields tests read. The shared controller turns each transport command into
 * a call on that callback, so commands work only after a session has been created.
 */
package com.teldaVia.App;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;

/**
 * The system's media session service, which Robolectric lacks: it keeps what the app's session
 * publishes and hands a controller's commands (lock screen, headset, media buttons) to the
 * session's callback, as the system server does on a device.
 */
final class SystemMediaSessions extends ISessionManager.Default {
    /**
     * Transport commands report this package as their sender; sendMediaButton passes on the
     * caller's package instead.
     */
    private static final String SYSTEM_UI = "com.android.systemui";

    /**
     * The latest values the app published, null until its first publish. Each publish replaces the
     * previous value.
     */
    MediaMetadata metadata;
    PlaybackState state;
    /**
     * Set once the app destroys its session and never cleared here.
     */
    boolean destroyed;
    /**
     * The callback of the most recently created session.
     */
    private ISessionCallback callback;

    /**
     * One controller is shared by every session; it always forwards to the current callback.
     */
    private final ISessionController controller = new ISessionController.Default() {
        @Override
        public boolean sendMediaButton(String packageName, KeyEvent keyEvent) throws RemoteException {
            // A media button is delivered as an ACTION_MEDIA_BUTTON intent carrying the key event,
            // the form in which a session callback receives key presses.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            callback.onMediaButton(packageName, 0, 0, intent, 0, null);
            return true;
        }

        @Override
        public void play(String packageName) throws RemoteException {
            callback.onPlay(SYSTEM_UI, 0, 0);
        }

        @Override
        public void pause(String packageName) throws RemoteException {
            callback.onPause(SYSTEM_UI, 0, 0);
        }

        @Override
        public void stop(String packageName) throws RemoteException {
            callback.onStop(SYSTEM_UI, 0, 0);
        }

        @Override
        public void next(String packageName) throws RemoteException {
            callback.onNext(SYSTEM_UI, 0, 0);
        }

        @Override
        public void previous(String packageName) throws RemoteException {
            callback.onPrevious(SYSTEM_UI, 0, 0);
        }

        @Override
        public void seekTo(String packageName, long position) throws RemoteException {
            callback.onSeekTo(SYSTEM_UI, 0, 0, position);
        }
    };

    @Override
    public ISession createSession(String packageName, ISessionCallback sessionCallback, String tag,
                                  Bundle sessionInfo, int userId) {
        // A later session replaces the earlier one's callback, so commands go to the newest
        // session.
        callback = sessionCallback;
        return new ISession.Default() {
            @Override
            public ISessionController getController() {
                return controller;
            }

            @Override
            public void setMetadata(MediaMetadata published, long duration, String description) {
                // The duration and description arguments are not kept; tests read the duration
                // from the metadata instead.
                metadata = published;
            }

            @Override
            public void setPlaybackState(PlaybackState published) {
                state = published;
            }

            @Override
            public void destroySession() {
                // Only records the release; commands sent afterwards still reach the stored
                // callback.
                destroyed = true;
            }
        };
    }
}
