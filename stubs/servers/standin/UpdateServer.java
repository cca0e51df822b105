// Stand-in for the app update server (a server): HTTP on port 9090 of this machine, reached as
// update-server.example through the hosts file; its /apk folder is an ApkHost.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class UpdateServer {
  public final ApkHost apk = new ApkHost("http://update-server.example:9090");
  private final HttpServer server;

  public UpdateServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9090), 0);
    server.createContext("/apk", apk);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }
}
