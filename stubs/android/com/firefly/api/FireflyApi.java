// Stand-in for the Firefly board's system API (a device): it keeps the state it is given.
package com.firefly.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FireflyApi {
  private static FireflyApi instance;
  public final Map<Integer, Boolean> usbPower = new ConcurrentHashMap<>();
  public final Map<Integer, String> gpio = new ConcurrentHashMap<>();
  public int versionReads;
  public int reboots;

  public static synchronized FireflyApi getInstance() {
    if (instance == null) {
      instance = new FireflyApi();
    }
    return instance;
  }

  public String getFireflyApiVersion() {
    versionReads++;
    return "1.0";
  }

  public void setUsbPower(int port, boolean on) {
    usbPower.put(port, on);
  }

  public void gpioCtrl(int gpio, String direction, int value) {
    this.gpio.put(gpio, direction + " " + value);
  }

  public void reboot() {
    reboots++;
  }
}
