/*
 * Bridges JavaScript calls from a Cordova web view to a native media player and an album
 * downloader. pluginInitialize builds the shared Registry and blocks until its controller callback
 * has run. After that, execute accepts actions, looks each one up by name among this class's
 * public methods and runs it on Cordova's thread pool. Most actions pass their arguments to the
 * media player service or read state from the registry, then answer through the relay or the
 * callback context, sending failures back as error text or a stack trace. downloadAlbum streams
 * one HTTP response into several files and reports progress as relay events, cancelDownload stops
 * it through the request tag, and lifecycle callbacks are forwarded to the registry as named
 * events.
 */
package com.quasalio.mediaplayerplugin;

import android.content.Context;

import com.quasalio.mediaplayerplugin.bluetooth.BluetoothManager;
import com.quasalio.mediaplayerplugin.common.LOG;
import com.quasalio.mediaplayerplugin.mediaplayerfacade.MediaConfig;
import com.quasalio.mediaplayerplugin.mediaplayerfacade.MediaPlayerFacade;
import com.quasalio.mediaplayerplugin.mediaplayerfacade.PluginRelay;
import com.quasalio.mediaplayerplugin.mediaplayerfacade.ProgressEvent;
import com.quasalio.mediaplayerplugin.mediaplayerfacade.Track;
import com.quasalio.mediaplayerplugin.playerconfig.PlayerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer extends CordovaPlugin {
  /**
   * The service, relay, bluetooth manager and registry are all taken from the Registry singleton
   * in pluginInitialize and stay null until then.
   */
  private MediaPlayerFacade mediaPlayerService;
  private final String TAG = "MediaPlayer";
  private BluetoothManager bluetoothManager;
  private PluginRelay relay;
  private Registry registry;

  /**
   * Written on a thread-pool thread inside the controller callback and read by execute;
   * pluginInitialize waits on the latch, so this is true when it returns unless the wait was
   * interrupted.
   */
  public boolean initialized = false;
  /**
   * Set after the first successful setMediaConfig, so the READY progress event goes out once per
   * plugin instance.
   */
  public boolean ready = false;
  /**
   * One client serves every download, and cancelDownload finds calls through this client's
   * dispatcher, so only requests made with it can be cancelled.
   */
  private OkHttpClient httpClient = new OkHttpClient();

  public MediaPlayer() {
  }

  @Override
  protected  void pluginInitialize() {
    // LOG.enter returns a call tag that the later LOG calls in the method take alongside the class
    // tag; the methods below follow the same pattern.
    String TAG = LOG.enter(this.TAG, "pluginInitialize");

    super.pluginInitialize();

    Context context = cordova.getContext();
    cordova.getActivity();

    // configureInstance has to run before getInstance, and the three members read next all come
    // from that one instance.
    Registry.Companion.configureInstance(context);
    registry = Registry.Companion.getInstance();
    mediaPlayerService = registry.getMediaPlayerService();
    relay = registry.getRelay();
    bluetoothManager = registry.getBluetoothManager();

    // The latch holds pluginInitialize until configureController has called back, whether or not a
    // controller was built, so execute cannot pass its initialized check before that callback has
    // run.
    final CountDownLatch latch = new CountDownLatch(1);
    cordova.getThreadPool().execute(() -> {
        registry.configureController(() -> {
        if (registry.getController() == null)
          LOG.debug(this.TAG, TAG, "controller failed");
        else
          LOG.debug(this.TAG, TAG, "controller configured");

        // onPluginInit fires even when the controller is null; isConfigured is how callers tell
        // the two cases apart.
        registry.fire("onPluginInit");

        initialized = true;

        latch.countDown();

        // The callback is a Kotlin function type returning Unit, so the Java lambda must return
        // Unit.INSTANCE.
        return Unit.INSTANCE;
      });
    });

    try {
      latch.await();
    }
    catch (InterruptedException e) {
      LOG.error(this.TAG, TAG, e);
      // The interrupt flag is restored; initialized may still be false here, in which case execute
      // keeps rejecting every action.
      Thread.currentThread().interrupt();
    }

    LOG.leave(this.TAG, TAG);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "execute", "action = " + action);

    // The relay check covers calls that arrive before pluginInitialize has assigned the fields.
    if (relay == null || !initialized) {
      sendCallbackError(TAG, callbackContext, "plugin not initialized");

      return false;
    }

    // Until the media player service reports itself initialized, only initMediaPlayer and
    // setPlayerConfig get through.
    if (!mediaPlayerService.isInitialized() && !action.equals("initMediaPlayer") && !action.equals("setPlayerConfig")) {
      sendCallbackError(TAG, callbackContext, "media player not initialized");

      return false;
    }

    Method method;

    try {
      // The action string is the method name, and it resolves only to a public method whose
      // parameters match the runtime classes of args and callbackContext. An unknown action
      // returns false without calling the callback.
      method = this.getClass().getMethod(action, args.getClass(), callbackContext.getClass());

    } catch (NoSuchMethodException e) {
      LOG.leave(this.TAG, TAG, "invalid plugin action " + action);
      return false;
    }

    // The action runs later on Cordova's thread pool, so true means it was found and queued, not
    // that it succeeded; an exception escaping the invoked method reaches the callback as a stack
    // trace.
    cordova.getThreadPool().execute(() -> {
      try {
        method.invoke(this, args, callbackContext);
      } catch (Exception e) {
        sendCallbackError(TAG, callbackContext, e);
      }
    });

    LOG.leave(this.TAG, TAG);

    return true;
  }

  public void initMediaPlayer(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "initMediaPlayer", args);

    // The relay receives this plugin and this callback before the config is parsed, and success is
    // answered with the INITIALIZED progress event rather than a direct result.
    relay.initPluginRelay(this, callbackContext);

    try {
      String json = args.getString(0);
      LOG.debug(this.TAG, TAG, "playerConfig = " + json);

      // A missing argument makes getString throw, and malformed JSON throws while parsing; both
      // end in the error callback.
      PlayerConfig config = PlayerConfig.fromJson(new JSONObject(json));
      mediaPlayerService.initMediaPlayer(config);
      relay.sendProgress(ProgressEvent.INITIALIZED);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void setPlayerConfig(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "setPlayerConfig", args);

    try {
      String json = args.optString(0);
      LOG.debug(this.TAG, TAG, "config = " + json);

      // A missing or malformed argument fails in this parse and reaches sendCallbackError.
      PlayerConfig config = PlayerConfig.fromJson(new JSONObject(json));
      mediaPlayerService.setPlayerConfig(config);
      // The answer echoes the config as serialised again by toJson, not the string that came in.
      relay.sendResult(callbackContext, config.toJson());
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void setMediaConfig(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "setMediaConfig", args);

    String json = args.optString(0);

    try {
      MediaConfig config = MediaConfig.fromJson(new JSONObject(json));
      mediaPlayerService.setMediaConfig(config);
      relay.sendOK(callbackContext);

      // READY follows the OK, and only the first time a media config is accepted; a failing call
      // leaves ready false.
      if (!ready) {
        relay.sendProgress(ProgressEvent.READY);
        ready = true;
      }
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void getMediaConfig(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "getMediaConfig");

    try {
      MediaConfig mediaConfig = registry.getMediaConfig();
      // A missing config becomes an error callback instead of a null result.
      if (mediaConfig == null)
        throw new Exception("no media config");

      LOG.debug(this.TAG, TAG, "config = " + mediaConfig.toJson().toString());

      relay.sendResult(callbackContext, mediaConfig.toJson());
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void getStoredMedia(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "getStoredMedia");

    try {
      JSONObject stored = mediaPlayerService.getStoredMedia();
      LOG.debug(this.TAG, TAG, "stored = " + stored.toString());

      relay.sendResult(callbackContext, stored);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void isConfigured(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "isConfigured");

    // True when the registry holds a controller; pluginInitialize only logs whether
    // configureController produced one.
    relay.sendResult(callbackContext, registry.getController() != null);

    LOG.leave(this.TAG, TAG);
  }

  // Read-write methods
  public void setActiveAlbum(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "setActiveAlbum", args);

    try {
      String albumId = args.getString(0);
      mediaPlayerService.setActiveAlbum(albumId);
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void deletePosition(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "deletePosition", args);

    try {
      String albumId = args.getString(0);
      mediaPlayerService.deletePosition(albumId);
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void setActiveTrack(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "setActiveTrack", args);

    try {
      String albumId = args.getString(0);
      String trackId = args.getString(1);
      // startPosition defaults to 0 when the third argument is absent or can't be read as a
      // number.
      Long startPosition = args.optLong(2, 0);

      mediaPlayerService.setActiveTrack(albumId, trackId, startPosition);
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void play(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "play");

    try {
      mediaPlayerService.play();
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void stop(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "stop");

    try {
      mediaPlayerService.stop();
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void pause(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "pause");

    try {
      mediaPlayerService.pause();
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void skipBack(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "skipBack");

    try {
      mediaPlayerService.skipBack();
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void skipForward(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "skipForward");

    try {
      mediaPlayerService.skipForward();
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void seekTo(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "seekTo", args);

    try {
      // getLong throws on a missing or non-numeric argument, which ends in the error callback.
      Long seconds = args.getLong(0);

      mediaPlayerService.seekTo(seconds);
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void prevTrack(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "prevTrack");

    try {
      mediaPlayerService.prevTrack();
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void nextTrack(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "nextTrack");

    try {
      mediaPlayerService.nextTrack();
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  // Read-only methods
  public void isPlaying(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "isPlaying");

    // The read-only actions answer straight from registry state without their own try block, so a
    // throw here reaches the callback through execute's catch.
    relay.sendResult(callbackContext, registry.getTrackIsPlaying());

    LOG.leave(this.TAG, TAG);
  }

  public void getAlbum(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "getAlbum");

    relay.sendResult(callbackContext, registry.getAlbumId());

    LOG.leave(this.TAG, TAG);
  }

  public void getTrack(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "getTrack");

    relay.sendResult(callbackContext, registry.getTrackId());

    LOG.leave(this.TAG, TAG);
  }

  public void getPosition(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "getPosition");

    relay.sendResult(callbackContext, registry.getTrackPosition());

    LOG.leave(this.TAG, TAG);
  }

  public void getDuration(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "getDuration");

    Track track = registry.getTrack();
    // With no current track the reported duration is 0.
    float duration = track != null ? track.getDuration() : 0;
    relay.sendResult(callbackContext, duration);

    LOG.leave(this.TAG, TAG);
  }

  public void getAudioDevice(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "getAudioDevice");

    relay.sendResult(callbackContext, mediaPlayerService.currentDevice());

    LOG.leave(this.TAG, TAG);
  }

  public void getSleepTimer(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "getSleepTimer");

    relay.sendResult(callbackContext, registry.getSleepTimer());

    LOG.leave(this.TAG, TAG);
  }

  public void startSleepTimer(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "startSleepTimer", args);

    try {
      // getInt throws on a missing or non-numeric argument; the seconds go to the service without
      // a range check.
      int seconds = args.getInt(0);
      mediaPlayerService.startSleepTimer(seconds);
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void cancelSleepTimer(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "cancelSleepTimer");

    try {
      mediaPlayerService.cancelSleepTimer();
      relay.sendOK(callbackContext);
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void downloadAlbum(final JSONArray args, final CallbackContext cbctx) {
    final String TAG = LOG.enter(this.TAG, "downloadAlbum");

    // The manifest and every downloaded file go under the app's internal files directory.
    final File dir = cordova.getActivity().getFilesDir();

    final String albumId;
    final URL url;
    final String jsonStr;
    final JSONArray files;
    final JSONObject headers;

    // Arguments in order: album id, URL, a JSON array of file entries with name and size, and a
    // JSON object of request headers. Any parse failure is reported and ends the method before a
    // request is built.
    try {
      albumId = args.getString(0);
      url = new URL(args.getString(1));
      jsonStr = args.getString(2);

      files = new JSONArray(jsonStr);
      headers = new JSONObject(args.getString(3));
    } catch (JSONException | MalformedURLException e) {
      sendCallbackError(TAG, cbctx, e);
      LOG.leave(this.TAG, TAG);
      return;
    }

    try {
      // resolveInside throws for an album id that would land outside dir, and the outer catch
      // reports it.
      final File albumFile = resolveInside(dir, albumId);

      // The album id used as tag is what cancelDownload matches against.
      Request.Builder builder = new Request.Builder().url(url).tag(albumId);

      // Every key of the headers object becomes a request header carrying its value.
      for (Iterator<String> keyIter = headers.keys(); keyIter.hasNext(); ) {
        String key = keyIter.next();
        String value = headers.getString(key);
        builder.addHeader(key, value);
      }

      final Request request = builder.build();

      // The album manifest is saved as a file named by the album id before the download starts in
      // the background.
      try (PrintWriter out = new PrintWriter(albumFile)) {
        out.print(jsonStr);
      }

      // The body is read on an OkHttp thread, so this method returns before any track is written.
      // All results reach cbctx or the relay from onResponse or onFailure.
      httpClient.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          sendCallbackError("downloadAlbum.onFailure", cbctx, e);
        }

        @Override
        public void onResponse(Call call, Response response) {
          // Runs on an OkHttp thread; each early return below closes the response before leaving.
          String TAG = LOG.enter(MediaPlayer.this.TAG, "downloadAlbum.onResponse");

          if (!response.isSuccessful()) {
            sendCallbackError(TAG, cbctx, "HTTP response was unsuccessful");
            response.close();
            return;
          }

          ResponseBody body = response.body();
          if (body == null) {
            sendCallbackError(TAG, cbctx, "HTTP response body is null");
            response.close();
            return;
          }

          // A cancel that lands after the response arrives but before reading starts is reported
          // as an error, not as download:cancelled.
          if (call.isCanceled()) {
            sendCallbackError(TAG, cbctx, "HTTP response cancelled before reading");
            response.close();
            return;
          }

          OutputStream os = null;

          try {
            // contentLength covers the whole body, which holds all the files back to back.
            long totalBytes = body.contentLength();
            InputStream is = body.byteStream();

            // An empty files array makes getJSONObject throw here, ending in download:error and
            // the error callback.
            JSONObject fileJson = files.getJSONObject(0);
            long fileSize = fileJson.getLong("size");
            String fileName = fileJson.getString("name");
            File f = resolveInside(dir, fileName);
            os = new FileOutputStream(f);

            byte[] buffer = new byte[8192];
            int loopCount = 0;
            int count;

            long bytesRead = 0;
            long fileBytes = 0;

            // One event object is reused and changed in place, so each sendResult sends whatever
            // fields it holds at that moment; id and totalBytes stay fixed while file, size,
            // bytesRead and progress move.
            JSONObject event = new JSONObject();
            event.put("event", "");
            event.put("id", albumId);
            event.put("file", fileName);
            event.put("size", 0L);
            event.put("totalBytes", totalBytes);

            event.put("event", "download:start");
            relay.sendResult(null, event);

            int fileIndex = 0;

            // The label lets the file-splitting loop leave both loops once the last file entry has
            // been closed.
            reading:
            while (true) {
              try {
                count = is.read(buffer);
              } catch (Exception readError) {
                // a read failing after cancellation ends the download quietly
                if (!call.isCanceled())
                  throw readError;

                LOG.d(MediaPlayer.this.TAG, TAG, "download cancelled");
                break;
              }

              // A negative count marks the end of the body.
              if (count < 0)
                break;

              bytesRead += count;

              event.put("bytesRead", bytesRead);

              // Integer percentage of the whole response, not of the current file; 4096 of 16384
              // bytes gives 25. A response of unknown length (-1) reports 0.
              long progress = totalBytes > 0 ? (100 * bytesRead) / totalBytes : 0;
              event.put("progress", progress);

              int offset = 0;

              // One response body carries every file in the files array back to back, split by
              // each entry's "size". With fileSize 10000, fileBytes 8000 and count 8192, offset
              // becomes 2000: 2000 bytes close this file and the other 6192 start the next one,
              // closing it too, and those after it, while they are no longer than what is left.
              // Because of >=, a file ending exactly at the buffer's end is closed here with count
              // left at 0.
              while ((fileBytes + count) >= fileSize) {
                // the buffer holds the end of the current file, the rest belongs to the next one
                int length = (int) (fileSize - fileBytes);

                // length is what the current file still needs, and writing from offset keeps bytes
                // already given to the previous file out of this one.
                os.write(buffer, offset, length);
                os.close();

                offset += length;
                count -= length;
                // size reports the finished file's total, equal to its manifest size.
                event.put("size", fileBytes + length);

                LOG.d(MediaPlayer.this.TAG, TAG, "finished downloading " + fileName);

                event.put("event", "download:finish");
                relay.sendResult(null, event);

                // After the last entry, any bytes left in the buffer and any unread body are not
                // written.
                if (++fileIndex >= files.length())
                  break reading;

                fileJson = files.getJSONObject(fileIndex);
                fileName = fileJson.getString("name");
                fileSize = fileJson.getLong("size");
                f = resolveInside(dir, fileName);
                // A zero-size entry opened here meets the loop condition at once and is closed
                // empty on the next pass.
                os = new FileOutputStream(f);

                event.put("file", fileName);
                event.put("size", 0L);

                event.put("event", "download:start");
                relay.sendResult(null, event);

                fileBytes = 0;
              }

              // Bytes left after the splitting loop belong to the file now open, whether newly
              // opened or still in progress.
              if (count > 0) {
                os.write(buffer, offset, count);
                fileBytes += count;
              }

              // download:progress goes out every 100 reads, so at most once per 100 × 8192 =
              // 819200 bytes; fileBytes is the amount written to the current file.
              if (++loopCount % 100 == 0) {
                event.put("fileBytes", fileBytes);

                event.put("event", "download:progress");
                relay.sendResult(null, event);
              }

              // release CPU
              Thread.yield();
            }

            // The per-file fields are dropped so the closing event carries only the event name,
            // album id, total, and last bytesRead and progress.
            event.remove("file");
            event.remove("size");
            event.remove("fileBytes");

            if (call.isCanceled()) {
              event.put("event", "download:cancelled");
              relay.sendResult(null, event);
            }

            else {
              event.put("event", "download:complete");
              relay.sendResult(null, event);
            }

            // The success callback carries 0 for a cancelled download and 1 otherwise.
            cbctx.success(call.isCanceled() ? 0 : 1);
          } catch (Exception e) {
            LOG.error(MediaPlayer.this.TAG, TAG, e);
            // A fresh JSONObject keeps the progress fields out of the error event; if building or
            // sending it fails, that is only logged so the error callback still runs.
            try {
              JSONObject event = new JSONObject();
              event.put("event", "download:error");
              event.put("error", e.getMessage());
              relay.sendResult(null, event);
            } catch (Exception e2) {
              LOG.error(MediaPlayer.this.TAG, TAG, e2);
            }

            sendCallbackError(TAG, cbctx, e);
          } finally {
            try {
              // os may already have been closed by the splitting loop; closing a FileOutputStream
              // a second time has no effect.
              if (os != null) os.close();
              body.close();
              response.close();
            } catch (Exception e) {
              // close failures are ignored
            }
          }
        }
      });

    } catch (Exception e) {
      // Catches failures before the call is enqueued, such as a rejected album id or a manifest
      // that can't be written.
      sendCallbackError(TAG, cbctx, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void cancelDownload(final JSONArray args, final CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "cancelDownload");

    try {
      String albumId = args.getString(0);

      // Queued and running calls are both searched, since a download may not have started yet, and
      // every call sharing the album id is cancelled. A running call's pending read then fails,
      // which onResponse reports as download:cancelled.
      for (Call call : httpClient.dispatcher().queuedCalls()) {
        if (call.request().tag().equals(albumId))
          call.cancel();
      }
      for (Call call : httpClient.dispatcher().runningCalls()) {
        if (call.request().tag().equals(albumId))
          call.cancel();
      }

      // Success is sent whether or not any call matched.
      callbackContext.success();
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void openBluetoothDialog(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "openBluetoothDialog");

    try {
      // The bluetooth manager gets the same callback context, and success is sent as soon as it
      // returns.
      bluetoothManager.openBluetoothDialog(cordova.getActivity(), callbackContext);
      callbackContext.success();
    } catch (Exception e) {
      sendCallbackError(TAG, callbackContext, e);
    }

    LOG.leave(this.TAG, TAG);
  }

  public void sync(JSONArray args, CallbackContext callbackContext) {
    String TAG = LOG.enter(this.TAG, "sync");

    // Answers success at once and does no other work.
    callbackContext.success();

    LOG.leave(this.TAG, TAG);
  }

  @Override
  public void onStart() {
    String TAG = LOG.enter(this.TAG, "onStart");

    super.onStart();

    // registry stays null until pluginInitialize assigns it, so lifecycle events arriving before
    // then are dropped; the three lifecycle methods below use the same guard.
    if (registry != null)
      registry.fire("onPluginStart");

    LOG.leave(this.TAG, TAG);
  }

  @Override
  public void onResume(boolean multitasking) {
    String TAG = LOG.enter(this.TAG, "onResume");

    super.onResume(multitasking);

    if (registry != null)
      registry.fire("onPluginResume");

    LOG.leave(this.TAG, TAG);
  }

  @Override
  public void onPause(boolean multitasking) {
    String TAG = LOG.enter(this.TAG, "onPause");

    super.onPause(multitasking);

    if (registry != null)
      registry.fire("onPluginPause");

    LOG.leave(this.TAG, TAG);
  }

  @Override
  public void onStop() {
    String TAG = LOG.enter(this.TAG, "onStop");

    super.onStop();

    if (registry != null)
      registry.fire("onPluginStop");

    LOG.leave(this.TAG, TAG);
  }

  /**
   * Canonical paths resolve ".." segments and symbolic links before the prefix test, and appending
   * the separator rejects a name that resolves to base itself or to a sibling such as base
   * followed by "x". For base /data/files, "../x" resolves to /data/x and throws, while "a/b"
   * passes.
   */
  private static File resolveInside(File base, String name) throws IOException {
    File f = new File(base, name);
    String basePath = base.getCanonicalPath();
    if (!f.getCanonicalPath().startsWith(basePath + File.separator))
      throw new IOException("invalid file name " + name);
    return f;
  }

  /**
   * The JavaScript error callback receives the full stack trace text, not only the exception's
   * message.
   */
  public void sendCallbackError(String TAG, CallbackContext callbackContext, Throwable e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    sendCallbackError(TAG, callbackContext, sw.toString());
  }

  public void sendCallbackError(String TAG, CallbackContext callbackContext, String error) {
    LOG.error(this.TAG, TAG, error);
    // Both overloads end here, logging with the class and call tags before passing the text to the
    // context's error.
    callbackContext.error(error);
  }
}
