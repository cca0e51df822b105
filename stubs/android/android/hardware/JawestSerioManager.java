// Stand-in for the board firmware's serial controller (a device, here the PWM LED driver): it
// keeps each command sent.
package android.hardware;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JawestSerioManager {
  public static final List<Object[]> COMMANDS = new CopyOnWriteArrayList<>();
  private final String mName;

  public JawestSerioManager(String name) {
    mName = name;
  }

  public void sendCommand(int command, Bundle data) {
    COMMANDS.add(new Object[]{mName, command, data});
  }
}
