// Compile-only declaration of a framework member that the board's firmware has and SDK 35 lacks.
// Dropped from the build output after the main compile (android-all has the class itself).
package android.hardware;

public class Camera {
  public static native int getTypeOfCameras();
}
