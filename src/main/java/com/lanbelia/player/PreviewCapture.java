package com.lanbelia.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Screen preview capture, driven by `start`, `keepalive` and `stop` commands.
 *
 * Loop:
 *   1. On a HandlerThread every `frameIntervalMs`, take the Activity's decor
 *      view and PixelCopy the window into a scaled-down ARGB bitmap.
 *   2. Every visible SurfaceView descendant is PixelCopied on its own and
 *      drawn on top of the frame at its window coords. If a surface copy
 *      fails, the window-only content stays in that area.
 *   3. JPEG-compress and POST the frame to the preview frame endpoint with
 *      the `request-device-id` header.
 *
 * 403 → self-stop. The session also stops when no keepalive arrives within
 * the TTL window.
 */
class PreviewCapture {

    /**
     * Tag shared by every log line in this class.
     */
    private static final String TAG = "PreviewCapture";

    private static final String PROTOCOL = "https://";
    private static final String HOST = "signage-api.example";
    private static final int API_VERSION = 156;

    private static final String FRAME_PATH = "/api-v1/preview/frame";

    // Frames larger than this are dropped instead of posted.
    private static final int MAX_FRAME_BYTES = 512 * 1024;

    private static PreviewCapture instance;

    private final Context appContext;
    // PixelCopy callbacks land on captureHandler; the encode+POST is handed to
    // the single-threaded postExecutor so the capture thread never blocks on
    // network/JPEG-encode. One frame in flight at a time via `busy`.
    private final HandlerThread captureThread;
    private final Handler captureHandler;
    private final ExecutorService postExecutor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService ttlScheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> ttlWatchdog;

    // Effective params from the most recent start (safe per-field defaults).
    private volatile long frameIntervalMs = 500;
    private volatile int quality = 40;
    private volatile int maxWidth = 480;
    private volatile long deadlineMs;
    private long ttlWindowMs = 30_000;

    private volatile String session;
    private String deviceId;

    // One shared capture loop for all sessions; keepalive and stop are
    // checked against the current session.
    private volatile boolean running;
    private final AtomicBoolean busy = new AtomicBoolean(false);

    // Log the number of SurfaceViews found once per start.
    private volatile boolean logDiagOnce;

    /**
     * The capture thread starts here and lives as long as the singleton; nothing in this class
     * quits it.
     */
    private PreviewCapture(Context context) {
        this.appContext = context;
        this.captureThread = new HandlerThread("preview-capture");
        this.captureThread.start();
        this.captureHandler = new Handler(captureThread.getLooper());
    }

    /**
     * The first caller's application context is kept; later context arguments are ignored.
     */
    static synchronized PreviewCapture getInstance(Context context) {
        if (instance == null) {
            instance = new PreviewCapture(context.getApplicationContext());
        }
        return instance;
    }

    // Entry point for action=start / stop / keepalive.
    void onCommand(JSONObject cmd, String deviceId) {
        // A missing action becomes the empty string and is logged as unknown.
        String action = cmd.optString("action", "");
        String cmdSession = cmd.optString("session", null);
        switch (action) {
            case "start":
                handleStart(cmd, deviceId);
                break;
            case "keepalive":
                // Only the current session's keepalive or stop counts. After stop(), session is
                // null and nothing matches.
                if (cmdSession != null && cmdSession.equals(session)) {
                    resetDeadline();
                    Log.v(TAG, "keepalive, ttl reset for " + cmdSession);
                }
                break;
            case "stop":
                if (cmdSession != null && cmdSession.equals(session)) {
                    Log.v(TAG, "stop command for " + cmdSession);
                    stop();
                }
                break;
            default:
                Log.w(TAG, "unknown preview action: " + action);
        }
    }

    private synchronized void handleStart(JSONObject cmd, String deviceId) {
        String cmdSession = cmd.optString("session", null);
        if (cmdSession == null) {
            Log.w(TAG, "start without session, ignoring");
            return;
        }
        // PixelCopy needs API 26+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w(TAG, "preview needs API 26+, current=" + Build.VERSION.SDK_INT + ", ignoring");
            return;
        }

        // Overwrite session + per-field params on every start.
        this.deviceId = deviceId;
        this.session = cmdSession;
        // The interval is 1000 / fps rounded, at least 1 ms. fps 2 gives 500 ms and fps 3 gives
        // 333 ms. fps 0 or below is treated as 1 and gives 1000 ms.
        this.frameIntervalMs = Math.max(1, Math.round(1000.0 / Math.max(1, cmd.optInt("fps", 2))));
        this.quality = clamp(cmd.optInt("quality", 40), 1, 100);
        this.maxWidth = Math.max(16, cmd.optInt("max_width", 480));
        // ttl is in seconds with a floor of 1, so ttl 30 gives 30000 ms.
        this.ttlWindowMs = Math.max(1, cmd.optLong("ttl", 30)) * 1000L;
        // Uses the same uptime clock as resetDeadline and the watchdog check.
        this.deadlineMs = SystemClock.uptimeMillis() + ttlWindowMs;

        Log.v(TAG, "start session=" + cmdSession
                + " interval=" + frameIntervalMs + "ms"
                + " q=" + quality + " maxW=" + maxWidth
                + " ttlMs=" + ttlWindowMs);

        boolean wasRunning = running;
        running = true;
        // Re-armed on every start so the SurfaceView count is logged once per start.
        logDiagOnce = true;
        startTtlWatchdog();

        // A second post while running would start a second self-rescheduling tick chain.
        // removeCallbacks drops any leftover tick before the first post.
        if (!wasRunning) {
            // Fresh loop: post the first tick; each tick reschedules itself.
            captureHandler.removeCallbacks(captureTick);
            captureHandler.post(captureTick);
        }
        // else: the next tick picks up the updated params.
    }

    private final Runnable captureTick = new Runnable() {
        @Override
        public void run() {
            // After stop, the tick returns without reposting, which ends the chain.
            if (!running) return;
            try {
                // If the previous frame is still being encoded or posted, this tick does nothing.
                // The effective rate can therefore fall below the requested fps. busy is cleared
                // on every exit path of a capture.
                if (busy.compareAndSet(false, true)) {
                    captureFrame(session);
                }
            } finally {
                // Pace the next check by the configured fps target; `busy`
                // keeps two captures from overlapping.
                captureHandler.postDelayed(this, frameIntervalMs);
            }
        }
    };

    private void captureFrame(final String snapSession) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null) {
            busy.set(false);
            return;
        }

        // View geometry is read on the UI thread. The PixelCopy callbacks land on captureHandler.
        activity.runOnUiThread(() -> {
            try {
                Window window = activity.getWindow();
                View root = window == null ? null : window.getDecorView();
                // A decor that is not laid out or not attached is skipped. This also keeps decorW
                // nonzero for the scale below.
                if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0
                        || root.getWindowToken() == null) {
                    busy.set(false);
                    return;
                }
                int decorW = root.getWidth();
                int decorH = root.getHeight();
                // Scaled frame size, rounded down to even numbers.
                int w = Math.max(2, Math.min(maxWidth, decorW) & ~1);
                int h = Math.max(2, Math.round(w * (float) decorH / decorW) & ~1);

                // Collect all visible SurfaceViews as composite candidates,
                // with their rects scaled into frame coords.
                int[] decorLoc = new int[2];
                root.getLocationInWindow(decorLoc);
                final List<SurfaceView> videos = new ArrayList<>();
                final List<int[]> videoWindowRects = new ArrayList<>();
                collectSurfaceViews(root, decorLoc, (float) w / decorW, (float) h / decorH,
                        videos, videoWindowRects);

                if (logDiagOnce) {
                    logDiagOnce = false;
                    Log.v(TAG, "diag: found " + videos.size() + " SurfaceView(s), frame " + w + "x" + h);
                }

                final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                PixelCopy.request(window, bitmap, result -> {
                    // A stop that lands while the window copy is pending discards the frame.
                    if (result != PixelCopy.SUCCESS || !running) {
                        if (result != PixelCopy.SUCCESS) {
                            Log.v(TAG, "window PixelCopy failed: " + result);
                        }
                        bitmap.recycle();
                        busy.set(false);
                        return;
                    }
                    // No video surfaces found → skip the per-view pass entirely.
                    if (videos.isEmpty()) {
                        dispatchEncode(bitmap, snapSession);
                        return;
                    }
                    // Composite each visible SurfaceView's own frame on top.
                    compositeVideos(bitmap, videos, videoWindowRects, snapSession);
                }, captureHandler);
            } catch (Exception e) {
                Log.e(TAG, "captureFrame error", e);
                busy.set(false);
            }
        });
    }

    // DFS the subtree of `v` and collect SurfaceView descendants. Only
    // VISIBLE views with valid surfaces are kept; their rects are stored
    // relative to the decor view and scaled.
    private void collectSurfaceViews(View v, int[] decorLoc, float scaleX, float scaleY,
                                     List<SurfaceView> videos, List<int[]> videoWindowRects) {
        // A view that is not VISIBLE prunes its whole subtree, since recursion stops here.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) v;
            // PixelCopy of a SurfaceView needs a valid surface, so views without one are left out.
            if (sv.getWidth() > 0 && sv.getHeight() > 0 && surfaceValid(sv)) {
                int[] vLoc = new int[2];
                sv.getLocationInWindow(vLoc);
                // Example: a 960x540 view at window offset 240,135 with scale 0.25 gives the rect
                // 60,34,240,135.
                int x = Math.round((vLoc[0] - decorLoc[0]) * scaleX);
                int y = Math.round((vLoc[1] - decorLoc[1]) * scaleY);
                // At least 1 pixel, so the bitmap allocation in compositeVideos gets a positive
                // size.
                int sw = Math.max(1, Math.round(sv.getWidth() * scaleX));
                int sh = Math.max(1, Math.round(sv.getHeight() * scaleY));
                videos.add(sv);
                videoWindowRects.add(new int[]{x, y, sw, sh});
            }
            // A SurfaceView is a leaf here; nothing below it is searched.
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                collectSurfaceViews(vg.getChildAt(i), decorLoc, scaleX, scaleY, videos, videoWindowRects);
            }
        }
    }

    private static boolean surfaceValid(SurfaceView sv) {
        SurfaceHolder holder = sv.getHolder();
        return holder != null && holder.getSurface() != null && holder.getSurface().isValid();
    }

    // Per SurfaceView: PixelCopy the surface into a bitmap; its callback
    // (on captureHandler) draws it at the view's coords on `composite`;
    // when all have landed, hand the composite to dispatchEncode.
    private void compositeVideos(final Bitmap composite,
                                 final List<SurfaceView> videos,
                                 final List<int[]> videoWindowRects,
                                 final String snapSession) {
        // Each SurfaceView decrements exactly once: on bitmap allocation failure, on a thrown
        // request, or in its callback. So dispatchEncode runs once, after every draw. This method
        // runs on captureHandler, so no callback can run before the loop ends.
        final AtomicInteger remaining = new AtomicInteger(videos.size());
        for (int i = 0; i < videos.size(); i++) {
            final SurfaceView sv = videos.get(i);
            final int[] rect = videoWindowRects.get(i);
            final Bitmap sub;
            try {
                sub = Bitmap.createBitmap(rect[2], rect[3], Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                if (remaining.decrementAndGet() == 0) {
                    dispatchEncode(composite, snapSession);
                }
                continue;
            }
            try {
                PixelCopy.request(sv, sub, svResult -> {
                    try {
                        if (svResult == PixelCopy.SUCCESS) {
                            // Surfaces are drawn in callback arrival order, so where two overlap
                            // the later arrival ends on top.
                            new Canvas(composite).drawBitmap(sub, rect[0], rect[1], null);
                        } else {
                            Log.v(TAG, "surface PixelCopy failed: " + svResult);
                        }
                    } finally {
                        sub.recycle();
                        if (remaining.decrementAndGet() == 0) {
                            dispatchEncode(composite, snapSession);
                        }
                    }
                }, captureHandler);
            } catch (Exception e) {
                // The surface can become invalid between collection and this request. The slot
                // still counts down so the frame is not stuck.
                sub.recycle();
                if (remaining.decrementAndGet() == 0) {
                    dispatchEncode(composite, snapSession);
                }
            }
        }
    }

    /**
     * The single thread posts frames in the order they finish. On the success path, this finally
     * is where the bitmap is recycled and busy cleared.
     */
    private void dispatchEncode(final Bitmap composite, final String snapSession) {
        postExecutor.execute(() -> {
            try {
                encodeAndPost(composite, snapSession);
            } catch (Exception e) {
                Log.e(TAG, "encode/post error", e);
            } finally {
                composite.recycle();
                busy.set(false);
            }
        });
    }

    private void encodeAndPost(Bitmap bitmap, String snapSession) {
        // Skip frames captured for a session that is no longer current.
        if (snapSession == null || !snapSession.equals(session) || !running
                || bitmap == null) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] jpeg = baos.toByteArray();
        // The cap is 524288 bytes.
        if (jpeg.length > MAX_FRAME_BYTES) {
            Log.w(TAG, "frame " + jpeg.length + "B exceeds cap, dropping");
            return;
        }

        int code = postFrame(jpeg, snapSession);
        // 403 ends the capture loop if the frame's session is still the current one. 413 and every
        // other code only drop this frame.
        if (code == HttpURLConnection.HTTP_FORBIDDEN) {
            synchronized (this) {
                if (snapSession.equals(session)) {
                    Log.w(TAG, "403 from frame endpoint, stopping session " + snapSession);
                    stop();
                }
            }
        } else if (code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
            Log.w(TAG, "413 too large, dropping frame (consider lower quality)");
        }
    }

    private int postFrame(byte[] jpeg, String snapSession) {
        HttpURLConnection conn = null;
        try {
            String q = "?device_id=" + URLEncoder.encode(deviceId, "UTF-8")
                    + "&session=" + URLEncoder.encode(snapSession, "UTF-8");
            URL url = new URL(PROTOCOL + HOST + FRAME_PATH + q);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // These timeouts bound how long one frame can hold the single post thread, and with it
            // busy.
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(3000);
            conn.setFixedLengthStreamingMode(jpeg.length);
            conn.setRequestProperty("Content-Type", "image/jpeg");
            conn.setRequestProperty("request-device-id", deviceId);
            conn.setRequestProperty("declare-app-version", String.valueOf(API_VERSION));
            OutputStream os = conn.getOutputStream();
            os.write(jpeg);
            os.flush();
            os.close();
            return conn.getResponseCode();
        } catch (Exception e) {
            Log.v(TAG, "frame POST failed (dropped): " + e.getMessage());
            // Network errors return -1, and the loop continues with the next frame.
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void resetDeadline() {
        deadlineMs = SystemClock.uptimeMillis() + ttlWindowMs;
    }

    // Single 1 s watchdog for the shared loop — self-stop if no keepalive
    // extended `deadlineMs` within `ttlWindowMs`. Started once and kept
    // across later starts until stop().
    private void startTtlWatchdog() {
        // A cancelled watchdog reports isDone, so a start after stop schedules a new one.
        if (ttlWatchdog != null && !ttlWatchdog.isDone()) {
            return; // already ticking
        }
        // The check runs once a second, so a session stops up to about one second after its
        // deadline. With ttl 30, that is 30 to 31 s after the last keepalive.
        ttlWatchdog = ttlScheduler.scheduleAtFixedRate(() -> {
            if (running && SystemClock.uptimeMillis() > deadlineMs) {
                Log.v(TAG, "ttl elapsed with no keepalive, self-stopping");
                stop();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    // Hard stop: halt the capture loop, cancel the TTL watchdog, and
    // drop any in-flight busy flag.
    synchronized void stop() {
        // Clearing session makes in-flight frames fail the check in encodeAndPost, and keepalives
        // stop matching.
        running = false;
        session = null;
        captureHandler.removeCallbacks(captureTick);
        if (ttlWatchdog != null) {
            // cancel(false) lets a check that is already running finish.
            ttlWatchdog.cancel(false);
            ttlWatchdog = null;
        }
        busy.set(false);
        Log.v(TAG, "preview stopped");
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
