// Stand-in for React Native's Android runtime (com.facebook.react): only the members this project calls.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

/**
 * Supplies none of React Native's core modules or view managers.
 */
public class MainReactPackage implements ReactPackage {
}
