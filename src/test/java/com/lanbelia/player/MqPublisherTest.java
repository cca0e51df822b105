/*
 * Runs MqPublisher, the app's MQTT bridge to JavaScript, against a SignageBackend broker started
 * before each launch. startIni connects with a device id and a fleet id; subscribeToContent then
 * subscribes to nine topics. Results are checked on both sides: what the broker recorded as
 * published or subscribed, and the events MqPublisher emitted to JS, read through Host.events.
 * @After stops the backend, so a test that stops it early starts a new one.
 */
package com.lanbelia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.SignageBackend;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MqPublisherTest {
  private SignageBackend backend;
  private ReactApplicationContext react;
  private MqPublisher mq;

  @Before
  public void connect() throws Exception {
    backend = new SignageBackend();
    react = Host.react(Host.launch());
    // This is the module instance registered in the React context, so its events land in the same
    // JS call log that Host.events reads.
    mq = react.getNativeModule(MqPublisher.class);
  }

  @After
  public void stop() {
    backend.stop();
  }

  private void startIni() throws InterruptedException {
    mq.startIni("dev1", "fleet7");
    // The first mqtt_publish event marks a completed connection, so later steps can publish.
    Host.waitFor("mqtt_publish", () -> !Host.events(react, "mqtt_publish").isEmpty());
  }

  /** The broker's interceptors may report messages out of order, so the payload is looked up. */
  private SignageBackend.Published find(String topic, String payload) {
    for (SignageBackend.Published message : backend.published) {
      if (message.topic.equals(topic) && message.payload.equals(payload)) {
        return message;
      }
    }
    return null;
  }

  private SignageBackend.Published waitForPayload(String topic, String payload) throws InterruptedException {
    Host.waitFor(topic + " " + payload, () -> find(topic, payload) != null);
    // find runs once more here to return the message, which the wait has already shown is present.
    return find(topic, payload);
  }

  @Test
  public void startIniConnectsOnceAndPublishesRetainedStatus() throws Exception {
    startIni();

    WritableMap mqtt = (WritableMap) Host.events(react, "mqtt").get(0);
    assertEquals("success", mqtt.get("mqtt_status"));
    assertTrue((Integer) mqtt.get("uid") >= 10000);
    assertTrue(waitForPayload("status/android/dev1", "{\"conn\": 1}").retained);

    // A second startIni with the same ids must not reconnect: after 300 ms and one looper idle
    // there is still one mqtt event and one mqtt_publish event.
    mq.startIni("dev1", "fleet7");
    Thread.sleep(300);
    Host.waitFor("idle", () -> true);
    assertEquals(1, Host.events(react, "mqtt").size());
    assertEquals(1, Host.events(react, "mqtt_publish").size());
  }

  @Test
  public void startIniWithoutBrokerTellsJsItFailed() throws Exception {
    backend.stop();
    mq.startIni("dev1", "fleet7");
    Host.waitFor("mqtt fail", () -> !Host.events(react, "mqtt").isEmpty());
    assertEquals("fail", ((WritableMap) Host.events(react, "mqtt").get(0)).get("mqtt_status"));
    // The backend is replaced so that the @After stop has a running backend to stop.
    backend = new SignageBackend();
  }

  @Test
  public void publishesHelloStateReportAndTerminate() throws Exception {
    startIni();
    mq.sayHello();
    Integer uid = (Integer) ((WritableMap) Host.events(react, "mqtt").get(0)).get("uid");
    // The hello payload carries the uid that the connect event reported.
    waitForPayload("declare/android", "{\"device_id\":\"dev1\", \"uid\":" + uid + "}");

    mq.setNewState(2);
    waitForPayload("status/android/dev1", "{\"conn\": 2}");
    mq.reportContent("{\"playing\":\"a.mp4\"}");
    assertTrue(waitForPayload("report/android/dev1", "{\"playing\":\"a.mp4\"}").retained);

    AtomicReference<Object> connected = new AtomicReference<>();
    // The callback must run before isConnected returns, because the value is checked right after.
    mq.isConnected(args -> connected.set(args[0]));
    assertEquals(true, connected.get());

    mq.terminate();
    waitForPayload("status/android/dev1", "{\"conn\": 0}");
    // terminate publishes conn 0 and tells JS the React scope is dormant, as the string "true".
    assertEquals("true", ((WritableMap) Host.events(react, "reactDormant").get(0)).get("reactScopeDormant"));
  }

  @Test
  public void backendMessagesReachJsOnTheirEvents() throws Exception {
    startIni();
    mq.subscribeToContent();
    // All nine subscriptions must be acknowledged before publishing, or a message could go to a
    // topic that is not yet subscribed.
    Host.waitFor("subscribed", () -> backend.subscribed.size() == 9);
    String[][] topics = {
        {"welcome/android/dev1", "mqtt_welcoming"},
        {"content/android/dev1", "mqtt_content"},
        {"triggers/android/dev1", "mqtt_triggers"},
        {"settings/android/dev1", "mqtt_settings"},
        {"fleet_settings/android/fleet7", "mqtt_fleet_settings"},
        {"restart/android/dev1", "mqtt_device_restart_action"},
        {"watermark/android/dev1", "mqtt_toggle_uid_watermark"},
    };
    for (String[] topic : topics) {
      backend.publish(topic[0], "{\"on\":\"" + topic[1] + "\"}");
      Host.waitFor(topic[1], () -> !Host.events(react, topic[1]).isEmpty());
    }
    // The welcome event carries "success" instead of the payload; the content event carries the
    // raw payload under "data".
    assertEquals("success", ((WritableMap) Host.events(react, "mqtt_welcoming").get(0)).get("mqtt_welcoming"));
    assertEquals("{\"on\":\"mqtt_content\"}", ((WritableMap) Host.events(react, "mqtt_content").get(0)).get("data"));

    // The fleet topic is the fleet id's, not the device id's.
    backend.publish("fleet_settings/android/dev1", "{}");
    backend.publish("content/android/dev1", "{\"after\":1}");
    // The content message published afterwards serves as a point by which the misaddressed fleet
    // message should have been handled, so the fleet count must still be 1.
    Host.waitFor("mqtt_content", () -> Host.events(react, "mqtt_content").size() == 2);
    assertEquals(1, Host.events(react, "mqtt_fleet_settings").size());
  }

  @Test
  public void appUpdatePayloadsPickInstallFromUrlOrLatestRelease() throws Exception {
    UpdateServer updates = new UpdateServer();
    try {
      startIni();
      mq.subscribeToContent();
      Host.waitFor("subscribed", () -> backend.subscribed.size() == 9);
      List<String> asked = updates.apk.requests;
      // Three payload forms are tried. JSON with a url and a bare url are both fetched from the
      // update server. JSON without a url makes the app ask the backend for the latest release
      // instead.
      backend.publish("settings/app_update/dev1", "{\"url\": \"https://update-server.example:9090/apk/json.apk\"}");
      Host.waitFor("json url", () -> asked.contains("/apk/json.apk"));
      backend.publish("settings/app_update/dev1", "https://update-server.example:9090/apk/bare.apk");
      Host.waitFor("bare url", () -> asked.contains("/apk/bare.apk"));
      backend.publish("settings/app_update/dev1", "{\"channel\": \"stable\"}");
      Host.waitFor("latest release", () -> backend.releases.requests.contains("/apk/release/latest"));
    } finally {
      updates.stop();
    }
  }

  @Test
  public void getURLafterRedirectFollowsRelativeAndAbsoluteHopsAndMalformedGivesEmpty() throws Exception {
    HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String origin = "http://localhost:" + web.getAddress().getPort();
    // /a answers 303 with the relative Location /b. /b answers 308 with an absolute Location to
    // /final. /final answers 200 with no Location, and -1 means no body.
    web.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (!path.equals("/final")) {
        exchange.getResponseHeaders().add("Location", path.equals("/a") ? "/b" : origin + "/final");
      }
      exchange.sendResponseHeaders(path.equals("/a") ? 303 : path.equals("/b") ? 308 : 200, -1);
      exchange.close();
    });
    web.start();
    try {
      assertEquals(origin + "/final", mq.getURLafterRedirect(origin + "/a"));
      // A malformed address yields an empty string rather than an exception.
      assertEquals("", mq.getURLafterRedirect("not a url"));
    } finally {
      web.stop(0);
    }
  }

  @Test
  public void setKioskAndSetDefaultModeReachMainActivity() throws Exception {
    mq.setKiosk(true);
    // Without provisioning there is no admin, so kiosk mode is refused with a toast.
    assertTrue(ShadowToast.showedToast("Kiosk can't be enabled without admin enabled"));

    Host.provision(true, true);
    List<ComponentName> home = new ArrayList<>();
    mq.setDefaultMode(true);
    // setDefaultMode(true) must leave MainActivity as this package's persistent preferred
    // activity, which the shadow lists into home.
    shadowOf(react.getPackageManager()).getPersistentPreferredActivities(new ArrayList<>(), home, "com.lanbelia.player");
    assertEquals(List.of(new ComponentName(react, MainActivity.class)), home);
  }

  @Test(expected = ArithmeticException.class)
  public void devCrashThrows() {
    mq.dev_crash();
  }
}
