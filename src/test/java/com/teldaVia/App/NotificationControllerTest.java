/*
 * Tests of the NotificationController plugin. Each call goes through the page bridge, and the test
 * then reads what the app left in three places: the notification shade, the session state
 * SystemMediaSessions recorded, and the shared LiveDataEvent. createNotification runs before every
 * test, so the service is already in the foreground when the method under test is called.
 */
package com.teldaVia.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    /**
     * currentTime and playbackRate are fractional so they can be checked exactly: 12.3 s becomes a
     * session position of 12300 ms, and the speed stays 1.5. The cover is empty.
     */
    private static final String PLAY = "{\"id\":\"7\",\"cover\":\"\",\"title\":\"Song\",\"desc\":\"Singer\","
            + "\"duration\":215.7,\"currentTime\":12.3,\"playbackRate\":1.5}";
    /**
     * TRACK adds a url and a whole-number currentTime. The player pings only need to resolve with
     * it.
     */
    private static final String TRACK = "{\"id\":\"7\",\"cover\":\"c.jpg\",\"url\":\"a.mp3\",\"title\":\"Song\","
            + "\"desc\":\"Singer\",\"duration\":215.7,\"currentTime\":12}";

    private Page page;

    @Before
    public void createNotification() throws Exception {
        page = new Page();
        page.call("NotificationController.createNotification", "{}");
    }

    @Test
    public void createNotificationRunsTheServiceInTheForeground() {
        ShadowService service = shadowOf(page.service.get());
        // The foreground id must equal NOTIFICATION_ID, because Page.notification looks the
        // notification up by that id.
        assertEquals(Page.NOTIFICATION_ID, service.getLastForegroundNotificationId());
        Notification notification = service.getLastForegroundNotification();
        assertEquals("music_demo_channel_id", notification.getChannelId());
        // Five actions, whose order MediaControlTest maps to minus15, previous, play, next and
        // add15.
        assertEquals(5, notification.actions.length);
        // The media session token in the extras is what Page.session uses to build a controller.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    }

    @Test
    public void playShowsTheTrackAndPauseThenAudioPauseShowsPlay() throws Exception {
        page.call("NotificationController.play", PLAY);
        Notification notification = Page.notification();
        assertEquals("Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Singer", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Action 2 shows the pause icon while playing and the play icon after audioPause.
        assertEquals(R.drawable.ic_pause, notification.actions[2].getIcon().getResId());
        assertEquals("Song", page.sessions.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Singer", page.sessions.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(PlaybackState.STATE_PLAYING, page.sessions.state.getState());
        // 12.3 seconds times 1000 gives 12300 ms. The speed comes from playbackRate unchanged.
        assertEquals(12300, page.sessions.state.getPosition());
        assertEquals(1.5f, page.sessions.state.getPlaybackSpeed(), 0f);

        page.call("NotificationController.audioPause", "{}");
        assertEquals(R.drawable.ic_play, Page.notification().actions[2].getIcon().getResId());
        assertEquals(PlaybackState.STATE_PAUSED, page.sessions.state.getState());
    }

    @Test
    public void audioUpdateTimeSetsProgressAndReplacesBadValues() throws Exception {
        page.call("NotificationController.play", PLAY);
        page.call("NotificationController.audioUpdateTime", "{\"duration\":215.7,\"currentTime\":12.75,\"playbackRate\":2}");
        // The notification bar holds whole seconds, cut down rather than rounded: 215.7 gives 215
        // and 12.75 gives 12. The session keeps milliseconds: 12750 for the position and 215700
        // for the duration.
        assertEquals(215, Page.notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(12, Page.notification().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(12750, page.sessions.state.getPosition());
        assertEquals(2f, page.sessions.state.getPlaybackSpeed(), 0f);
        assertEquals(215700, page.sessions.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));

        // Bad values are replaced rather than published. A negative duration and a NaN string
        // become 0, and a zero rate becomes speed 1.
        page.call("NotificationController.audioUpdateTime", "{\"duration\":-5,\"currentTime\":\"NaN\",\"playbackRate\":0}");
        assertEquals(0, Page.notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(0, page.sessions.state.getPosition());
        assertEquals(1f, page.sessions.state.getPlaybackSpeed(), 0f);
        assertEquals(0, page.sessions.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
    }

    @Test
    public void add15AndMinus15SetTheDirection() throws Exception {
        // The progress fields are sent with the calls but not checked; only the direction left in
        // addOrMinus15s is asserted.
        String progress = "{\"duration\":215.7,\"currentTime\":12.3,\"id\":\"7\"}";
        page.call("NotificationController.add15Second", progress);
        assertEquals("add", MyApplication.getInstance().getLiveDataEvent().addOrMinus15s.getValue());
        page.call("NotificationController.minus15Second", progress);
        assertEquals("minus", MyApplication.getInstance().getLiveDataEvent().addOrMinus15s.getValue());
    }

    @Test
    public void stopEndsTheService() throws Exception {
        // stop clears the notification from the shade, releases the session and removes every
        // changeDramaEvent observer.
        page.call("NotificationController.stop", "{}");
        assertNull(Page.notification());
        assertTrue(page.sessions.destroyed);
        assertFalse(MyApplication.getInstance().getLiveDataEvent().changeDramaEvent.hasObservers());
    }

    @Test
    public void shutdownEndsTheService() throws Exception {
        // SHUTDOWN reaches the service as a start intent. drain delivers it through onStartCommand
        // and then destroys the service once it has stopped itself.
        page.activity.startService(new Intent(page.activity, NotificationService.class).setAction(NotificationService.SHUTDOWN));
        page.drain();
        assertNull(Page.notification());
        assertTrue(page.sessions.destroyed);
    }

    @Test
    public void playerPingsResolve() throws Exception {
        // Each ping is only checked to resolve successfully.
        for (String ping : new String[] {"onPlayCanplay", "pause", "prvePlay", "audioPlay", "endPlay", "nextPlay"}) {
            List<JSONObject> replies = page.call("NotificationController." + ping, TRACK);
            assertTrue(ping, replies.get(0).getBoolean("success"));
        }
    }
}
