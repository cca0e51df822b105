// Stand-in for the board firmware's card-reader listener type (a device).
package android.jws;

public interface JwsHardwareListener {
  void onHardwaredataChanged(JwsCard card);
}
