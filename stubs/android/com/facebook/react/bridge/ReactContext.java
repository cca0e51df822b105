// Stand-in for React Native's Android runtime (com.facebook.react): holds the native modules, and
// keeps every JavaScript module call (events emitted to JS) and headless task handed to JS, so
// that whoever plays the JS side can read them.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<NativeModule> mNativeModules = new ArrayList<>();
  private final List<Object[]> mJSCalls = new CopyOnWriteArrayList<>();
  private final List<HeadlessJsTaskConfig> mHeadlessTasks = new CopyOnWriteArrayList<>();

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModule(NativeModule module) {
    mNativeModules.add(module);
  }

  public List<NativeModule> getNativeModules() {
    return mNativeModules;
  }

  /**
   * Matches any module that is an instance of the class, the first registered first; React Native
   * looks it up by module name through the catalyst instance and throws while none is attached.
   */
  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    for (NativeModule module : mNativeModules) {
      if (moduleInterface.isInstance(module)) {
        return moduleInterface.cast(module);
      }
    }
    return null;
  }

  /** Each call on a JavaScript module is kept as its arguments, e.g. {eventName, data} for emit. */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
        new Class<?>[]{jsInterface}, (proxy, method, args) -> {
          mJSCalls.add(args == null ? new Object[0] : args);
          return null;
        }));
  }

  public List<Object[]> getJSCalls() {
    return mJSCalls;
  }

  public void startHeadlessTask(HeadlessJsTaskConfig taskConfig) {
    mHeadlessTasks.add(taskConfig);
  }

  public List<HeadlessJsTaskConfig> getHeadlessTasks() {
    return mHeadlessTasks;
  }
}
