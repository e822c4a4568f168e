package com.quasalio.host;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Host part, the OS's delivery of audio device changes: Robolectric's AudioManager calls every
 * AudioDeviceCallback at once, on the thread that adds or removes a device; as on a device, this
 * one posts the change to the handler that each callback was registered with (the main looper's
 * when none was given).
 */
@Implements(AudioManager.class)
public class HostAudioManager extends ShadowAudioManager {
  private final Map<AudioDeviceCallback, Handler> handlers = new ConcurrentHashMap<>();

  @Implementation
  @Override
  protected void registerAudioDeviceCallback(AudioDeviceCallback callback, Handler handler) {
    handlers.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    super.registerAudioDeviceCallback(callback, handler);
  }

  @Implementation
  @Override
  protected void unregisterAudioDeviceCallback(AudioDeviceCallback callback) {
    handlers.remove(callback);
    super.unregisterAudioDeviceCallback(callback);
  }

  /** An output device connects (added) or goes; each callback hears of it on its handler. */
  public void changeOutputDevice(AudioDeviceInfo device, boolean added) {
    if (added) addOutputDevice(device, false);
    else removeOutputDevice(device, false);
    AudioDeviceInfo[] devices = {device};
    handlers.forEach((callback, handler) -> handler.post(() -> {
      if (added) callback.onAudioDevicesAdded(devices);
      else callback.onAudioDevicesRemoved(devices);
    }));
  }
}
