/*
 * Checks each DeviceManager call against the system state Robolectric records: persistent
 * preferred home activities, lock-task packages and package suspension, settings values, started
 * intents, toasts, and events sent to JS. Each test picks device-owner and admin state through
 * launch, before MainActivity starts, because the activity acts on that state when it is created.
 * The helpers read the shadow package manager and set the app-ops mode for write settings.
 */
package com.lanbelia.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePolicyHost.class)
public class DeviceManagerTest {
  /**
   * These are installed before launch so that kiosk start has real packages to suspend; the test
   * expects every one of them suspended.
   */
  private static final String[] LAUNCHERS = {"com.android.launcher3", "com.softwinner.launcher",
      "ch.deletescape.lawnchair.plah", "com.farmerbb.taskbar", "com.farmerbb.taskbar.support"};
  private MainActivity activity;
  private ReactApplicationContext react;
  private DeviceManager dm;
  private DevicePolicyManager dpm;

  /**
   * The React context, module and policy manager are all taken from this launch, so each test's
   * objects belong to its own activity.
   */
  private void launch(boolean deviceOwner, boolean admin) throws Exception {
    Host.provision(deviceOwner, admin);
    activity = Host.launch();
    react = Host.react(activity);
    dm = react.getNativeModule(DeviceManager.class);
    dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  private List<ComponentName> homeActivities() {
    List<IntentFilter> filters = new ArrayList<>();
    List<ComponentName> components = new ArrayList<>();
    // Fills the filter and component lists in parallel; only components are returned, because the
    // tests compare home targets.
    shadowOf(activity.getPackageManager()).getPersistentPreferredActivities(filters, components, activity.getPackageName());
    return components;
  }

  private void allowWriteSettings(boolean allowed) {
    // MODE_ERRORED denies the write-settings operation, which the activity checks before it
    // changes brightness or rotation.
    shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private int system(String name) throws Settings.SettingNotFoundException {
    return Settings.System.getInt(activity.getContentResolver(), name);
  }

  @Test
  public void deviceOwnerStartMakesTheAppHomeAndToggleDefaultModeClearsAndSetsIt() throws Exception {
    launch(true, true);
    ComponentName home = new ComponentName(activity, MainActivity.class);
    // A device-owner launch makes MainActivity the home activity without any explicit call.
    assertEquals(List.of(home), homeActivities());

    dm.toggleDefaultMode(false);
    assertTrue(homeActivities().isEmpty());
    dm.toggleDefaultMode(true);
    assertEquals(List.of(home), homeActivities());
  }

  @Test
  public void notDeviceOwnerStartLeavesHomeAlone() throws Exception {
    launch(false, false);
    assertTrue(homeActivities().isEmpty());
  }

  @Test
  public void startKioskModeAsDeviceOwnerLocksTheAppAndStartsTheUpdater() throws Exception {
    UpdateServer updates = new UpdateServer();
    try {
      for (String launcher : LAUNCHERS) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = launcher;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
      }
      launch(true, true);
      ComponentName admin = new ComponentName(activity, AdminReceiver.class);
      dm.startKioskMode();

      // Only this app may run in lock task, and each launcher must be suspended under the admin
      // component.
      assertArrayEquals(new String[]{activity.getPackageName()}, dpm.getLockTaskPackages(admin));
      for (String suspended : LAUNCHERS) {
        assertTrue(suspended, dpm.isPackageSuspended(admin, suspended));
      }
      assertTrue(shadowOf(activity).isLockTask());
      // Starting kiosk mode also starts the updater, shown by its check request reaching the
      // server.
      Host.waitFor("update check", () -> updates.apk.requests.contains("/apk?package=com.lanbelia.player"));

      dm.toggleKioskMode(false);
      assertFalse(shadowOf(activity).isLockTask());
      // Turning kiosk mode off leaves lock task and also clears device ownership.
      assertFalse(dpm.isDeviceOwnerApp(activity.getPackageName()));
    } finally {
      updates.stop();
    }
  }

  @Test
  public void startKioskModeToastsWhenNotOwnerOrNotAdmin() throws Exception {
    launch(false, false);
    dm.startKioskMode();
    // Both toasts appear, so the admin and owner checks run independently rather than stopping at
    // the first failure.
    assertTrue(ShadowToast.showedToast("Only allowed for device admin"));
    assertTrue(ShadowToast.showedToast("Only allowed for device owner"));
    assertFalse(shadowOf(activity).isLockTask());
  }

  @Test
  public void disableLockOpensSettingsAndRebootAsksThePolicyManager() throws Exception {
    launch(true, true);
    dm.startKioskMode();
    dm.disableLock();
    assertFalse(shadowOf(activity).isLockTask());
    // disableLock leaves lock task and opens the system Settings screen.
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

    dm.rebootDevice();
    assertEquals(1, DevicePolicyHost.reboots);
  }

  @Test
  public void brightnessAndOrientationWriteSettingsOnlyWhenAllowed() throws Exception {
    launch(false, false);
    allowWriteSettings(false);
    dm.setBrightness(50);
    dm.checkPermsAndSetMaxBrightness();
    dm.setOrientation(90);
    // A default of -1 proves USER_ROTATION was never written while the permission was denied.
    assertEquals(-1, Settings.System.getInt(activity.getContentResolver(), Settings.System.USER_ROTATION, -1));

    allowWriteSettings(true);
    dm.checkPermsAndSetMaxBrightness();
    assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
    assertEquals(255, system(Settings.System.SCREEN_BRIGHTNESS));
    dm.setMinBrightness();
    assertEquals(0, system(Settings.System.SCREEN_BRIGHTNESS));
    // Percent becomes a 0–255 value: 50 gives 128, which is 127.5 rounded up; 0 gives 1, not the 0
    // that setMinBrightness writes; 150 is capped at 255.
    int[][] percentToValue = {{50, 128}, {0, 1}, {150, 255}};
    for (int[] pair : percentToValue) {
      dm.setBrightness(pair[0]);
      assertEquals(pair[1], system(Settings.System.SCREEN_BRIGHTNESS));
    }
    // 90, 180 and 270 degrees give rotations 1, 2 and 3; 45 is not a multiple of 90 and gives 0.
    // Auto-rotation is switched off on every call.
    int[][] degreesToRotation = {{90, 1}, {180, 2}, {270, 3}, {45, 0}};
    for (int[] pair : degreesToRotation) {
      dm.setOrientation(pair[0]);
      assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
      assertEquals(pair[1], system(Settings.System.USER_ROTATION));
    }
  }

  @Test
  public void askChangeSettingsPermOpensEachMissingPermission() throws Exception {
    launch(false, false);
    allowWriteSettings(false);
    ShadowSettings.setCanDrawOverlays(false);
    dm.askChangeSettingsPerm();

    // The newest screen first: the camera permission request, the overlay screen, write settings.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    Intent writeSettings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
    // The write-settings screen targets this app through a package: URI.
    assertEquals("package:com.lanbelia.player", writeSettings.getDataString());
    assertTrue(ShadowToast.showedToast("Please allow App to start automatically"));
    // The camera request uses request code 1001, which a result handler would match.
    assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void isDeviceOwnerAnswersAsTheHostIsSet() throws Exception {
    launch(true, true);
    AtomicReference<Object> owner = new AtomicReference<>();
    // The callback gets one argument, captured through AtomicReference; after ownership is
    // cleared, the next call answers false.
    dm.isDeviceOwner(args -> owner.set(args[0]));
    assertEquals(true, owner.get());
    dpm.clearDeviceOwnerApp(activity.getPackageName());
    dm.isDeviceOwner(args -> owner.set(args[0]));
    assertEquals(false, owner.get());
  }

  @Test
  public void barcodeKeysReachJsOnEnter() throws Exception {
    launch(false, false);
    // Shifted letters arrive upper case, while the bare shift key and keycode 0 add nothing; each
    // Enter sends the collected text as one onKeyDown event and starts afresh, giving "AB12" and
    // then "c".
    int[][] keys = {{KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON}, {KeyEvent.KEYCODE_SHIFT_LEFT, 0},
        {KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON}, {0, 0}, {KeyEvent.KEYCODE_1, 0}, {KeyEvent.KEYCODE_2, 0},
        {KeyEvent.KEYCODE_ENTER, 0}, {KeyEvent.KEYCODE_C, 0}, {KeyEvent.KEYCODE_ENTER, 0}};
    for (int[] key : keys) {
      // Down and up are both dispatched for every key, yet the expected text counts each key once.
      activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key[0], 0, key[1]));
      activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key[0], 0, key[1]));
    }
    List<Object> typed = Host.events(react, "onKeyDown");
    assertEquals("AB12", ((WritableMap) typed.get(0)).get("unicodeStr"));
    assertEquals("c", ((WritableMap) typed.get(1)).get("unicodeStr"));
  }

  @Test
  public void enterBeforeTheReactContextExistsIsDropped() throws Exception {
    Host.newProcess();
    // Built but never created, this activity has no React context yet; the test passes as long as
    // Enter does not throw.
    MainActivity early = Robolectric.buildActivity(MainActivity.class).get();
    early.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
  }
}
