// Stand-in for the app update server (a server): HTTPS on port 9090 of this machine, reached as
// update-server.example through the hosts file and trust store; its /apk folder is an ApkHost.
package standin;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
  public final ApkHost apk = new ApkHost("https://update-server.example:9090");
  private final HttpServer server;

  public UpdateServer() throws Exception {
    server = SignageBackend.httpsServer(9090);
    server.createContext("/apk", apk);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }
}
