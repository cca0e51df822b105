// Stand-in for the board firmware's JWS system service (a device, one per board): it keeps what it is told, so
// that the SDK's own rules can be seen working. Sysfs writes land under $JWS_SYSFS when it is set.
package android.jws;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class JwsServiceManager {
  private static final JwsServiceManager DEVICE = new JwsServiceManager();
  public boolean shutDown;
  public String rebootReason;
  public String rotation = "0";
  public boolean ethernetEnabled = true;
  public int infraredSensorStatus;
  public int infraredTimeoutSleep = 30;

  public static JwsServiceManager create(Context context) {
    return DEVICE;
  }

  public void jwsShutdown() {
    shutDown = true;
  }

  public void jwsReboot(String reason) {
    rebootReason = reason;
  }

  public String jwsGetCurrentNetType() {
    return ethernetEnabled ? "ETH" : "NONE";
  }

  public String jwsGetSDcardPath() {
    return "/storage/sdcard1";
  }

  public String jwsGetUSBPath(int port) {
    return "/storage/usb" + port;
  }

  public String jwsGetFormattedKernelVersion() {
    return System.getProperty("os.version");
  }

  public String jwsGetRunningMemory() {
    return Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB";
  }

  public String jwsGetInternalStorageMemory() {
    return new File("/").getTotalSpace() / (1024 * 1024) + "MB";
  }

  public void jwsSetRotation(String degree) {
    rotation = degree;
  }

  public void jwsSetEthernetState(boolean enable) {
    ethernetEnabled = enable;
  }

  public boolean jwsGetEthernetState() {
    return ethernetEnabled;
  }

  public int jwsGetInfraredSensorStatus() {
    return infraredSensorStatus;
  }

  public int jwsGetInfraredTimeoutSleep() {
    return infraredTimeoutSleep;
  }

  public void writeStringToFile(String path, String value) {
    String root = System.getenv("JWS_SYSFS");
    if (root == null) {
      return;
    }
    File file = new File(root + path);
    file.getParentFile().mkdirs();
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(value);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
