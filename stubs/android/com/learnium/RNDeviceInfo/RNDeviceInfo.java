// Stand-in for a third-party React Native package: its real Android code builds only against the
// real React Native, so here it adds no modules.
package com.learnium.RNDeviceInfo;

import com.facebook.react.ReactPackage;

public class RNDeviceInfo implements ReactPackage {
}
