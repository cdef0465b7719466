/*
 * Keeps a media playback notification and media session in step with app-wide LiveData events, and
 * turns taps on its buttons into playback commands. onCreate builds the handler and session,
 * registers a broadcast receiver, builds the notification and goes foreground, then observes track
 * changes, play/pause changes and time updates. Each observer edits one shared builder, rebuilds
 * it and reposts under a single id, then pushes the same state to the session. Button taps arrive
 * either as service starts in onStartCommand or as broadcasts to the inner receiver. Both paths
 * meet in handleCommandIntent, which only emits commands through MediaControlBridge and leaves
 * playback to its listeners. onDestroy removes the observers, unregisters the receiver, releases
 * the session and removes the notification.
 */
package com.teldaVia.App;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Observer;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class NotificationService extends Service {

    // 是否正在播放
    private boolean isMusicPlaying = false;
    // 是否正在前台运行
    private boolean isRunningForeground = false;
    // 当前正在播放的歌曲
    private DramaBean mPlayingMusic;

    /**
     * One builder is reused by every update: initNotify fills it, and the observers change title,
     * progress, icons and action slot 2 in place before each rebuild, so it must exist before any
     * observer fires.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Holds the last built notification; promoteToForeground and every notify call post whatever
     * is stored here.
     */
    private Notification mNotification;

    // 通知发布时间
    private long mNotificationPostTime = 0;

    /**
     * Resource Glide shows when a cover load fails.
     */
    private int defaultCover = R.drawable.default_cover_place;

    /**
     * Kept as a field so onDestroy unregisters the same instance that initReceiver registered.
     */
    private ServiceReceiver mServiceReceiver;
    private IntentFilter intentFilter;

    /**
     * SHUTDOWN is acted on only in onStartCommand; when it arrives as a broadcast, the receiver
     * passes it to handleCommandIntent, where no branch matches it.
     */
    public static final String SHUTDOWN = "com.demo.music_lake.shutdown";

    public static final String META_CHANGED = "com.demo.music_lake.metachanged";

    public static final String PLAY_STATE_CHANGED = "com.demo.music_lake.play_state";

    public static final String ACTION_SERVICE = "com.demo.music_lake.service";

    // 用于区分按键操作的命令
    public static final String SERVICE_CMD = "cmd_service";
    /**
     * Extra key for the command name, read only when the action is SERVICE_CMD or ACTION_SERVICE.
     */
    public static final String CMD_NAME = "name";
    public static final String CMD_PREVIOUS = "previous";
    public static final String CMD_TOGGLE_PAUSE = "toggle_pause";
    public static final String CMD_NEXT = "next";
    public static final String CMD_MINUS15 = "minus15";
    public static final String CMD_ADD15 = "add15";

    public static final String ACTION_IS_WIDGET = "ACTION_IS_WIDGET";

    // 通知栏按钮广播
    public static final String ACTION_NEXT = "com.demo.music_lake.notify.next";
    public static final String ACTION_PREV = "com.demo.music_lake.notify.prev";
    public static final String ACTION_PLAY_PAUSE = "com.demo.music_lake.notify.play_state";
    public static final String ACTION_MINUS15S = "com.demo.music_lake.MINUS15S";
    public static final String ACTION_ADD15S = "com.demo.music_lake.ADD15S";
    public static final String ACTION_CLOSE = "com.demo.music_lake.notify.close";

    private NotificationManager mNotificationManager;

    /**
     * startForeground, notify and cancel all use this one id, so each rebuild replaces the same
     * entry rather than adding another.
     */
    private final int NOTIFICATION_ID = 293;

    private Handler mMainHandler;
    private MediaSessionManager mediaSessionManager;
    /**
     * Playback position in milliseconds, sent to the session with each playback state; reset to 0
     * on every track change.
     */
    private long mPlaybackPositionMs = 0;
    private long mDurationMs = 0;

    /**
     * On each track change, stores the track, sends title and description to the session with
     * duration 0 until time updates supply one, then refreshes with metaChanged true so the cover
     * and texts reload.
     */
    private final Observer<DramaBean> mDramaObserver = music-> {
        Log.e("=====","onChanged: "+music.getTitle());
        // 切歌时重置进度，避免上一首的进度覆盖到新歌曲
        mPlayingMusic = music;
        mPlaybackPositionMs = 0;
        mDurationMs = 0;
        mediaSessionManager.updateMetadata(music.getTitle(),music.getDesc(), 0L);
        updateNotification(true);
    };
    private final Observer<TimeBean> mUpdateTimeObserver = bean-> {
        updateNotificationProgress(bean);
    };
    /**
     * Speed from the latest TimeBean, 1.0 until one arrives; sent with every playback state
     * update.
     */
    private float mPlaybackRate = 1.0f;
    /**
     * The flag is stored first so updateNotification picks the matching button icon and session
     * state.
     */
    private final Observer<Boolean> mPlayObserver = playing-> {
        isMusicPlaying = playing;

        //refresh notify
        updateNotification(true);
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // config must run before initNotify, which reads the session token. The observers are
        // added last because observeForever can deliver a held value at once, and their handlers
        // need the builder and manager that initNotify sets up.
        config();

        initReceiver();

        initNotify();

        MyApplication.getInstance().getLiveDataEvent().changeDramaEvent.observeForever(mDramaObserver);
        MyApplication.getInstance().getLiveDataEvent().playOrPauseEvent.observeForever(mPlayObserver);
        MyApplication.getInstance().getLiveDataEvent().updateTimeEvent.observeForever(mUpdateTimeObserver);
    }

    private void config() {
        mMainHandler = new Handler(Looper.getMainLooper());
        mediaSessionManager = new MediaSessionManager(this, mMainHandler);
    }

    /**
     * 注册通知栏广播
     */
    private void initReceiver() {
        intentFilter = new IntentFilter(ACTION_SERVICE);
        mServiceReceiver = new ServiceReceiver();
        intentFilter.addAction(ACTION_NEXT);
        intentFilter.addAction(ACTION_PREV);
        // The minus/add 15 and close actions are not in this filter; those taps reach the service
        // only as start intents through onStartCommand.
        intentFilter.addAction(META_CHANGED);
        intentFilter.addAction(SHUTDOWN);
        intentFilter.addAction(ACTION_PLAY_PAUSE);
        // Below Android 13 the two-argument call is used; from 13 on, the flagged overload marks
        // the receiver not exported, so only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mServiceReceiver, intentFilter);
        } else {
            NotificationApi.registerReceiver(this, mServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * 初始化通知栏配置
     */
    private void initNotify() {
        // Must be set before initChannelId runs below, because that method creates the channel
        // through this manager.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String artist = TextUtils.isEmpty("") ? "" : " - ";
        int playButton = isMusicPlaying ? R.drawable.ic_pause : R.drawable.ic_play;
        String playButtonDesc = isMusicPlaying ? "暂停" : "播放";

        // 当打开通知栏显示的activity
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("notification");

        PendingIntent pendIntent;
        // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is used
        // there and FLAG_UPDATE_CURRENT on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (mNotificationPostTime == 0) {
            mNotificationPostTime = System.currentTimeMillis();
        }

        mNotificationBuilder = new NotificationCompat.Builder(this, initChannelId());
        mNotificationBuilder.setSmallIcon(R.drawable.ic_music);
        mNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // 设置通知栏的点击行为
        mNotificationBuilder.setContentIntent(pendIntent);

        mNotificationBuilder.setContentTitle("");
        mNotificationBuilder.setContentText(artist);
        // Placeholder progress of 20 out of 100 until the first TimeBean replaces it in
        // updateNotificationProgress.
        mNotificationBuilder.setProgress(100, 20, false);
        mNotificationBuilder.setWhen(mNotificationPostTime);
        // Order matters: index 0 is minus 15, 1 previous, 2 play/pause, 3 next, 4 plus 15;
        // updateNotification replaces index 2, and the compact view below shows 1, 2 and 3.
        mNotificationBuilder.addAction(R.drawable.ic_minus15, "减15秒", retrievePlaybackAction(ACTION_MINUS15S));
        mNotificationBuilder.addAction(R.drawable.ic_skip_previous, "上一首", retrievePlaybackAction(ACTION_PREV));
        mNotificationBuilder.addAction(playButton, playButtonDesc, retrievePlaybackAction(ACTION_PLAY_PAUSE));
        mNotificationBuilder.addAction(R.drawable.ic_skip_next, "下一首", retrievePlaybackAction(ACTION_NEXT));
        mNotificationBuilder.addAction(R.drawable.ic_add15, "加15秒", retrievePlaybackAction(ACTION_ADD15S));
        // Dismissing the notification sends a media-button STOP through MediaButtonReceiver, which
        // reaches onStartCommand.
        mNotificationBuilder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));
        // 不显示时间
        mNotificationBuilder.setShowWhen(false);
        // Set before promoteToForeground runs, so later updates still post with notify even when
        // startForeground throws.
        isRunningForeground = true;
        // 设置为通知可见
        mNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        MediaStyle mediaStyle = new MediaStyle();
        // Links the notification's media style to the session, so system media controls read that
        // session's state.
        mediaStyle.setMediaSession(mediaSessionManager.getSessionToken());
        mediaStyle.setShowActionsInCompactView(1,2,3);
        mNotificationBuilder.setStyle(mediaStyle);

        // 后台加载封面，回调中更新通知
        Glide.with(this)
                .asBitmap()
                .load("")
                .error(defaultCover)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        // Runs after initNotify has returned and rebuilds from the shared builder,
                        // so it also carries any track or progress that the observers have set
                        // meanwhile.
                        mNotificationBuilder.setLargeIcon(resource);
                        mNotification = mNotificationBuilder.build();

                        // 发送通知
                        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                    }
                });
        // Built at once so promoteToForeground has a notification before the cover callback fires.
        mNotification = mNotificationBuilder.build();

        promoteToForeground();
    }

    private void promoteToForeground() {
        // Builds on demand if nothing is built yet, and returns without action when there is no
        // builder either.
        if (mNotification == null && mNotificationBuilder != null) {
            mNotification = mNotificationBuilder.build();
        }
        if (mNotification == null) {
            return;
        }

        try {
            // From Android 10 the foreground service type is passed explicitly as media playback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NotificationApi.startForegroundWithType(this, NOTIFICATION_ID, mNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, mNotification);
            }
            isRunningForeground = true;
        } catch (Exception e) {
            Log.e("NotificationService", "startForeground failed", e);
            // If startForeground throws, the notification is still posted as an ordinary one so
            // the controls stay visible.
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * 初始化ChannelId
     *
     * @return channelId
     */
    private String initChannelId() {
        // On Android 8 and later the channel is created on each call; below 8 the same id is
        // returned and the builder does not use a channel.
        String channelId = "music_demo_channel_id";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Demo";

            // Low importance posts the notification without sound; lights and vibration are also
            // turned off below.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = NotificationApi.createChannel(channelId, channelName, importance);

            notificationChannel.setDescription("通知栏播放控制");
            //LED灯
            notificationChannel.enableLights(false);
            //震动
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }

    /**
     * 更新通知栏状态
     */
    private void updateNotification(boolean metaChanged) {

        // Cover and texts reload only when metaChanged is true and a track is known; the play
        // observer also passes true, so a play/pause toggle reloads the cover as well.
        if (metaChanged && (mPlayingMusic != null)) {
            // Captured so the cover callback can tell, by reference, whether the track changed
            // while the cover was loading.
            DramaBean music = mPlayingMusic;
            Glide.with(this)
                    .asBitmap()
                    .load(mPlayingMusic.getCover())
                    .error(defaultCover)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // A cover that arrives after the track changed again is not shown.
                            if (music != mPlayingMusic) {
                                return;
                            }
                            mNotificationBuilder.setLargeIcon(resource);
                            mediaSessionManager.updateArtwork(resource);
                            mNotification = mNotificationBuilder.build();
                            // 发送通知
                            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });

            // Texts are set at once and posted by the build below; the cover follows later in its
            // own notify.
            mNotificationBuilder.setContentTitle(mPlayingMusic.getTitle());
            mNotificationBuilder.setContentText(mPlayingMusic.getDesc());
            mNotificationBuilder.setTicker(mPlayingMusic.getTitle() + "-" + mPlayingMusic.getDesc());
            mNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        }

        // Slot 2 holds the play/pause action added third in initNotify; it is replaced with a new
        // action that has an empty title, and both branches keep the same PendingIntent.
        if (isMusicPlaying) {
            // 修改播放按钮
            mNotificationBuilder.mActions.set(2, new NotificationCompat.Action(R.drawable.ic_pause, "",
                    retrievePlaybackAction(ACTION_PLAY_PAUSE)));
        } else {
            // 修改暂停按钮
            mNotificationBuilder.mActions.set(2, new NotificationCompat.Action(R.drawable.ic_play, "",
                    retrievePlaybackAction(ACTION_PLAY_PAUSE)));
        }

        mNotification = mNotificationBuilder.build();

        // Runs on every update, so a service whose earlier startForeground threw tries again here.
        promoteToForeground();
        //发送通知
        if (isRunningForeground) {
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }

        // The session gets the same play flag, together with the last known position and speed.
        mediaSessionManager.updatePlaybackState(isMusicPlaying, mPlaybackPositionMs, mPlaybackRate);
    }

    /**
     * 更新进度
     */
    private void updateNotificationProgress(TimeBean bean){

        // The progress bar takes ints, so values are truncated: duration 245.7 and current 12.3
        // show as 12 of 245, while the session receives 12300 ms and 245700 ms.
        mNotificationBuilder.setProgress((int)(bean.getDuration()), (int)(bean.getCurrentTime()), false);
        mPlaybackPositionMs = (long) (bean.getCurrentTime() * 1000.0);
        mPlaybackRate = bean.getPlaybackRate();
        long newDuration = (long) (bean.getDuration() * 1000.0);
        // Duration goes to the session only when it changes; mDurationMs is 0 after a track
        // change, so the first tick with a nonzero duration always sends it.
        if (newDuration != mDurationMs) {
            mDurationMs = newDuration;
            mediaSessionManager.updateDuration(mDurationMs);
        }
        mNotification = mNotificationBuilder.build();
        // After cancelNotification clears the flag, progress ticks no longer repost the
        // notification.
        if (isRunningForeground) {
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
        mediaSessionManager.updatePlaybackState(isMusicPlaying, mPlaybackPositionMs, mPlaybackRate);
    }
    /**
     * 设置通知栏点击事件
     *
     * @param action 点击事件
     * @return 待定intent
     */
    private PendingIntent retrievePlaybackAction(String action) {
        // Each button gets an explicit intent to this service. Request code 0 is shared, but the
        // actions differ, so one button's PendingIntent never replaces another's.
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(this, NotificationService.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private void cancelNotification() {
        // Drops foreground status and the notification, then clears the flag so progress ticks
        // stop reposting it.
        stopForeground(true);
        mNotificationManager.cancel(NOTIFICATION_ID);
        isRunningForeground = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // observeForever observers are never removed automatically, so each one is removed here to
        // stop events reaching a destroyed service.
        MyApplication.getInstance().getLiveDataEvent().changeDramaEvent.removeObserver(mDramaObserver);
        MyApplication.getInstance().getLiveDataEvent().playOrPauseEvent.removeObserver(mPlayObserver);
        MyApplication.getInstance().getLiveDataEvent().updateTimeEvent.removeObserver(mUpdateTimeObserver);

        unregisterReceiver(mServiceReceiver);

        mediaSessionManager.release();

        cancelNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotes on every start, before the intent is read, including the null intent that a
        // sticky restart delivers.
        promoteToForeground();
        if (intent != null) {
            // MediaButtonReceiver forwards media buttons here, such as the STOP sent on dismissal.
            mediaSessionManager.handleMediaButtonIntent(intent);
            String action = intent.getAction();
            // SHUTDOWN stops the service without a sticky restart; every other start returns
            // START_STICKY so the system recreates the service after killing it.
            if (SHUTDOWN.equals(action)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            handleCommandIntent(intent);
        }
        return START_STICKY;
    }

    private void handleCommandIntent(Intent intent) {
        String action = intent.getAction();
        // The command extra is read only for SERVICE_CMD and the receiver's ACTION_SERVICE; other
        // actions match by action alone.
        String command = SERVICE_CMD.equals(action) || ACTION_SERVICE.equals(action)
                ? intent.getStringExtra(CMD_NAME) : null;
        // 根据按钮的不同来执行不同的命令
        if (ACTION_NEXT.equals(action) || CMD_NEXT.equals(command)) {
            Log.e("=====","下一首");
            MediaControlBridge.emitFromNotification(CMD_NEXT);
        } else if (ACTION_PREV.equals(action) || CMD_PREVIOUS.equals(command)) {
            Log.e("=====","上一首");
            MediaControlBridge.emitFromNotification(CMD_PREVIOUS);
        } else if (CMD_TOGGLE_PAUSE.equals(command) || PLAY_STATE_CHANGED.equals(action) || ACTION_PLAY_PAUSE.equals(action)) {
            // Chooses pause or play from the last value of playOrPauseEvent, not from the player
            // itself.
            if (isMusicPlaying) {
                MediaControlBridge.emitFromNotification("pause");
            } else {
                MediaControlBridge.emitFromNotification("play");
            }
        } else if(ACTION_CLOSE.equals(action)){
            // Pauses, removes the notification, stops the service and then ends the whole process.
            Log.e("=====","关闭");
            MediaControlBridge.emitFromNotification("pause");
            cancelNotification();
            stopSelf();
            System.exit(0);
        }else if(ACTION_MINUS15S.equals(action) || CMD_MINUS15.equals(command)){
            Log.e("=====","后退15S");
            MediaControlBridge.emitFromNotification(CMD_MINUS15);
        }else if(ACTION_ADD15S.equals(action) || CMD_ADD15.equals(command)){
            Log.e("=====","前进15S");
            MediaControlBridge.emitFromNotification(CMD_ADD15);
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * 接收通知栏广播
     */
    private class ServiceReceiver extends BroadcastReceiver {
        /**
         * Intents marked as widget clicks are ignored; all others get the same handling as service
         * start intents.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // 用于小部件的识别，判断是否是点击了小部件
            if (!intent.getBooleanExtra(ACTION_IS_WIDGET, false)) {
                handleCommandIntent(intent);
            }
        }
    }
}
