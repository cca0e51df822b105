/*
 * Exposes NTP-corrected time to React Native JavaScript and keeps it refreshed with a repeating
 * alarm. A single companion instance holds the first context it was given, which the scheduler
 * reads. Both init and resync schedule an alarm that starts TrueTimeSyncService. getTrueTime sends
 * the corrected time to the JavaScript callback, or the device clock until TrueTime has
 * initialized.
 */
package com.lanbelia.player

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.instacart.library.truetime.TrueTimeRx
import java.io.IOException
import java.util.concurrent.TimeUnit

class TrueTimeNTPModule private constructor(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    // Kept as a singleton so the module and its stored context are only created once.
    companion object {
        private const val TAG = "TrueTimeNTPModule"

        private var instance: TrueTimeNTPModule? = null

        private var storedReactContext: ReactApplicationContext? = null;

        @JvmStatic
        fun getInstance(reactContext: ReactApplicationContext): TrueTimeNTPModule {
            // The first call's context is kept; later calls return the same module and their
            // context is ignored.
            if (instance == null) {
                instance = TrueTimeNTPModule(reactContext)
                storedReactContext = reactContext
            }
            return instance!!
        }
    }

    override fun getName(): String {
        return "TrueTimeNTPModule"
    }

    @ReactMethod
    fun init() {
        try {
            // A failed network sync throws IOException, which is only printed, so getTrueTime
            // keeps using the device clock.
            TrueTimeRx.build().initialize();
            Log.d(TAG, "TrueTime init called");
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // First sync fires at once, then repeats about every 12 minutes, which is 720000 ms
        // after conversion. It is scheduled even when the sync above failed.
        startTrueTimeSyncService(0, 12, TimeUnit.MINUTES);
    }

    @ReactMethod
    fun getTrueTime(callback: Callback) {
        Log.d(TAG, "getTrueTime called");

        var trueTime: Long;
        if (TrueTimeRx.isInitialized()) {
            Log.d(TAG, "getTrueTime TrueTime.now().time")
            trueTime = TrueTimeRx.now().time;
        }else {
            Log.d(TAG, "getTrueTime System.currentTimeMillis()")
            trueTime = System.currentTimeMillis();
        }

        Log.d(TAG, "True Time: " + trueTime);

        val currentSystemTimeMap: WritableMap = Arguments.createMap()
        // The Long goes out as a double because the bridge map has no long type; epoch
        // milliseconds stay exact within a double's 53-bit mantissa.
        currentSystemTimeMap.putDouble("trueTime", trueTime.toDouble())
        callback.invoke(currentSystemTimeMap)
    }

    @ReactMethod
    fun resync() {
        startTrueTimeSyncService(0, 12, TimeUnit.MINUTES);

        Log.d(TAG, "True Time: resync called")
    }

    private fun startTrueTimeSyncService(
        syncInitDelay: Long,
        syncPeriod: Long,
        timeUnit: TimeUnit
    ) {
        // Reads the context stored by getInstance; without it no alarm is set.
        val context = storedReactContext
        if (context != null) {
            val intent = Intent(context, TrueTimeSyncService::class.java);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each call, so
            // resync replaces the earlier alarm instead of adding another.
            val pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Elapsed realtime counts from boot, so wall-clock changes don't move the schedule;
            // inexact repeating lets the system batch and shift deliveries.
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + syncInitDelay,
                timeUnit.toMillis(syncPeriod),
                pendingIntent
            )
        }
    }
}
