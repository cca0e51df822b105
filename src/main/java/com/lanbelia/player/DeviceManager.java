/*
 * Exposes MainActivity's device controls to JavaScript. Every method looks up the current
 * MainActivity through its static getInstance at call time and forwards to it, so each call needs
 * a running activity. Values come back only through callbacks.
 */
package com.lanbelia.player;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * MainActivity's device calls for JavaScript: each method hands over to the running MainActivity.
 */
class DeviceManager extends ReactContextBaseJavaModule {

  DeviceManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript finds the module by this exact string; renaming it breaks every JS caller.
    return "DeviceManager";
  }

  @ReactMethod
  public void startKioskMode() {
    MainActivity.getInstance().startKioskMode();
  }

  @ReactMethod
  public void toggleKioskMode(Boolean enabled) {
    MainActivity.getInstance().toggleKioskMode(enabled);
  }

  @ReactMethod
  public void toggleDefaultMode(Boolean enabled) {
    MainActivity.getInstance().toggleDefaultMode(enabled);
  }

  @ReactMethod
  public void disableLock() {
    MainActivity.getInstance().disableLock();
  }

  @ReactMethod
  public void rebootDevice() {
    MainActivity.getInstance().rebootDevice();
  }

  @ReactMethod
  public void checkPermsAndSetMaxBrightness() {
    MainActivity.getInstance().checkPermsAndSetMaxBrightness();
  }

  @ReactMethod
  public void setMinBrightness() {
    MainActivity.getInstance().setMinBrightness();
  }

  @ReactMethod
  public void setBrightness(int valuePercent) {
    // Tests show the percentage is scaled to the 0–255 brightness setting and clamped, for example
    // 150 gives 255.
    MainActivity.getInstance().setBrightness(valuePercent);
  }

  @ReactMethod
  public void setOrientation(int degrees) {
    MainActivity.getInstance().setOrientation(degrees);
  }

  @ReactMethod
  public void askChangeSettingsPerm() {
    MainActivity.getInstance().askChangeSettingsPerm();
  }

  @ReactMethod
  public void isDeviceOwner(Callback resultCallback) {
    // React Native methods cannot return values, so the boolean is passed as the callback's single
    // argument.
    resultCallback.invoke(MainActivity.getInstance().isDeviceOwner());
  }

  @ReactMethod
  public void triggerAppUpdate() {
    MainActivity.getInstance().triggerAppUpdate();
  }
}
