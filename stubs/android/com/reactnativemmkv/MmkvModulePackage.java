// Stand-in for a third-party React Native JSI package: there is no JS runtime to install it in.
package com.reactnativemmkv;

import com.facebook.react.bridge.JSIModulePackage;

public class MmkvModulePackage implements JSIModulePackage {
}
