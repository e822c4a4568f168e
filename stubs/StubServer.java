/*
 * Stand-in for the two servers the MediaPlayer plugin talks to, on a port of this machine:
 * - the sync server: PUT /library/{albumId}/last keeps the location sent (a JSON body);
 *   GET /library/{albumId}/last returns the last one kept, {"chapter": ..., "position": ...}
 *   (seconds), or 404 when there is none;
 * - the album download server: GET /albums/{albumId} sends the files of FOLDER/{albumId} as one
 *   body, back to back in file-name order, with its Content-Length.
 * It prints each request's method, path and headers.
 *
 * Run: java stubs/StubServer.java PORT FOLDER [BYTES_PER_SECOND]
 * BYTES_PER_SECOND, when given, sends album bodies no faster, as a slow network would.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
  private static final Pattern CHAPTER = Pattern.compile("\"chapter\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");
  private static final Pattern POSITION = Pattern.compile("\"position\"\\s*:\\s*(-?[0-9.eE+-]+)");
  private final Map<String, String> locations = new ConcurrentHashMap<>();
  private final File folder;
  private final long bytesPerSecond;

  StubServer(File folder, long bytesPerSecond) {
    this.folder = folder;
    this.bytesPerSecond = bytesPerSecond;
  }

  public static void main(String[] args) throws IOException {
    StubServer stub = new StubServer(new File(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 0);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/library/", stub::library);
    server.createContext("/albums/", stub::album);
    server.start();
    System.out.println("stub server on http://127.0.0.1:" + args[0] + ", albums from " + args[1]);
  }

  private void log(HttpExchange exchange) {
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    exchange.getRequestHeaders().forEach((name, values) -> System.out.println("  " + name + ": " + String.join(", ", values)));
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** /library/{albumId}/last */
  private void library(HttpExchange exchange) throws IOException {
    log(exchange);
    String[] parts = exchange.getRequestURI().getPath().split("/");
    if (parts.length != 4 || !parts[3].equals("last")) {
      send(exchange, 404, "");
      return;
    }
    String albumId = parts[2];
    switch (exchange.getRequestMethod()) {
      case "PUT":
        String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher chapter = CHAPTER.matcher(sent);
        Matcher position = POSITION.matcher(sent);
        if (!chapter.find() || !position.find()) {
          send(exchange, 400, "");
          return;
        }
        String kept = "{\"chapter\": " + chapter.group(1) + ", \"position\": " + position.group(1) + "}";
        locations.put(albumId, kept);
        System.out.println("  kept " + albumId + " = " + kept);
        send(exchange, 200, kept);
        break;
      case "GET":
        String location = locations.get(albumId);
        send(exchange, location == null ? 404 : 200, location == null ? "" : location);
        break;
      default:
        send(exchange, 405, "");
    }
  }

  /** /albums/{albumId}: the album's files back to back */
  private void album(HttpExchange exchange) throws IOException {
    log(exchange);
    File[] files = new File(folder, exchange.getRequestURI().getPath().substring("/albums/".length())).listFiles(File::isFile);
    if (files == null) {
      send(exchange, 404, "");
      return;
    }
    Arrays.sort(files);
    long length = 0;
    for (File file : files) length += file.length();
    exchange.sendResponseHeaders(200, length);
    long start = System.nanoTime();
    long sent = 0;
    try (OutputStream out = exchange.getResponseBody()) {
      for (File file : files) {
        byte[] bytes = Files.readAllBytes(file.toPath());
        for (int offset = 0; offset < bytes.length; offset += 8192) {
          int count = Math.min(8192, bytes.length - offset);
          out.write(bytes, offset, count);
          sent += count;
          if (bytesPerSecond > 0) {
            long due = start + sent * 1_000_000_000L / bytesPerSecond;
            long wait = due - System.nanoTime();
            if (wait > 0) sleep(wait / 1_000_000);
          }
        }
      }
    } catch (IOException e) {
      System.out.println("  client went away after " + sent + " bytes");
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
