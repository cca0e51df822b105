// Stand-in for the board firmware's app whitelist (a device): the package names it is given, in
// order.
package android.net.whitelist;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FactoryXmlWhitelist {
  private static final List<String> PACKAGES = new CopyOnWriteArrayList<>();

  public void createFileXml() {
    PACKAGES.clear();
  }

  public void appendXmlPackage(String packageName) {
    if (!PACKAGES.contains(packageName)) {
      PACKAGES.add(packageName);
    }
  }

  public boolean deleteXmlPackage(String packageName) {
    return PACKAGES.remove(packageName);
  }

  public Map<Integer, String> readXmlHashMap() {
    Map<Integer, String> map = new TreeMap<>();
    for (int i = 0; i < PACKAGES.size(); i++) {
      map.put(i, PACKAGES.get(i));
    }
    return map;
  }

  public boolean readXmlPackageExists(String packageName) {
    return PACKAGES.contains(packageName);
  }
}
