/*
 * Reads the calls file one line at a time and performs each line as a notification tap, a
 * dismissal, a broadcast, a session command or a plugin call. After each line it prints the
 * replies, the listener's events and a snapshot of the notification and the session. Every line
 * runs against the same Page, so the service, the track and the playing state carry over from one
 * line to the next.
 */
package com.teldaVia.App;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.support.v4.media.session.MediaControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app under Robolectric as Android starts it, with the page's listener for
 * "music-control-event", then does what each line of the file -Dcalls=FILE says (the format is
 * in README.md) and prints what came back. Not a test: the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Page page = new Page();
        page.listen();
        // The calls property must name a readable file; when it is unset, Paths.get receives null
        // and throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits off the first word and leaves the rest untouched. For example,
            // NotificationController.play {"title":"Song"} gives the method and its JSON options.
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            // Blank lines and lines starting with # are skipped before anything is printed.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            // Non-call commands start with an empty list; only the drain below fills it for them.
            List<JSONObject> messages = new ArrayList<>();
            switch (words[0]) {
                case "tap":
                    // tap 2 sends the action at index 2. An index outside the notification's
                    // actions, or one with no notification shown, throws and ends the run.
                    Page.notification().actions[Integer.parseInt(rest)].actionIntent.send();
                    break;
                case "dismiss":
                    Page.notification().deleteIntent.send();
                    break;
                case "broadcast":
                    // broadcast ACTION [command]: the first word becomes the intent action, and an
                    // optional second word is added as CMD_NAME.
                    String[] broadcast = rest.split("\\s+");
                    Intent intent = new Intent(broadcast[0]);
                    if (broadcast.length > 1) {
                        intent.putExtra(NotificationService.CMD_NAME, broadcast[1]);
                    }
                    page.activity.sendBroadcast(intent);
                    break;
                case "session":
                    session(rest.split("\\s+"));
                    break;
                default:
                    // Any other first word is taken as Plugin.method, with {} as the options when
                    // none follow.
                    messages.addAll(page.call(words[0], rest.isEmpty() ? "{}" : rest));
            }
            // This collects what the taps, broadcasts and session commands caused. After a call it
            // picks up only whatever is still pending, since call has already drained.
            messages.addAll(page.drain());
            print(page, messages);
        }
    }

    /**
     * Maps one word to the transport control of the same meaning. seek takes milliseconds, for
     * example session seek 61500; an unknown word throws and ends the run.
     */
    private static void session(String[] command) {
        MediaControllerCompat.TransportControls controls = Page.session().getTransportControls();
        switch (command[0]) {
            case "play": controls.play(); break;
            case "pause": controls.pause(); break;
            case "next": controls.skipToNext(); break;
            case "previous": controls.skipToPrevious(); break;
            case "stop": controls.stop(); break;
            case "seek": controls.seekTo(Long.parseLong(command[1])); break;
            default: throw new IllegalArgumentException("no session command " + command[0]);
        }
    }

    private static void print(Page page, List<JSONObject> messages) throws Exception {
        for (JSONObject message : messages) {
            String method = message.getString("pluginId") + "." + message.getString("methodName");
            // Each message must carry save and, unless saved, success, because getBoolean throws
            // when a field is missing. A saved message is printed as an event, and the rest as
            // resolve or reject.
            if (message.getBoolean("save")) {
                System.out.println("  event " + message.optJSONObject("data"));
            } else if (message.getBoolean("success")) {
                System.out.println("  resolve " + method + " " + message.optJSONObject("data"));
            } else {
                System.out.println("  reject " + method + " " + message.getJSONObject("error").optString("message"));
            }
        }
        Notification notification = Page.notification();
        if (notification == null) {
            System.out.println("  notification: none");
        } else {
            StringBuilder buttons = new StringBuilder();
            for (Notification.Action action : notification.actions) {
                // Buttons are printed by icon resource name, so the toggle appears as ic_play or
                // ic_pause.
                buttons.append(' ').append(page.activity.getResources().getResourceEntryName(action.getIcon().getResId()));
            }
            // Progress is printed as current over maximum, in the whole numbers the notification
            // holds.
            System.out.println("  notification: title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " progress=" + notification.extras.getInt(Notification.EXTRA_PROGRESS)
                    + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                    + " buttons:" + buttons);
        }
        PlaybackState state = page.sessions.state;
        MediaMetadata metadata = page.sessions.metadata;
        // state and metadata stay null until the app publishes them, and those parts are then left
        // out. Any state other than playing is printed as paused.
        System.out.println("  session: " + (page.sessions.destroyed ? "released" : "active")
                + (state == null ? "" : " state=" + (state.getState() == PlaybackState.STATE_PLAYING ? "playing" : "paused")
                        + " position=" + state.getPosition() + "ms speed=" + state.getPlaybackSpeed())
                + (metadata == null ? "" : " title=" + metadata.getString(MediaMetadata.METADATA_KEY_TITLE)
                        + " artist=" + metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                        + " duration=" + metadata.getLong(MediaMetadata.METADATA_KEY_DURATION) + "ms"));
    }
}
