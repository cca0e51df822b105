/*
 * Replaces two DevicePolicyManager calls for tests: clearDeviceOwnerApp clears the owner only when
 * that package holds it, and reboot only counts calls in reboots, which Host.newProcess sets back
 * to 0.
 */
package com.lanbelia.player;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** The device policy service's two calls that Robolectric's shadow leaves to the real system. */
@Implements(DevicePolicyManager.class)
public class DevicePolicyHost extends ShadowDevicePolicyManager {
  static int reboots;

  @Implementation
  protected void clearDeviceOwnerApp(String packageName) {
    if (isDeviceOwnerApp(packageName)) {
      setDeviceOwner(null);
    }
  }

  @Implementation
  protected void reboot(ComponentName admin) {
    reboots++;
  }
}
