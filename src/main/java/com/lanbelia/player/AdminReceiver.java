package com.lanbelia.player;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin of the player: MainActivity names it for lock task, suspended packages, the default
 * home activity and reboots.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
