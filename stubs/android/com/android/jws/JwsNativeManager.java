// Stand-in for the board's JNI bridge to its drivers (a device): it keeps the state it is given
// (backlight, controls, EEPROM pages, watchdog, USB power, wake-up time, NFC commands).
package com.android.jws;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JwsNativeManager {
  public static int backLight = 1;
  public static char[] hwAddr;
  public static int watchDogMsec;
  public static int watchDogFeeds;
  public static String wakeUp;
  public static byte[] nfcCommand;
  public static final Map<Integer, Integer> CONTROLS = new ConcurrentHashMap<>();
  public static final Map<Integer, String> USB_POWER = new ConcurrentHashMap<>();
  public static final Map<String, byte[]> EEPROM = new ConcurrentHashMap<>();

  public static void initJawestCtrl() {
  }

  public static int setBackLight(int on) {
    backLight = on;
    return 0;
  }

  public static int getLcdLight() {
    return backLight;
  }

  public static int setHwAddr(char[] addr) {
    hwAddr = addr;
    return 0;
  }

  public static int setUSBPower(int pinNum, int pinValue, int pinDir) {
    USB_POWER.put(pinNum, pinValue + "/" + pinDir);
    return 0;
  }

  public static int watchDogFeed() {
    return ++watchDogFeeds;
  }

  public static int watchDogEnable(int msec) {
    watchDogMsec = msec;
    return 0;
  }

  public static int getControl(int ctlNumber) {
    return CONTROLS.getOrDefault(ctlNumber, 0);
  }

  public static void setControl(int ctlNumber, int ctlValue) {
    CONTROLS.put(ctlNumber, ctlValue);
  }

  public static byte[] readEeprom(int dev, int page, int pageSize, int len) {
    byte[] stored = EEPROM.get(dev + ":" + page);
    return stored == null ? null : Arrays.copyOf(stored, Math.min(len, pageSize));
  }

  public static int writeEeprom(int dev, int page, int pageSize, int len, byte[] data) {
    if (len > pageSize || len > data.length) {
      return 0;
    }
    EEPROM.put(dev + ":" + page, Arrays.copyOf(data, len));
    return len;
  }

  public static int wakeupsystem(int day, int hour, int minute, int second) {
    wakeUp = day + " " + hour + ":" + minute + ":" + second;
    return 0;
  }

  public static int sendNfCommand(byte[] data, int len) {
    nfcCommand = Arrays.copyOf(data, len);
    return len;
  }
}
