/*
 * Bridges React Native calls to the JwsManager hardware API for the LED, LCD backlight, IR sensor,
 * power schedule, shutdown, reboot and touch screen. One shared module instance holds the manager,
 * the flash timer and one broadcast receiver. JavaScript calls init first, then any hardware
 * method. For IR, registerIR subscribes the receiver to IR state broadcasts and enables the
 * manager's IR listener. Each broadcast is turned into an "ir_sensor_state" event sent back to
 * JavaScript.
 */
package com.lanbelia.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.util.Log;

import com.android.jws.JwsIntents;
import com.android.jws.JwsManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Every React method that calls jwsManager needs init() to have run first, since jwsManager is
 * assigned only there.
 */
class RkModule extends ReactContextBaseJavaModule {
  private JwsManager jwsManager;

  /**
   * Created lazily by getInstance; later calls return this same object and ignore their
   * reactContext argument.
   */
  private static RkModule instance;
  private static final String RK = "RkModule";
  private static final long mCounterTimeInMillis = 4000;
  private CountDownTimer mCountDownTimer;
  private ReactApplicationContext reactContext;
  /**
   * One receiver object for the module's lifetime, so unregisterIR removes exactly the receiver
   * that registerIR added.
   */
  private IRReceiver receiver = new IRReceiver();

  private RkModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  static RkModule getInstance(ReactApplicationContext reactContext) {
    if (instance == null) {
      instance = new RkModule(reactContext);
    }

    return instance;
  }
  
  @ReactMethod
  public void init() {
    Log.v(RK, "initiate JWS manager");
    // init may run more than once; the old manager's LED brightness listener is released before
    // the manager is replaced.
    if (jwsManager != null) {
      jwsManager.jwsUnregisterLedBrightnessListener();
    }
    jwsManager = JwsManager.create(MainActivity.getInstance());
  }

  @ReactMethod
  public void turnOnLed() {
    Log.v(RK, "open led");
    jwsManager.jwsOpenLED();
  }

  @ReactMethod
  public void turnOffLed() {
    Log.v(RK, "turn off led");
    jwsManager.jwsCloseLED();
  }

  @ReactMethod
  public void turnOnBackLight() {
    Log.v(RK, "turn on backlight");
    jwsManager.jwsSetLcdBackLight(1);
  }

  @ReactMethod
  public void turnOffBackLight() {
    Log.v(RK, "turn off backlight");
    jwsManager.jwsSetLcdBackLight(0);
  }
    
  @ReactMethod
  public void flashLedLight() {
    Log.v(RK, "animate/flash LED");
    // Ticks arrive about every 500 ms, counting down from about 4000. The bands give on, off, on,
    // off, on, off, on, and onFinish always leaves the LED off. A new flash cancels the running one.
    if (mCountDownTimer != null) {
      mCountDownTimer.cancel();
    }
    // A 4000 ms countdown with 500 ms ticks; the bands below switch the LED according to the
    // remaining time.
    mCountDownTimer = new CountDownTimer(mCounterTimeInMillis, 500) {
      public void onTick(long millisUntilFinished) {
          if (millisUntilFinished > 3500) {
              jwsManager.jwsOpenLED();
          }
          if (millisUntilFinished <= 3500 && millisUntilFinished >= 3000) {
              jwsManager.jwsCloseLED();
          }
          if (millisUntilFinished <= 3000  && millisUntilFinished >= 2500) {
              jwsManager.jwsOpenLED();
          }
          if (millisUntilFinished <= 2500  && millisUntilFinished >= 2000) {
              jwsManager.jwsCloseLED();
          }
          if (millisUntilFinished <= 2000  && millisUntilFinished >= 1500) {
              jwsManager.jwsOpenLED();
          }
          if (millisUntilFinished <= 1500  && millisUntilFinished >= 1000) {
              jwsManager.jwsCloseLED();
          }
          if (millisUntilFinished <= 1000  && millisUntilFinished >= 500) {
              jwsManager.jwsOpenLED();
          }
      }
      public void onFinish() {
          jwsManager.jwsCloseLED();
      }
    }.start();
  }

  @ReactMethod
  public void registerIR() {
    IntentFilter i = new IntentFilter();
    i.addAction(JwsIntents.REQUEST_RESPONSE_IR_STATE_ACTION);
    
    try {
      // A throw here skips jwsRegisterIRListener, so the IR listener is enabled only when the
      // receiver registration succeeds.
      this.reactContext.registerReceiver(this.receiver, i);
      jwsManager.jwsRegisterIRListener();
    } catch (IllegalArgumentException e) {
      Log.e(RK, "Receiver already registered");
    }
    
    Log.v(RK, "register ir");
  }

  @ReactMethod
  public void unregisterIR() {
    if (this.receiver != null) {
      try {
        // The receiver is removed before the IR listener is disabled; if this throws,
        // jwsUnregisterIRListener is not called.
        this.reactContext.unregisterReceiver(this.receiver);
        jwsManager.jwsUnregisterIRListener();
      } catch (IllegalArgumentException e) {
        Log.e(RK, "Receiver not registered");
      }
    }
  }

  @ReactMethod
  public void setOnOffTime(String pwOnTime, String pwOffTime) {
    Log.v(RK, "set on off time: " + pwOnTime + " | " + pwOffTime);
    // The off time is passed before the on time, with mode 2, which is the reverse of this
    // method's parameter order.
    jwsManager.jwsSetPowerOnOff(pwOffTime, pwOnTime, 2);
  }

  @ReactMethod
  public void powerOff() {
    jwsManager.jwsShutDown();
  }

  @ReactMethod
  public void reboot() {
    jwsManager.jwsReboot("time to wake up");
  }

  @ReactMethod
  public void disableTouchScreen() {
    jwsManager.jwsSetTouchScreenDisable(1);
  }

  @Override
  public String getName() {
    // React Native exposes the module to JavaScript under this name.
    return RK;
  }

  private class IRReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
          this.emitIrState(context, intent);
      }

      private void emitIrState(Context context, Intent intent) {
          // A broadcast without the extra reads as false, so JavaScript receives true.
          boolean irState = intent.getBooleanExtra(JwsIntents.EXTRA_IR_STATE_RESPONSE, false);
          Log.v(RK, "onReceive: intent object  state " + irState);

          // The emitted value is the inverse of the sensor extra.
          reactContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("ir_sensor_state", !irState);
      }
  }
}
