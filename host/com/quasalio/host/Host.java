package com.quasalio.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The host harness: runs a calls file against the two plugins in HostApp, a Cordova app under
 * Robolectric, and prints every reply and event decoded, and every activity, broadcast, download
 * or media scan that the plugins started. Run: mvn -q test-compile exec:exec@host -Dcalls=FILE
 *
 * Calls file, a line each, # starts a comment:
 *   SERVICE ACTION JSON-ARGS    a call; the next line waits for its first reply (20 s at most)
 *   & SERVICE ACTION JSON-ARGS  a call; the next line follows at once
 *   wait SECONDS                that much time passes for the app
 *   push LOCAL-FILE NAME        a file put into the app's files directory
 *   device KIND NAME            an audio output device (bluetooth, wired, speaker) connects
 *   device off NAME             it goes
 *   background                  the app's activity pauses, then stops
 *   foreground                  it starts, then resumes
 *   app PACKAGE MIME-TYPE       an app is installed that can be launched and views that type
 *   result CODE JSON-EXTRAS     the activity started for a result returns
 * $FILES in a line stands for the app's files directory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAudioTrack.class, HostAudioManager.class})
public class Host {

  public static void main(String[] args) {
    System.setProperty("host.calls", args[0]);
    Result result = new JUnitCore().run(Host.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    List<String> lines = Files.readAllLines(Paths.get(System.getProperty("host.calls")));
    HostApp app = new HostApp().start();
    app.print = true;
    System.out.println("host: Cordova started, bridge secret established");
    for (String line : lines) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      line = line.replace("$FILES", app.activity.getFilesDir().getAbsolutePath());
      boolean background = line.startsWith("&");
      String[] parts = line.substring(background ? 1 : 0).trim().split("\\s+", 3);
      switch (parts[0]) {
        case "wait":
          app.pass((long) (Double.parseDouble(parts[1]) * 1000));
          break;
        case "push":
          app.push(Paths.get(parts[1]), parts[2]);
          break;
        case "device":
          app.device(parts[1], parts[2]);
          app.pass(300);
          break;
        case "background":
          app.background();
          app.pass(300);
          break;
        case "foreground":
          app.foreground();
          app.pass(300);
          break;
        case "app":
          app.installApp(parts[1], parts[2]);
          break;
        case "result":
          app.result(Integer.parseInt(parts[1]), parts.length > 2 ? new JSONObject(parts[2]) : new JSONObject());
          app.pass(300);
          break;
        default:
          String args = parts.length > 2 ? parts[2] : "[]";
          if (background) {
            app.send(parts[0], parts[1], args);
            app.pass(100);
          } else if (app.call(parts[0], parts[1], args) == null) {
            System.out.println("host: no reply in time");
          }
      }
      for (String started : app.started()) System.out.println("host: " + started);
    }
    app.pass(500);
    app.stop();
  }
}
