/*
 * Drives the MediaPlayer plugin through host app calls under Robolectric and checks the replies,
 * the emitted events and the stored state. Most tests set up a player with an active album, send
 * commands with mp, let time go by with app.pass, then read state back through getter commands or
 * wait for named events. The RC4 tests write encrypted copies of the fixture tracks into the
 * activity's files directory, then check both playback and Rc4DataSource reads from a mid-file
 * offset. Persistence is checked by clearing the Registry singleton and rebuilding it from the
 * activity.
 */
package com.quasalio.mediaplayerplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.Settings;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;

import com.quasalio.host.HostApp;
import com.quasalio.mediaplayerplugin.trackencryption.Rc4DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends HostTestBase {

  @Test
  public void actionsWaitForInitMediaPlayer() throws Exception {
    // Calls made before initMediaPlayer fail with an error reply rather than being queued; after
    // init the same kind of action succeeds.
    HostApp.Reply early = mp("play");
    assertFalse(early.ok);
    assertTrue(early.payload.contains("media player not initialized"));
    init(new JSONObject());
    assertEquals("initialized", event("initialized", 0).getString("event"));
    assertEquals("true", mp("isConfigured").payload);
    assertTrue(mp("sync").ok);
  }

  @Test
  public void badConfigIsAnErrorReply() throws Exception {
    // Malformed JSON leaves the player uninitialized: the JSONException text is in the reply, and
    // later actions such as getTrack still fail.
    HostApp.Reply reply = call("MediaPlayer", "initMediaPlayer", "{not json");
    assertFalse(reply.ok);
    assertTrue(reply.payload.contains("JSONException"));
    assertFalse(mp("getTrack").ok);
  }

  @Test
  public void configsAreKeptForTheNextStart() throws Exception {
    init(new JSONObject());
    // setPlayerConfig merges the given keys with defaults and returns the whole config, so
    // lastPlayedKey comes back as LASTPLAYED even though it was not sent.
    HostApp.Reply reply = mp("setPlayerConfig", "{\"syncUrl\": \"http://localhost:9\", \"dbTableName\": \"Positions\"}");
    assertEquals("Positions", reply.json().getString("dbTableName"));
    assertEquals("LASTPLAYED", reply.json().getString("lastPlayedKey"));
    // The second media config, sent after ready was seen, raises no second ready event within 500
    // ms, yet it still replaces the first: the album list now holds a2.
    mediaConfig(album("a1", "t1.wav"));
    event("ready", 2000);
    mediaConfig(album("a2", "t2.wav"));
    app.pass(500);
    assertEquals(1, events("ready").size());
    assertEquals("a2", mp("getMediaConfig").json().getJSONArray("albums").getJSONObject(0).getString("id"));

    // Clearing the singleton and rebuilding it from the activity shows that both the player config
    // and the last media config were persisted, not only held in memory.
    ReflectionHelpers.setStaticField(Registry.class, "instance", null);
    Registry.Companion.configureInstance(app.activity);
    Registry restored = Registry.Companion.getInstance();
    assertEquals("http://localhost:9", restored.getPlayerConfig().getSyncUrl());
    assertEquals("t2.wav", restored.getAlbum("a2").getTracks().get(0).getId());
  }

  @Test
  public void playAdvancesAndPauseHolds() throws Exception {
    album();
    assertEquals("\"a1\"", mp("getAlbum").payload);
    assertEquals("\"t1.wav\"", mp("getTrack").payload);
    // The fixture track is 20 seconds long, and the progress check below depends on that.
    assertEquals(20.0, number("getDuration"), 0);
    mp("play");
    app.pass(2500);
    assertEquals("true", mp("isPlaying").payload);
    double position = number("getPosition");
    // The position is only loosely bounded because playback begins after the track is prepared,
    // not at the play call.
    assertTrue("position " + position, position > 0.5 && position < 3);
    JSONObject play = event("play", 0);
    assertEquals("t1.wav", play.getString("track"));
    assertTrue(play.getBoolean("isPlaying"));

    mp("pause");
    JSONObject pause = event("pause", 2000);
    assertEquals("a1", pause.getString("id"));
    assertFalse(pause.getBoolean("isPlaying"));
    double paused = number("getPosition");
    app.pass(1000);
    assertEquals(paused, number("getPosition"), 0.01);
    // progress is the percentage of the track played: with a 20 s track it is position / 20 * 100,
    // so a pause at 2 s gives 10.
    assertEquals(paused * 5, pause.getDouble("progress"), 1);
  }

  @Test
  public void seekSkipAndChangeTracks() throws Exception {
    album();
    mp("seekTo", 2);
    assertEquals(2, number("getPosition"), 0.1);
    // skipping needs the track prepared: it is seekable then
    app.pass(500);
    // seekTo takes seconds; from 2 s, skipForward lands at 17 (15 s ahead) and skipBack then at 12
    // (5 s back).
    mp("skipForward");
    app.pass(500);
    assertEquals(17, number("getPosition"), 0.1);
    mp("skipBack");
    app.pass(500);
    assertEquals(12, number("getPosition"), 0.1);
    mp("nextTrack");
    assertEquals("\"t2.wav\"", mp("getTrack").payload);
    // Changing tracks emits an update event that names the new track.
    assertEquals("t2.wav", event("update", 1000).getString("track"));
    mp("prevTrack");
    assertEquals("\"t1.wav\"", mp("getTrack").payload);
  }

  @Test
  public void setActiveTrackActivatesTheAlbumAndStartsThere() throws Exception {
    init(new JSONObject());
    mediaConfig(album("a1", "t1.wav", "t2.wav"));
    // The third argument is the start position in seconds; unknown track or album ids are reported
    // as error codes in the reply payload.
    mp("setActiveTrack", "a1", "t2.wav", 5);
    assertEquals("\"a1\"", mp("getAlbum").payload);
    assertEquals("\"t2.wav\"", mp("getTrack").payload);
    assertEquals(5, number("getPosition"), 0.1);
    assertTrue(mp("setActiveTrack", "a1", "t9.wav").payload.contains("TRACK_NOT_FOUND"));
    assertTrue(mp("setActiveTrack", "a9", "t1.wav").payload.contains("ALBUM_NOT_FOUND"));
    assertTrue(mp("setActiveAlbum", "a9").payload.contains("ALBUM_NOT_FOUND"));
  }

  @Test
  public void missingTrackFileIsAPlaybackErrorEvent() throws Exception {
    init(new JSONObject());
    mediaConfig(album("a1", "missing.wav"));
    mp("setActiveAlbum", "a1");
    mp("play");
    // A missing file is not an error reply to play; it arrives later as an error event carrying a
    // Media3 playback error code name.
    assertEquals("ERROR_CODE_IO_FILE_NOT_FOUND", event("error", 5000).getString("code"));
  }

  @Test
  public void noEventsWhileThePluginIsStopped() throws Exception {
    album();
    // While the host is in the background, play is accepted but no play event reaches the host;
    // events come through again after foreground.
    app.background();
    mp("play");
    app.pass(1500);
    assertTrue(events("play").isEmpty());
    app.foreground();
    mp("pause");
    assertFalse(event("pause", 2000).getBoolean("isPlaying"));
  }

  @Test
  public void sleepTimerPausesWhenItRunsOut() throws Exception {
    album();
    mp("play");
    // The timer takes seconds: started at 2, about 1 s is left after 1 s, and the play event
    // reports timeUntilSleep near 1.
    mp("startSleepTimer", 2);
    app.pass(1000);
    double left = number("getSleepTimer");
    assertTrue("left " + left, left > 0.5 && left < 1.6);
    assertEquals(1, event("play", 1000).getInt("timeUntilSleep"), 1);
    // At 2.5 s the timer has run out, so the player has paused itself, the timer reads 0 and the
    // pause event reports 0.
    app.pass(1500);
    assertEquals("false", mp("isPlaying").payload);
    assertEquals(0, number("getSleepTimer"), 0);
    assertEquals(0, event("pause", 0).getInt("timeUntilSleep"));
  }

  @Test
  public void cancelledSleepTimerKeepsPlaying() throws Exception {
    album();
    mp("play");
    mp("startSleepTimer", 1);
    // A second start replaces the first: the 1 s timer would have paused playback before the 1.5 s
    // check, yet playback continues.
    mp("startSleepTimer", 3);
    app.pass(1500);
    assertEquals("true", mp("isPlaying").payload);
    mp("cancelSleepTimer");
    assertEquals(0, number("getSleepTimer"), 0);
    app.pass(2000);
    assertEquals("true", mp("isPlaying").payload);
    // Non-numeric and missing durations are rejected.
    assertFalse(mp("startSleepTimer", "soon").ok);
    assertFalse(mp("startSleepTimer").ok);
  }

  @Test
  public void audioRouteFollowsTheDevices() throws Exception {
    album();
    mp("play");
    event("play", 2000);
    assertEquals("\"Speaker\"", mp("getAudioDevice").payload);
    // Bluetooth takes the route from the speaker and raises a devicechanged event.
    app.device("bluetooth", "Buds");
    JSONObject changed = event("devicechanged", 1000);
    assertEquals("Buds", changed.getString("name"));
    assertTrue(changed.getBoolean("isBluetooth"));
    // A wired device added while Bluetooth is active does not take the route; it becomes the route
    // when Buds go off, and the speaker follows when Cable goes off too, giving three
    // devicechanged events in all.
    app.device("wired", "Cable");
    app.pass(200);
    assertEquals("\"Buds\"", mp("getAudioDevice").payload);
    app.device("off", "Buds");
    app.pass(200);
    assertEquals("\"Cable\"", mp("getAudioDevice").payload);
    app.device("off", "Cable");
    app.pass(200);
    assertTrue(event("devicechanged", 0).getBoolean("isSpeaker"));
    assertEquals(3, events("devicechanged").size());
    // Route changes do not stop playback: the position keeps advancing afterwards.
    double position = number("getPosition");
    app.pass(500);
    assertEquals("true", mp("isPlaying").payload);
    assertTrue(number("getPosition") > position);
  }

  @Test
  public void openBluetoothDialogOpensTheSettings() throws Exception {
    init(new JSONObject());
    assertTrue(mp("openBluetoothDialog").ok);
    // The dialog opens by starting the system Bluetooth settings activity, which the Robolectric
    // shadow records.
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
  }

  /**
   * Writes RC4-encrypted copies of the fixture tracks as e1.wav and e2.wav; the digit in each name
   * picks track1.wav or track2.wav as the plain source.
   */
  private void encryptedAlbum() throws Exception {
    for (String name : new String[] {"e1.wav", "e2.wav"}) {
      byte[] plain = Files.readAllBytes(Paths.get("host/media/a1/track" + name.charAt(1) + ".wav"));
      Files.write(new File(app.activity.getFilesDir(), name).toPath(), rc4(name, plain));
    }
    mediaConfig(album("e", "e1.wav", "e2.wav"));
    mp("setActiveAlbum", "e");
  }

  /**
   * The key is the file name padded with x to exactly 16 bytes, e.g. e1.wav plus ten x; playback
   * passes only if Rc4DataSource derives the same key from the file name.
   */
  private static byte[] rc4(String name, byte[] data) throws Exception {
    Cipher cipher = Cipher.getInstance("RC4");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((name + "xxxxxxxxxxxxxxxx").substring(0, 16).getBytes(), "RC4"));
    return cipher.doFinal(data);
  }

  @Test
  public void rc4TracksPlaySeekAndAdvance() throws Exception {
    // With encryption set to 2 in the init config, the encrypted files play, seek past 12 s and
    // advance to the next track without error events.
    init(new JSONObject().put("encryption", 2));
    encryptedAlbum();
    mp("play");
    app.pass(1500);
    mp("seekTo", 12);
    app.pass(1000);
    assertTrue(number("getPosition") > 12);
    mp("nextTrack");
    app.pass(1000);
    assertEquals("\"e2.wav\"", mp("getTrack").payload);
    assertEquals("true", mp("isPlaying").payload);
    assertTrue(events("error").isEmpty());

    // read from the middle of a file, the key stream is where the file's bytes are
    Rc4DataSource source = new Rc4DataSource(new FileDataSource());
    File file = new File(app.activity.getFilesDir(), "e1.wav");
    source.open(new DataSpec.Builder().setUri(Uri.fromFile(file)).setPosition(100001).build());
    byte[] read = new byte[4096];
    // A single read may return fewer than 4096 bytes, so only count bytes are compared.
    int count = source.read(read, 0, read.length);
    byte[] plain = Files.readAllBytes(Paths.get("host/media/a1/track1.wav"));
    assertArrayEquals(Arrays.copyOfRange(plain, 100001, 100001 + count), Arrays.copyOf(read, count));
  }

  @Test
  public void rc4TracksWithoutRc4InTheConfigAreAPlaybackError() throws Exception {
    init(new JSONObject());
    encryptedAlbum();
    mp("play");
    // Without encryption in the config, the cipher bytes reach the extractor unchanged and no
    // container format is recognized.
    assertEquals("ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED", event("error", 5000).getString("code"));
  }
}
