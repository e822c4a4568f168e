/*
 * Checks that the plugin keeps listening positions per album, exchanges them with a sync server,
 * and downloads an album body that it splits into separate files. A MockWebServer stands in for
 * both the sync server and the download host. Each test queues responses, starts the server and
 * points the plugin at it through the init config or the downloadAlbum arguments, then inspects
 * the recorded requests. Download progress is read back from the event replies the host collected.
 */
package com.quasalio.mediaplayerplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quasalio.host.HostApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PositionsAndDownloadsTest extends HostTestBase {
  /**
   * Each test instance gets its own server, which is shut down after every test so its port is
   * released.
   */
  private final MockWebServer server = new MockWebServer();

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  @Test
  public void positionsAreKeptPerAlbumAndResumed() throws Exception {
    // Stopping after about 2 s of play stores the album id, current track and position;
    // getStoredMedia lists these per album along with the last active album.
    album();
    mp("play");
    app.pass(2000);
    mp("stop");
    JSONObject stored = mp("getStoredMedia").json();
    assertEquals("a1", stored.getString("album"));
    JSONObject kept = stored.getJSONArray("albums").getJSONObject(0);
    assertEquals("a1", kept.getString("albumId"));
    assertEquals("t1.wav", kept.getString("chapter"));
    int position = kept.getInt("position");
    assertTrue("position " + position, position >= 1);

    // Reactivating the album resumes at the stored position, and deletePosition removes that
    // album's entry.
    mp("setActiveAlbum", "a1");
    assertEquals(position, number("getPosition"), 0.01);
    mp("deletePosition", "a1");
    assertEquals(0, mp("getStoredMedia").json().getJSONArray("albums").length());
  }

  @Test
  public void aSavedTrackThatTheAlbumLostStartsItFromItsFirstTrack() throws Exception {
    album();
    // The saved location is t2.wav at 4 s; the new media config drops t2.wav, so activation falls
    // back to the album's first track at 0 instead of failing.
    mp("setActiveTrack", "a1", "t2.wav", 4);
    mp("stop");
    mediaConfig(album("a1", "t1.wav"));
    mp("setActiveAlbum", "a1");
    assertEquals("\"t1.wav\"", mp("getTrack").payload);
    assertEquals(0, number("getPosition"), 0.01);
  }

  /**
   * The entries of the headers object are sent with sync requests, as the Authorization check
   * below shows.
   */
  private JSONObject syncConfig() throws Exception {
    return new JSONObject().put("syncUrl", server.url("/").toString())
        .put("headers", new JSONObject().put("Authorization", "Bearer test"));
  }

  @Test
  public void positionsArePushedToTheSyncServer() throws Exception {
    // The responses are served in order: 404 answers the GET made on activation (nothing stored
    // remotely), and the empty object answers the later PUT.
    server.enqueue(new MockResponse().setResponseCode(404));
    server.enqueue(new MockResponse().setBody("{}"));
    server.start();
    init(syncConfig());
    app.push(Paths.get("host/media/a1/track1.wav"), "t1.wav");
    mediaConfig(album("a1", "t1.wav"));
    mp("setActiveAlbum", "a1");
    assertEquals("GET", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
    mp("play");
    app.pass(1500);
    mp("pause");
    app.pass(2000);
    // Pausing does not push at once: 2 s after the pause only the GET has arrived, and the PUT
    // comes within the next 2 s.
    assertEquals(1, server.getRequestCount());
    app.pass(2000);
    RecordedRequest put = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("PUT", put.getMethod());
    // The PUT goes to /library/{albumId}/last with a JSON body of chapter (the track id) and
    // position in seconds, about 1 after 1.5 s of play.
    assertEquals("/library/a1/last", put.getPath());
    assertEquals("Bearer test", put.getHeader("Authorization"));
    JSONObject body = new JSONObject(put.getBody().readUtf8());
    assertEquals("t1.wav", body.getString("chapter"));
    assertEquals(1, body.getInt("position"), 1);
  }

  @Test
  public void activatingAnAlbumResumesWhereTheSyncServerKeptIt() throws Exception {
    // The server's location wins over the local one, so activation starts at t2.wav, 7 s.
    server.enqueue(new MockResponse().setBody("{\"chapter\": \"t2.wav\", \"position\": 7}"));
    server.start();
    init(syncConfig());
    mediaConfig(album("a1", "t1.wav", "t2.wav"));
    mp("setActiveAlbum", "a1");
    assertEquals("\"t2.wav\"", mp("getTrack").payload);
    assertEquals(7, number("getPosition"), 0.01);
    // The GET carries a query beginning chapter=0&position=0.0, which the test expects for an
    // album with no local position yet.
    assertTrue(server.takeRequest().getPath().startsWith("/library/a1/last?chapter=0&position=0.0"));
  }

  /**
   * Both sizes equal the fixture tracks' byte lengths, so splitting the joined body by them
   * rebuilds each file exactly.
   */
  private static final String FILES = "[{\"name\": \"d1.wav\", \"size\": 320044}, {\"name\": \"d2.wav\", \"size\": 320044}]";

  /**
   * The two fixture tracks are placed back to back, the layout that the download splits by the
   * sizes in FILES.
   */
  private Buffer albumBody() throws Exception {
    Buffer body = new Buffer();
    body.write(Files.readAllBytes(Paths.get("host/media/a1/track1.wav")));
    body.write(Files.readAllBytes(Paths.get("host/media/a1/track2.wav")));
    return body;
  }

  /**
   * Collects only download:* events as "event file"; complete carries no file, which is why the
   * expected string has a trailing space.
   */
  private List<String> downloadEvents() throws Exception {
    List<String> names = new ArrayList<>();
    for (HostApp.Reply reply : app.repliesTo(events)) {
      String event = reply.json().optString("event");
      if (event.startsWith("download:")) names.add(event + " " + reply.json().optString("file"));
    }
    return names;
  }

  @Test
  public void downloadAlbumSplitsTheBodyIntoItsFiles() throws Exception {
    server.enqueue(new MockResponse().setBody(albumBody()));
    server.start();
    init(new JSONObject());
    HostApp.Reply done = mp("downloadAlbum", "d", server.url("/albums/d").toString(), FILES, "{\"X-Key\": \"k\"}");
    // A finished download replies 1, and each file gets start then finish in order, followed by
    // one complete event.
    assertEquals("1", done.payload);
    assertEquals("[download:start d1.wav, download:finish d1.wav, download:start d2.wav, download:finish d2.wav, "
        + "download:complete ]", downloadEvents().toString());
    File dir = app.activity.getFilesDir();
    assertArrayEquals(Files.readAllBytes(Paths.get("host/media/a1/track2.wav")), Files.readAllBytes(new File(dir, "d2.wav").toPath()));
    // A file named after the album id holds the file list as JSON, with two entries here.
    assertEquals(2, new JSONArray(new String(Files.readAllBytes(new File(dir, "d").toPath()))).length());
    // The header object passed as the last argument is sent with the download request.
    assertEquals("k", server.takeRequest().getHeader("X-Key"));

    // files smaller than what one read leaves after a split
    server.enqueue(new MockResponse().setBody(new Buffer().writeUtf8("aaabbbbbc")));
    // The body aaabbbbbc with sizes 3, 5 and 1 must split into aaa, bbbbb and c.
    String small = "[{\"name\": \"s1\", \"size\": 3}, {\"name\": \"s2\", \"size\": 5}, {\"name\": \"s3\", \"size\": 1}]";
    assertEquals("1", mp("downloadAlbum", "s", server.url("/albums/s").toString(), small, "{}").payload);
    assertEquals("bbbbb", new String(Files.readAllBytes(new File(dir, "s2").toPath())));
    assertEquals("c", new String(Files.readAllBytes(new File(dir, "s3").toPath())));
  }

  @Test
  public void cancelDownloadStopsARunningDownload() throws Exception {
    // Throttling to 16384 bytes per 100 ms keeps the download running long enough to cancel it
    // after the first start event.
    server.enqueue(new MockResponse().setBody(albumBody()).throttleBody(16384, 100, TimeUnit.MILLISECONDS));
    server.start();
    init(new JSONObject());
    // The download is sent without waiting for its reply, so cancelDownload can be called while it
    // runs.
    String download = app.send("MediaPlayer", "downloadAlbum", args("d", server.url("/albums/d").toString(), FILES, "{}"));
    event("download:start", 5000);
    assertTrue(mp("cancelDownload", "d").ok);
    // A cancelled download replies 0 and emits cancelled but never complete.
    assertEquals("0", app.next(download, 0, 5000).payload);
    assertTrue(downloadEvents().contains("download:cancelled "));
    assertFalse(downloadEvents().contains("download:complete "));
  }

  @Test
  public void downloadErrorsComeBackAsErrors() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(404));
    server.start();
    init(new JSONObject());
    HostApp.Reply badUrl = mp("downloadAlbum", "d", "nowhere", FILES, "{}");
    // Both a malformed URL and a 404 response come back as failed replies containing the exception
    // text, with no download event emitted.
    assertTrue(badUrl.payload.contains("MalformedURLException"));
    HostApp.Reply notFound = mp("downloadAlbum", "d", server.url("/albums/d").toString(), FILES, "{}");
    assertFalse(notFound.ok);
    assertTrue(notFound.payload.contains("unsuccessful"));
    assertNull(app.next(events, 1, 0));
  }
}
