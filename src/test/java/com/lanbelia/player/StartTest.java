/*
 * Robolectric tests that launching the app links the activity, the application and the React host,
 * and that SingletonConst builds its value only once. The first test reads all its state through
 * the application's ReactInstanceManager, so it relies on the launch having built the React
 * context.
 */
package com.lanbelia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lorrazo.CJModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void appStartsAndReactHostHoldsTheModules() throws Exception {
    MainActivity activity = Host.launch();

    assertTrue(activity.getApplication() instanceof MainApplication);
    assertSame(activity, MainActivity.getInstance());
    ReactInstanceManager host =
        ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    // Only startReactApplication, which ReactActivity.onCreate calls, stores this name, so the
    // check also shows that the launch reached that create.
    assertEquals("LanbeliaPlayer", host.getMainComponentName());
    List<String> names = new ArrayList<>();
    for (NativeModule module : host.getCurrentReactContext().getNativeModules()) {
      names.add(module.getName());
    }
    // containsAll ignores order and any extra modules; the list is the failure message, so a
    // missing name shows every name present.
    assertTrue(names.toString(), names.containsAll(List.of("MqPublisher", "DeviceManager", "RkModule",
        "CJModule", "TrueTimeNTPModule", "PcbApi")));
    ReactApplicationContext react = host.getCurrentReactContext();
    // The lookup matches by isInstance, whatever name the module reports.
    assertNotNull(react.getNativeModule(CJModule.class));
    assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
        & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
  }

  @Test
  public void singletonConstCreatesOnceAndHandsBackTheSameInstance() {
    AtomicInteger created = new AtomicInteger();
    SingletonConst<StringBuilder, String> holder =
        new SingletonConst<>(arg -> { created.incrementAndGet(); return new StringBuilder(arg); });

    StringBuilder first = holder.getInstance("first");
    // The second argument never reaches the factory; the first builder comes back.
    assertSame(first, holder.getInstance("second"));
    assertEquals("first", first.toString());
    assertEquals(1, created.get());
  }
}
