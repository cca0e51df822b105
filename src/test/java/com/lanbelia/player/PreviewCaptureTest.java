/*
 * Tests PreviewCapture, which posts JPEG frames of the app's window to SignageBackend while a
 * session is live. Commands go straight to onCommand, except in the first test, which sends one
 * over MQTT. Frame timing follows Robolectric's main-looper clock, so the helpers advance that
 * clock while waiting in real time and count the frames the backend received. Native graphics mode
 * lets bitmaps be drawn, encoded and decoded.
 */
package com.lanbelia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.SignageBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewCaptureTest {
  private SignageBackend backend;
  private ReactApplicationContext react;
  private PreviewCapture preview;

  @Before
  public void launch() throws Exception {
    backend = new SignageBackend();
    react = Host.react(Host.launch());
    preview = PreviewCapture.getInstance(react);
  }

  @After
  public void stop() {
    // The capture is stopped before the backend, so frames cease before the server goes away.
    preview.stop();
    backend.stop();
  }

  private void command(String json) throws Exception {
    preview.onCommand(new JSONObject(json), "dev1");
  }

  /** Frames are paced by Robolectric's clock, so it moves on while the test waits. */
  private boolean framesWithin(int count, long realMs) throws InterruptedException {
    long end = System.currentTimeMillis() + realMs;
    while (System.currentTimeMillis() < end) {
      // Each round advances the looper by 50 ms and sleeps 20 ms, so the looper clock runs at most
      // 2.5 times faster than real time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (backend.frames.size() >= count) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }

  private void waitForFrames(int count) throws InterruptedException {
    assertTrue("timed out waiting for " + count + " frames", framesWithin(count, 20_000));
  }

  /** No frame arrives for the next 1.5 s, with a frame in flight let through first. */
  private void assertStopped() throws InterruptedException {
    // Integer.MAX_VALUE is never reached, so this call only runs the clock for 500 ms of real
    // time.
    framesWithin(Integer.MAX_VALUE, 500);
    assertFalse(framesWithin(backend.frames.size() + 1, 1500));
  }

  @Test
  public void startCommandOverMqttPostsJpegFramesOfTheWindow() throws Exception {
    MqPublisher mq = react.getNativeModule(MqPublisher.class);
    mq.startIni("dev1", "fleet7");
    Host.waitFor("connected", () -> !Host.events(react, "mqtt_publish").isEmpty());
    mq.subscribeToContent();
    Host.waitFor("subscribed", () -> backend.subscribed.size() == 9);
    backend.publish("preview/android/dev1",
        "{\"action\":\"start\",\"session\":\"s1\",\"fps\":2,\"quality\":40,\"max_width\":161,\"ttl\":30}");
    waitForFrames(2);

    SignageBackend.Frame frame = backend.frames.get(0);
    // The payload must open like a JPEG and decode to an image.
    assertEquals((byte) 0xFF, frame.jpeg[0]);
    assertEquals((byte) 0xD8, frame.jpeg[1]);
    Bitmap image = BitmapFactory.decodeByteArray(frame.jpeg, 0, frame.jpeg.length);
    // max_width 161 comes back as a width of 160, and the height must also be even.
    assertEquals(160, image.getWidth());
    assertEquals(0, image.getHeight() % 2);
    assertEquals("device_id=dev1&session=s1", frame.query);
    assertEquals(List.of("image/jpeg"), frame.headers.get("Content-type"));
    assertEquals(List.of("dev1"), frame.headers.get("Request-device-id"));
    assertEquals(List.of("156"), frame.headers.get("Declare-app-version"));
  }

  @Test
  public void onlyTheCurrentSessionsKeepaliveAndStopCount() throws Exception {
    command("{\"action\":\"start\",\"session\":\"s1\",\"fps\":5,\"ttl\":30}");
    waitForFrames(1);
    // With ttl 30, 20 s pass, then a keepalive at 20 s renews s1. Another 20 s reaches 40 s, past
    // the first 30 s, yet frames must keep coming. The keepalive and stop for "other" are ignored.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    command("{\"action\":\"keepalive\",\"session\":\"s1\"}");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    command("{\"action\":\"keepalive\",\"session\":\"other\"}");
    command("{\"action\":\"stop\",\"session\":\"other\"}");
    int frames = backend.frames.size();
    waitForFrames(frames + 2);

    command("{\"action\":\"stop\",\"session\":\"s1\"}");
    assertStopped();
  }

  @Test
  public void sessionStopsByItselfWithoutKeepaliveWithinTtl() throws Exception {
    command("{\"action\":\"start\",\"session\":\"s1\",\"fps\":5,\"ttl\":5}");
    waitForFrames(1);
    // Six seconds pass with ttl 5 and no keepalive.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    Thread.sleep(1200); // the TTL check runs once a second
    assertStopped();
  }

  @Test
  public void forbiddenStopsTheSessionAndTooLargeDropsOnlyThatFrame() throws Exception {
    backend.frameStatus = 413;
    // A 413 answer drops only that frame, so at least two frames arrive. After a 403, one more
    // frame is received and then none.
    command("{\"action\":\"start\",\"session\":\"s1\",\"fps\":5}");
    waitForFrames(2);
    backend.frameStatus = 403;
    int frames = backend.frames.size();
    waitForFrames(frames + 1);
    assertStopped();
  }

  @Test
  public void forbiddenAnswerToAFrameOfAReplacedSessionLeavesTheNewOneRunning() throws Exception {
    // The latch holds the backend's answer to s1's first frame. That answer is 403 but arrives
    // only after s2 has replaced s1, and it must not stop s2.
    backend.frameHold = new CountDownLatch(1);
    backend.frameStatus = 403;
    command("{\"action\":\"start\",\"session\":\"s1\",\"fps\":5}");
    waitForFrames(1);
    command("{\"action\":\"start\",\"session\":\"s2\",\"fps\":5}");
    backend.frameStatus = 200;
    backend.frameHold.countDown();
    waitForFrames(2);
    assertEquals("device_id=dev1&session=s2", backend.frames.get(1).query);
  }

  @Test
  public void startWithoutSessionOrAnUnknownActionIsIgnored() throws Exception {
    // A start without a session, and the unknown action "begin", must send no frames.
    command("{\"action\":\"start\",\"fps\":5}");
    command("{\"action\":\"begin\",\"session\":\"s1\",\"fps\":5}");
    assertStopped();
    assertTrue(backend.frames.isEmpty());
  }
}
