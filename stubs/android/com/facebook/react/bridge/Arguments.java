// Stand-in for React Native's Android runtime (com.facebook.react): only the members this project calls.
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableMap fromBundle(Bundle bundle) {
    WritableMap map = createMap();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value instanceof Number && !(value instanceof Integer)) {
        map.putDouble(key, ((Number) value).doubleValue());
      } else if (value == null || value instanceof Integer || value instanceof Boolean) {
        map.put(key, value);
      } else {
        // React Native converts nested bundles and arrays and rejects other types; here they all
        // become strings.
        map.putString(key, value.toString());
      }
    }
    return map;
  }
}
