// Stand-in for React Native's Android runtime (com.facebook.react): an Activity that, on create,
// has the application's ReactNativeHost build its React instance and start the main component.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

  protected String getMainComponentName() {
    return null;
  }

  protected final ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) getApplication()).getReactNativeHost();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Sets no React root view as content, unlike React Native's ReactActivity.
    getReactNativeHost().getReactInstanceManager().startReactApplication(getMainComponentName());
  }
}
