// Stand-in for React Native's Android runtime (com.facebook.react): builds the React context from
// the packages and runs no JavaScript; the JS side is whoever reads the context's events.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
  private final Context mContext;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;
  private String mMainComponentName;

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    mContext = context;
    mPackages = packages;
  }

  public void createReactContextInBackground() {
    // A repeat call just returns here; React Native asserts that it is called once and builds the
    // context off the calling thread.
    if (mCurrentReactContext != null) {
      return;
    }
    ReactApplicationContext reactContext = new ReactApplicationContext(mContext);
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.addNativeModule(module);
      }
    }
    mCurrentReactContext = reactContext;
  }

  void startReactApplication(String mainComponentName) {
    createReactContextInBackground();
    mMainComponentName = mainComponentName;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }
}
