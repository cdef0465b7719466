/*
 * Owns one MediaSessionCompat. It publishes playback state and metadata to the system and turns
 * transport controls into JS commands through MediaControlBridge. The constructor creates and
 * activates the session, and callbacks are delivered on the supplied Handler. Metadata is kept in
 * a field so duration and artwork updates build on the last full metadata. release must be the
 * last call, since every other method uses mMediaSession.
 */
package com.teldaVia.App;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.session.MediaButtonReceiver;

/**
 * 媒体会话管理器，用于处理媒体播放相关功能，包括播放状态、元数据和媒体控制。
 */
public class MediaSessionManager {
    private static final String TAG = "MediaSessionManager";
    /**
     * Actions advertised to controllers; ACTION_SEEK_TO is what lets the system show a seek bar
     * and deliver onSeekTo.
     */
    private static final long MEDIA_SESSION_ACTIONS = PlaybackStateCompat.ACTION_PLAY |
            PlaybackStateCompat.ACTION_PAUSE |
            PlaybackStateCompat.ACTION_PLAY_PAUSE |
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
            PlaybackStateCompat.ACTION_STOP |
            PlaybackStateCompat.ACTION_SEEK_TO;

    private final Context context;
    private MediaSessionCompat mMediaSession;
    /**
     * Starts empty so updateDuration or updateArtwork called before updateMetadata still have
     * metadata to copy.
     */
    private MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
    private Handler mHandler;

    public MediaSessionManager(Context context, Handler handler) {
        this.context = context;
        this.mHandler = handler;

        setupMediaSession();
    }

    private void setupMediaSession() {
        mMediaSession = new MediaSessionCompat(context, TAG);

        mMediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                        MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        );

        // The callback is set before activation so commands that arrive right after setActive
        // reach it.
        mMediaSession.setCallback(callback, mHandler);
        mMediaSession.setActive(true);
    }

    /**
     * 更新后台播放状态。
     *
     * @param isPlaying 播放或暂停状态。
     * @param position 播放进度（毫秒）。
     * @param speedFactor 播放速度。
     */
    public void updatePlaybackState(boolean isPlaying, long position, float speedFactor) {
        int state = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

        PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder()
                .setActions(MEDIA_SESSION_ACTIONS)
                .setState(state, position, isPlaying ? speedFactor : 0)
                .build();

        mMediaSession.setPlaybackState(playbackStateCompat);
    }

    /**
     * 设置后台媒体的元数据信息。
     *
     * @param mediaTitle 媒体标题。
     * @param mediaArtist 艺术家或频道。
     * @param mediaDuration 媒体时长（毫秒）。
     */
    public void updateMetadata(String mediaTitle, String mediaArtist, long mediaDuration) {
        // Builds fresh metadata, which drops any artwork set earlier, so updateArtwork must be
        // called again afterwards; a negative duration is clamped to 0.
        metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mediaArtist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Math.max(0L, mediaDuration)) // 设置媒体时长
                .build();

        mMediaSession.setMetadata(metadata);
    }

    /**
     * 更新当前媒体的真实时长。
     */
    public void updateDuration(long durationMs) {
        // Copying the current metadata keeps title, artist and artwork, and only the duration key
        // is replaced.
        metadata = new MediaMetadataCompat.Builder(metadata)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Math.max(0L, durationMs))
                .build();
        mMediaSession.setMetadata(metadata);
    }

    /**
     * 更新当前媒体的封面 Bitmap。
     */
    public void updateArtwork(Bitmap bitmap) {
        // Copying keeps title, artist and duration while the album art key is replaced.
        metadata = new MediaMetadataCompat.Builder(metadata)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                .build();
        mMediaSession.setMetadata(metadata);
    }

    /**
     * 获取MediaSessionCompat令牌。
     *
     * @return mediaSessionCompat令牌。
     */
    public MediaSessionCompat.Token getSessionToken() {
        return mMediaSession.getSessionToken();
    }

    /**
     * 把媒体按键 Intent（如通知被划掉时的 STOP）交给媒体会话。
     */
    public void handleMediaButtonIntent(Intent intent) {
        // MediaButtonReceiver reads the KeyEvent in the intent and dispatches it to the session
        // callback, so KEYCODE_MEDIA_STOP reaches onStop.
        MediaButtonReceiver.handleIntent(mMediaSession, intent);
    }

    /**
     * 释放媒体会话。
     */
    public void release() {
        // The callback is cleared first so no command reaches JS while the session shuts down.
        mMediaSession.setCallback(null);
        mMediaSession.setActive(false);
        mMediaSession.release();
    }

    private MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            // The default implementation maps media key events onto onPlay, onPause, onSkipToNext
            // and the other callbacks below.
            return super.onMediaButtonEvent(mediaButtonIntent);
        }

        @Override
        public void onPlay() {
            MediaControlBridge.emitFromMediaSession("play");
        }

        @Override
        public void onPause() {
            MediaControlBridge.emitFromMediaSession("pause");
        }

        @Override
        public void onSkipToNext() {
            MediaControlBridge.emitFromMediaSession("next");
        }

        @Override
        public void onSkipToPrevious() {
            MediaControlBridge.emitFromMediaSession("previous");
        }

        @Override
        public void onStop() {
            // Stop is sent to JS as "pause", so stopping through the session pauses playback
            // instead of issuing a separate stop command.
            MediaControlBridge.emitFromMediaSession("pause");
        }

        @Override
        public void onSeekTo(long pos) {
            // pos is in milliseconds; the bridge clamps it and converts it to seconds.
            MediaControlBridge.seekFromMediaSession(pos);
        }
    };
}
