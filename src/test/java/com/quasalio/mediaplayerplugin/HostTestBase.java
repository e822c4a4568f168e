package com.quasalio.mediaplayerplugin;

import static org.junit.Assert.assertNotNull;

import com.quasalio.host.HostApp;
import com.quasalio.host.HostAudioManager;
import com.quasalio.host.HostAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Tests run the plugins in the host's Cordova app and call them as cordova.js does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAudioTrack.class, HostAudioManager.class})
public abstract class HostTestBase {
  protected HostApp app;
  /** the initMediaPlayer callback, which carries the player's events */
  protected String events;

  @Before
  public void startHost() {
    // a new app process: the Registry of an earlier test is gone
    ReflectionHelpers.setStaticField(Registry.class, "instance", null);
    app = new HostApp().start();
  }

  @After
  public void stopHost() {
    app.stop();
  }

  protected static String args(Object... args) {
    return new JSONArray(Arrays.asList(args)).toString();
  }

  protected HostApp.Reply call(String service, String action, Object... args) {
    HostApp.Reply reply = app.call(service, action, args(args));
    assertNotNull(action + " got no reply", reply);
    return reply;
  }

  protected HostApp.Reply mp(String action, Object... args) {
    return call("MediaPlayer", action, args);
  }

  protected double number(String action) {
    return Double.parseDouble(mp(action).payload);
  }

  protected void init(JSONObject config) {
    events = app.send("MediaPlayer", "initMediaPlayer", args(config.toString()));
    assertNotNull(app.next(events, 0, 20000));
  }

  protected static JSONObject album(String id, String... tracks) throws Exception {
    JSONArray list = new JSONArray();
    for (String track : tracks) list.put(new JSONObject().put("id", track).put("title", track).put("duration", 20));
    return new JSONObject().put("id", id).put("title", id).put("tracks", list);
  }

  protected void mediaConfig(JSONObject... albums) throws Exception {
    JSONObject config = new JSONObject().put("albums", new JSONArray(Arrays.asList(albums)));
    mp("setMediaConfig", config.toString());
  }

  /** init, the two example tracks as t1.wav and t2.wav in album a1, a1 active */
  protected void album() throws Exception {
    init(new JSONObject());
    app.push(java.nio.file.Paths.get("host/media/a1/track1.wav"), "t1.wav");
    app.push(java.nio.file.Paths.get("host/media/a1/track2.wav"), "t2.wav");
    mediaConfig(album("a1", "t1.wav", "t2.wav"));
    mp("setActiveAlbum", "a1");
  }

  /** the events named so far */
  protected List<JSONObject> events(String name) throws Exception {
    List<JSONObject> named = new ArrayList<>();
    for (HostApp.Reply reply : app.repliesTo(events)) {
      if (reply.payload.startsWith("{") && reply.json().optString("event").equals(name)) named.add(reply.json());
    }
    return named;
  }

  /** waits, time passing, for an event of that name, and returns the last one */
  protected JSONObject event(String name, long timeoutMs) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    while (events(name).isEmpty() && System.currentTimeMillis() < end) app.pass(20);
    List<JSONObject> named = events(name);
    assertNotNull("no " + name + " event", named.isEmpty() ? null : named);
    return named.get(named.size() - 1);
  }
}
