/*
 * Gives JavaScript access to board-level controls through the shared FireflyApi: reboot, USB power
 * and GPIO lines. init must run before reboot or setGPIO, because it is the only place the static
 * API handle is assigned.
 */
package com.lanbelia.player;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.firefly.api.FireflyApi;

class PcbApi extends ReactContextBaseJavaModule {
  private final static String PApi = "PCBApi";
  private static PcbApi instance;
  /**
   * This static handle is set only in init and shared by all methods.
   */
  private static FireflyApi mFireflyApi;
  private ReactApplicationContext reactContext;

  @Override
  public String getName() {
    return "PcbApi";
  }

  private PcbApi(ReactApplicationContext rCntx) {
    super(rCntx);
    reactContext = rCntx;
  }

  static PcbApi getInstance(ReactApplicationContext reactContext) {
    if (instance == null) {
      instance = new PcbApi(reactContext);
    }
    return instance;
  }

  @ReactMethod
  public void init(){
    Log.v(PApi,"initiate PcbApi manager");
    mFireflyApi = FireflyApi.getInstance();
    final String PcbApiVer = mFireflyApi.getFireflyApiVersion();
    Log.d(PApi,"getFireflyApiVersion " + PcbApiVer);
    // Turns on power for USB ports 1 and 0 before the GPIOs are reset.
    mFireflyApi.setUsbPower(1, true);
    mFireflyApi.setUsbPower(0, true);

    Log.d(PApi, "reset GPIO");
    mFireflyApi.gpioCtrl(76, "out", 0);
    mFireflyApi.gpioCtrl(75, "out", 0);
    mFireflyApi.gpioCtrl(74, "out", 0);
    mFireflyApi.gpioCtrl(73, "out", 0);
  }

  @ReactMethod
  public void reboot() {
    mFireflyApi.reboot();
  }

  @ReactMethod
  public void setGPIO(int gpio, String direction, int value){
    // Arguments are passed straight through without any range or direction check.
    mFireflyApi.gpioCtrl(gpio, direction, value);
  }
}
