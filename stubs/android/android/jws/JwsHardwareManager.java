// Stand-in for the board firmware's card-reader service (a device): the system server registers
// it as "jwsHardware"; cardRead plays a card arriving at the reader.
package android.jws;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JwsHardwareManager {
  private final List<JwsHardwareListener> mListeners = new CopyOnWriteArrayList<>();

  public void registerListener(JwsHardwareListener listener) {
    mListeners.add(listener);
  }

  public void unregisterListener(JwsHardwareListener listener) {
    mListeners.remove(listener);
  }

  public void cardRead(JwsCard card) {
    for (JwsHardwareListener listener : mListeners) {
      listener.onHardwaredataChanged(card);
    }
  }
}
