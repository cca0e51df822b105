/*
 * Drives the updater end to end through MainActivity under Robolectric. A local update server
 * records request paths, and a package-installer shadow records committed APK bytes. Each test
 * provisions the app as device owner and admin before launching it. Host.waitFor then polls,
 * because checks, downloads and installs happen on the updater's worker thread, not the test
 * thread.
 */
package com.lanbelia.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravelix.DraveLix;
import com.dravelix.DraveLixActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.SignageBackend;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DevicePolicyHost.class, PackageInstallerHost.class})
public class AppUpdateTest {
  // This matches checkUrl built from path "/apk" and this app's package name.
  private static final String CHECK = "/apk?package=com.lanbelia.player";
  // The test never parses these bytes; it only compares them with what was committed.
  private static final byte[] APK = "PK\3\4 player 157".getBytes();
  private UpdateServer updates;
  private MainActivity activity;

  @Before
  public void launch() throws Exception {
    updates = new UpdateServer();
    Host.provision(true, true);
    activity = Host.launch();
  }

  @After
  public void stop() {
    updates.stop();
  }

  // Blocks until the installer shadow holds a commit, then requires the first commit to equal APK
  // byte for byte.
  private void waitForInstall() throws InterruptedException {
    Host.waitFor("installed", () -> !PackageInstallerHost.committed.isEmpty());
    assertArrayEquals(APK, PackageInstallerHost.committed.get(0));
  }

  @Test
  public void triggerAppUpdateInstallsANewerBuildAndTheAppReboots() throws Exception {
    activity.startKioskMode();
    // Publishing only after the first automatic check has been seen means only the triggered check
    // can find 157, and the later size check confirms a single install.
    Host.waitFor("first check", () -> updates.apk.requests.contains(CHECK));
    updates.apk.publish(157, "/apk/player-157.apk", APK);

    Host.react(activity).getNativeModule(DeviceManager.class).triggerAppUpdate();
    waitForInstall();
    // Reboots are counted by the device-policy shadow; reaching one shows the flow went on past
    // the install and left lock task.
    Host.waitFor("reboot", () -> DevicePolicyHost.reboots == 1);
    assertFalse(shadowOf(activity).isLockTask());
    assertEquals(1, PackageInstallerHost.committed.size());
  }

  @Test
  public void noNewerBuildMeansNoDownloadAndNoInstall() throws Exception {
    // 156 equals the installed VERSION_CODE, and the updater needs a strictly greater one, so no
    // APK should be fetched.
    updates.apk.publish(156, "/apk/player-156.apk", APK);
    activity.triggerAppUpdate();
    // Two checks are expected, the automatic one and the triggered one; the sleep gives any stray
    // download time to appear before the request list is compared exactly.
    Host.waitFor("checks", () -> updates.apk.requests.size() == 2);
    Thread.sleep(300);
    assertEquals(List.of(CHECK, CHECK), updates.apk.requests);
    assertTrue(PackageInstallerHost.committed.isEmpty());
    assertEquals(0, DevicePolicyHost.reboots);
  }

  @Test
  public void installApkFromUrlInstallsThatApkAndA404InstallsNothing() throws Exception {
    // The server does not serve this path, so download throws on the non-200 answer and nothing is
    // committed; the later given.apk install must be the only commit.
    activity.installApkFromUrl("https://update-server.example:9090/apk/missing.apk");
    Host.waitFor("404", () -> updates.apk.requests.contains("/apk/missing.apk"));
    activity.installApkFromUrl(updates.apk.serve("/apk/given.apk", APK));
    waitForInstall();
    assertEquals(1, PackageInstallerHost.committed.size());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void updateFromLatestReleaseInstallsTheNewestRelease() throws Exception {
    SignageBackend releaseHost = new SignageBackend();
    try {
      releaseHost.releases.publish(158, "/apk/release/player-158.apk", APK);
      // The release host's latest entry names the 158 APK; the request for its path proves the
      // install used that entry.
      activity.updateFromLatestRelease();
      waitForInstall();
      assertTrue(releaseHost.releases.requests.contains("/apk/release/player-158.apk"));
    } finally {
      releaseHost.stop();
    }
  }

  @Test
  public void periodicCheckRepeatsUntilMainActivityIsDestroyed() throws Exception {
    // A fresh process gives this activity its own updater; idling the main looper by one period
    // advances the fake clock enough to fire the reposted check.
    Host.newProcess();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.get().checkForUpdate();
    Host.waitFor("first check", () -> updates.apk.requests.size() == 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DraveLix.CHECK_PERIOD_MS));
    Host.waitFor("second check", () -> updates.apk.requests.size() == 2);

    // After destroy, two more periods must add no request, which shows destroying the activity
    // stops the periodic check.
    controller.destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * DraveLix.CHECK_PERIOD_MS));
    Thread.sleep(300);
    assertEquals(2, updates.apk.requests.size());
  }

  @Test
  public void draveLixActivityLogsTheNoticesOfACheck() throws Exception {
    updates.apk.publish(157, "/apk/player-157.apk", APK);
    // The activity checks on creation; its two log lines under its own tag mirror the two notices
    // in order, before the commit.
    ActivityController<DraveLixActivity> controller = Robolectric.buildActivity(DraveLixActivity.class).setup();
    waitForInstall();
    List<String> logged = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DraveLixActivity")) {
      logged.add(item.msg);
    }
    assertEquals(List.of("There's an update available!", "Have just received update!"), logged);
    controller.destroy();
  }
}
