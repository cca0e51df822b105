/*
 * Runs the React Native headless JavaScript task registered as "CRONJOB" when this service is
 * started with an intent.
 */
package com.lorrazo;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class CJEventService extends HeadlessJsTaskService {
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        // The intent's extras become the task data, or an empty map when there are none; the task
        // times out after 50000 ms and may run in the foreground.
        HeadlessJsTaskConfig config =
            new HeadlessJsTaskConfig(
                    "CRONJOB",
                    extras != null ? Arguments.fromBundle(extras) : Arguments.createMap(),
                    50000L,
                    true
            );
        return config;
    }
}
