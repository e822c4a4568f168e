package com.quasalio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.session.MediaSessionService;

import com.quasalio.mediaplayerplugin.mediaplayerfacade.PlaybackService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host harness: it does a Cordova app's part, and the OS's, around the two plugins, under
 * Robolectric. Cordova's own classes hold the plugins as plugin.xml declares them; each call of a
 * calls file goes through the `_cordovaNative` bridge from a thread of its own, as the WebView's
 * bridge thread does, while the main thread runs the main looper with the clock in step with real
 * time. Every reply and event is printed decoded, and so is every activity or broadcast started.
 *
 * Run: mvn -q test-compile exec:exec@host -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudioTrack.class)
public class Host {
  private static final long REPLY_TIMEOUT_MS = 20000;

  private Activity activity;
  private CordovaInterfaceImpl cordova;
  private ExposedJsApi bridge;
  private int secret;
  private int callbackCount;
  private final Map<String, AudioDeviceInfo> devices = new HashMap<>();
  private int broadcastsSeen;
  private long downloadsSeen;
  private final Set<String> scanned = new HashSet<>();
  private volatile boolean done;

  public static void main(String[] args) {
    System.setProperty("host.calls", args[0]);
    Result result = new JUnitCore().run(Host.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    List<String> lines = Files.readAllLines(Paths.get(System.getProperty("host.calls")));
    start();
    Throwable[] failure = new Throwable[1];
    Thread bridgeThread = new Thread(() -> {
      try {
        for (String line : lines) call(line.trim());
        poll(500);
      } catch (Throwable e) {
        failure[0] = e;
      }
      done = true;
    }, "JavaBridge");
    bridgeThread.start();
    runMainLooper();
    if (failure[0] != null) throw new AssertionError(failure[0]);
  }

  /** The main thread: the looper runs with the clock stepped in line with real time. */
  private void runMainLooper() throws InterruptedException {
    long last = System.nanoTime();
    while (!done) {
      Thread.sleep(5);
      long now = System.nanoTime();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
      last = now;
    }
  }

  private void start() {
    AppCompatActivity appActivity = Robolectric.buildActivity(AppCompatActivity.class).get();
    activity = appActivity;
    bindPlaybackService();
    Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);

    CordovaPreferences preferences = new CordovaPreferences();
    preferences.set("ResolveServiceWorkerRequests", false);
    cordova = new CordovaInterfaceImpl(appActivity);
    SystemWebView webView = new SystemWebView(activity);
    CordovaWebViewImpl cordovaWebView = new CordovaWebViewImpl(new SystemWebViewEngine(webView, preferences));
    List<PluginEntry> entries = new ArrayList<>();
    entries.add(new PluginEntry("MediaPlayer", "com.quasalio.mediaplayerplugin.MediaPlayer", false));
    entries.add(new PluginEntry("androidIntent", "com.quasalio.androidIntent.androidIntent", false));
    cordovaWebView.init(cordova, entries, preferences);
    cordova.onCordovaInit(cordovaWebView.getPluginManager());
    shadowOf(Looper.getMainLooper()).idle();

    bridge = (ExposedJsApi) shadowOf((WebView) webView).getJavascriptInterface("_cordovaNative");
    JsPromptResult prompt = new JsPromptResult(new JsResult.ResultReceiver() {
      @Override public void onJsResultComplete(JsResult result) { }
    });
    shadowOf((WebView) webView).getWebChromeClient()
        .onJsPrompt(webView, "https://localhost/", "", "gap_init:0", prompt);
    secret = Integer.parseInt(prompt.getStringResult());
    System.out.println("host: Cordova started, bridge secret established");
  }

  /** The OS's part in binding a MediaSessionService: the service is created and its binder given. */
  private void bindPlaybackService() {
    PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
    ComponentName name = new ComponentName(activity, PlaybackService.class);
    Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name);
    IBinder binder = service.onBind(intent);
    shadowOf((Application) activity.getApplicationContext())
        .setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
  }

  private void call(String line) throws Exception {
    if (line.isEmpty() || line.startsWith("#")) return;
    System.out.println("> " + line);
    // $FILES stands for the app's files directory, as cordova.file.dataDirectory gives it to JS
    line = line.replace("$FILES", activity.getFilesDir().getAbsolutePath());
    // "& SERVICE ACTION ARGS": the call goes out and the next line follows without its reply
    boolean background = line.startsWith("&");
    String[] parts = line.substring(background ? 1 : 0).trim().split("\\s+", 3);
    switch (parts[0]) {
      case "wait":
        poll((long) (Double.parseDouble(parts[1]) * 1000));
        break;
      case "push":
        Files.copy(Paths.get(parts[1]), new File(activity.getFilesDir(), parts[2]).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        System.out.println("host: pushed " + parts[2]);
        break;
      case "device":
        device(parts[1], parts[2]);
        poll(300);
        break;
      case "app":
        installApp(parts[1], parts[2]);
        break;
      case "result":
        result(Integer.parseInt(parts[1]), parts.length > 2 ? new JSONObject(parts[2]) : new JSONObject());
        poll(300);
        break;
      default:
        String callbackId = parts[0] + (++callbackCount);
        String args = parts.length > 2 ? parts[2] : "[]";
        print(bridge.exec(secret, parts[0], parts[1], callbackId, args));
        if (!background) waitForReply(callbackId);
    }
    printStarted();
  }

  private void device(String kind, String name) {
    ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE));
    if (kind.equals("off")) {
      AudioDeviceInfo device = devices.remove(name);
      if (device != null) audio.removeOutputDevice(device, true);
      return;
    }
    int type = kind.equals("bluetooth") ? AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        : kind.equals("wired") ? AudioDeviceInfo.TYPE_WIRED_HEADSET : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    // the builder sets no name: the device's port carries it
    ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mName", name);
    devices.put(name, device);
    audio.addOutputDevice(device, true);
  }

  /** An app is installed that can be launched and that views files of the given type. */
  private void installApp(String packageName, String type) throws Exception {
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
    System.out.println("host: installed " + packageName + ", viewing " + type);
  }

  /** The activity that was started for a result returns, as CordovaActivity hands it on. */
  private void result(int resultCode, JSONObject extras) throws Exception {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    Intent data = new Intent();
    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
      String key = keys.next();
      data.putExtra(key, extras.get(key).toString());
    }
    int requestCode = started != null ? started.requestCode : 1;
    cordova.onActivityResult(requestCode, resultCode, data);
  }

  private final List<String> seen = new ArrayList<>();

  private void waitForReply(String callbackId) throws Exception {
    long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
    while (System.currentTimeMillis() < end) {
      synchronized (seen) {
        if (seen.contains(callbackId)) return;
      }
      poll(20);
    }
    System.out.println("host: no reply to " + callbackId);
  }

  private void poll(long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    do {
      String messages;
      while ((messages = bridge.retrieveJsMessages(secret, false)) != null && !messages.isEmpty()) print(messages);
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
  }

  /** Decodes Cordova's packed messages: "LENGTH MESSAGE" after each other. */
  private void print(String packed) {
    if (packed == null) return;
    int i = 0;
    while (i < packed.length() && packed.charAt(i) != '*') {
      int space = packed.indexOf(' ', i);
      int length = Integer.parseInt(packed.substring(i, space));
      printMessage(packed.substring(space + 1, space + 1 + length));
      i = space + 1 + length;
    }
  }

  private void printMessage(String message) {
    if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
      System.out.println("js: " + message.substring(1));
      return;
    }
    boolean kept = message.charAt(1) == '1';
    int space = message.indexOf(' ');
    int status = Integer.parseInt(message.substring(2, space));
    int space2 = message.indexOf(' ', space + 1);
    String callbackId = message.substring(space + 1, space2);
    String payload = message.substring(space2 + 1);
    synchronized (seen) {
      seen.add(callbackId);
    }
    System.out.println(callbackId + " " + (status == 1 ? "OK" : status == 0 ? "NO_RESULT" : "ERROR " + status)
        + (kept ? " kept" : "") + " " + decode(payload));
  }

  private static String decode(String payload) {
    if (payload.isEmpty()) return "";
    switch (payload.charAt(0)) {
      case 's': return '"' + payload.substring(1) + '"';
      case 'n': return payload.substring(1);
      case 't': return "true";
      case 'f': return "false";
      case 'N': return "null";
      default: return payload;
    }
  }

  /** Activities and broadcasts that the plugins started since the last look. */
  private void printStarted() {
    Intent intent;
    while ((intent = shadowOf(activity).getNextStartedActivity()) != null) describe("activity", intent);
    List<Intent> broadcasts = shadowOf((Application) activity.getApplicationContext()).getBroadcastIntents();
    while (broadcastsSeen < broadcasts.size()) describe("broadcast", broadcasts.get(broadcastsSeen++));
    ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE));
    while (downloadsSeen < downloads.getCompletedDownloadsCount()) {
      ShadowDownloadManager.CompletedDownload download = downloads.getCompletedDownload(downloadsSeen++);
      System.out.println("host: download added: " + download.getTitle() + " (" + download.getDescription() + ") "
          + download.getPath() + " " + download.getMimeType() + " " + download.getLength() + " bytes");
    }
    for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
      if (scanned.add(path)) System.out.println("host: media scanner: " + path);
    }
  }

  private static void describe(String what, Intent intent) {
    StringBuilder sb = new StringBuilder("host: " + what + " started: action=" + intent.getAction());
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
    System.out.println(sb);
    for (Intent target : targets) describe(what + "'s target", target);
  }
}
