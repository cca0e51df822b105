/*
 * Bridges a React Native app to an MQTT broker over secure WebSockets and exposes a few device and
 * HTTP helpers to JavaScript. startIni must run first: it builds the shared client, installs the
 * message callback and connects. After connecting, JS calls subscribeToContent to receive
 * per-device and fleet topics, which messageArrived turns into device events, preview commands or
 * app updates. Status goes out through setNewState on a retained topic, backed by a last-will
 * message of 0, and activeState decides what gets republished after a reconnect.
 */
package com.lanbelia.player;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

class MqPublisher extends ReactContextBaseJavaModule {
  private final static String Publisher = "AndroidMqPublisher";
  final String serverUri = "wss://signage-api.example:9081";
  private String device_id;
  private String fleet_topic_id;
  MqttAndroidClient mqttAndroidClient;
  MqttConnectOptions mqttConnectOptions;

  final String declareTopic               = "declare/android";
  final String welcomeTopic               = "welcome/android/%s";
  final String contentTopic               = "content/android/%s";
  final String triggersTopic              = "triggers/android/%s";
  final String statusTopic                = "status/android/%s";
  final String settingsTopic              = "settings/android/%s";
  final String actionRestartTopic         = "restart/android/%s";
  final String actionShowWatermarkTopic   = "watermark/android/%s";
  final String previewTopic               = "preview/android/%s";
  final String settingsAppUpdateTopic     = "settings/app_update/%s";
  final String fleetSettingsTopic         = "fleet_settings/android/%s";
  final String reportTopic                = "report/android/%s";
  /**
   * The uid is left unquoted so it arrives as a JSON number, for example {"device_id":"abc",
   * "uid":12345}.
   */
  final String publishMessage = "{\"device_id\":\"%s\", \"uid\":%s}";
  final String statusMessage = "{\"conn\": %s}";
  private static final Random rand = new Random();
  /**
   * nextInt(90001) + 10000 gives a value from 10000 to 99999 inclusive. It is static, so it stays
   * the same for the life of the process and is shared by every publish and event that carries a
   * uid.
   */
  private static final Integer UID = rand.nextInt(90000 - 10000 + 1) + 10000;

  /**
   * This is the status republished on connect and reconnect. It starts at 1 and only terminate
   * sets it to 0, so a reconnect after terminate keeps reporting 0.
   */
  int activeState = 1;

  private static MqPublisher instance;
  private ReactApplicationContext reactContext;

  @Override
  public String getName() {
    return "MqPublisher";
  }

  private MqPublisher(ReactApplicationContext rCntx) {
    super(rCntx);
    reactContext = rCntx;
  }

  /**
   * Lazily creates a single module, so every later call gets the instance bound to the first
   * context passed in.
   */
  static MqPublisher getInstance(ReactApplicationContext reactContext) {
    if (instance == null) {
      instance = new MqPublisher(reactContext);
    }
    return instance;
  }

  @ReactMethod
  public void startIni(String passed_device_id, String passed_fleet_topic_id) {
    device_id = passed_device_id;
    fleet_topic_id = passed_fleet_topic_id;

    Log.v(Publisher, "init with " + device_id+" "+ fleet_topic_id);

    // The MQTT client id is fixed by the first call. Later calls replace only device_id and
    // fleet_topic_id, which are used to format topics.
    if (mqttAndroidClient == null) {
      mqttAndroidClient = new MqttAndroidClient(reactContext, serverUri, device_id);
    }

    if (mqttAndroidClient.isConnected()) {
      Log.v(Publisher, "already connected, skipping connect");
      return;
    }

    // The callback is installed again on every call that reaches this point, replacing any earlier
    // one on the same client.
    mqttAndroidClient.setCallback(new MqttCallbackExtended() {

      @Override
      public void connectComplete(boolean reconnect, String serverURI) {

        if (reconnect) {
          Log.v(Publisher, "reconnected to broker");
          // Republishes the current state after an automatic reconnect so the retained status
          // overwrites the will value of 0.
          setNewState(activeState);
        } else {
          Log.v(Publisher, "connected to broker 1s");
        }
      }

      @Override
      public void connectionLost(Throwable cause) {
        Log.v(Publisher,"connection to broker lost");
      }

      @Override
      public void messageArrived(String topic, MqttMessage message) throws Exception {

        // Incoming topics are compared by exact string against each subscribed topic formatted
        // with the current ids. A topic that matches none of them is silently dropped.
        if (topic.equals(String.format(welcomeTopic, device_id))) {
          Log.v(Publisher, "got a welcoming");
          WritableMap params = Arguments.createMap();
          params.putString("mqtt_welcoming", "success");
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("mqtt_welcoming", params);
        } else if (topic.equals(String.format(contentTopic, device_id))) {
          Log.v(Publisher, "got new content");
          // The payload bytes are decoded with the platform default charset here and in the
          // branches below.
          String messageData = new String(message.getPayload());
          Log.d(Publisher, "MQTT content message: " + messageData);
          WritableMap params = Arguments.createMap();
          params.putString("data", messageData);
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("mqtt_content", params);
        } else if (topic.equals(String.format(triggersTopic, device_id))) {
          Log.v(Publisher, "got new triggers");
          WritableMap params = Arguments.createMap();
          params.putString("data", new String(message.getPayload()));
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("mqtt_triggers", params);
        } else if (topic.equals(String.format(settingsTopic, device_id))) {
          Log.v(Publisher, "got new setting");
          WritableMap params = Arguments.createMap();
          params.putString("data", new String(message.getPayload()));
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("mqtt_settings", params);
        } else if (topic.equals(String.format(fleetSettingsTopic, fleet_topic_id))) {
          Log.v(Publisher, "got new fleet settings");
          WritableMap params = Arguments.createMap();
          params.putString("data", new String(message.getPayload()));
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("mqtt_fleet_settings", params);
        } else if (topic.equals(String.format(actionRestartTopic, device_id))) {
          Log.v(Publisher, "got asked to restart device");
          WritableMap params = Arguments.createMap();
          params.putString("data", new String(message.getPayload()));
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("mqtt_device_restart_action", params);
        } else if (topic.equals(String.format(actionShowWatermarkTopic, device_id))) {
          Log.v(Publisher, "got asked to toggle uid watermark");
          WritableMap params = Arguments.createMap();
          params.putString("data", new String(message.getPayload()));
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("mqtt_toggle_uid_watermark", params);
      } else if (topic.equals(String.format(previewTopic, device_id))) {
        // Hand the preview command over to the preview module.
        try {
          // A payload that is not valid JSON, or any exception from onCommand, is logged and
          // swallowed so the MQTT callback keeps running.
          JSONObject cmd = new JSONObject(new String(message.getPayload()));
          PreviewCapture.getInstance(reactContext).onCommand(cmd, device_id);
        } catch (Exception e) {
          Log.e(Publisher, "bad preview payload: " + e.getMessage());
        }
        } else if (topic.equals(String.format(settingsAppUpdateTopic, device_id))) {
          Log.v(Publisher, "got asked to update the app");
          String payloadStr = new String(message.getPayload()).trim();
          String url = null;
          // The payload is JSON with a `url` field; without a url we
          // update from the latest release.
          try {
            JSONObject json = new JSONObject(payloadStr);
            String candidate = json.optString("url", null);
            if (candidate != null && !candidate.isEmpty()) url = candidate;
          } catch (Exception ignored) {
            // payload wasn't JSON — treat as a bare URL string
            if (payloadStr.startsWith("http")) url = payloadStr;
          }
          MainActivity activity = MainActivity.getInstance();
          if (activity == null) {
            Log.w(Publisher, "no activity to trigger app update");
          } else if (url != null && !url.isEmpty()) {
            activity.installApkFromUrl(url);
          } else {
            activity.updateFromLatestRelease();
          }
        }
      }

      @Override
      public void deliveryComplete(IMqttDeliveryToken token) {
        Log.v(Publisher,"deliveryComplete");
      }
    });

    // Automatic reconnect together with a persistent session (clean session off) lets the broker
    // keep subscriptions and queued messages across drops. The timeout is 10 seconds.
    mqttConnectOptions = new MqttConnectOptions();
    mqttConnectOptions.setAutomaticReconnect(true);
    mqttConnectOptions.setCleanSession(false);
    mqttConnectOptions.setConnectionTimeout(10);
    // The retained QoS 1 will publishes {"conn": 0} on the status topic if the client disappears
    // without a clean disconnect.
    mqttConnectOptions.setWill(String.format(statusTopic, device_id), String.format(statusMessage, 0).getBytes(), 1, true);

    try {
      mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          Log.v(Publisher, "connected to broker");

          WritableMap params = Arguments.createMap();
          params.putString("mqtt_status", "success");
          params.putInt("uid", UID);
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("mqtt", params);
          // Publishes the current state right after the JS "mqtt" success event, so status is set
          // even if JS does nothing else.
          setNewState(activeState);
        }
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable throwable) {
          Log.v(Publisher,"Failed to connect to: " + serverUri);
          Log.v(Publisher,"throwable: "+throwable.toString());

          WritableMap params = Arguments.createMap();
          // No exception is rethrown, so JS learns of a failed connect only through this event.
          params.putString("mqtt_status","fail");
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("mqtt", params);
        }
      });
    } catch (MqttException ex) {
      ex.printStackTrace();
      Log.e(Publisher, ex.toString());
    } catch (IllegalStateException e) {
      // Thrown when the Paho Android service cannot be started while the app is in the background,
      // in which case no connect is attempted.
      Log.e(Publisher, "Cannot start MQTT service while app is in background: " + e.getMessage());
    }
  }

  @ReactMethod
  public void sayHello() {
    try {
      Log.v(Publisher,"Publishing UID and device_id");
      // Announces this device with QoS 2, not retained. It needs startIni to have created the
      // client.
      mqttAndroidClient.publish(declareTopic, String.format(publishMessage, device_id, UID).getBytes(), 2, false);
    } catch (MqttException ex) {
      Log.e(Publisher,"Error Publishing: " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  @ReactMethod
  public void setNewState(Integer newState) {
    try {
      Log.v(Publisher,"Publishing");
      // Status is QoS 0 but retained, so a new subscriber immediately sees the latest value. For
      // example, newState 1 sends {"conn": 1}.
      mqttAndroidClient.publish(String.format(statusTopic, device_id), String.format(statusMessage, newState).getBytes(), 0, true);

      // publish is asynchronous, so this event means the message was queued, not delivered.
      WritableMap params = Arguments.createMap();
      params.putString("mqtt_status", "published");
      params.putInt("uid", UID);
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("mqtt_publish", params);
    } catch (MqttException ex) {
      Log.e(Publisher,"Error Publishing: " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  @ReactMethod
  public void subscribeToContent() {
    try {
      mqttAndroidClient.subscribe(String.format(welcomeTopic, device_id), 0);
      mqttAndroidClient.subscribe(String.format(contentTopic, device_id), 0);
      mqttAndroidClient.subscribe(String.format(triggersTopic, device_id), 0);
      mqttAndroidClient.subscribe(String.format(settingsTopic, device_id), 0);
      mqttAndroidClient.subscribe(String.format(fleetSettingsTopic, fleet_topic_id), 0);
      mqttAndroidClient.subscribe(String.format(actionRestartTopic,device_id), 0);
      mqttAndroidClient.subscribe(String.format(actionShowWatermarkTopic,device_id), 0);
      mqttAndroidClient.subscribe(String.format(previewTopic,device_id), 0);
      mqttAndroidClient.subscribe(String.format(settingsAppUpdateTopic,device_id), 0);
    } catch (MqttException ex) {
      Log.e(Publisher,"Error subscribing: " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  @ReactMethod
  public void reportContent(String report) {
    try {
      Log.v(Publisher,"Sending report");
      Log.v(Publisher,report);
      // The report is retained, so the broker keeps only the most recent report per device.
      mqttAndroidClient.publish(String.format(reportTopic, device_id), report.getBytes(), 0, true);
    } catch (MqttException ex) {
      Log.e(Publisher,"Error sending report: " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  @ReactMethod
  public void dev_crash() {
    System.out.println(2 / 0);
  }

  @ReactMethod
  public void isConnected(Callback resultCallback) {
    // Reports the live client state synchronously through the JS callback as a boolean.
    resultCallback.invoke(mqttAndroidClient.isConnected());
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getURLafterRedirect(String src_url) {
    try {
      Log.v(Publisher,"Opening url");
      String fetchedUrl = getFinalURL(src_url);
      Log.v(Publisher, "location fetchedUrl  "+ fetchedUrl);
      return fetchedUrl;
    }  catch (MalformedURLException e) {
      Log.e(Publisher,"Error opening url: MalformedURLException " + e.getMessage());
      e.printStackTrace();
    } catch (IOException e) {
      Log.e(Publisher,"Error opening url: IOException ");
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Follows redirects by hand, one request per hop. Any response other than 301, 302, 303, 307 or
   * 308 ends the chain and returns the current URL.
   */
  public static String getFinalURL(String url) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    // Turning off automatic following is what lets the code read each Location header itself.
    con.setInstanceFollowRedirects(false);
    con.connect();
    con.getInputStream().close();
    int code = con.getResponseCode();
    String redirectUrl = con.getHeaderField("Location");
    con.disconnect();

    if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
            || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
      return getFinalURL(new URL(new URL(url), redirectUrl).toString());
    }
    return url;
  }

  @ReactMethod
  public void setKiosk(Boolean activation) {
    // Delegates to the activity singleton, which receives the flag unchanged.
    MainActivity.getInstance().toggleKioskMode(activation);
  }

  @ReactMethod
  public void setDefaultMode(Boolean activation) {
    MainActivity.getInstance().toggleDefaultMode(activation);
  }

  @ReactMethod
  public void terminate() throws MqttException {
    Log.v(Publisher,"Closing connection");

    // The state is cleared before publishing, so automatic reconnects also republish 0. The MQTT
    // client itself is left connected.
    activeState = 0;
    setNewState(0);

    WritableMap params = Arguments.createMap();
    params.putString("reactScopeDormant", "true");
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("reactDormant", params);
  }
}
