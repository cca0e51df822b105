/*
 * Hosts the React Native screen and also serves as the native entry point for device control:
 * other code reaches it through the static instance and calls its public wrappers for lock-task
 * kiosk mode, default home launcher, brightness, rotation, reboot and app updates. Every key-down
 * event is swallowed and collected into a buffer that is sent to JavaScript as an "onKeyDown"
 * event when Enter arrives. onCreate must run first, because it stores the DevicePolicyManager in
 * mDpm, publishes the instance and registers a local "package-updated" receiver that leads to
 * disableLockAndReboot. Device-policy calls act only when this package is device owner, and
 * failures are logged or shown as toasts.
 */
package com.lanbelia.player;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravelix.DraveLix;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Objects;

public class MainActivity extends ReactActivity {
  private static final String TAG = "AndroidMainActivity";
  /**
   * Holds the characters typed since the last Enter; it is reset to empty after each emit.
   */
  private String codeBuffer = "";
  private static final String KioskNotAllowed = "Kiosk can't be enabled without admin enabled";
  private static final String NotDeviceAdmin = "Only allowed for device admin";
  private static final String NotDeviceOwner = "Only allowed for device owner";
  private static final String DefaultModeEnabled = "Default mode enabled";
  private static final String DefaultModeDisabled = "Default mode disabled";
  private static final int REQUEST_CAMERA_PERMISSION = 1001;

  public static final String UPDATE_SERVER_URL = "https://update-server.example:9090";
  public static final String UPDATE_PATH_URL = "/apk";

  /**
   * Set in onCreate and not reset in onDestroy, so callers get null only before the first
   * creation.
   */
  private static MainActivity instance;
  private boolean mIsKioskEnabled = false;
  private boolean isDefaultEnabled = false;
  /**
   * Assigned in onCreate and again in startKiosk. disableLockAndReboot and enableKioskMode
   * dereference it directly, so they rely on onCreate having run.
   */
  private DevicePolicyManager mDpm;

  /** BroadcastReceiver for the Signature Change event*/
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "Apk signature changed");
      disableLockAndReboot();
    }
  };

  public static MainActivity getInstance(){
    return instance;
  }

  private DraveLix updater;

  /**
   * Builds a scanned code one key at a time. A non-Enter key appends its Unicode character, and
   * Enter emits the buffer as "unicodeStr" and clears it. For example, keys 'A', '1', Enter emit
   * "A1". If no React context exists yet, the code is dropped, but the buffer is still cleared.
   */
  public void handleBarcodeInput( int keyCode, KeyEvent event ) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
      Log.v(TAG, "handleBarcodeInput " + codeBuffer);
      WritableMap eventMap = Arguments.createMap();
      eventMap.putString("unicodeStr", codeBuffer);
      ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
      if (reactContext != null) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("onKeyDown", eventMap);
      }
      codeBuffer = "";
    } else {
      // Key code 0 and a bare left Shift produce no printable character, so they are skipped.
      // Without this, Character.toChars(0) would append a NUL character to the code.
      if (event.getKeyCode()==0 || event.getKeyCode()==KeyEvent.KEYCODE_SHIFT_LEFT ){
        return;
      }
      codeBuffer += String.valueOf(Character.toChars(event.getUnicodeChar()));
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results for the camera request made in openAndroidPermissionsMenu end here and are not
    // passed to super.
    if (requestCode == REQUEST_CAMERA_PERMISSION) {
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {

    // Returning true for every ACTION_DOWN keeps all key presses, including Back, from reaching
    // views or default handling. ACTION_UP events still go to super.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      handleBarcodeInput(event.getKeyCode(), event);
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The default-launcher setup runs before super.onCreate, and it needs mDpm to be assigned
    // first.
    mDpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    if (mDpm != null && mDpm.isDeviceOwnerApp(getPackageName())) {
      enableAsDefaultApp(true);
    }
    super.onCreate(savedInstanceState);
    instance = this;
    hideNavigationBar();
    // Unregistered again in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
      new IntentFilter("package-updated"));
  }

  /**
   * Start the Kiosk Mode
   */
  private void startKiosk(){
    // Whitelists this package for lock task, calls checkForUpdate and suspends the listed launcher
    // and taskbar packages, but only when the app is device owner; otherwise it shows a toast.
    // enableKioskMode is attempted in both cases and does its own isLockTaskPermitted check.
    ComponentName compName = new ComponentName(this, AdminReceiver.class);
    mDpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    if(!mDpm.isAdminActive(compName)){
      Toast.makeText(this, NotDeviceAdmin,
        Toast.LENGTH_SHORT).show();
    }
    if(mDpm.isDeviceOwnerApp(getPackageName())){
      // This whitelist is what makes isLockTaskPermitted return true inside enableKioskMode.
      mDpm.setLockTaskPackages(compName, new String[]{getPackageName()});
      checkForUpdate();
      // Suspend other launchers and the taskbar
      dpmDisablePackage("com.android.launcher3");
      dpmDisablePackage("com.softwinner.launcher");
      dpmDisablePackage("ch.deletescape.lawnchair.plah");
      dpmDisablePackage("com.farmerbb.taskbar");
      dpmDisablePackage("com.farmerbb.taskbar.support");
    }
    else{
      Toast.makeText(this, NotDeviceOwner, Toast.LENGTH_SHORT).show();
    }
    enableKioskMode(true);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Reapplies the hide flags each time the window regains focus.
    if(hasFocus) {
      hideNavigationBar();
    }
  }


  /**
   * Hide the Navigation Bar
   */
  private void hideNavigationBar(){
    // With IMMERSIVE_STICKY, a swipe shows the navigation bar only briefly, and it then hides
    // again by itself.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /**
   * When true, enters lock task only if the package is permitted. When false, leaves lock task and
   * also calls clearDeviceOwnerApp, after which every isDeviceOwnerApp check in this class fails.
   * Any exception is logged and swallowed, so mIsKioskEnabled keeps its old value on failure.
   */
  private void enableKioskMode(boolean enabled) {
    try {
      if(enabled){
        if(mDpm.isLockTaskPermitted(this.getPackageName())){
          startLockTask();
          mIsKioskEnabled = true;
        }
        else{
          Toast.makeText(this, KioskNotAllowed,
            Toast.LENGTH_SHORT).show();
        }
      }
      else {
        stopLockTask();
        mIsKioskEnabled = false;
          Toast.makeText(this, "removed active admin",
            Toast.LENGTH_SHORT).show();
          DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
          mDevicePolicyManager.clearDeviceOwnerApp(getPackageName());

      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to change kiosk mode", e);
    }
  }

  /**
   * Leaves lock task without touching device-owner status, then opens the system Settings screen.
   */
  private void disableLockForShutdown() {
    try {
          stopLockTask();
          mIsKioskEnabled = false;
          startActivity(new Intent(Settings.ACTION_SETTINGS));
    } catch (Exception e) {
      Log.e(TAG, "Failed to disable lock task mode", e);
    }
  }

  private void disableLockAndReboot() {
    //Only allow if Device Owner
    Log.v(TAG, "disableLockAndReboot");
    // When the app is not device owner, nothing happens and lock task stays active.
    if(mDpm.isDeviceOwnerApp(getPackageName())){
      Log.v(TAG, "disableLockAndReboot will restart device");
      stopLockTask();

      ComponentName mAdminComponentName = new ComponentName(getApplicationContext(), AdminReceiver.class);
      DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
      if(mDevicePolicyManager.isDeviceOwnerApp(getPackageName())) {
        mDevicePolicyManager.reboot(mAdminComponentName);
      }
    }
  }

  private boolean checkDeviceOwner(){
    // Looks up a fresh DevicePolicyManager, so this works even when mDpm has not been assigned.
    DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    return mDevicePolicyManager.isDeviceOwnerApp(getPackageName());
  }


  private void enableAsDefaultApp(boolean enabled){
     // When true, registers this activity as the persistent preferred HOME handler, so the system
     // starts it as the home screen without a chooser. When false, clears every persistent
     // preference this package set. Exceptions, such as those raised without owner rights, are
     // only logged.
     ComponentName mAdminComponentName = new ComponentName(getApplicationContext(),AdminReceiver.class);
     ComponentName launcherApp = new ComponentName(getApplicationContext(),MainActivity.class);
       try
        {
         if(enabled)
         {
          IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
          filter.addCategory(Intent.CATEGORY_HOME);
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          mDpm.addPersistentPreferredActivity(mAdminComponentName,filter, launcherApp);
          Log.v(TAG, "Set as default launcher");
          isDefaultEnabled = true;
         }
         else
         {
          mDpm.clearPackagePersistentPreferredActivities(mAdminComponentName, getPackageName());
          isDefaultEnabled = false;
         }
        }
        catch (Exception e)
        {
          Log.e(TAG, "Error setting default launcher", e);
        }

  }

/**
*Set Max Brightness
*/
  private void setMaxBrightness(){
    // Does nothing silently when the WRITE_SETTINGS grant is missing; askChangeSettingsPerm opens
    // the screen to grant it.
    if(Settings.System.canWrite(this)){
      Settings.System.putInt(getContentResolver(),
        Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
      Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,255);
    }
  }

/**
*Set Brightness from a percentage (0-100), never below 1
*/
public void setBrightness(int valuePercent) {
  // Same silent no-op as setMaxBrightness when settings cannot be written.
  if (!Settings.System.canWrite(this)) {
    return;
  }

  // Clamps to 0–100 and scales to 0–255 with rounding. For example, 50 gives 127.5, which rounds
  // to 128; 150 clamps to 100 and gives 255; 0 or -5 give 0, which is then raised to 1.
  int clamped = Math.max(0, Math.min(100, valuePercent));
  int value255 = Math.round((clamped / 100f) * 255f);
  if (value255 < 1) {
    value255 = 1;
  }

  // Switching to manual mode first stops automatic brightness from overriding the value written
  // next.
  Settings.System.putInt(
    getContentResolver(),
    Settings.System.SCREEN_BRIGHTNESS_MODE,
    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
  );
  Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value255);
  Log.v(TAG, "setBrightness " + valuePercent + "% (" + value255 + ")");
}

/**
 * Applies screen orientation by disabling auto-rotation and setting USER_ROTATION.
 *
 * Values: 0 = 0°, 1 = 90°, 2 = 180°, 3 = 270°
 */
public void setOrientation(int degrees) {
  // Takes degrees. Only 90, 180 and 270 map to their Surface constants; any other value, such as
  // 45 or 1, falls back to ROTATION_0.
  if (!Settings.System.canWrite(this)) return;

  final int userRotation;
  switch (degrees) {
    case 90:  userRotation = Surface.ROTATION_90; break;
    case 180: userRotation = Surface.ROTATION_180; break;
    case 270: userRotation = Surface.ROTATION_270; break;
    default:  userRotation = Surface.ROTATION_0; break;
  }

  // Auto-rotation is turned off first, because USER_ROTATION is applied only while accelerometer
  // rotation is disabled.
  Settings.System.putInt(getContentResolver(),
    Settings.System.ACCELEROMETER_ROTATION, 0);

  Settings.System.putInt(getContentResolver(),
    Settings.System.USER_ROTATION, userRotation);

  Log.v(TAG, "setOrientation " + degrees + " (USER_ROTATION " + userRotation + ")");
}

/**
 * Writes 0, unlike setBrightness, which never goes below 1.
 */
private void _setMinBrightness() {
  if(Settings.System.canWrite(this)){
    Settings.System.putInt(getContentResolver(),
      Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,0);
  }
}

/**
 * Opens the write-settings screen for this package if that grant is missing, or otherwise sets
 * maximum brightness. It then opens the overlay-permission screen if needed and requests the
 * camera permission, so several screens can be launched at once.
 */
private void openAndroidPermissionsMenu() {
  if (!Settings.System.canWrite(this)) {
    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    intent.setData(Uri.parse("package:" + getPackageName()));
    startActivity(intent);
  } else {
    setMaxBrightness();
  }
  // Request overlay drawing permission
  if (!Settings.canDrawOverlays(this)) {
    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
    Toast.makeText(this, "Please allow App to start automatically", Toast.LENGTH_LONG).show();
  }
  if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
  }

}

    /**
     * Suspends the package on API 23 and later, and hides it on older versions. Both calls require
     * owner rights, which is why startKiosk calls this only inside its device-owner branch.
     */
    private void dpmDisablePackage(String packageName){
        DevicePolicyManager devicePolicyManager;
        devicePolicyManager = (DevicePolicyManager)
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminComponentName = new ComponentName(getApplicationContext(),AdminReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            devicePolicyManager.setPackagesSuspended(mAdminComponentName,
                new String[]{packageName}, true);
        }
        else {
            devicePolicyManager.setApplicationHidden(mAdminComponentName,
                packageName, true);
        }
    }

/**
 * These public wrappers give holders of getInstance() access to the private operations above.
 */
public void startKioskMode(){
  startKiosk();
}

public void toggleKioskMode(Boolean enabled) {
  enableKioskMode(enabled);
}

public void toggleDefaultMode(Boolean enabled) {
  enableAsDefaultApp(enabled);
}

public  void  disableLock() {
  disableLockForShutdown();
}

public void rebootDevice(){
  disableLockAndReboot();
}
public void checkPermsAndSetMaxBrightness(){
  setMaxBrightness();
}
public void setMinBrightness(){
  _setMinBrightness();
}

public void askChangeSettingsPerm(){
  openAndroidPermissionsMenu();
}

public boolean isDeviceOwner(){
  return checkDeviceOwner();
}


/**
 * Unregisters any existing updater before creating a new one, so only one is registered at a time.
 * The updater is built from the server base and the path constant.
 */
public void checkForUpdate(){
  Log.v(TAG, "Start DraveLix");
  if (updater != null) {
    updater.unregister();
  }
  updater = new DraveLix(getApplicationContext(), UPDATE_PATH_URL, UPDATE_SERVER_URL);
}

public void triggerAppUpdate() {
  // Runs on the UI thread, so it can be called from other threads. It creates the updater on
  // demand when checkForUpdate has not run yet.
  runOnUiThread(() -> {
    try {
      if (updater == null) {
        checkForUpdate();
      }
      if (updater != null) {
        Log.v(TAG, "MQTT-triggered app update check");
        updater.checkUpdatesManually();
      }
    } catch (Exception e) {
      Log.e(TAG, "triggerAppUpdate failed", e);
    }
  });
}

public void installApkFromUrl(String apkUrl) {
  // Uses the same UI-thread and on-demand updater pattern as triggerAppUpdate; exceptions are
  // logged, not rethrown.
  runOnUiThread(() -> {
    try {
      if (updater == null) {
        checkForUpdate();
      }
      if (updater != null) {
        Log.v(TAG, "MQTT-triggered APK install from url: " + apkUrl);
        updater.installFromUrl(apkUrl);
      }
    } catch (Exception e) {
      Log.e(TAG, "installApkFromUrl failed", e);
    }
  });
}

public void updateFromLatestRelease() {
  // Uses the same pattern again, passing a fixed release location to updateFromLatest.
  runOnUiThread(() -> {
    try {
      if (updater == null) {
        checkForUpdate();
      }
      if (updater != null) {
        Log.v(TAG, "MQTT-triggered latest-release update from https://release-host.example/apk/release/");
        updater.updateFromLatest("https://release-host.example/apk/release/");
      }
    } catch (Exception e) {
      Log.e(TAG, "updateFromLatestRelease failed", e);
    }
  });
}

/**
 * Releases the updater and the receiver that onCreate registered before the activity is torn down.
 */
@Override protected void onDestroy() {
  /*Unregister the update checks of DraveLix*/
  if(!Objects.isNull(updater)){
    updater.unregister();
  }
  LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
  super.onDestroy();
}

  /**
   * Returns the name of the main component registered from JavaScript. This
   * is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // Must match the component name registered on the JavaScript side, or nothing renders.
    return "LanbeliaPlayer";
  }
}
