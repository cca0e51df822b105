/*
 * Starts MainActivity under Robolectric and prints the application class, the React main component
 * and each native module's name, asserting nothing. It builds the activity directly, not through
 * Host.launch, so static singletons are not reset first.
 */
package com.lanbelia.player;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start under Robolectric (README): launches MainActivity and prints what started. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ReactInstanceManager host =
        ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    System.out.println("application: " + activity.getApplication().getClass().getName());
    System.out.println("main component: " + host.getMainComponentName());
    // If setup created no React context, this call fails on null.
    for (NativeModule module : host.getCurrentReactContext().getNativeModules()) {
      System.out.println("native module: " + module.getName());
    }
  }
}
