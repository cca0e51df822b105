// Compile-only declaration of a framework member that the board's firmware has and SDK 35 lacks.
// Dropped from the build output after the main compile (android-all has the class itself).
// It also declares every other member of PackageManager that the main code uses.
package android.content.pm;

import android.net.Uri;
import android.util.AndroidException;

public abstract class PackageManager {
  public static final int GET_ACTIVITIES = 0x00000001;
  public static final int PERMISSION_GRANTED = 0;

  public static class NameNotFoundException extends AndroidException {
  }

  public abstract PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException;

  public abstract PackageInstaller getPackageInstaller();

  public abstract PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags);

  public abstract void installPackage(Uri packageURI, IPackageInstallObserver observer, int flags,
      String installerPackageName);
}
