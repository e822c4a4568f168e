/*
 * Drives the androidIntent service through the host app's Cordova bridge and checks what reaches
 * Android. It looks at the Intent the activity starts, the chooser that wraps an Intent, the
 * result handed back for startActivityForResult, and the download and media-scanner records the
 * host keeps. Each test builds its JSON argument by hand, calls one action and reads the started
 * Intent from Robolectric's shadow of the host activity. Failures are checked through reply.ok or
 * the reply's text payload.
 */
package com.quasalio.androidIntent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quasalio.host.HostApp;
import com.quasalio.mediaplayerplugin.HostTestBase;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class AndroidIntentTest extends HostTestBase {

  /**
   * The JSON object goes through call as the one argument of the args array, and call asserts that
   * a reply arrived.
   */
  private HostApp.Reply intent(String action, String json) throws Exception {
    return call("androidIntent", action, new JSONObject(json));
  }

  private Intent started() {
    // getNextStartedActivity removes what it returns, so successive calls give the started Intents
    // in start order, and null when none is left.
    return shadowOf(app.activity).getNextStartedActivity();
  }

  @Test
  public void startActivityBuildsTheIntent() throws Exception {
    // The action and flag are given by their Intent constant names. The extras keep their JSON
    // types: the string comes back through getStringExtra, 3 through getIntExtra and true through
    // getBooleanExtra.
    HostApp.Reply reply = intent("startActivity", "{\"action\": \"ACTION_VIEW\", \"uri\": \"https://example.org/a\","
        + " \"type\": \"text/html\", \"category\": \"com.example.CATEGORY\", \"flags\": [\"FLAG_ACTIVITY_NEW_TASK\"],"
        + " \"extras\": {\"EXTRA_TEXT\": \"hi\", \"count\": 3, \"loud\": true}}");
    assertTrue(reply.ok);
    Intent intent = started();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("https://example.org/a"), intent.getData());
    assertEquals("text/html", intent.getType());
    assertTrue(intent.hasCategory("com.example.CATEGORY"));
    // Comparing the whole flags value means no flag other than FLAG_ACTIVITY_NEW_TASK may be set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    assertEquals("hi", intent.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(3, intent.getIntExtra("count", 0));
    assertTrue(intent.getBooleanExtra("loud", false));
  }

  @Test
  public void contentIsSharedThroughTheFileProvider() throws Exception {
    File file = new File(app.activity.getFilesDir(), "note.txt");
    Files.write(file.toPath(), "note".getBytes());
    // Here the action comes under the key "intent", and uri and stream are empty, so only the
    // content path names the file.
    intent("startActivity", "{\"intent\": \"ACTION_SEND\", \"type\": \"text/plain\", \"uri\": \"\","
        + " \"stream\": \"\", \"content\": \"" + file + "\"}");
    Intent intent = started();
    // The expected URI uses the provider authority and a files path segment for a file in
    // getFilesDir.
    Uri shared = Uri.parse("content://com.quasalio.mediaplayerplugin.provider/files/note.txt");
    assertEquals(shared, intent.getData());
    assertEquals(shared, intent.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void badNamesAndUnknownAppsAreErrors() throws Exception {
    // An unknown package fails with "not found" in the payload, an unknown flag name fails, and a
    // call with no argument fails.
    assertTrue(intent("startActivity", "{\"application\": \"com.example.none\"}").payload.contains("not found"));
    assertFalse(intent("startActivity", "{\"action\": \"ACTION_VIEW\", \"flags\": [\"FLAG_NONE\"]}").ok);
    assertFalse(call("androidIntent", "startActivity").ok);
    app.installApp("com.example.player", "audio/*");
    assertTrue(intent("startActivity", "{\"application\": \"com.example.player\"}").ok);
    assertEquals("com.example.player", started().getPackage());
  }

  @Test
  public void startActivityForResultGivesTheResultBack() throws Exception {
    // send returns the callback id without waiting. next with index 0 waits for the first reply.
    // The result of -1 (Activity.RESULT_OK) then arrives as the second reply, index 1, with
    // request code 1 and the returned extras.
    String callback = app.send("androidIntent", "startActivityForResult", args(new JSONObject("{\"action\": \"ACTION_PICK\"}")));
    app.next(callback, 0, 5000);
    app.result(-1, new JSONObject("{\"picked\": \"b\"}"));
    JSONObject result = app.next(callback, 1, 5000).json();
    assertEquals(1, result.getInt("_ACTION_requestCode_"));
    assertEquals(-1, result.getInt("_ACTION_resultCode_"));
    assertEquals("b", result.getString("picked"));
  }

  @Test
  public void createChooserWrapsTheIntent() throws Exception {
    intent("createChooser", "{\"action\": \"ACTION_SEND\", \"type\": \"text/plain\"}");
    Intent chooser = started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
  }

  @Test
  public void canOpenFileAsksForAnAppThatViewsIt() throws Exception {
    String file = "{\"uri\": \"file:///sdcard/a.mp3\", \"type\": \"audio/mpeg\"}";
    assertFalse(intent("canOpenFile", file).ok);
    app.installApp("com.example.player", "audio/*");
    assertTrue(intent("canOpenFile", file).ok);
  }

  @Test
  public void downloadsAndScansAreHandedToTheSystem() throws Exception {
    assertTrue(intent("addCompletedDownload", "{\"size\": 4, \"path\": \"/sdcard/Download/a.txt\", \"type\": \"text/plain\","
        + " \"title\": \"A\", \"description\": \"a file\"}").ok);
    // A download given only a path is refused.
    assertFalse(intent("addCompletedDownload", "{\"path\": \"/sdcard/Download/a.txt\"}").ok);
    assertTrue(intent("scanMediaFile", "{\"uri\": \"/sdcard/Music/a.mp3\", \"type\": \"audio/mpeg\"}").ok);
    // Comparing the host's log through toString pins the order and the text of all three records.
    assertEquals("[broadcast started: action=android.intent.action.MEDIA_SCANNER_SCAN_FILE data=/sdcard/Music/a.mp3 type=audio/mpeg, "
        + "download added: A (a file) /sdcard/Download/a.txt text/plain 4 bytes, "
        + "media scanner: /sdcard/Music/a.mp3]", app.started().toString());
  }

  @Test
  public void copyToDownloadsAndRemoveDownload() throws Exception {
    File file = new File(app.activity.getFilesDir(), "note.txt");
    Files.write(file.toPath(), "note".getBytes());
    String copy = "{\"file\": \"" + file + "\", \"filename\": \"note\", \"extension\": \"txt\", \"mimetype\": \"text/plain\","
        + " \"folder\": \"Notes\"}";
    // The payload is the JSON string of filename plus "." plus extension. The first Downloads
    // entry gets id 1.
    assertEquals("\"note.txt\"", intent("copyToDownloads", copy).payload);
    Uri entry = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
    try (InputStream in = app.activity.getContentResolver().openInputStream(entry)) {
      assertEquals("note", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertTrue(intent("removeDownload", "{\"filename\": \"note.txt\", \"folder\": \"Notes\"}").ok);
    // The second removal finds nothing, so the payload is the text "File not found".
    assertEquals("\"File not found\"", intent("removeDownload", "{\"filename\": \"note.txt\", \"folder\": \"Notes\"}").payload);
    // A copy with only the source file, and no name, type or folder, fails.
    assertFalse(intent("copyToDownloads", "{\"file\": \"" + file + "\"}").ok);
    // a copy that fails leaves no empty entries behind
    assertFalse(intent("copyToDownloads", copy.replace("note.txt\",", "gone.txt\",")).ok);
    // The count can be 0 only because removeDownload already deleted the entry from the first
    // copy.
    try (Cursor left = app.activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertEquals(0, left.getCount());
    }
  }
}
