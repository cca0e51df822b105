// Compile-only declaration of a framework member that the board's firmware has and SDK 35 lacks.
// Dropped from the build output after the main compile (android-all has the class itself).
package android.net;

public class EthernetManager {
  public native void setConfiguration(IpConfiguration config);
}
