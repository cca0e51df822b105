package com.lanbelia.player

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.instacart.library.truetime.TrueTimeRx
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Arrays

// Service that initializes TrueTime against an NTP server in the background
class TrueTimeSyncService: Service() {

    override fun onBind(intent: Intent?): IBinder {
        TODO("Not yet implemented")
    }
    private val TAG: String = "TrueTimeSyncService"
    @Volatile private var jobCurrentlyRunning: Boolean = false;

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start request that arrives while a sync is running is ignored. START_STICKY asks the
        // system to recreate the service if it is killed.
        if (jobCurrentlyRunning) {
            return START_STICKY;
        }

        // The flag is set before the chain runs on the io scheduler, and doFinally clears it after
        // either success or error and stops the service.
        jobCurrentlyRunning = true
        Single.fromCallable {
            Log.d(TAG, "Running TrueTime init now")
        }
            .flatMap{ TrueTimeRx.build().initializeNtp("time.google.com") }
            .doFinally { jobCurrentlyRunning = false; stopSelf() }
            .subscribeOn( Schedulers.io() ).subscribe({ time ->
                Log.v(TAG, "TrueTime was initialized at ${Arrays.toString(time)}")
            },
                { e -> Log.v(TAG, "TrueTime init fail ${e}") })
        return START_STICKY
    }
}
