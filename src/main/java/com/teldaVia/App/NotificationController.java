/*
 * Receives playback commands from the web layer as a Capacitor plugin and relays some of them to
 * native code. The skip, play, pause and progress methods post a task to the main looper that sets
 * values on the event holder returned by MyApplication's getLiveDataEvent. play and
 * audioUpdateTime build their TimeBean through readProgress. createNotification and stop start and
 * stop NotificationService, and the remaining methods only log their arguments. Each method
 * resolves its call once its work is done or posted; createNotification and audioUpdateTime also
 * resolve after catching an exception.
 */
package com.teldaVia.App;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NotificationController")
public class NotificationController extends Plugin {
  /**
   * Shared by every method that publishes events, so each setValue runs on the main thread rather
   * than on the thread the plugin method is called on.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void load() {
  }

  @PluginMethod
  public void add15Second(PluginCall call){
    Log.e("NotificationController","add15Second");
    // Duration and currentTime must be present: getDouble returns a Double that is unboxed here.
    // They are only logged, and the event carries just the "add" direction.
    double duration = call.getDouble("duration");
    double currentTime = call.getDouble("currentTime");
    String id = call.getString("id");
    Log.w("NotificationController", String.valueOf(duration));
    Log.w("NotificationController", String.valueOf(currentTime));
    Log.w("NotificationController", String.valueOf(id));
    // The call is resolved right after posting, before the main thread has set the value, so the
    // web side cannot tell when the skip took effect.
    mainHandler.post(() -> {
      MyApplication.getInstance().getLiveDataEvent().addOrMinus15s.setValue("add");
    });
    call.resolve();
  }

  @PluginMethod
  public void minus15Second(PluginCall call){
    Log.e("NotificationController","minus15Second");
    double duration = call.getDouble("duration");
    double currentTime = call.getDouble("currentTime");
    String id = call.getString("id");
    Log.w("NotificationController", String.valueOf(duration));
    Log.w("NotificationController", String.valueOf(currentTime));
    Log.w("NotificationController", String.valueOf(id));
    // Mirrors add15Second but publishes "minus"; neither method sends the time values, so the
    // receiver must apply the 15-second step to its own position.
    mainHandler.post(() -> {
      MyApplication.getInstance().getLiveDataEvent().addOrMinus15s.setValue("minus");
    });
    call.resolve();
  }

  @PluginMethod
  public void onPlayCanplay(PluginCall call){
    Log.w("NotificationController", "onPlayCanplay");
    String id = call.getString("id");
    Log.w("NotificationController", String.valueOf(id));
    call.resolve();
  }

  @PluginMethod
  public void pause(PluginCall call){
    Log.w("NotificationController", "pause");
    String id = call.getString("id");
    Log.w("NotificationController", String.valueOf(id));
    call.resolve();
  }

  @PluginMethod
  public void play(PluginCall call){
    Log.w("NotificationController", "play");
    String id = call.getString("id");
    Log.w("NotificationController", String.valueOf(id));
    String cover = call.getString("cover");
    String title = call.getString("title");
    String desc = call.getString("desc");
    DramaBean dramaBean = new DramaBean();
    dramaBean.setDesc(desc);
    dramaBean.setCover(cover);
    dramaBean.setTitle(title);
    // Progress is read here on the calling thread, and the finished bean is captured by the posted
    // task.
    TimeBean timeBean = readProgress(call);
    // Sets drama, then time, then the playing flag, all in one main-thread task, so the three
    // values change in this fixed order.
    mainHandler.post(() -> {
      MyApplication.getInstance().getLiveDataEvent().changeDramaEvent.setValue(dramaBean);
      MyApplication.getInstance().getLiveDataEvent().updateTimeEvent.setValue(timeBean);
      MyApplication.getInstance().getLiveDataEvent().playOrPauseEvent.setValue(true);
    });
    call.resolve();
  }

  @PluginMethod
  public void audioPause(PluginCall call){
    Log.w("NotificationController", "audioPause");
    mainHandler.post(() -> {
      // False marks paused, the opposite of the true that play sets.
      MyApplication.getInstance().getLiveDataEvent().playOrPauseEvent.setValue(false);
    });
    call.resolve();
  }

  @PluginMethod
  public void audioUpdateTime(PluginCall call) {
    Log.w("NotificationController", "audioUpdateTime11");
    // An exception is printed and swallowed so the call still resolves and the web layer is not
    // left waiting.
    try {
      TimeBean timeBean = readProgress(call);
      mainHandler.post(() -> {
        MyApplication.getInstance().getLiveDataEvent().updateTimeEvent.setValue(timeBean);
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
    call.resolve();
  }

  // Reads playback progress, replacing non-finite or negative values with safe defaults.
  private TimeBean readProgress(PluginCall call) {
    // The two-argument getDouble returns the default when the key is absent, so a call without
    // progress fields yields duration 0, time 0 and rate 1.
    double duration = call.getDouble("duration", 0.0);
    double currentTime = call.getDouble("currentTime", 0.0);
    double playbackRate = call.getDouble("playbackRate", 1.0);

    TimeBean bean = new TimeBean();

    // Example: a NaN duration becomes 0 here, and an input of -5 passes this check but becomes 0
    // at the Math.max below.
    if (Double.isNaN(duration) || Double.isInfinite(duration)) {
      duration = 0.0;
    }
    duration = Math.max(0, duration);
    bean.setDuration(duration);

    if (Double.isNaN(currentTime) || Double.isInfinite(currentTime)) {
      currentTime = 0.0;
    }
    currentTime = Math.max(0, currentTime);
    bean.setCurrentTime(currentTime);

    // Unlike the other two values, a zero or negative rate is not clamped to 0 but reset to 1.0,
    // so a rate of 0 or -2 plays at normal speed.
    if (Double.isNaN(playbackRate) || Double.isInfinite(playbackRate) || playbackRate <= 0) {
      playbackRate = 1.0;
    }
    // Narrowed to float for the setter, so very precise rates lose some digits.
    bean.setPlaybackRate((float) playbackRate);

    return bean;
  }

  @PluginMethod
  public void stop(PluginCall call){
    mainHandler.post(() -> {
      // Runs on the main thread through the plugin's own context; createNotification starts the
      // service through the application context instead.
      getContext().stopService(new Intent(getContext(), NotificationService.class));
    });
    call.resolve();
  }

  @PluginMethod
  public void createNotification(PluginCall call){
    Log.w("NotificationController", "初始化成功");
    try {
      // The application context is wrapped so that the started service does not depend on the
      // current activity.
      ContextWrapper context = new ContextWrapper(MyApplication.getInstance().getApplicationContext());
      Intent startPlay = new Intent(context, NotificationService.class);
      // Any failure to start is printed and swallowed, so the call resolves whether or not the
      // service started.
      context.startService(startPlay);
    } catch (Exception e) {
      e.printStackTrace();
    }
    call.resolve();
  }

  @PluginMethod
  public void prvePlay(PluginCall call){
    Log.w("NotificationController", "prvePlay");
    String cover = call.getString("cover");
    String url = call.getString("url");
    Double duration = call.getDouble("duration");
    String title = call.getString("title");
    String desc = call.getString("desc");
    String id = call.getString("id");

    Log.w("NotificationController", String.valueOf(cover));
    Log.w("NotificationController", String.valueOf(url));
    Log.w("NotificationController", String.valueOf(duration));
    Log.w("NotificationController", String.valueOf(title));
    Log.w("NotificationController", String.valueOf(cover));
    Log.w("NotificationController", String.valueOf(id));
    Log.w("NotificationController", String.valueOf(desc));
    Log.w("NotificationController", "====================");

    // Like audioPlay and nextPlay, this reads and logs the track fields but publishes no event.
    call.resolve();
  }

  @PluginMethod
  public void audioPlay(PluginCall call){
    String cover = call.getString("cover");
    String url = call.getString("url");
    Double duration = call.getDouble("duration");
    String title = call.getString("title");
    String desc = call.getString("desc");
    String id = call.getString("id");

    Log.w("NotificationController", String.valueOf(cover));
    Log.w("NotificationController", String.valueOf(url));
    Log.w("NotificationController", String.valueOf(duration));
    Log.w("NotificationController", String.valueOf(title));
    Log.w("NotificationController", String.valueOf(cover));
    Log.w("NotificationController", String.valueOf(id));
    Log.w("NotificationController", String.valueOf(desc));
    Log.w("NotificationController", "====================");

    call.resolve();
  }

  @PluginMethod
  public void endPlay(PluginCall call){
    // String.valueOf keeps a missing id loggable as "null" instead of failing.
    Log.w("NotificationController", String.valueOf(call.getString("id")));
    call.resolve();
  }

  @PluginMethod
  public void nextPlay(PluginCall call){
    String cover = call.getString("cover");
    String url = call.getString("url");
    Double duration = call.getDouble("duration");
    String title = call.getString("title");
    String desc = call.getString("desc");
    String id = call.getString("id");

    Log.w("NotificationController", String.valueOf(cover));
    Log.w("NotificationController", String.valueOf(url));
    Log.w("NotificationController", String.valueOf(duration));
    Log.w("NotificationController", String.valueOf(title));
    Log.w("NotificationController", String.valueOf(cover));
    Log.w("NotificationController", String.valueOf(id));
    Log.w("NotificationController", String.valueOf(desc));
    Log.w("NotificationController", "====================");

    // Resolves without data; nothing native is updated for the next track.
    call.resolve();
  }

}
