/*
 * Exercises the board modules RkModule and PcbApi against recording test classes: serial commands
 * for the LED, native backlight state, firmware shutdown and reboot flags, and FireflyApi's USB
 * and GPIO maps. Settings values and broadcasts feed input, and the main looper is idled so posted
 * work and receivers run before the checks.
 */
package com.lanbelia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.JawestSerioManager;
import android.jws.JwsServiceManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.android.jws.JwsNativeManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.firefly.api.FireflyApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BroadcastHost.class)
public class BoardModulesTest {
  private MainActivity activity;
  private ReactApplicationContext react;
  private RkModule rk;

  @Before
  public void launch() throws Exception {
    activity = Host.launch();
    Host.boardServices(activity);
    react = Host.react(activity);
    rk = react.getNativeModule(RkModule.class);
    // COMMANDS is static and outlives each test, so it is emptied here before any LED call.
    JawestSerioManager.COMMANDS.clear();
  }

  /**
   * Every recorded command must carry the same target value and pwmtype 3; only the pulse bytes
   * are returned, in send order.
   */
  private List<Byte> ledPulses() {
    List<Byte> pulses = new ArrayList<>();
    for (Object[] command : JawestSerioManager.COMMANDS) {
      assertEquals(0x60001, command[1]);
      assertEquals(3, ((Bundle) command[2]).getByte("pwmtype"));
      pulses.add(((Bundle) command[2]).getByte("pwmpulse"));
    }
    return pulses;
  }

  @Test
  public void ledTakesTheBrightnessSettingWithAFloorOfTenAndOffIsPulseOne() throws Exception {
    Settings.System.putInt(activity.getContentResolver(), "led_brightness", 120);
    rk.init();
    rk.turnOnLed();
    rk.turnOffLed();
    Settings.System.putInt(activity.getContentResolver(), "led_brightness", 3);
    shadowOf(Looper.getMainLooper()).idle();
    rk.turnOnLed();
    // 120 passes through unchanged, off is always 1, and 3 is raised to the floor of 10; the idle
    // above runs pending main-thread work so turnOnLed sees the new setting.
    assertEquals(List.of((byte) 120, (byte) 1, (byte) 10), ledPulses());
  }

  @Test
  public void flashLedLightAlternatesAndEndsOff() throws Exception {
    Settings.System.putInt(activity.getContentResolver(), "led_brightness", 50);
    rk.init();
    rk.flashLedLight();
    // Five seconds of fake time let the flashing finish; runs of equal pulses are collapsed below,
    // so only the phases are compared: four on at 50, four off at 1, ending off.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

    List<Byte> phases = new ArrayList<>();
    for (Byte pulse : ledPulses()) {
      if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(pulse)) {
        phases.add(pulse);
      }
    }
    assertEquals(List.of((byte) 50, (byte) 1, (byte) 50, (byte) 1, (byte) 50, (byte) 1, (byte) 50, (byte) 1), phases);
  }

  @Test
  public void backlightPowerScheduleAndTouch() throws Exception {
    rk.init();
    rk.turnOffBackLight();
    assertEquals(0, JwsNativeManager.backLight);
    rk.turnOnBackLight();
    assertEquals(1, JwsNativeManager.backLight);

    rk.setOnOffTime("08:00", "22:00");
    // setOnOffTime writes jws_enable as 2 and stores both times as the given strings.
    assertEquals(2, Settings.Global.getInt(activity.getContentResolver(), "jws_enable"));
    assertEquals("08:00", Settings.Global.getString(activity.getContentResolver(), "jws_on_time"));
    assertEquals("22:00", Settings.Global.getString(activity.getContentResolver(), "jws_off_time"));

    JwsServiceManager firmware = JwsServiceManager.create(activity);
    rk.powerOff();
    // The firmware service is fetched after init, so these fields record what powerOff and reboot
    // passed to it.
    assertTrue(firmware.shutDown);
    rk.reboot();
    assertEquals("time to wake up", firmware.rebootReason);
    rk.disableTouchScreen();
    assertEquals(1, Settings.System.getInt(activity.getContentResolver(), "disable_touches"));
  }

  @Test
  public void irSensorReachesJsInvertedUntilUnregisteredAndUnregisteringTwiceIsHarmless() throws Exception {
    rk.init();
    rk.unregisterIR();
    // Calling unregisterIR before any registration must not throw.
    rk.registerIR();
    for (boolean state : new boolean[]{true, false}) {
      activity.sendBroadcast(new Intent("android.intent.action.IRDET_PLUGGED").putExtra("state", state));
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The sensor state reaches JS inverted: true arrives as false and false as true.
    assertEquals(List.of(false, true), Host.events(react, "ir_sensor_state"));

    rk.unregisterIR();
    // A second unregister is harmless, and a broadcast after it adds no third event.
    rk.unregisterIR();
    activity.sendBroadcast(new Intent("android.intent.action.IRDET_PLUGGED").putExtra("state", true));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, Host.events(react, "ir_sensor_state").size());
  }

  @Test
  public void pcbApiInitResetsUsbAndGpioThenSetsAndReboots() {
    PcbApi pcb = react.getNativeModule(PcbApi.class);
    FireflyApi board = FireflyApi.getInstance();
    int versionReads = board.versionReads;
    pcb.init();
    // Counts are taken as deltas, since the FireflyApi instance is shared across tests; init reads
    // the version once, powers USB 0 and 1, and sets GPIO 73–76 to "out 0".
    assertEquals(versionReads + 1, board.versionReads);
    assertEquals(Map.of(0, true, 1, true), board.usbPower);
    assertEquals(Map.of(76, "out 0", 75, "out 0", 74, "out 0", 73, "out 0"), board.gpio);

    pcb.setGPIO(74, "out", 1);
    assertEquals("out 1", board.gpio.get(74));
    int reboots = board.reboots;
    pcb.reboot();
    assertEquals(reboots + 1, board.reboots);
  }
}
