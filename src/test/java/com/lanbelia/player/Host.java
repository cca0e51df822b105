/*
 * Gives tests a fresh app process and a running MainActivity, provisions device policy, registers
 * the board's hardware service, and reads back what the app sent to JavaScript. launch calls
 * newProcess before building the activity, so the app's static singletons start null.
 * boardServices needs the launched activity's base context. waitFor drives the main looper, so
 * work the app posts there runs while a test polls a condition.
 */
package com.lanbelia.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.jws.JwsHardwareManager;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.instacart.library.truetime.TrueTimeRx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** Plays Android and the JavaScript side for the tests. */
final class Host {
  private Host() {
  }

  /** A fresh process: the app's singletons start empty, as after a process start. */
  static void newProcess() throws Exception {
    // Each pair names a class and one of its static fields, and every one is set to null, so the
    // next launch cannot reuse objects left by the previous test.
    Object[][] statics = {{MqPublisher.class, "instance"}, {PcbApi.class, "instance"},
        {RkModule.class, "instance"}, {PreviewCapture.class, "instance"}, {TrueTimeNTPModule.class, "instance"},
        {TrueTimeNTPModule.class, "storedReactContext"}, {TrueTimeRx.class, "offsetMs"},
        {androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance"},
        {android.support.v4.content.LocalBroadcastManager.class, "mInstance"}};
    for (Object[] singleton : statics) {
      java.lang.reflect.Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
      field.setAccessible(true);
      field.set(null, null);
    }
    // The shadows' static counters also outlive a test, so they are reset here along with the
    // singletons.
    PackageInstallerHost.committed.clear();
    DevicePolicyHost.reboots = 0;
  }

  /** Provisions the device as the given owner and admin, as a device's setup would. */
  static void provision(boolean deviceOwner, boolean admin) {
    Context app = RuntimeEnvironment.getApplication();
    DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // Both the owner role and the admin role use this same AdminReceiver component.
    ComponentName adminReceiver = new ComponentName(app, AdminReceiver.class);
    if (deviceOwner) {
      shadowOf(dpm).setDeviceOwner(adminReceiver);
    }
    if (admin) {
      shadowOf(dpm).setActiveAdmin(adminReceiver);
    }
  }

  /** Launches MainActivity the way Android does, in a fresh process. */
  static MainActivity launch() throws Exception {
    newProcess();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** The board's system server hands out the firmware's card-reader service as "jwsHardware". */
  static JwsHardwareManager boardServices(MainActivity activity) {
    JwsHardwareManager hardware = new JwsHardwareManager();
    // The service is set on this activity's base context only, so only lookups through that
    // context find it under "jwsHardware".
    ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
    context.setSystemService("jwsHardware", hardware);
    return hardware;
  }

  static ReactApplicationContext react(MainActivity activity) {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost()
        .getReactInstanceManager().getCurrentReactContext();
  }

  /** The data of every event of that name emitted to JS. */
  static List<Object> events(ReactApplicationContext react, String name) {
    List<Object> data = new ArrayList<>();
    for (Object[] call : react.getJSCalls()) {
      // Only two-element calls are event emissions, as (name, data); other calls are skipped, and
      // emission order is kept.
      if (call.length == 2 && name.equals(call[0])) {
        data.add(call[1]);
      }
    }
    return data;
  }

  /** Runs the main looper until the condition holds, for at most 20 s. */
  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < end) {
      // The looper is idled before each check so callbacks posted to the main thread run; even a
      // condition that is already true costs one idle, which MqPublisherTest uses to flush the
      // looper.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(20);
    }
    fail("timed out waiting for " + what);
  }
}
