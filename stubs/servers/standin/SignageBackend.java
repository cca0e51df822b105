// Stand-in for the signage backend (a server that commands the devices), on this machine, reached
// as signage-api.example and release-host.example through the hosts file and trust store:
// - its MQTT broker, Moquette, listening with TLS websockets on port 9081; it keeps every message
//   a client publishes and each topic filter subscribed, and publish() sends as the backend does;
// - HTTPS on port 443: POST /api-v1/preview/frame keeps each frame and answers frameStatus once
//   frameHold is open, and /apk/release/ is the release host (an ApkHost).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignageBackend {
  private static final String STORE_PASSWORD = "changeit";

  /** A message a client published: topic, payload, retained. */
  public static class Published {
    public final String topic;
    public final String payload;
    public final boolean retained;

    Published(String topic, String payload, boolean retained) {
      this.topic = topic;
      this.payload = payload;
      this.retained = retained;
    }
  }

  /** A posted preview frame: its query, headers and JPEG bytes. */
  public static class Frame {
    public final String query;
    public final Map<String, List<String>> headers;
    public final byte[] jpeg;

    Frame(String query, Map<String, List<String>> headers, byte[] jpeg) {
      this.query = query;
      this.headers = headers;
      this.jpeg = jpeg;
    }
  }

  public final List<Published> published = new CopyOnWriteArrayList<>();
  public final List<String> subscribed = new CopyOnWriteArrayList<>();
  public final List<Frame> frames = new CopyOnWriteArrayList<>();
  public volatile int frameStatus = 200;
  /** Each frame's answer, the frameStatus it arrived under, waits until this is open. */
  public volatile CountDownLatch frameHold = new CountDownLatch(0);
  public final ApkHost releases = new ApkHost("https://release-host.example");
  private final Server broker = new Server();
  private final HttpsServer https;

  public SignageBackend() throws Exception {
    String keyStore = System.getProperty("tls.store");
    Properties properties = new Properties();
    properties.setProperty("host", "127.0.0.1");
    properties.setProperty("port", "disabled");
    properties.setProperty("secure_websocket_port", "9081");
    properties.setProperty("jks_path", keyStore);
    properties.setProperty("key_store_type", "pkcs12");
    properties.setProperty("key_store_password", STORE_PASSWORD);
    properties.setProperty("key_manager_password", STORE_PASSWORD);
    properties.setProperty("persistence_enabled", "false");
    properties.setProperty("telemetry_enabled", "false");
    broker.startServer(new MemoryConfig(properties), Collections.singletonList(new AbstractInterceptHandler() {
      @Override
      public String getID() {
        return "signage-backend";
      }

      @Override
      public void onPublish(InterceptPublishMessage msg) {
        published.add(new Published(msg.getTopicName(),
            new String(ByteBufUtil.getBytes(msg.getPayload()), StandardCharsets.UTF_8), msg.isRetainFlag()));
      }

      @Override
      public void onSubscribe(InterceptSubscribeMessage msg) {
        subscribed.add(msg.getTopicFilter());
      }

      @Override
      public void onSessionLoopError(Throwable error) {
      }
    }));
    https = httpsServer(443);
    https.createContext("/api-v1/preview/frame", this::frame);
    https.createContext("/apk/release/", releases);
    https.start();
  }

  /** An HTTPS server on that port of this machine, with the stand-in certificate. */
  static HttpsServer httpsServer(int port) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("tls.store"))) {
      store.load(in, STORE_PASSWORD.toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, STORE_PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    return server;
  }

  private void frame(HttpExchange exchange) throws IOException {
    byte[] jpeg = exchange.getRequestBody().readAllBytes();
    int status = frameStatus;
    frames.add(new Frame(exchange.getRequestURI().getQuery(), exchange.getRequestHeaders(), jpeg));
    try {
      frameHold.await();
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  /** Publishes as the backend does (QoS 0, not retained). */
  public void publish(String topic, String payload) {
    broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
        .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(),
        "signage-backend");
  }

  public void stop() {
    broker.stopServer();
    https.stop(0);
  }
}
