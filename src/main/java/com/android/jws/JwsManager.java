/*
 * Exposes the device's board-level controls through one facade: power and reboot, GPIO and sysfs
 * nodes, EEPROM pages, LED PWM, audio routing, Ethernet addressing, screenshots, OTA updates and
 * card readers. Calls fan out to three back ends: JwsServiceManager for service-side work,
 * including every sysfs write; static JwsNativeManager calls; and Android framework managers and
 * Settings. The constructor must run first, because it initialises the native control layer, the
 * PWM channel and the cached LED brightness that jwsOpenLED and jwsGetLEDBrightness later read.
 * Events flow the other way through listeners and receivers enabled by the jwsRegister methods,
 * which re-send card IDs and IR and drunk-driving states as broadcasts under JwsIntents actions.
 */
package com.android.jws;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.JawestSerioManager;
import android.hardware.SerialManager;
import android.jws.JwsCard;
import android.jws.JwsHardwareListener;
import android.jws.JwsHardwareManager;
import android.jws.JwsServiceManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkUtils;
import android.net.StaticIpConfiguration;
import android.net.Uri;
import android.net.whitelist.FactoryXmlWhitelist;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Instance state (display objects, Ethernet configuration, pending install path, cached LED
 * brightness) lives in plain fields that the methods using them overwrite, with no
 * synchronisation.
 */
public class JwsManager {
	public final static String TAG = "JwsManager";
	/**
	 * Returned by jwsSetPowerOnOff and jwsSetControl; most other methods return their own literal
	 * 1, 0 or -1 instead.
	 */
	public final static int SUCCEEDED = 1;
	public final static int FAILED = 0;
	/**
	 * The serial-ID and face-ID layouts follow one scheme: a 2-byte length at offset 0, then the
	 * ID bytes from offset 2, so an ID of n bytes occupies n + 2 bytes of its page.
	 */
	public final static int SERIALID_LEN_START_ADDRESS = 0;		//store serial id length
	public final static int SERIALID_UUID_LEN_BYTE = 2;			//use 2 bytes to store uuid length
	public final static int SERIALID_UUID_START_ADDRESS = 2;	//serial id store address after 2 byte
	public final static int FACEID_LEN_START_ADDRESS = 0;		//store face id length
	public final static int FACEID_LEN_BYTE = 2;				//use 2 bytes to store face id length
	public final static int FACEID_START_ADDRESS = 2;			//face id store address after 2 byte
	private Context mContext;
	private JwsServiceManager ServiceManager = null;
	/**
	 * Set by SilentInstallApp once installPackage has been called, and cleared by
	 * PackageInstallObserver when the result arrives, so a non-null value means an install is
	 * pending.
	 */
	private String mInstallFilePath = null;
	/**
	 * Created lazily by whichever of jwsStartSystemLog or jwsStopSystemLog runs first.
	 */
	private LogcatFileManager mLogcat;
	private SerialManager mSerialManager;

	/**
	 * Holds the audio input mode persisted by jwsSetAudioInputSource and read back by
	 * jwsGetAudioInputSource.
	 */
	private static final String SYS_AUDIO_INPUT_DEVICE = "persist.sys.audio_multi_device";
	private static final String SYS_TOUCH_SCREEN_DISABLE = "persist.sys.ts.disable";
	/**
	 * Used only by bootCommand, which rewrites COMMAND_FILE and deletes LOG_FILE before rebooting
	 * into recovery.
	 */
	private static File RECOVERY_DIR = new File("/cache/recovery");
    private static File COMMAND_FILE = new File(RECOVERY_DIR, "command");
    private static File LOG_FILE = new File(RECOVERY_DIR, "log");
	
	/**
	 * PWM channel for the LED methods; every LED change goes through sendCommand with the same
	 * command code and a pwmtype/pwmpulse Bundle.
	 */
	private JawestSerioManager mJawestSerioManager = null;
	/**
	 * Floor applied before a brightness is sent, so a stored 0 and an app value of 5 both go out
	 * as 10.
	 */
	private static final int DEFAULT_MIN_LED_BRIGHTNESS = 10;
	/**
	 * Refreshed from Settings by mLedBrightnessObserver whenever led_brightness changes.
	 */
	private int mLedBrightness;//set led brightness from setting ; 0-255
	private JwsHardwareManager mJwsHardwareManager;
	/**
	 * Forwards only events whose provider is "card_dq300b" and drops any other card delivered
	 * here. The broadcast carries both the card ID and the raw receive buffer and is not sticky.
	 * FLAG_RECEIVER_REPLACE_PENDING lets a newer read replace one that is still waiting for
	 * delivery.
	 */
	private final JwsHardwareListener mJwsHardwareNfcListener
		= new JwsHardwareListener() {
		@Override
		public void onHardwaredataChanged(JwsCard nfcCard) {

            if ("card_dq300b".equals(nfcCard.GetProvider())) {
				Intent intent = new Intent(JwsIntents.REQUEST_RESPONSE_NFC_ID_ACTION);
				intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
				intent.putExtra(JwsIntents.EXTRA_NFC_ID_RESPONSE,nfcCard.GetCardID());
				intent.putExtra(JwsIntents.EXTRA_NFC_RAW_RESPONSE,nfcCard.GetReceiveBuffer());
				mContext.sendBroadcast(intent);			
			}
        }
	};

	/**
	 * Unlike the NFC path, the Wiegand ID goes out as a sticky broadcast to all users, so a
	 * receiver registered later still gets the last card read. Only the ID is sent, not the raw
	 * buffer.
	 */
	private final JwsHardwareListener mJwsHardwareWiegListener
	= new JwsHardwareListener() {
	@Override
	public void onHardwaredataChanged(JwsCard wiegCard) {

		if ("wiegand".equals(wiegCard.GetProvider())) {
			Intent intent = new Intent(JwsIntents.REQUEST_RESPONSE_WIEGAND_ID_ACTION);
			intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
			intent.putExtra(JwsIntents.EXTRA_WIEGAND_ID_RESPONSE,wiegCard.GetCardID());
			mContext.sendStickyBroadcastAsUser(intent, UserHandle.ALL);
		}
	}
};
	
	/**
	 * Field initialisers, including mLedBrightnessObserver and both hardware listeners, run before
	 * this body, so the observer already exists when it is registered below. The hardware
	 * listeners and broadcast receivers are not registered here; callers enable them through the
	 * jwsRegister methods.
	 */
	public JwsManager(Context context) {
		mContext = context;

		// A null result is not checked here; the create factory is what reports it.
		ServiceManager = JwsServiceManager.create(context);
		mSerialManager = (SerialManager)mContext.getSystemService(Context.SERIAL_SERVICE);
		// Every instance initialises the native control layer at construction, before any method
		// can reach JwsNativeManager.
		JwsNativeManager.initJawestCtrl();
		mJawestSerioManager = new JawestSerioManager("pwm");
		mLedBrightness = getLedBrightness(mContext);
		mJwsHardwareManager  = (JwsHardwareManager)mContext.getSystemService("jwsHardware");
		// Keeps mLedBrightness in step with the led_brightness setting from construction on; the
		// true flag also covers descendant URIs.
		this.mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("led_brightness"),true, mLedBrightnessObserver);
		mFactoryXml = new FactoryXmlWhitelist();
		
	}
	
	/**
	 * Returns null when JwsServiceManager.create gave null, because most methods dereference
	 * ServiceManager. The constructor's side effects, such as the content observer registration,
	 * have already happened for the discarded instance.
	 */
	public static JwsManager create(Context context) {
		JwsManager jwsManager = new JwsManager(context);
		if (jwsManager.ServiceManager == null)
			return null;
		return jwsManager;
	}

	private IntentFilter mIntentIrFilter;

	/**
	 * Each call builds a new filter and registers IRReceiver. Calling jwsUnregisterIRListener
	 * without a prior registration makes unregisterReceiver throw IllegalArgumentException.
	 */
	public void jwsRegisterIRListener(){
		mIntentIrFilter = new IntentFilter();
		mIntentIrFilter.addAction(ACTION_IR_STATE);
		mContext.registerReceiver(IRReceiver,mIntentIrFilter);
	}

	/**
	 * Each hardware listener checks the card's provider itself, so which events it forwards does
	 * not depend on how it was registered.
	 */
	public void jwsRegisterJwsHardwareNfcListener(){
		mJwsHardwareManager.registerListener(mJwsHardwareNfcListener);
	}

	public void jwsRegisterJwsHardwareWiegListener(){
		mJwsHardwareManager.registerListener(mJwsHardwareWiegListener);
	}

	/**
	 * Uses the same observer and URI as the constructor's registration.
	 */
	public void jwsRegisterLedBrightnessListener() {
		this.mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("led_brightness"),true, mLedBrightnessObserver);
	}
	
	public void jwsUnregisterIRListener(){
		mContext.unregisterReceiver(IRReceiver);
	}

	public void jwsUnregisterJwsHardwareNfcListener(){
		mJwsHardwareManager.unregisterListener(mJwsHardwareNfcListener);
	}

	public void jwsUnregisterJwsHardwareWiegListener(){
		mJwsHardwareManager.unregisterListener(mJwsHardwareWiegListener);
	}

	public void jwsUnregisterLedBrightnessListener() {
		mContext.getContentResolver().unregisterContentObserver(mLedBrightnessObserver);
	}
			
	/**
	 * The methods from here down to jwsGetEthernetState forward straight to JwsServiceManager with
	 * no local checks. Argument formats, such as the rotation degree string or the USB port
	 * number, are whatever that service accepts.
	 */
	public void jwsShutDown() {
		ServiceManager.jwsShutdown();
	}

	public void jwsReboot(String strReason) {
		ServiceManager.jwsReboot(strReason);
	}
	
	public String jwsGetCurrentNetType() {
		return ServiceManager.jwsGetCurrentNetType();
	}
	
	public String jwsGetSDcardPath() {
		return ServiceManager.jwsGetSDcardPath();
	}
	
	public String jwsGetUSBPath(int port) {
		return ServiceManager.jwsGetUSBPath(port);
	}
	
	public String jwsGetFormattedKernelVersion() {
		return ServiceManager.jwsGetFormattedKernelVersion();
	}
	
	public String jwsGetRunningMemory() {
		return ServiceManager.jwsGetRunningMemory();
	}
	
	public String jwsGetInternalStorageMemory() {
		return ServiceManager.jwsGetInternalStorageMemory();
	}
	
	public void jwsSetRotation(String degree) {
		ServiceManager.jwsSetRotation(degree);
	}
	
	public void jwsSetEthernetState(boolean enable) {
		ServiceManager.jwsSetEthernetState(enable);
	}
	
	public boolean jwsGetEthernetState() {
		return ServiceManager.jwsGetEthernetState();
	}
	
	/**
	 * Only 0 and 1 reach the native layer, and the native return code is passed back. Any other
	 * value returns -1 without touching the backlight.
	 */
	public int jwsSetLcdBackLight(int backLight) {
		if (backLight == 1) {
			return JwsNativeManager.setBackLight(1);
		}
		else if (backLight == 0) {
			return JwsNativeManager.setBackLight(0);
		}
		
		return -1;
	}
	
	/**
	 * The hardware-address, LCD status and USB power calls pass their arguments through as given
	 * and return the native result unchanged.
	 */
	public int jwsSetHwAddr(char[] hwAddr) {
		return JwsNativeManager.setHwAddr(hwAddr);
	}
	
	public int jwsGetLcdLightStatus() {
		return JwsNativeManager.getLcdLight();
	}
	
	public int jwsSetUsbPower(int pinNum, int pinValue, int pinDir) {
		return JwsNativeManager.setUSBPower(pinNum, pinValue, pinDir);
	}
	
	/**
	 * Stores the schedule in Global settings; nothing is scheduled directly here. With enable 0
	 * only the flag is written and the old times stay. With 1 or 2 the flag and both times are
	 * stored. Any other value writes nothing yet still returns SUCCEEDED. jwswakeupsystem later
	 * resets a flag of 1 back to 0.
	 */
	public int jwsSetPowerOnOff(String off_time, String on_time, int enable)
	{
		Log.d(TAG,"offTime=="+off_time+"  OnTime=="+on_time+"  enable=="+enable);
		if(enable == 0)
		{
			Settings.Global.putInt(mContext.getContentResolver(),"jws_enable", enable);
		}else if (enable == 1 ||enable == 2) {
			Settings.Global.putInt(mContext.getContentResolver(),"jws_enable", enable);
			Settings.Global.putString(mContext.getContentResolver(),"jws_off_time", off_time);
			Settings.Global.putString(mContext.getContentResolver(),"jws_on_time", on_time);
		}
		return SUCCEEDED;
	}	
	
	/**
	 * Both watchdog calls return the native code unchanged; msec is passed as given.
	 */
	public int jwsWatchDogFeed(){
        return JwsNativeManager.watchDogFeed();
    }
    
    public int jwsWatchDogEnable(int msec){
        return JwsNativeManager.watchDogEnable(msec);
    }
	public int jwsgetControl(int ctlNumber){
		return JwsNativeManager.getControl(ctlNumber);
	}

	/**
	 * Numbers 3, 4 and 6 to 18 go to the native layer unchanged, and 5 is routed to jwsLEDControl.
	 * The native return value is discarded, so SUCCEEDED only means the number was accepted.
	 * Numbers below 3 or above 18 return -1. jwsUSBEnable relies on 17 and 18 being in this set.
	 */
	public int jwsSetControl(int ctlNumber, int ctlValue){
		if(ctlNumber == 3) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 4) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 5) {//led control goes through the led sysfs nodes
			jwsLEDControl (ctlValue);
		}else if(ctlNumber == 6) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 7) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 8) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 9) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 10) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 11) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);		
		}else if(ctlNumber == 12) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 13) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 14) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 15) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 16) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 17) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else if(ctlNumber == 18) {
			JwsNativeManager.setControl(ctlNumber, ctlValue);
		}else {
			return -1;
		}

		return SUCCEEDED;
	}
	/**
	 * Maps USB port 2 to control 17 and port 3 to control 18; other ports are only logged. The
	 * jwsSetControl result is ignored and 0 is always returned, so the return value is the same
	 * for a rejected port as for an accepted one.
	 */
	public int jwsUSBEnable(int USBPort, int enable){
		if (USBPort == 2) {
			jwsSetControl(17, enable);
		} else if (USBPort == 3) {
			jwsSetControl(18, enable);
		} else {
			Log.e(TAG, "jwsUSBEnable error usb type " + USBPort);
		}

		return 0;
	}

	/**
	 * Valid pins are 0 to 14. The path is the prefix plus the decimal pin, so pin 3 gives
	 * /sys/external_gpio/jwsioc_inout_gpio3; any other pin yields null.
	 */
	private String getgpiodirectionpath(int pin)
	{
		String str = null;
		String string = "/sys/external_gpio/jwsioc_inout_gpio";

		if(pin <0 || pin >=15)
			return str;

		str = string + Integer.toString(pin);
		return str;
	}

	/**
	 * Same range and naming as getgpiodirectionpath but for the value node, so pin 3 gives
	 * /sys/external_gpio/jwsioc_gpio3.
	 */
	private String getgpiovaluepath(int pin)
	{
		String str = null;
		String string = "/sys/external_gpio/jwsioc_gpio";

		if(pin <0 || pin >=15)
			return str;

		str = string + Integer.toString(pin);
		return str;
	}
	/**
	 * Reads the value node without touching the direction node, so it reports what the pin holds
	 * in its present mode. An unreadable node yields -1. A line that is not a plain integer makes
	 * parseInt throw NumberFormatException.
	 */
	public int jwsReadExtrnalGpioValue(int pin){
		String str = getgpiovaluepath(pin);
		int value = -1;

		str = readStringFromFile(str);
		if(str != null) {
			value = Integer.parseInt(str);
	  	}     

		return value;
	}
	/**
	 * Out-of-range pins return -1 before any write. The direction node gets "1" before the value
	 * is written, the opposite of the "0" that jwsReadInputGpioValue writes, so the level is
	 * written only after the mode. 1 is returned without checking either write.
	 */
	public int jwsSetExtrnalGpioValue(int pin, boolean value){
		String directionPath = getgpiodirectionpath(pin);
		String ValuePath = getgpiovaluepath(pin);

		if ((directionPath == null) || (ValuePath == null)){
			return -1;
  		}     
		writeStringToFile(directionPath, "1");
		writeStringToFile(ValuePath, value?"1":"0");

		return 1;
	}
	/**
	 * Writes "0" to the direction node first and only then reads the value, so the pin is switched
	 * to the mode used for reading before it is sampled. An out-of-range pin or an unreadable
	 * value node gives -1.
	 */
	public int jwsReadInputGpioValue(int pin){
		String directionPath = getgpiodirectionpath(pin);
		int value = -1;

		if (directionPath != null) {
			writeStringToFile(directionPath, "0");
			String valuePath = getgpiovaluepath(pin);
			String intValue = readStringFromFile(valuePath);

			if(intValue != null) {
				value = Integer.parseInt(intValue);
			}
		}

		return value;
	}

	/**
	 * Caller page indexes are shifted by 2 before reaching the native reader, so index 0 reads
	 * page 2 and index 5 reads page 7. A null from the native reader and a thrown exception both
	 * end with null returned.
	 */
	public byte[] jwsReadExtROM (int dev, int index, int pageSize, int len) {
		byte[] btArray = null;
		
		index = index + 2;		//skip the first 2 pages
		
		try {
			btArray = JwsNativeManager.readEeprom(dev, index, pageSize, len);
			if (btArray == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return btArray;
	}
	
	/**
	 * Uses the same +2 page shift as jwsReadExtROM. Returns -1 if the native call throws, 0 if it
	 * returned 0, and 1 for any other native result, negative ones included.
	 */
	public int jwsWriteExtROM (int dev, int index, int pageSize, int len, byte[] btArray) {
		int iRet = 0;
		
		index = index + 2;		//skip the first 2 pages

		try {
			iRet = JwsNativeManager.writeEeprom(dev, index, pageSize, len, btArray);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		if (iRet == 0) {
			return 0;
		}
		
		return 1;
	}
	
	/**
	 * Unlike the generic reader, this reads the fixed page 1 of device 0 with no shift. The bytes
	 * follow the SERIALID layout, length first, and decoding is left to the caller.
	 */
	public byte[] jwsReadExtROMForSerialID (int pageSize, int len) {
		byte[] btArray = null;
		
		try {
			btArray = JwsNativeManager.readEeprom(0, 1, pageSize, len);
			if (btArray == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return btArray;
	}
	
	/**
	 * Writes page 1 of device 0 with the same -1/0/1 result mapping as jwsWriteExtROM; the caller
	 * supplies the length-prefixed bytes.
	 */
	public int jwsWriteExtROMForSerialID (int pageSize, int len, byte[] btArray) {
		int iRet = 0;
		
		try {
			iRet = JwsNativeManager.writeEeprom(0, 1, pageSize, len, btArray);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		if (iRet == 0) {
			return 0;
		}
		
		return 1;
	}
	
	/**
	 * Reads the fixed page 2 of device 0, laid out per the FACEID constants; returns null on a
	 * failed or throwing read.
	 */
	public byte[] jwsReadExtROMForFaceID (int pageSize, int len) {
		byte[] btArray = null;
		
		try {
			btArray = JwsNativeManager.readEeprom(0, 2, pageSize, len);
			if (btArray == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return btArray;
	}
	
	/**
	 * Writes page 2 of device 0. Returns -1 on exception, 0 when the native call returned 0, and 1
	 * otherwise.
	 */
	public int jwsWriteExtROMForFaceID (int pageSize, int len, byte[] btArray) {
		int iRet = 0;
		
		try {
			iRet = JwsNativeManager.writeEeprom(0, 2, pageSize, len, btArray);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		if (iRet == 0) {
			return 0;
		}
		
		return 1;
	}
	/**
	 * Returns a new WifiUtils on every call, built on the given context rather than the one this
	 * manager holds.
	 */
	public WifiUtils getWifiInterface(Context context)
	{
	    return new WifiUtils(context);
	}
	
	/**
	 * The build-property getters pass null as the default, so they return null when a property is
	 * unset.
	 */
	public String jwsGetAndroidModel() {
		return SystemProperties.get("ro.product.model", null); 
	}
	
	public String jwsGetAndroidVersion() {
		return SystemProperties.get("ro.build.version.release", null);
	}
	
	public String jwsGetFirmwareVersion() {
		return SystemProperties.get("ro.product.firmware", null);
	}
	
	public String jwsGetAndroidDisplay() {
		return SystemProperties.get("ro.build.display.id", null);
	}
	
	/**
	 * A null dir returns at once. A null fileName is not checked and ends up as the text "null" in
	 * the path.
	 */
	public void jwsTakeScreenshot(String dir, String fileName, Context context) {
		if (dir == null) {
			return;
		}
		
		TakeScreenshotRuntime(dir, fileName, context);		
	}
	
	/**
	 * Creates the directory if needed, then runs screencap with -p so the output is a PNG at
	 * dir/fileName. Runtime.exec does not wait for the process, so the 200 ms sleep is the only
	 * pause before returning. Exceptions, including an interrupted sleep, are printed and
	 * swallowed.
	 */
	private void TakeScreenshotRuntime(String dir, String fileName, Context context) {
		try {					
			File path = new File(dir);
			if( !path.exists()) {
			    path.mkdirs();
			}
			
			String savePath = "";
			// Both branches name the same directory; canWrite only chooses between the File's
			// normalised path and the raw string.
			if (path.canWrite()) {
				savePath = path.getPath();
			}
			else {
				savePath = dir;
			}
	
			savePath += File.separator;
			savePath += fileName;
			Runtime rt = Runtime.getRuntime();
			rt.exec(new String[] { "screencap", "-p", savePath });
			Thread.sleep(200);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by TakeScreenshot and the screen size getters, each of which replaces them on every
	 * call.
	 */
	private Display mDisplay;
	private DisplayMetrics mDisplayMetrics;
	private Matrix mDisplayMatrix;	
	private Bitmap mScreenBitmap;
	private WindowManager mWindowManager;
	
	/**
	 * Captures the display through SurfaceControl in its unrotated orientation, then redraws it
	 * into a bitmap matching the current metrics. The rotation comes from the display, stepped
	 * back one quarter turn when persist.sys.hwrotation is 90 or 270. The PNG goes to dir +
	 * fileName with no separator added, unlike TakeScreenshotRuntime, so dir must end with one.
	 */
	private void TakeScreenshot(String dir, String fileName, Context context) {
		mScreenBitmap = null;
	    mDisplayMatrix = new Matrix();	  
	    mWindowManager =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    mDisplay = mWindowManager.getDefaultDisplay();         
	    mDisplayMetrics = new DisplayMetrics();
	    mDisplay.getRealMetrics(mDisplayMetrics);
	    float[] dims = {mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels};
	    int rot = mDisplay.getRotation();
	    String rotation = SystemProperties.get("persist.sys.hwrotation", "0");
	    
	    if (rotation.equals("270") || rotation.equals("90")) {
	    	// Adding 3 modulo 4 steps the rotation back one quarter turn: ROTATION_90 (1) becomes
	    	// ROTATION_0 (0), and ROTATION_0 becomes ROTATION_270 (3).
	    	rot = (rot + 3) % 4;
	    }
	    
	    float degrees = getDegreesForRotation(rot);
	    boolean requiresRotation = (degrees > 0);
	    // Rotating the width and height by the negative angle gives the unrotated size. For
	    // 1280x800 at ROTATION_90 the angle is 270, the point (1280, 800) maps to about (-800,
	    // 1280), and abs gives 800x1280 to capture.
	    if (requiresRotation) {
	        mDisplayMatrix.reset();
	        mDisplayMatrix.preRotate(-degrees);
	        mDisplayMatrix.mapPoints(dims);
	        dims[0] = Math.abs(dims[0]);
	        dims[1] = Math.abs(dims[1]);
	    }
	
	    mScreenBitmap = SurfaceControl.screenshot((int) dims[0], (int) dims[1]);
	
	    if (requiresRotation) {
	        // Rotate the screenshot to the current orientation
	        Bitmap ss = Bitmap.createBitmap(mDisplayMetrics.widthPixels,
	                mDisplayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(ss);
	        // Centre, rotate, then shift back by half the captured size, so the unrotated image
	        // lands centred and turned by degrees in the current-size bitmap.
	        c.translate(ss.getWidth() / 2, ss.getHeight() / 2);
	        c.rotate(degrees);
	        c.translate(-dims[0] / 2, -dims[1] / 2);            
	        
	        c.drawBitmap(mScreenBitmap, 0, 0, null);
	        c.setBitmap(null);
	        mScreenBitmap = ss;
	    }
	
	    // If we couldn't take the screenshot, give up
	    if (mScreenBitmap == null) {
	        return;
	    }
	
	    // Optimizations
	    mScreenBitmap.setHasAlpha(false);
	    mScreenBitmap.prepareToDraw();	        
	    
	    try {
	    	if (this.mScreenBitmap != null) {
	    		File des = new File(dir + fileName);
	    		if (des.exists() == false) {
	    			des.createNewFile();
	    		}
	    		FileOutputStream bos = new FileOutputStream(des);
	    		if (bos != null) {
		    		// PNG compression ignores the quality value 70. The stream is flushed and
		    		// closed only when compress reports success.
		    		if (mScreenBitmap.compress(Bitmap.CompressFormat.PNG, 70, bos)) {
		    			bos.flush();
		    			bos.close();
		    		}
	    		}
	    	}
	    } catch (FileNotFoundException e) {
	    		e.printStackTrace();
        } catch (IOException e) {
        		e.printStackTrace();
		}
	}
	
	/**
	 * Returns 360 minus the display angle: ROTATION_90 gives 270 and ROTATION_270 gives 90.
	 * ROTATION_0 or an unknown value gives 0, which TakeScreenshot treats as needing no rotation.
	 */
	private float getDegreesForRotation(int value) {
        switch (value) {
        case Surface.ROTATION_90:
            return 360f - 90f;
        case Surface.ROTATION_180:
            return 360f - 180f;
        case Surface.ROTATION_270:
            return 360f - 270f;
        }
        return 0f;
    }
	
	public void jwsSilentInstall(String filePath, Context context) {
		SilentInstallApp(filePath, context);
	}
	
	/**
	 * The archive is parsed first. If it is not a readable package, pkgInfo is null, nothing is
	 * installed and mInstallFilePath stays null. installPackage returns before the result is
	 * known; the result arrives later through PackageInstallObserver.
	 */
	private void SilentInstallApp(String filePath, Context context) {
		// Cleared up front so that a failed parse does not leave an earlier path behind.
		mInstallFilePath = null;
		if (context == null) {
			Log.v(TAG, "install: context == null, do nothing");
	    	return ;
	    }
		
	    Uri pkgUri = Uri.fromFile(new File(filePath));
	    PackageManager pm = context.getPackageManager();
	    PackageInfo pkgInfo = pm.getPackageArchiveInfo(filePath,
	            PackageManager.GET_ACTIVITIES);
	    
	    if (pkgInfo != null) {
	    	String pkgName = pkgInfo.applicationInfo.packageName;
	    	
	    	pm.installPackage(pkgUri, new PackageInstallObserver(), 0x00000002, pkgName);
	    	mInstallFilePath = filePath;
	    }
	}
	
	/**
	 * Runs when the install finishes. A returnCode of 1 is logged as success and any other code as
	 * failure, and the pending path is cleared either way. Being an inner class, it reaches this
	 * manager's mInstallFilePath.
	 */
	class PackageInstallObserver extends IPackageInstallObserver.Stub {
	        public void packageInstalled(String packageName, int returnCode) {
	        	Log.v(TAG, "packageInstalled:" + packageName);
	    		if (returnCode == 1) {
	    			Log.v(TAG, "SUCCEEDED");
	    		}
	    		else {
	    			Log.v(TAG, "FAILED");
	    		}		
	    		
	    		if (mInstallFilePath != null) {
	    			mInstallFilePath = null;
	    		}
	        }
    }
	
	/**
	 * Both log methods create the LogcatFileManager on first use from this manager's context, so
	 * stop may be called before any start.
	 */
	public void jwsStopSystemLog() {
		if (mLogcat == null) {
			mLogcat = LogcatFileManager.getInstance(mContext);
		}
		
		mLogcat.stopLogcatManager();
	}
	
	public void jwsStartSystemLog(String fileName) {
		if (mLogcat == null) {
			mLogcat = LogcatFileManager.getInstance(mContext);
		}
		
		mLogcat.startLogcatManager(fileName);
	}
	
	/**
	 * Looks for update.zip in internal storage, then on SD card volumes, then on USB volumes. The
	 * first file found goes to RecoverySystem.installPackage, which reboots into recovery. If none
	 * exists, nothing happens and the method returns normally.
	 */
	public void jwsRebootRecovery() {
		if (UpdateFromInternal()) {
			return;
		}
		
		if (UpdateFromSD()) {
			return;
		}
		
		UpdateFromUsb();
	}
	
	/**
	 * A failure in installPackage is printed and reported as false, so jwsRebootRecovery falls
	 * through to the SD and USB searches.
	 */
	private boolean UpdateFromInternal() {
		String location = "/data/media/0/update.zip";
		File packageFile = new File(location);
		
		if (packageFile.exists()) {
			try {
				RecoverySystem.installPackage(mContext, packageFile);
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Each SD volume's path is rewritten from the /storage view to /mnt/media_rw; for example,
	 * /storage/ABCD-1234 becomes /mnt/media_rw/ABCD-1234/update.zip. The first SD volume holding
	 * the file ends the search: true if installPackage succeeded, false if it threw, without
	 * trying further SD volumes.
	 */
	private boolean UpdateFromSD() {
		StorageManager mStorageManager;
		mStorageManager = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
        final List<VolumeInfo> volumes = mStorageManager.getVolumes();
        
        for (VolumeInfo volume : volumes) {
            // Volumes with no disk are skipped.
            DiskInfo disk = volume.getDisk();
            if (disk != null && disk.isSd()) {
            	String path = null;
            	
            	path = volume.getPath().getAbsolutePath();
            	path += "/update.zip";
            	path = path.replace("/storage", "/mnt/media_rw");
        		File packageFile = new File(path);
        		
        		if (packageFile.exists()) {
        			try {
        				RecoverySystem.installPackage(mContext, packageFile);
        					return true;
        			} catch (Exception e) {
        				e.printStackTrace();
        				return false;
        			}
        		}
            }
        }
        
		return false;
	}
	
	/**
	 * Same search and path rewrite as UpdateFromSD but over USB disks; it is the last step of
	 * jwsRebootRecovery.
	 */
	private boolean UpdateFromUsb() {
		StorageManager mStorageManager;
		mStorageManager = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
        final List<VolumeInfo> volumes = mStorageManager.getVolumes();
        
        for (VolumeInfo volume : volumes) {
            DiskInfo disk = volume.getDisk();
            if (disk != null && disk.isUsb()) {
            	String path = null;
            	
            	path = volume.getPath().getAbsolutePath();
            	path += "/update.zip";
            	path = path.replace("/storage", "/mnt/media_rw");
        		File packageFile = new File(path);
        		
        		if (packageFile.exists()) {
        			try {
        				RecoverySystem.installPackage(mContext, packageFile);
        					return true;
        			} catch (Exception e) {
        				e.printStackTrace();
        				return false;
        			}
        		}
            }
        }
        
		return false;
	}
	
	/**
	 * Recreates the recovery command file with one argument per line, after deleting any old
	 * command and log, then asks PowerManager to reboot into recovery. Null or empty arguments are
	 * skipped by TextUtils.isEmpty. The IOException at the end is reached only if the reboot call
	 * returns.
	 */
	private static void bootCommand(Context context, String... args) throws IOException {
        RECOVERY_DIR.mkdirs();
        COMMAND_FILE.delete();
        LOG_FILE.delete();

        FileWriter command = new FileWriter(COMMAND_FILE);
        try {
            for (String arg : args) {
                if (!TextUtils.isEmpty(arg)) {
                    command.write(arg);
                    command.write("\n");
                }
            }
        } finally {
            command.close();
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.reboot(PowerManager.REBOOT_RECOVERY);
        throw new IOException("Reboot failed (no permissions?)");
	}
	
	/**
	 * Month is 1-based and converted to Calendar's 0-based form. Calendar is lenient, so an
	 * impossible date rolls over: 31 April becomes 1 May, DAY_OF_MONTH then reads 1 instead of 31,
	 * and -1 is returned. 30 February is rejected before that check. Seconds and milliseconds keep
	 * the current time's values.
	 */
	public int jwsSetTime(Context context, int year, int month, int date, int hour, int minute) {
		if (month == 2) {
			if (date == 30) {
				return -1;
			}
		}
		
		Calendar now= Calendar.getInstance();
		now.set(Calendar.YEAR, year);
		now.set(Calendar.MONTH, month-1);
		now.set(Calendar.DAY_OF_MONTH, date);
		now.set(Calendar.HOUR_OF_DAY, hour);
		now.set(Calendar.MINUTE, minute);
		if (now.get(Calendar.DAY_OF_MONTH) != date) {
			return -1;
		}
		
	    AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alm.setTime(now.getTimeInMillis());
	    
	    return 1;
	}
	
	/**
	 * Writes AUTO_TIME as 1 or 0 and returns the requested state, not a read-back of the setting.
	 */
	public boolean jwsSetTimeFromNetwork(boolean status, Context context) {
		boolean result;
		
		if (status == true) {
			result = true;
			Settings.Global.putInt(context.getContentResolver(),Settings.Global.AUTO_TIME,1);
		}
		else {
			result = false;
			Settings.Global.putInt(context.getContentResolver(),Settings.Global.AUTO_TIME,0);
		}
		
		return result;
	}
	
	/**
	 * Stores navigation_bar_show through the context argument but broadcasts the show or hide
	 * action on this manager's context. Returns 1 after showing and 0 after hiding.
	 */
	public int jwsSetStatusBar(Context context, boolean status) {
		if (status == true) {
			Intent intent = new Intent(SHOW_NAVIGATION_BAR);
			Settings.Global.putInt(context.getContentResolver(),"navigation_bar_show",1);
			mContext.sendBroadcast(intent);
		}
		else if ( status != true) {
			Intent intent = new Intent(HIDE_NAVIGATION_BAR);
			Settings.Global.putInt(context.getContentResolver(),"navigation_bar_show",0);
			mContext.sendBroadcast(intent);
		}
		else {
			return -1;
		}
		
		if (status == true) {
			return 1;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Actions broadcast by jwsSetStatusBar.
	 */
	static final String HIDE_NAVIGATION_BAR = "android.intent.action.HIDE_NAVIGATION_BAR";
	static final String SHOW_NAVIGATION_BAR = "android.intent.action.SHOW_NAVIGATION_BAR";
	
	/**
	 * Writes the value without clamping, then notifies observers of the brightness URI explicitly.
	 */
	public void jwsSetBrightness(ContentResolver cr, int value) {	
		Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
				
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, value);	
		cr.notifyChange(uri, null);
	}
	
	/**
	 * Returns 0 when the setting does not exist.
	 */
	public int jwsGetScreenBrightness(Context context) {
		int value = 0;
		
		try {
			value = Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Only 0 to 15 are applied to the music stream, with no flags, so no volume UI is shown. Other
	 * values change nothing and return false. The upper bound is fixed here rather than read from
	 * the stream's maximum.
	 */
	public boolean jwsSetVolume(Context context, int volume) {
		
		AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		boolean result = false;
		
		if (volume >= 0 && volume < 16) {
			result = true;
			mgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume , 0);
		}
		
		return result;
	}
	
	public int jwsGetVolume(Context context) {
		AudioManager audioManger = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int volume;
		volume = audioManger.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		return volume;
	}

	/**
	 * Reads eth1's address node, uppercases it and keeps the first 17 characters, the length of a
	 * colon-separated six-byte MAC, which drops the trailing newline. A read failure returns null;
	 * content shorter than 17 characters makes substring throw.
	 */
	public String jwsGetEthMacAddress() {
		try {
			return loadFileAsString("/sys/class/net/eth1/address").toUpperCase().substring(0, 17);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The door is GPIO pin 0, driven high to open and low to close through jwsSetExtrnalGpioValue.
	 */
	public void jwsOpenTheDoor() {
		Log.d(TAG, "jwsOpenTheDoor");
		jwsSetExtrnalGpioValue(0, true);
	}
	
	public void jwsCloseTheDoor() {
		Log.d(TAG, "jwsCloseTheDoor");
		jwsSetExtrnalGpioValue(0, false);
	}
	
	/**
	 * Reads the whole file 1024 characters at a time and returns it with any trailing newline
	 * intact.
	 */
	private static String loadFileAsString(String fileName) throws IOException {
			StringBuffer fileData = new StringBuffer(1000);
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			return fileData.toString();
	}
	
	/**
	 * The Ethernet manager is fetched on first use; the two configuration fields hold the last
	 * configuration built by setStaticIpConfiguration.
	 */
	private EthernetManager mEthManager;
	private StaticIpConfiguration mStaticIpConfiguration;
	private IpConfiguration mIpConfiguration;
	
	/**
	 * Replaces the whole Ethernet configuration with DHCP and no proxy, dropping any previously
	 * set static address.
	 */
	public void jwsSetEthDHCPAddress() {
		if (mEthManager == null) {
			mEthManager = (EthernetManager)mContext.getSystemService(Context.ETHERNET_SERVICE);
		}
		
		IpConfiguration ipInfo = new IpConfiguration(IpConfiguration.IpAssignment.DHCP, IpConfiguration.ProxySettings.NONE, null, null);
		mEthManager.setConfiguration(ipInfo);
	}
	
	/**
	 * Applies the static configuration only when every address parses; otherwise it returns and
	 * leaves the current Ethernet configuration untouched.
	 */
	public void jwsSetEthStaticIPAddress(String ip, String netmask, String gate, String dns1, String dns2) {
		if (mEthManager == null) {
			mEthManager = (EthernetManager)mContext.getSystemService(Context.ETHERNET_SERVICE);
		}
		
		if (setStaticIpConfiguration(ip, netmask, gate, dns1, dns2)) {
			mEthManager.setConfiguration(mIpConfiguration);
		}
	}
	
	/**
	 * IP, gateway and first DNS must be IPv4 literals, and the mask must give a nonzero prefix.
	 * dns2 is optional, but if given it must parse too. On success, mIpConfiguration holds a
	 * STATIC configuration built from mStaticIpConfiguration, which jwsSetEthStaticIPAddress then
	 * applies.
	 */
	private boolean setStaticIpConfiguration(String ipAddress, String netMask, String gateWayAddr, String dns1, String dns2) {    
		mStaticIpConfiguration = new StaticIpConfiguration();
		
		Inet4Address inetAddr = getIPv4Address(ipAddress);
		int prefixLength = maskStr2InetMask(netMask);
		InetAddress gatewayAddr = getIPv4Address(gateWayAddr);
		InetAddress dnsAddress1 = getIPv4Address(dns1);
		
		if (inetAddr == null || gatewayAddr == null || dnsAddress1 == null
			|| inetAddr.getAddress().toString().isEmpty() 
			|| prefixLength==0
			|| gatewayAddr.toString().isEmpty() 
			|| dnsAddress1.toString().isEmpty() ) {
		        return false;
		}
		
		mStaticIpConfiguration.ipAddress = new LinkAddress(inetAddr, prefixLength);                                    
		mStaticIpConfiguration.gateway = gatewayAddr;             
		mStaticIpConfiguration.dnsServers.add(dnsAddress1);
		if (dns2 != null && !dns2.isEmpty()) {
			InetAddress dnsAddress2 = getIPv4Address(dns2);
			if (dnsAddress2 == null) {
				return false;
			}
			 mStaticIpConfiguration.dnsServers.add(dnsAddress2); 				
		}
				
		mIpConfiguration = new IpConfiguration(IpConfiguration.IpAssignment.STATIC,IpConfiguration.ProxySettings.NONE, mStaticIpConfiguration, null);
		return true;
	}
		
	/**
	 * Returns null for text that is not a numeric address, which numericToInetAddress rejects with
	 * IllegalArgumentException. It also returns null for an IPv6 literal, whose Inet6Address fails
	 * the cast.
	 */
	private Inet4Address getIPv4Address(String text) {
		try {
			return (Inet4Address) NetworkUtils.numericToInetAddress(text);
		} catch (IllegalArgumentException | ClassCastException e) {
			return null;
		}
	}
	
	private int maskStr2InetMask(String maskStr) {
		StringBuffer sb = null;
		String str = null;
		int inetmask = 0;
		
		Pattern ipv4 = Pattern.compile("(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)|^(\\d|[1-2]\\d|3[0-2])$");

		if (!(ipv4.matcher(maskStr).matches())) {
			Log.e(TAG, "subMask is error");
			return 0;
		}

		// a plain prefix length is already the answer
		if (!maskStr.contains(".")) {
			return Integer.parseInt(maskStr);
		}
		      
		// For each octet, the binary string is reversed and indexOf finds each 1 in turn; 192 is
		// 11000000, reversed to 00000011, and counted as 2.
		String[] ipArray = maskStr.split("\\.");
		for(int n=0; n<ipArray.length; n++) {
			sb = new StringBuffer(Integer.toBinaryString(Integer.parseInt(ipArray[n])));
			str = sb.reverse().toString();
			int count=0;
			for(int i=0; i<str.length(); i++) {
				i = str.indexOf("1",i);
				if(i==-1) {
					break;
				}
		    	count++;
		    }
		    inetmask += count;
		}

		return inetmask;
	}
	
	/**
	 * Walks every interface in enumeration order, not only Ethernet, and returns the first address
	 * that is neither loopback nor link-local, which may be IPv6 or belong to another interface.
	 * Returns null when none is found or enumeration fails.
	 */
	public String jwsGetEthIPAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
							return inetAddress.getHostAddress();
						}
					}
			}
		} catch (SocketException ex) {
			Log.e(TAG, ex.toString());
		}
		return null;
	}
	
	/**
	 * Real metrics are not reduced by system bars and follow the current rotation; each call
	 * refreshes the shared display fields.
	 */
	public int jwsGetScreenWidth(Context context) {
		mWindowManager =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();         
        mDisplayMetrics = new DisplayMetrics();
        mDisplay.getRealMetrics(mDisplayMetrics);
        		
		return mDisplayMetrics.widthPixels;
	}
	
	public int jwsGetScreenHeight(Context context) {
		mWindowManager =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();         
        mDisplayMetrics = new DisplayMetrics();
        mDisplay.getRealMetrics(mDisplayMetrics);
		
		return mDisplayMetrics.heightPixels;
	}
	
	public String jwsGetAPIVersion() {
		return SystemProperties.get("ro.jws.api", null);
	}
	
	/**
	 * 1 unmutes and 0 mutes the microphone, which AudioManager applies system-wide rather than to
	 * the headset alone; other values change nothing. Always returns 1.
	 */
	public int jwsSetHeadsetMicOnOff(int status) {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
		if (audioManager != null) {
			if (status == 1) {
				audioManager.setMicrophoneMute(false);
			}
			else if (status == 0) {
				audioManager.setMicrophoneMute(true);
			}
		}
		
		return 1;
	}
	
	/**
	 * Starts su, writes the command followed by exit to its stdin and waits for it to finish, then
	 * collects stdout line by line; output is read only after waitFor returns.
	 */
	private String executer(String command) {
		StringBuffer output = new StringBuffer();
		Process process = null;
		DataOutputStream os = null;
		
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());  
			os.writeBytes(command + "\n");  
			os.writeBytes("exit\n");  
			os.flush();
			process.waitFor();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = "";
			while ((line = reader.readLine()) != null) {
				output.append(line + "\n");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {  
	        try {  
	            if (os != null) {  
	                os.close();  
	            }  
	            process.destroy();  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        }  
	    }
		
		return output.toString().trim().substring(2,output.length()-1);
	}
	
	public String[] jwsGetSerialPorts() {
		return mSerialManager.getSerialPorts();
	}
	
	/**
	 * Returns null when the JwsSerialPort constructor throws.
	 */
	public JwsSerialPort jwsOpenSerialPort(String path, int speed) {
		JwsSerialPort jsp = null;
		try {
			jsp =  new JwsSerialPort(new File(path), speed);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsp;
	}
	
	/**
	 * Returns the path of the first volume whose disk is an SD card, in its /storage form, or null
	 * when none is present.
	 */
	private String getSDcardPath(Context context) {
        String path = null;
        StorageManager mStorageManager;
        mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        final List<VolumeInfo> volumes = mStorageManager.getVolumes();
        
        for (VolumeInfo volume : volumes) {
            DiskInfo disk = volume.getDisk();
            if (disk != null && disk.isSd()) {
            	path = volume.getPath().getAbsolutePath();
            	break;
            }
        }
		
        return path;
	}
	
	/**
	 * Same as getSDcardPath but for the first USB disk.
	 */
	private String getUSBPath(Context context) {
        String path = null;
        StorageManager mStorageManager;
        mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        final List<VolumeInfo> volumes = mStorageManager.getVolumes();
        
        for (VolumeInfo volume : volumes) {
            DiskInfo disk = volume.getDisk();
            if (disk != null && disk.isUsb()) {
            	path = volume.getPath().getAbsolutePath();
            	break;
            }
        }
		
        return path;
	}

	/**
	 * Runs cat on the path as a separate process and returns only the first line of its output,
	 * without the newline. Returns null when exec or reading fails, or when cat prints nothing to
	 * stdout, as for a path it cannot read. The process is destroyed after the line is read.
	 */
	private String readStringFromFile(String filepath)  //read the first line of a device file
	{
    	Runtime runTime = Runtime.getRuntime();   
      	Process process = null;              
       	InputStream getInputStream = null;                             
       	String valueString = null;
    	String command = "cat ";
      	
       	command  = command + filepath;       
      	try {                
			process = runTime.exec(command);
       	} catch (IOException e) {
       			e.printStackTrace();
        	return null;       
    	}
      
      	getInputStream = process.getInputStream();             
       	BufferedReader in = new BufferedReader(new InputStreamReader(getInputStream));              
       		try {
			valueString = in.readLine();
       	} catch (IOException e) {
       			e.printStackTrace();
       			return null;
       	} finally {
			process.destroy();
       	}     
       		return valueString;
	}
	
	/**
	 * Parses the switch node as an integer and returns -1 when it cannot be read.
	 */
	public int jwsGetHDMIState(){
		String HDMI_PATH = "/sys/devices/virtual/switch/hdmi/state";
		String str;

		str = readStringFromFile(HDMI_PATH);
		if(str != null) {
			return Integer.parseInt(str);
	  	}     
		return -1;
	}

	/**
	 * Maps the DRM connector status text: "connected" gives 1, "disconnected" gives 0, and any
	 * other text or a failed read gives -1.
	 */
	public int jwsGetHDMIStatus(){
		String HDMI_PATH = "/sys/class/drm/card0-HDMI-A-1/status";
		String str = readStringFromFile(HDMI_PATH);
		int state = -1;

		if(str != null) {
			if (str.compareTo("connected") == 0) {
				state = 1;
			} 
			else if(str.compareTo("disconnected") == 0) {
				state = 0;
			}
	  	}

		Log.d(TAG, "jwsGetHDMIStatus: " + str + "value: " + state);
		return state;
	}

	/**
	 * Reads hdmi_in_state from System settings and defaults to 1 when the setting is absent.
	 */
	public int jwsGetHDMIINStatus(Context context) {
		int state = 1;

		state = Settings.System.getInt(context.getContentResolver(), "hdmi_in_state" , state);
		Log.d(TAG, "jwsGetHDMIINStatus: " + state);
		return state;
	}
	
	/**
	 * Refreshes the cached brightness whenever led_brightness changes. new Handler() binds to the
	 * Looper of the thread that constructs JwsManager, so that thread must have one, and onChange
	 * runs on it.
	 */
	private ContentObserver mLedBrightnessObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					mLedBrightness = getLedBrightness(mContext);
				}
		};

	/**
	 * Sysfs nodes written by jwsSendWieg26Data and jwsSendWieg34Data.
	 */
	static final String WIEGAND26 = "/sys/devices/platform/jws_wiegand/wiegand26";
	static final String WIEGAND34 = "/sys/devices/platform/jws_wiegand/wiegand34";

	/**
	 * Writes the same value to both the LEDB and LEDR nodes through the service; it is reached as
	 * control number 5 of jwsSetControl.
	 */
	private void jwsLEDControl (int type) {
		writeStringToFile ("/sys/class/jawest_led/LEDB", String.valueOf(type));
		writeStringToFile ("/sys/class/jawest_led/LEDR", String.valueOf(type));
	}
	/**
	 * A schedule stored with jws_enable 1 is switched off before the native wakeup is set, while 2
	 * is left as it is. Returns the native code.
	 */
	public int jwswakeupsystem(int day, int hour, int minute, int second) {
		int mEnable = Settings.Global.getInt(mContext.getContentResolver(),"jws_enable", 0);	
		Log.d(TAG,"day=="+day+"  hour=="+hour+"  minute=="+minute+"  second=="+second+"  enable=="+mEnable);

		if (mEnable == 1) {
			Settings.Global.putInt(mContext.getContentResolver(),"jws_enable", 0);
		}

		return JwsNativeManager.wakeupsystem(day, hour, minute, second);
	}
	
	/**
	 * Sends the app-supplied level, not the stored setting, and does not update mLedBrightness.
	 * Levels under 10 are raised to 10. The value is cast to a byte, so 200 is sent as bit pattern
	 * 0xC8 and values above 255 lose their high bits; for example, 266 is sent as 10.
	 */
	public void jwsSetLEDBrightness(int brightness) {		//this for app set the brightness 
		int led_brightnessLevel = brightness;
		if(mJawestSerioManager != null){
			Bundle data = new Bundle();	
			if (led_brightnessLevel < DEFAULT_MIN_LED_BRIGHTNESS) {
				led_brightnessLevel = DEFAULT_MIN_LED_BRIGHTNESS;			
			}
			data.putByte("pwmtype", (byte)3);
			data.putByte("pwmpulse", (byte) led_brightnessLevel);
			mJawestSerioManager.sendCommand(0x60001,data);
		}
	}
	
	/**
	 * Returns the cached led_brightness setting, which may differ from the level last sent by
	 * jwsSetLEDBrightness.
	 */
	public int jwsGetLEDBrightness() {
		return mLedBrightness;
	}

	private IntentFilter mIntentDrunkFilter;
	/**
	 * Action received by IRReceiver; jwsRegisterIRListener filters on it.
	 */
	private static final String ACTION_IR_STATE = "android.intent.action.IRDET_PLUGGED";

	/**
	 * Both infrared getters forward to the service and log the result.
	 */
	public int jwsGetInfraredSensorStatus() {
		int InfraredSensorStatus = 0;
	
		InfraredSensorStatus = ServiceManager.jwsGetInfraredSensorStatus();
		Log.d(TAG,"jwsGetInfraredSensorStatus InfraredSensorStatus=="+InfraredSensorStatus);
		return InfraredSensorStatus;
    }
	
	public int jwsGetInfraredTimeoutSleep() {
		int TimeoutSleep = 0;
		
		TimeoutSleep = ServiceManager.jwsGetInfraredTimeoutSleep();
		Log.d(TAG,"jwsGetInfraredTimeoutSleep TimeoutSleep=="+TimeoutSleep);
		return TimeoutSleep;
    }
	
	/**
	 * Turns the LED on at the stored led_brightness, raised to at least 10, so a missing setting
	 * (cached as 0) lights it at 10.
	 */
	public void jwsOpenLED() {
		int led_brightnessLevel;
		led_brightnessLevel = mLedBrightness;
		
		Log.d(TAG,"jwsOpenLED mLedBrightness=="+mLedBrightness);
		if(mJawestSerioManager != null){
			Bundle data = new Bundle();	
			if (led_brightnessLevel < DEFAULT_MIN_LED_BRIGHTNESS) {
				led_brightnessLevel = DEFAULT_MIN_LED_BRIGHTNESS;			
			}
			data.putByte("pwmtype", (byte)3);
			data.putByte("pwmpulse", (byte) led_brightnessLevel);
			mJawestSerioManager.sendCommand(0x60001,data);
		}
	}
	
	/**
	 * Off is sent as pulse 1 on the same PWM type, not 0.
	 */
	public void jwsCloseLED() {
		Log.d(TAG,"jwsCloseLED");
		if(mJawestSerioManager != null){
			Bundle data = new Bundle();	
			data.putByte("pwmtype", (byte)3);
			data.putByte("pwmpulse",(byte)1);
			mJawestSerioManager.sendCommand(0x60001,data);
		}
	}

	/**
	 * Any failure, including a missing setting, yields 0.
	 */
	private static int getLedBrightness(Context context){
		try {
			return Settings.System.getInt(context.getContentResolver(), "led_brightness");
		}catch (Exception e ) {
			return 0;
		}
		
	}
	
	/**
	 * Every sysfs write in this class goes through the service's writeStringToFile, not a local
	 * file stream.
	 */
	private void writeStringToFile(String filepath, String string)
	{
		Log.d(TAG,"filepath=="+filepath+"  string=="+string);
		
		ServiceManager.writeStringToFile(filepath, string);
	}
	
	/**
	 * Registers DrunkReceiver for the drunk-driving action. As with the IR listener, unregistering
	 * without registering first throws.
	 */
	public void jwsRegisterDrunkListener(){
		mIntentDrunkFilter = new IntentFilter();
		mIntentDrunkFilter.addAction("android.intent.action.ACTION_DRUNK_DRIVING_EVENT");
		mContext.registerReceiver(DrunkReceiver,mIntentDrunkFilter);
	}

	public void jwsUnregisterDrunkListener(){
		mContext.unregisterReceiver(DrunkReceiver);
	}
	
	
	  /**
	   * Re-sends the drunk-driving state, defaulting to 0 when the extra is missing, as a sticky
	   * broadcast to all users under the JwsIntents action.
	   */
	  private BroadcastReceiver DrunkReceiver = new BroadcastReceiver() {                            
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (action.equals("android.intent.action.ACTION_DRUNK_DRIVING_EVENT")) {      
	                Intent drunkintent = new Intent(JwsIntents.REQUEST_RESPONSE_DRUNK_STATE_ACTION);
	                drunkintent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);               
	                int drunkdrivingState = 0; 
	                drunkdrivingState = intent.getIntExtra("android.intent.extra.DRUNK_DRIVING_STATE",drunkdrivingState);
	                drunkintent.putExtra(JwsIntents.EXTRA_DRUNK_STATE_RESPONSE, drunkdrivingState);
	                mContext.sendStickyBroadcastAsUser(drunkintent, UserHandle.ALL);                             
	            }
	        }
	    };              
	
	/**
	 * 0 writes "off" and any positive value writes "on" to the HDMI property; negative values
	 * change nothing. Always returns 1.
	 */
	public int jwsSetHDMIOnOff(int status) {
		Log.d(TAG, "jwsSetHDMIOnOff set " + status);
		if (status == 0) {
			SystemProperties.set(SYS_HDMI_STATE, "off");
		} 
		else if (status >=1) {
			SystemProperties.set(SYS_HDMI_STATE, "on");
		}
		
		return 1;
	}
	
	/**
	 * Converts IRDET_PLUGGED into the JwsIntents IR state broadcast, sticky and for all users. It
	 * carries the boolean state extra, which is false if missing.
	 */
	private BroadcastReceiver IRReceiver = new BroadcastReceiver() {  

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean irState = false;	
			String action = intent.getAction();
			if (action.equals(ACTION_IR_STATE)) {
				Intent irintent = new Intent(JwsIntents.REQUEST_RESPONSE_IR_STATE_ACTION);
				irintent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
				irState = intent.getBooleanExtra("state", false);
				irintent.putExtra(JwsIntents.EXTRA_IR_STATE_RESPONSE, irState);
				mContext.sendStickyBroadcastAsUser(irintent, UserHandle.ALL);
			}
		}
	};
	
	/**
	 * System property written by jwsSetHDMIOnOff.
	 */
	private static final String SYS_HDMI_STATE = "sys.hdmi_status.aux";
	
	/**
	 * Card 0 forces a fixed record routing value and card 1 clears the forced record routing;
	 * other cards are only logged. Always returns 1.
	 */
	public int jwsAudioHeadsetDeviceStrategy(int cardNumber){        
		if(cardNumber ==0) {
			AudioSystem.setForceUse(
				AudioSystem.FOR_RECORD, 17);    
		} else if(cardNumber ==1) {
			AudioSystem.setForceUse(		
				AudioSystem.FOR_RECORD, AudioSystem.FORCE_NONE);    
		} else {
			Log.e(TAG, "card is invalid (card must set 0 or 1)");        
        }
    	return 1;
	}
	
	/**
	 * Card 0 forces media to the speaker and card 1 clears the forced media routing; other cards
	 * are only logged. Always returns 1.
	 */
	public int jwsAudioOutputDeviceStrategy(int cardNumber){        
		if(cardNumber ==0) {
			AudioSystem.setForceUse(
				AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);    
		} else if(cardNumber ==1) {
			AudioSystem.setForceUse(		
				AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);    
		} else {
			Log.e(TAG, "card is invalid (card must set 0 or 1)");        
        }
    	return 1;
	}
	
	/**
	 * Modes 0 to 5 each select a force-use value for media, with 0 clearing it and 1 forcing the
	 * speaker. Other modes are logged and ignored, and 1 is returned in every case.
	 */
	public int jwsAudioOutputDeviceSetForceUse(int mode){        
		
		if(mode ==0) {
			AudioSystem.setForceUse(
				AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);  
		} else if(mode ==1) {
			AudioSystem.setForceUse(
				AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);  
		} else if(mode ==2) {
			AudioSystem.setForceUse(
				AudioSystem.FOR_MEDIA, 18);  
		} else if(mode ==3) {
			AudioSystem.setForceUse(
				AudioSystem.FOR_MEDIA, 15);  
		} else if(mode ==4) {
			AudioSystem.setForceUse(
				AudioSystem.FOR_MEDIA, 19);  
		} else if(mode ==5) {
			AudioSystem.setForceUse(
				AudioSystem.FOR_MEDIA, 4);  
		} else {
			Log.e(TAG, "card is invalid (card must set 0 or 1)");        
        }
    	return 1;
	}
	
	//jwsCreateFileXml() ,jwsAppendXmlPackage(),jwsDeleteXmlPackage (),jwsReadXmlHashMap(),jwsReadXmlPackageExists ()
	FactoryXmlWhitelist mFactoryXml ;
	/**
	 * The whitelist methods forward to the FactoryXmlWhitelist created in the constructor and
	 * return its results unchanged.
	 */
	public void jwsCreateFileXml() {
		mFactoryXml.createFileXml();
	}
	public void jwsAppendXmlPackage(String createPackage) {
		mFactoryXml.appendXmlPackage(createPackage);
	}
	public boolean jwsDeleteXmlPackage (String deletePackage) {
		return mFactoryXml.deleteXmlPackage(deletePackage);
	}
	public Map<Integer,String> jwsReadXmlHashMap() {
		return 	mFactoryXml.readXmlHashMap();
	}
	public boolean jwsReadXmlPackageExists (String existPackage) {
		return mFactoryXml.readXmlPackageExists(existPackage);
	}
	
	/**
	 * Returns the first line of the dwc3_mode node, or null if it cannot be read.
	 */
	public String jwsGetOtgMode() {
		String mode = readStringFromFile("/sys/devices/platform/usb@fe800000/dwc3_mode");
		
		Log.d(TAG, "jwsGetOtgMode: " + mode);
		return mode;
	}
	
	/**
	 * Only "host" and "peripheral" are written. A result of 0 means the write was requested, not
	 * that the controller switched; any other string returns -1.
	 */
	public int jwsSetOtgMode(String mode) {
		int result = 0;
		
		Log.d(TAG, "jwsSetOtgMode: " + mode);
		if ("host".equals(mode) || "peripheral".equals(mode)) {
			writeStringToFile("/sys/devices/platform/usb@fe800000/dwc3_mode", mode);
			result = 0;
		}
		else {
			Log.e(TAG, "jwsSetOtgMode: invalid otg mode");
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Stores disable_touches and returns the value written; its range is not checked.
	 */
	public int jwsSetTouchScreenDisable(int value) {		
		Settings.System.putInt(mContext.getContentResolver(), "disable_touches", value);
		return value;
	}
	
	/**
	 * Defaults to 0 when the setting is absent.
	 */
	public int jwsGetTouchScreenDisable() {
		return Settings.System.getInt(mContext.getContentResolver(), "disable_touches", 0);
	}
	
	/**
	 * Public entry to the service-backed write, also used by the Wiegand senders; the path is
	 * passed on unchecked.
	 */
	public void jwswriteStringToFile(String filepath, String string) {
		Log.d(TAG,"jwswriteStringToFile filepath=="+filepath+"  string=="+string);
	
		writeStringToFile(filepath, string);
	}
	
	public int jwsgetTypeOfCameras() {
		return Camera.getTypeOfCameras();
	}
	
	/**
	 * The string is written unchanged to the wiegand26 or wiegand34 node.
	 */
	public void jwsSendWieg26Data(String data) {
		jwswriteStringToFile(WIEGAND26, data);
	}
	
	public void jwsSendWieg34Data(String data) {
		jwswriteStringToFile(WIEGAND34, data);
	}
	
	/**
	 * Passes the buffer and length to the native layer unchanged and returns its code.
	 */
	public int jwsSendCommandToNfc(byte[] data, int commandLen){
		return  JwsNativeManager.sendNfCommand(data,commandLen);

	}

	/**
	 * Modes 0 to 2 set the record force-use, with 0 clearing it. Only a valid mode is persisted,
	 * both to the audio_input_device Global setting and to the property that
	 * jwsGetAudioInputSource reads back. An invalid mode returns -1 and changes nothing.
	 */
	public int jwsSetAudioInputSource(int mode) {
		if(mode == 0) {
			AudioSystem.setForceUse(AudioSystem.FOR_RECORD, AudioSystem.FORCE_NONE);
		} else if(mode == 1) {
			AudioSystem.setForceUse(AudioSystem.FOR_RECORD, 16);  
		} else if(mode == 2) {
			AudioSystem.setForceUse(AudioSystem.FOR_RECORD, 15);  
		} else {
			Log.e(TAG, "card is invalid (card must set 0 , 1 or 2)");
			return -1;
		}
		Settings.Global.putInt(mContext.getContentResolver(),"audio_input_device", mode);
		SystemProperties.set(SYS_AUDIO_INPUT_DEVICE, String.valueOf(mode));
		
		return 0;
	}
	
	/**
	 * Returns the mode last stored by jwsSetAudioInputSource, or 0 when the property is unset.
	 */
	public int jwsGetAudioInputSource() {
		int value = 0;
		
		value = SystemProperties.getInt(SYS_AUDIO_INPUT_DEVICE, 0);
		return value;
	}	
	
}
