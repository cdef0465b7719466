/*
 * Each test starts from a Page whose music-control-event listener is registered and whose
 * notification service is running. It then fires one source of commands. Page.emitted, applied to
 * a drain, yields the emitEvent names that reached the listener, in order. An empty list means the
 * page got nothing.
 */
package com.teldaVia.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Media commands from the notification, the service's receiver and the media session reach the page. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {
    /**
     * A fresh Page for each test, built in startWithListener.
     */
    private Page page;

    @Before
    public void startWithListener() throws Exception {
        page = new Page();
        page.listen();
        // createNotification starts NotificationService, and the drain inside call runs it. The
        // notification and its media session therefore exist before any test sends to them.
        page.call("NotificationController.createNotification", "{}");
    }

    @Test
    public void statusEventReachesTheListenerAndIsCleared() throws Exception {
        JSObject payload = new JSObject();
        payload.put("emitEvent", "next");
        // The value is set directly rather than through a plugin call, so this checks only the
        // observer's forwarding.
        MyApplication.getInstance().getLiveDataEvent().sendH5StatusEvent.setValue(payload);
        assertEquals(Arrays.asList("next"), Page.emitted(page.drain()));
        // The observer clears the value once it has delivered it, so a later observer is not
        // handed the same status again.
        assertNull(MyApplication.getInstance().getLiveDataEvent().sendH5StatusEvent.getValue());
    }

    @Test
    public void notificationButtonsReachThePage() throws Exception {
        // On a fresh notification, buttons 0 to 4 map in order to these events. Index 2 is the
        // play/pause toggle.
        String[] events = {"minus15", "previous", "play", "next", "add15"};
        for (int button = 0; button < events.length; button++) {
            Page.notification().actions[button].actionIntent.send();
            assertEquals(Arrays.asList(events[button]), Page.emitted(page.drain()));
        }
        // After play, the toggle's intent carries pause instead, so the same index 2 now emits
        // pause.
        page.call("NotificationController.play", "{\"title\":\"Song\",\"desc\":\"Singer\"}");
        Page.notification().actions[2].actionIntent.send();
        assertEquals(Arrays.asList("pause"), Page.emitted(page.drain()));
    }

    @Test
    public void receiverTakesCommandsButNotWidgetIntents() throws Exception {
        // A broadcast with ACTION_SERVICE forwards its CMD_NAME extra as the event.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(NotificationService.ACTION_SERVICE).putExtra(NotificationService.CMD_NAME, "next"));
        assertEquals(Arrays.asList("next"), Page.emitted(page.drain()));
        // An ACTION_PREV broadcast flagged with ACTION_IS_WIDGET emits nothing, which shows up as
        // the empty list.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NotificationService.ACTION_PREV)
                .putExtra(NotificationService.ACTION_IS_WIDGET, true));
        assertEquals(Arrays.asList(), Page.emitted(page.drain()));
    }

    @Test
    public void sessionCommandsReachThePageAndDuplicatesAreDropped() throws Exception {
        MediaControllerCompat.TransportControls controls = Page.session().getTransportControls();
        controls.play();
        controls.pause();
        controls.skipToNext();
        controls.skipToPrevious();
        // stop is reported to the page as pause, so pause appears twice in the expected list.
        controls.stop();
        // seekTo takes milliseconds while the event's position is in seconds, so 61500 becomes
        // 61.5.
        controls.seekTo(61500);
        List<JSONObject> messages = page.drain();
        assertEquals(Arrays.asList("play", "pause", "next", "previous", "pause", "seek"), Page.emitted(messages));
        assertEquals(61.5, messages.get(5).getJSONObject("data").getDouble("position"), 0);

        // A notification next sent right after a session next is dropped as a duplicate, even
        // though it comes from a different source.
        controls.skipToNext();
        Page.notification().actions[3].actionIntent.send();
        assertEquals(Arrays.asList("next"), Page.emitted(page.drain()));
        // After the clock moves 400 ms, the same button gets through again. The window for
        // duplicates is therefore longer than zero and no longer than 400 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        Page.notification().actions[3].actionIntent.send();
        assertEquals(Arrays.asList("next"), Page.emitted(page.drain()));
    }

    @Test
    public void dismissingTheNotificationPauses() throws Exception {
        page.call("NotificationController.play", "{\"title\":\"Song\",\"desc\":\"Singer\"}");
        // The deleteIntent fires when the notification is swiped away. While a track is playing,
        // that emits pause.
        Page.notification().deleteIntent.send();
        assertEquals(Arrays.asList("pause"), Page.emitted(page.drain()));
    }
}
