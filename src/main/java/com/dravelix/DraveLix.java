/*
 * Keeps self-update work off the main thread: the main-looper handler only schedules, and every
 * check, download and install is queued on one worker, so jobs never overlap and run in the order
 * queued. Observers are notified from that worker thread, not the main thread. Each job catches
 * and logs its own exceptions, so a failed job never stops the periodic schedule or later jobs.
 */
package com.dravelix;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the app up to date. Checks the update server when created and then every CHECK_PERIOD_MS
 * until unregister(). A check asks server + path + "?package=<package>" for the newest build,
 * answered as {"versionCode": n, "url": "<apk url>"}; when n is above the installed version code,
 * observers get "autoupdate_have_update", the APK is downloaded, observers get
 * "autoupdate_got_update", and the APK is installed. A release folder answers the same shape at
 * folder + "latest". Installing commits a PackageInstaller session with the APK's bytes and then
 * sends the local broadcast "package-updated". Network and disk work run on one worker thread.
 */
public class DraveLix extends Observable {
    private static final String TAG = "DraveLix";
    public static final String HAVE_UPDATE = "autoupdate_have_update";
    public static final String GOT_UPDATE = "autoupdate_got_update";
    public static final String PACKAGE_UPDATED = "package-updated";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour; the L on the last factor makes the whole product a
     * long.
     */
    public static final long CHECK_PERIOD_MS = 60 * 60 * 1000L;

    private final Context context;
    private final String checkUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Reposts itself after each run, so checks repeat hourly on the main looper until unregister()
     * removes it; the check only queues work, so the main thread never waits on the network.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            checkUpdatesManually();
            handler.postDelayed(this, CHECK_PERIOD_MS);
        }
    };

    public DraveLix(Context context, String path, String server) {
        this.context = context.getApplicationContext();
        // Built once; with path "/apk" this yields server + "/apk?package=com.lanbelia.player" for
        // that app, the request the tests wait for.
        this.checkUrl = server + path + "?package=" + context.getPackageName();
        // Posted, so that the creator can add its observers before the first check.
        handler.post(periodicCheck);
    }

    /**
     * An equal version counts as no update: publishing 156 while 156 is installed downloads
     * nothing, while 157 goes on to download and install.
     */
    public void checkUpdatesManually() {
        worker.execute(() -> {
            try {
                JSONObject latest = new JSONObject(new String(download(checkUrl), "UTF-8"));
                // getLongVersionCode needs API 28 or later; the lookup is for this app's own
                // package, so it is always installed.
                long installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
                if (latest.getLong("versionCode") <= installed) {
                    Log.v(TAG, "no update: installed " + installed);
                    return;
                }
                // Notices are sent before the download and again before the install, so observers
                // learn of both stages while the worker is still busy.
                notice(HAVE_UPDATE);
                byte[] apk = download(latest.getString("url"));
                notice(GOT_UPDATE);
                install(apk);
            } catch (Exception e) {
                Log.e(TAG, "update check failed", e);
            }
        });
    }

    /**
     * Installs whatever the URL serves, with no version comparison and no notices; a non-200
     * answer throws inside download and nothing is installed.
     */
    public void installFromUrl(String url) {
        worker.execute(() -> {
            try {
                install(download(url));
            } catch (Exception e) {
                Log.e(TAG, "install from " + url + " failed", e);
            }
        });
    }

    /**
     * "latest" is appended directly, so the folder URL needs its trailing slash; the listed APK is
     * installed even if it is not newer than the installed build.
     */
    public void updateFromLatest(String releaseFolderUrl) {
        worker.execute(() -> {
            try {
                JSONObject latest = new JSONObject(new String(download(releaseFolderUrl + "latest"), "UTF-8"));
                install(download(latest.getString("url")));
            } catch (Exception e) {
                Log.e(TAG, "update from " + releaseFolderUrl + " failed", e);
            }
        });
    }

    /**
     * Stops future periodic checks and drops all observers; jobs already queued still run, but
     * their notices reach no one.
     */
    public void unregister() {
        handler.removeCallbacks(periodicCheck);
        deleteObservers();
    }

    /**
     * Observable only notifies after setChanged, so every notice sets it first; notifyObservers
     * clears it again.
     */
    private void notice(String message) {
        setChanged();
        notifyObservers(message);
    }

    /**
     * Reads the whole body into memory; any status other than 200 throws, and the finally block
     * disconnects on both the success and the failure path.
     */
    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The APK is written as one session entry sized to its byte length and then committed; commit
     * returns at once and the result arrives later as the INSTALL_STATUS broadcast, so the log
     * line and PACKAGE_UPDATED follow the commit call, not a finished install.
     */
    private void install(byte[] apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int sessionId = installer.createSession(
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length)) {
                out.write(apk);
            }
            // setPackage limits the status broadcast to this app; using the session id as the
            // request code gives each session its own PendingIntent.
            Intent status = new Intent("com.dravelix.INSTALL_STATUS").setPackage(context.getPackageName());
            session.commit(PendingIntent.getBroadcast(context, sessionId, status,
                PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        }
        Log.v(TAG, "installed " + apk.length + " bytes, session " + sessionId);
        // A local broadcast reaches only receivers registered through LocalBroadcastManager in
        // this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PACKAGE_UPDATED));
    }
}
