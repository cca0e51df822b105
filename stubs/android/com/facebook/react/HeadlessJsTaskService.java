// Stand-in for React Native's Android runtime (com.facebook.react): hands the service's task
// (name, data, timeout) to the current React context, where the JS side picks it up.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {

  protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
    if (taskConfig != null) {
      ReactInstanceManager manager =
          ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
      manager.createReactContextInBackground();
      // Unlike React Native, it takes no wake lock and never stops the service once the task ends.
      manager.getCurrentReactContext().startHeadlessTask(taskConfig);
      return START_REDELIVER_INTENT;
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
