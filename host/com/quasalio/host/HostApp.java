package com.quasalio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.session.MediaSessionService;

import com.quasalio.mediaplayerplugin.mediaplayerfacade.PlaybackService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: a Cordova app around the two plugins, with the OS's part, under Robolectric. Cordova's
 * own classes hold the plugins as plugin.xml declares them; calls go through the `_cordovaNative`
 * bridge from a thread of their own, as the WebView's bridge thread sends them, while the main
 * thread runs the main looper with the clock stepped in line with real time. Replies and events
 * are decoded from Cordova's message queue. Made and used on Robolectric's main thread.
 */
public class HostApp {
  /** A reply or event, decoded. */
  public static class Reply {
    public final String callbackId;
    public final boolean ok;
    public final boolean kept;
    /** a JSON value: a string is quoted */
    public final String payload;

    Reply(String callbackId, boolean ok, boolean kept, String payload) {
      this.callbackId = callbackId;
      this.ok = ok;
      this.kept = kept;
      this.payload = payload;
    }

    public JSONObject json() throws JSONException {
      return new JSONObject(payload);
    }

    @Override
    public String toString() {
      return callbackId + (ok ? " OK" : " ERROR") + (kept ? " kept " : " ") + payload;
    }
  }

  public Activity activity;
  public CordovaInterfaceImpl cordova;
  public CordovaWebViewImpl webView;
  public final List<Reply> replies = new ArrayList<>();
  public boolean print;
  private ExposedJsApi bridge;
  private int secret;
  private int callbackCount;
  private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "JavaBridge"));
  private final Map<String, AudioDeviceInfo> devices = new HashMap<>();
  private int broadcastsSeen;
  private long downloadsSeen;
  private final Set<String> scanned = new HashSet<>();
  private final long realStart = System.nanoTime();
  private final long clock = SystemClock.uptimeMillis();
  private ServiceController<PlaybackService> playbackService;
  private HostMediaStore mediaStore;

  public HostApp start() {
    AppCompatActivity appActivity = Robolectric.buildActivity(AppCompatActivity.class).get();
    activity = appActivity;
    bindPlaybackService();
    mediaStore = Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);

    CordovaPreferences preferences = new CordovaPreferences();
    preferences.set("ResolveServiceWorkerRequests", false);
    cordova = new CordovaInterfaceImpl(appActivity);
    SystemWebView webView = new SystemWebView(activity);
    CordovaWebViewImpl cordovaWebView = new CordovaWebViewImpl(new SystemWebViewEngine(webView, preferences));
    this.webView = cordovaWebView;
    List<PluginEntry> entries = new ArrayList<>();
    entries.add(new PluginEntry("MediaPlayer", "com.quasalio.mediaplayerplugin.MediaPlayer", false));
    entries.add(new PluginEntry("androidIntent", "com.quasalio.androidIntent.androidIntent", false));
    cordovaWebView.init(cordova, entries, preferences);
    cordova.onCordovaInit(cordovaWebView.getPluginManager());
    shadowOf(Looper.getMainLooper()).idle();

    // cordova.js's handshake: the bridge secret comes back from the gap_init: prompt
    bridge = (ExposedJsApi) shadowOf((WebView) webView).getJavascriptInterface("_cordovaNative");
    JsPromptResult prompt = new JsPromptResult(new JsResult.ResultReceiver() {
      @Override public void onJsResultComplete(JsResult result) { }
    });
    shadowOf((WebView) webView).getWebChromeClient()
        .onJsPrompt(webView, "https://localhost/", "", "gap_init:0", prompt);
    secret = Integer.parseInt(prompt.getStringResult());
    return this;
  }

  /** The OS's part in binding a MediaSessionService: the service is created and its binder given. */
  private void bindPlaybackService() {
    playbackService = Robolectric.buildService(PlaybackService.class).create();
    PlaybackService service = playbackService.get();
    ComponentName name = new ComponentName(activity, PlaybackService.class);
    Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name);
    IBinder binder = service.onBind(intent);
    shadowOf((Application) activity.getApplicationContext())
        .setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
  }

  /** The app's process ends: the playback service is destroyed, the media store closed. */
  public void stop() {
    playbackService.destroy();
    mediaStore.shutdown();
    bridgeThread.shutdownNow();
  }

  /** Sends a call as cordova.js does and returns its callback id at once. */
  public String send(String service, String action, String args) {
    String callbackId = service + (++callbackCount);
    bridgeThread.execute(() -> {
      try {
        decode(bridge.exec(secret, service, action, callbackId, args));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return callbackId;
  }

  /** Sends a call and waits, time passing, for its first reply; null when none comes in time. */
  public Reply call(String service, String action, String args, long timeoutMs) {
    String callbackId = send(service, action, args);
    return next(callbackId, 0, timeoutMs);
  }

  public Reply call(String service, String action, String args) {
    return call(service, action, args, 20000);
  }

  /** Waits, time passing, for the reply to callbackId that follows the first `after` of them. */
  public Reply next(String callbackId, int after, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    do {
      List<Reply> to = repliesTo(callbackId);
      if (to.size() > after) return to.get(after);
      pass(10);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  public List<Reply> repliesTo(String callbackId) {
    List<Reply> to = new ArrayList<>();
    synchronized (replies) {
      for (Reply reply : replies) if (reply.callbackId.equals(callbackId)) to.add(reply);
    }
    return to;
  }

  /** Lets ms of real time pass for the app: the main looper runs with the clock kept in step. */
  public void pass(long ms) {
    long end = System.currentTimeMillis() + ms;
    do {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      runMainLooper();
      String messages;
      try {
        while ((messages = bridge.retrieveJsMessages(secret, false)) != null && !messages.isEmpty()) decode(messages);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    } while (System.currentTimeMillis() < end);
  }

  /**
   * Runs the main looper up to the present: the clock is where real time since the start is.
   * The tasks that are due run one at a time with the clock moved on by a millisecond between
   * two, as time passes between them on a device (media3 orders a controller's calls and the
   * session's answers by their times).
   */
  private void runMainLooper() {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    long target = clock + (System.nanoTime() - realStart) / 1_000_000;
    Duration next;
    while (!(next = main.getNextScheduledTaskTime()).isZero() && next.toMillis() <= target) {
      main.runOneTask();
      ShadowSystemClock.advanceBy(Duration.ofMillis(1));
    }
    long now = SystemClock.uptimeMillis();
    if (now < target) main.idleFor(Duration.ofMillis(target - now));
  }

  /** Decodes Cordova's packed messages: "LENGTH MESSAGE" after each other. */
  private void decode(String packed) {
    int i = 0;
    while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
      int space = packed.indexOf(' ', i);
      int length = Integer.parseInt(packed.substring(i, space));
      String message = packed.substring(space + 1, space + 1 + length);
      i = space + 1 + length;
      if (message.charAt(0) != 'S' && message.charAt(0) != 'F') continue;
      int first = message.indexOf(' ');
      int second = message.indexOf(' ', first + 1);
      int status = Integer.parseInt(message.substring(2, first));
      Reply reply = new Reply(message.substring(first + 1, second), status == 1, message.charAt(1) == '1',
          value(message.substring(second + 1)));
      synchronized (replies) {
        replies.add(reply);
      }
      if (print) System.out.println(reply);
    }
  }

  private static String value(String payload) {
    if (payload.isEmpty()) return "";
    switch (payload.charAt(0)) {
      case 's': return JSONObject.quote(payload.substring(1));
      case 'n': return payload.substring(1);
      case 't': return "true";
      case 'f': return "false";
      case 'N': return "null";
      default: return payload;
    }
  }

  /** A file put into the app's files directory, as adb would. */
  public void push(Path local, String name) throws IOException {
    Files.copy(local, new File(activity.getFilesDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * An audio output device of a kind (bluetooth, wired, speaker) connects, or goes ("off"); the
   * registered callbacks hear of it on their own handlers.
   */
  public void device(String kind, String name) {
    HostAudioManager audio = Shadow.extract(activity.getSystemService(Activity.AUDIO_SERVICE));
    if (kind.equals("off")) {
      AudioDeviceInfo device = devices.remove(name);
      if (device != null) audio.changeOutputDevice(device, false);
      return;
    }
    int type = kind.equals("bluetooth") ? AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        : kind.equals("wired") ? AudioDeviceInfo.TYPE_WIRED_HEADSET : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    // the builder sets no name: the device's port carries it
    ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mName", name);
    devices.put(name, device);
    audio.changeOutputDevice(device, true);
  }

  /** The app goes to the background: its activity pauses, then stops, as CordovaActivity hands on. */
  public void background() {
    webView.handlePause(true);
    webView.handleStop();
  }

  /** The app comes back: its activity starts, then resumes. */
  public void foreground() {
    webView.handleStart();
    webView.handleResume(true);
  }

  /** An app is installed that can be launched and that views files of the given type. */
  public void installApp(String packageName, String type) throws Exception {
    ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
    packages.addActivityIfNotPresent(viewer);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(viewer, launcher);
    IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
    view.addCategory(Intent.CATEGORY_DEFAULT);
    view.addDataType(type);
    packages.addIntentFilterForActivity(viewer, view);
  }

  /** The activity that was started for a result returns, as CordovaActivity hands it on. */
  public void result(int resultCode, JSONObject extras) throws JSONException {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    Intent data = new Intent();
    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
      String key = keys.next();
      data.putExtra(key, extras.get(key).toString());
    }
    cordova.onActivityResult(started != null ? started.requestCode : 1, resultCode, data);
  }

  /** Activities, broadcasts, downloads and media scans that the plugins started since the last look. */
  public List<String> started() {
    List<String> lines = new ArrayList<>();
    Intent intent;
    while ((intent = shadowOf(activity).getNextStartedActivity()) != null) describe(lines, "activity", intent);
    List<Intent> broadcasts = shadowOf((Application) activity.getApplicationContext()).getBroadcastIntents();
    while (broadcastsSeen < broadcasts.size()) describe(lines, "broadcast", broadcasts.get(broadcastsSeen++));
    ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE));
    while (downloadsSeen < downloads.getCompletedDownloadsCount()) {
      ShadowDownloadManager.CompletedDownload download = downloads.getCompletedDownload(downloadsSeen++);
      lines.add("download added: " + download.getTitle() + " (" + download.getDescription() + ") "
          + download.getPath() + " " + download.getMimeType() + " " + download.getLength() + " bytes");
    }
    for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
      if (scanned.add(path)) lines.add("media scanner: " + path);
    }
    return lines;
  }

  private static void describe(List<String> lines, String what, Intent intent) {
    StringBuilder sb = new StringBuilder(what + " started: action=" + intent.getAction());
    if (intent.getData() != null) sb.append(" data=").append(intent.getData());
    if (intent.getType() != null) sb.append(" type=").append(intent.getType());
    if (intent.getComponent() != null) sb.append(" component=").append(intent.getComponent().flattenToShortString());
    if (intent.getPackage() != null) sb.append(" package=").append(intent.getPackage());
    if (intent.getCategories() != null) sb.append(" categories=").append(intent.getCategories());
    if (intent.getFlags() != 0) sb.append(" flags=0x").append(Integer.toHexString(intent.getFlags()));
    Bundle extras = intent.getExtras();
    List<Intent> targets = new ArrayList<>();
    if (extras != null) {
      for (String key : extras.keySet()) {
        Object value = extras.get(key);
        if (value instanceof Intent) targets.add((Intent) value);
        sb.append(" extra ").append(key).append('=').append(value instanceof Intent ? "(intent below)" : value);
      }
    }
    lines.add(sb.toString());
    for (Intent target : targets) describe(lines, what + "'s target", target);
  }
}
