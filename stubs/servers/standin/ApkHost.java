// Stand-in for the app's update and release hosts (servers): answers "<base>...?" and
// "<base>latest" with the newest build it knows, {"versionCode": n, "url": "<apk url>"}, and serves
// the APK files made for the run; any other file is 404. It keeps each path asked for.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApkHost implements HttpHandler {
  private final String origin;
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private volatile String newest = "{\"versionCode\": 0, \"url\": \"\"}";
  public final List<String> requests = new CopyOnWriteArrayList<>();

  public ApkHost(String origin) {
    this.origin = origin;
  }

  /** Serves bytes at path (e.g. "/apk/player-157.apk") and returns its URL. */
  public String serve(String path, byte[] apk) {
    files.put(path, apk);
    return origin + path;
  }

  /** Serves the APK at path and makes it the newest build known. */
  public String publish(int versionCode, String path, byte[] apk) {
    String url = serve(path, apk);
    newest = "{\"versionCode\": " + versionCode + ", \"url\": \"" + url + "\"}";
    return url;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    requests.add(exchange.getRequestURI().toString());
    byte[] body = path.endsWith(".apk") ? files.get(path) : newest.getBytes("UTF-8");
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }
}
