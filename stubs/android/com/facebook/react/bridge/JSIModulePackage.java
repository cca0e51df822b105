// Stand-in for React Native's Android runtime (com.facebook.react): only the members this project calls.
package com.facebook.react.bridge;

public interface JSIModulePackage {
}
