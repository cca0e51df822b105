/*
 * Drives JwsManager, the board control API, through a launched MainActivity and checks each call
 * by what it leaves behind: Settings.Global values, files under a sysfs root, broadcasts, and
 * fields recorded on JwsServiceManager, JwsNativeManager and JawestSerioManager. Each test starts
 * from a fresh process, with the card-reader service registered before JwsManager.create.
 * Card-reader and drunk-driving results come back as broadcasts, which the helpers read after
 * idling the main looper.
 */
package com.lanbelia.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.JawestSerioManager;
import android.jws.JwsCard;
import android.jws.JwsHardwareManager;
import android.jws.JwsServiceManager;
import android.net.StaticIpConfiguration;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.android.jws.JwsManager;
import com.android.jws.JwsNativeManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BroadcastHost.class)
public class JwsManagerTest {
  /**
   * The root is named by the JWS_SYSFS environment variable, which must be set. Device paths such
   * as /sys/class/... are resolved beneath it, so sysfs() reads what the code wrote there.
   */
  private static final File SYSFS = new File(System.getenv("JWS_SYSFS"));
  private MainActivity activity;
  private JwsHardwareManager hardware;
  private JwsManager jws;
  private ContentResolver settings;

  @Before
  public void create() throws Exception {
    activity = Host.launch();
    // The service is registered before JwsManager.create, so it is in place when the manager is
    // built.
    hardware = Host.boardServices(activity);
    jws = JwsManager.create(activity);
    settings = activity.getContentResolver();
  }

  private String sysfs(String path) throws Exception {
    return Files.readString(new File(SYSFS, path).toPath());
  }

  private List<Intent> broadcasts() {
    // Idling first delivers broadcasts that are still queued on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
  }

  /**
   * Keeps the latest broadcast with that action, so a later send replaces an earlier one; returns
   * null if there is none.
   */
  private Intent lastBroadcast(String action) {
    Intent last = null;
    for (Intent intent : broadcasts()) {
      if (action.equals(intent.getAction())) {
        last = intent;
      }
    }
    return last;
  }

  @Test
  public void powerScheduleAndWatchdog() throws Exception {
    JwsServiceManager firmware = JwsServiceManager.create(activity);
    jws.jwsShutDown();
    jws.jwsReboot("update");
    assertTrue(firmware.shutDown);
    assertEquals("update", firmware.rebootReason);

    jws.jwsSetPowerOnOff("23:00", "07:00", 1);
    // Turning the schedule off sets jws_enable to 0 and leaves the times from the previous call,
    // 23:00 and 07:00, stored.
    jws.jwsSetPowerOnOff("22:00", "06:00", 0);
    assertEquals(0, Settings.Global.getInt(settings, "jws_enable"));
    assertEquals("23:00", Settings.Global.getString(settings, "jws_off_time"));
    assertEquals("07:00", Settings.Global.getString(settings, "jws_on_time"));

    Settings.Global.putInt(settings, "jws_enable", 1);
    // A wake-up of type 1 turns an enabled value of 1 into 0. Type 2 keeps a value of 2 and hands
    // "2 7:0:0" to the native side, with hours, minutes and seconds unpadded.
    jws.jwswakeupsystem(1, 6, 30, 0);
    assertEquals(0, Settings.Global.getInt(settings, "jws_enable"));
    Settings.Global.putInt(settings, "jws_enable", 2);
    jws.jwswakeupsystem(2, 7, 0, 0);
    assertEquals(2, Settings.Global.getInt(settings, "jws_enable"));
    assertEquals("2 7:0:0", JwsNativeManager.wakeUp);

    jws.jwsWatchDogEnable(5000);
    assertEquals(5000, JwsNativeManager.watchDogMsec);
  }

  @Test
  public void ledsBacklightControlsUsbAndOtg() throws Exception {
    JawestSerioManager.COMMANDS.clear();
    jws.jwsSetLEDBrightness(4);
    // Level 4 must reach the serial manager as its first command, carrying a pwmpulse byte of 10
    // in the Bundle.
    assertEquals(10, ((Bundle) JawestSerioManager.COMMANDS.get(0)[2]).getByte("pwmpulse"));
    assertEquals(-1, jws.jwsSetLcdBackLight(2));
    jws.jwsSetLcdBackLight(0);
    assertEquals(0, jws.jwsGetLcdLightStatus());

    assertEquals(JwsManager.SUCCEEDED, jws.jwsSetControl(3, 1));
    assertEquals(1, jws.jwsgetControl(3));
    // Control 19 is out of range and is refused with -1, as backlight value 2 was above.
    assertEquals(-1, jws.jwsSetControl(19, 1));
    // Control 5 sets two LED files at once, LEDB and LEDR.
    jws.jwsSetControl(5, 1);
    assertEquals("1", sysfs("/sys/class/jawest_led/LEDB"));
    assertEquals("1", sysfs("/sys/class/jawest_led/LEDR"));
    // USB ports 2 and 3 are read back as controls 17 and 18.
    jws.jwsUSBEnable(2, 1);
    jws.jwsUSBEnable(3, 0);
    assertEquals(1, jws.jwsgetControl(17));
    assertEquals(0, jws.jwsgetControl(18));

    // Only known modes are taken: "otg" is refused, while "peripheral" is stored and read back.
    assertEquals(-1, jws.jwsSetOtgMode("otg"));
    assertEquals(0, jws.jwsSetOtgMode("peripheral"));
    assertEquals("peripheral", jws.jwsGetOtgMode());
  }

  @Test
  public void gpioDoorAndWiegandOutput() throws Exception {
    // Pin 3 writes "1" to its inout file and reads back 1; pin 15 is refused with -1.
    assertEquals(1, jws.jwsSetExtrnalGpioValue(3, true));
    assertEquals("1", sysfs("/sys/external_gpio/jwsioc_inout_gpio3"));
    assertEquals(1, jws.jwsReadExtrnalGpioValue(3));
    assertEquals(-1, jws.jwsSetExtrnalGpioValue(15, true));
    jws.jwsOpenTheDoor();
    assertEquals("1", sysfs("/sys/external_gpio/jwsioc_gpio0"));
    // Opening the door wrote to gpio0. Closing it reads back 0 on input 0 and leaves "0" in
    // inout_gpio0.
    jws.jwsCloseTheDoor();
    assertEquals(0, jws.jwsReadInputGpioValue(0));
    assertEquals("0", sysfs("/sys/external_gpio/jwsioc_inout_gpio0"));

    // Each Wiegand frame's digits are written as text to that frame's own sysfs file.
    jws.jwsSendWieg26Data("123");
    jws.jwsSendWieg34Data("4567");
    assertEquals("123", sysfs("/sys/devices/platform/jws_wiegand/wiegand26"));
    assertEquals("4567", sysfs("/sys/devices/platform/jws_wiegand/wiegand34"));
  }

  @Test
  public void eepromPagesSkipTheFirstTwoAndSerialAndFaceIdHaveTheirOwn() {
    byte[] serial = {1, 2, 3};
    byte[] face = {4, 5, 6, 7};
    assertEquals(1, jws.jwsWriteExtROMForSerialID(16, 3, serial));
    assertEquals(1, jws.jwsWriteExtROMForFaceID(16, 4, face));
    assertArrayEquals(serial, jws.jwsReadExtROMForSerialID(16, 3));
    // Face-ID bytes are read back by the generic read at bank 0, page 0, while the serial ID has
    // its own read.
    assertArrayEquals(face, jws.jwsReadExtROM(0, 0, 16, 4));
    // Generic pages skip the first two, so page 1 of bank 0 is stored under "0:3". A 32-byte write
    // returns 0, and reading bank 1, page 5 gives null.
    assertEquals(1, jws.jwsWriteExtROM(0, 1, 16, 2, new byte[]{9, 9}));
    assertArrayEquals(new byte[]{9, 9}, JwsNativeManager.EEPROM.get("0:3"));
    assertEquals(0, jws.jwsWriteExtROM(0, 1, 16, 32, new byte[32]));
    assertNull(jws.jwsReadExtROM(1, 5, 16, 2));
  }

  @Test
  public void networkStaticIpTurnsTheMaskIntoAPrefix() throws Exception {
    jws.jwsSetEthernetState(false);
    assertFalse(jws.jwsGetEthernetState());
    jws.jwsSetEthernetState(true);
    assertEquals("ETH", jws.jwsGetCurrentNetType());

    // The parsed configuration is private, so the test reads it by reflection; this lets it check
    // the prefix even when applying the configuration throws.
    Field config = JwsManager.class.getDeclaredField("mStaticIpConfiguration");
    config.setAccessible(true);
    // A dotted mask and a bare prefix length must both give a prefix of 24.
    for (String mask : new String[]{"255.255.255.0", "24"}) {
      try {
        jws.jwsSetEthStaticIPAddress("192.0.2.10", mask, "192.0.2.1", "192.0.2.53", "");
      } catch (NoSuchMethodError | NullPointerException boardOnly) {
        // EthernetManager.setConfiguration(IpConfiguration) is the board firmware's
      }
      StaticIpConfiguration ip = (StaticIpConfiguration) config.get(jws);
      assertEquals(24, ip.ipAddress.getPrefixLength());
      assertEquals("192.0.2.1", ip.gateway.getHostAddress());
    }
    Field applied = JwsManager.class.getDeclaredField("mIpConfiguration");
    applied.setAccessible(true);
    // The field is cleared first, so a non-null value could only come from this call. The invalid
    // mask must leave it null, and because the call sits outside a try, it must also return before
    // reaching the board-only call.
    applied.set(jws, null);
    jws.jwsSetEthStaticIPAddress("192.0.2.10", "255.255.255.300", "192.0.2.1", "192.0.2.53", "");
    assertNull(applied.get(jws));
  }

  @Test
  public void displayAudioTimeAndSystemInfo() throws Exception {
    // "connected" must give 1 and "disconnected" 0, each written with a trailing newline.
    new File(SYSFS, "/sys/class/drm/card0-HDMI-A-1").mkdirs();
    for (String status : new String[]{"connected", "disconnected"}) {
      Files.writeString(new File(SYSFS, "/sys/class/drm/card0-HDMI-A-1/status").toPath(), status + "\n");
      assertEquals(status.equals("connected") ? 1 : 0, jws.jwsGetHDMIStatus());
    }
    jws.jwsSetStatusBar(activity, false);
    assertEquals(0, Settings.Global.getInt(settings, "navigation_bar_show"));
    // Hiding the bar both stores navigation_bar_show=0 and broadcasts HIDE_NAVIGATION_BAR.
    assertTrue(lastBroadcast("android.intent.action.HIDE_NAVIGATION_BAR") != null);
    jws.jwsSetBrightness(settings, 77);
    assertEquals(77, jws.jwsGetScreenBrightness(activity));
    jws.jwsSetTouchScreenDisable(1);
    assertEquals(1, jws.jwsGetTouchScreenDisable());
    File shots = new File(SYSFS, "shots");
    jws.jwsTakeScreenshot(shots.getPath(), "s.png", activity);
    // The screenshot is written off the test thread, so the test polls until the file has bytes.
    Host.waitFor("screenshot", () -> new File(shots, "s.png").length() > 0);

    // 15 is the highest volume accepted; 16 is refused and returns false.
    assertFalse(jws.jwsSetVolume(activity, 16));
    assertTrue(jws.jwsSetVolume(activity, 15));
    assertEquals(15, jws.jwsGetVolume(activity));
    // Input source 3 is refused; 2 is stored in audio_input_device and read back.
    assertEquals(-1, jws.jwsSetAudioInputSource(3));
    assertEquals(0, jws.jwsSetAudioInputSource(2));
    assertEquals(2, Settings.Global.getInt(settings, "audio_input_device"));
    assertEquals(2, jws.jwsGetAudioInputSource());

    // February 30 is not a valid date, so the call returns -1.
    assertEquals(-1, jws.jwsSetTime(activity, 2027, 2, 30, 8, 0));
    assertTrue(jws.jwsSetTimeFromNetwork(true, activity));
    assertEquals(1, Settings.Global.getInt(settings, Settings.Global.AUTO_TIME));
    assertEquals("/storage/usb1", jws.jwsGetUSBPath(1));
  }

  @Test
  public void systemLogRunsLogcatUntilStopped() throws Exception {
    File log = new File(SYSFS, "system.log");
    log.delete();
    jws.jwsStartSystemLog(log.getPath());
    Host.waitFor("log lines", () -> log.length() > 0);
    jws.jwsStopSystemLog();
    // The pause lets output already on its way reach the file. The length must then stay unchanged
    // for a further 500 ms, which shows logcat has stopped.
    Thread.sleep(300);
    long length = log.length();
    Thread.sleep(500);
    assertEquals(length, log.length());

    // Any existing path opens, here the log file; a missing device path gives null.
    assertTrue(jws.jwsOpenSerialPort(log.getPath(), 115200) != null);
    assertNull(jws.jwsOpenSerialPort("/dev/ttyS99-absent", 115200));
  }

  @Test
  public void cardReaderAndDrunkDrivingRelaysAndWhitelist() {
    jws.jwsRegisterJwsHardwareNfcListener();
    jws.jwsRegisterJwsHardwareWiegListener();
    // A card_dq300b card arrives as an NFC broadcast with its ID and raw bytes. A wiegand card
    // arrives as a Wiegand broadcast with its ID only.
    hardware.cardRead(new JwsCard("card_dq300b", "04A1", new byte[]{4, -95}));
    hardware.cardRead(new JwsCard("wiegand", "998877", null));
    Intent nfc = lastBroadcast("android.provider.JWS.REQUEST_RESPONSE_NFC_ID");
    assertEquals("04A1", nfc.getStringExtra("NFCIDRESPONSE"));
    assertArrayEquals(new byte[]{4, -95}, nfc.getByteArrayExtra("NFCRAWRESPONSE"));
    assertEquals("998877", lastBroadcast("android.provider.JWS.REQUEST_RESPONSE_WIEGAND_ID").getStringExtra("WIEGIDRESPONSE"));
    jws.jwsUnregisterJwsHardwareNfcListener();
    // After NFC is unregistered, this card sends nothing, so the last NFC broadcast still carries
    // 04A1.
    hardware.cardRead(new JwsCard("card_dq300b", "0BB2", null));
    assertEquals("04A1", lastBroadcast("android.provider.JWS.REQUEST_RESPONSE_NFC_ID").getStringExtra("NFCIDRESPONSE"));

    jws.jwsRegisterDrunkListener();
    // The drunk-driving state, 2 here, is passed on unchanged in the response broadcast.
    activity.sendBroadcast(new Intent("android.intent.action.ACTION_DRUNK_DRIVING_EVENT")
        .putExtra("android.intent.extra.DRUNK_DRIVING_STATE", 2));
    assertEquals(2, lastBroadcast("android.provider.JWS.REQUEST_RESPONSE_DRUNK_STATE").getIntExtra("DRUNKRESPONSE", -1));

    // A length of 2 sends only the first two bytes of the buffer.
    jws.jwsSendCommandToNfc(new byte[]{1, 2, 3, 4}, 2);
    assertArrayEquals(new byte[]{1, 2}, JwsNativeManager.nfcCommand);

    jws.jwsCreateFileXml();
    jws.jwsAppendXmlPackage("com.a");
    jws.jwsAppendXmlPackage("com.b");
    assertTrue(jws.jwsDeleteXmlPackage("com.a"));
    assertFalse(jws.jwsReadXmlPackageExists("com.a"));
    // Keys are positions in the remaining list: com.b was added second but sits at 0 once com.a is
    // deleted.
    assertEquals(Map.of(0, "com.b"), jws.jwsReadXmlHashMap());
  }
}
