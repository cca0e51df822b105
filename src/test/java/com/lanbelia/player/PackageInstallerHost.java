/*
 * Captures what the app writes into a package installer session and, on commit, adds those bytes
 * to a static list that tests read and Host.newProcess clears.
 */
package com.lanbelia.player;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/** The package installer service, keeping the bytes of each committed session. */
@Implements(PackageInstaller.Session.class)
public class PackageInstallerHost extends ShadowPackageInstaller.ShadowSession {
  static final List<byte[]> committed = new CopyOnWriteArrayList<>();
  private final ByteArrayOutputStream written = new ByteArrayOutputStream();

  @Implementation
  protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
    return written;
  }

  @Implementation
  protected void commit(IntentSender statusReceiver) {
    super.commit(statusReceiver);
    committed.add(written.toByteArray());
  }
}
