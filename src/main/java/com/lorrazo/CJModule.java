/*
 * Gives JavaScript a single call that sets a repeating daily wall-clock alarm, which starts
 * CJEventService with the job name and time carried as intent extras. JS reaches the module by the
 * name "CJModule".
 */
package com.lorrazo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Calendar;

public class CJModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public CJModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "CJModule";
    }

    /**
     * Runs the "CRONJOB" headless task every day at hour:minute. The values given here reach the task
     * as its data. The fixed request code and FLAG_UPDATE_CURRENT make a new schedule replace the old.
     */
    @ReactMethod
    public void scheduleCronJob(String jobName, int hour, int minute) {
        Intent intent = new Intent(reactContext, CJEventService.class);
        intent.putExtra("jobName", jobName);
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minute);
        PendingIntent pendingIntent =
            PendingIntent.getService(reactContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar firstRun = Calendar.getInstance();
        // Calendar is lenient by default, so out-of-range values roll over: hour 25 becomes 01:00
        // of the next day rather than throwing.
        firstRun.set(Calendar.HOUR_OF_DAY, hour);
        firstRun.set(Calendar.MINUTE, minute);
        firstRun.set(Calendar.SECOND, 0);
        firstRun.set(Calendar.MILLISECOND, 0);
        // Worked case: called at 09:30 with 08:00, today's 08:00:00.000 has passed, so the first
        // run moves to tomorrow; called at 07:00, it stays today. A time exactly equal to now also
        // moves to tomorrow.
        if (firstRun.getTimeInMillis() <= System.currentTimeMillis()) {
            firstRun.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmManager alarmManager = (AlarmManager) reactContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP follows wall-clock time and wakes the device; since API 19 setRepeating is
        // inexact, so runs may drift from the exact minute.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstRun.getTimeInMillis(),
            AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
