/*
 * Provides the React Native host for the app. It runs with developer support off, so JavaScript
 * comes from the bundled "index" entry, and it registers the native module packages that
 * JavaScript can call, plus MMKV as a JSI module. onCreate initializes SoLoader so that React
 * Native can load its native libraries. MainActivity reaches this host through ReactActivity's
 * getReactNativeHost.
 */
package com.lanbelia.player;

import android.app.Application;

import com.ReactNativeBlobUtil.ReactNativeBlobUtilPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.lorrazo.CJPackage;
import com.devstepbcn.wifi.AndroidWifiPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.amarcruz.rntextsize.RNTextSizePackage;
import com.heanoria.library.reactnative.locationenabler.RNAndroidLocationEnablerPackage;
import com.horcrux.svg.SvgPackage;
import com.ismaeld.RNBuildConfig.RNBuildConfigPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.reactnativemmkv.MmkvModulePackage;
import com.reactnativevideocachecontrol.VideoCacheControlPackage;
import com.rnfs.RNFSPackage;

import io.invertase.firebase.app.ReactNativeFirebaseAppPackage;
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsPackage;

import java.util.ArrayList;
import java.util.List;

import org.wonday.pdf.RNPDFPackage;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Built once per Application instance and returned on every getReactNativeHost call, so all
   * activities share one React instance manager.
   */
  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
          @Override
          public boolean getUseDeveloperSupport() {
              // Returning false means the bundled JavaScript is used instead of a development
              // server.
              return false;
          }

          @Override
          protected List<ReactPackage> getPackages() {
          // Each package adds native modules or views. A JavaScript call to a module whose package
          // is not in this list fails at runtime.
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new ArrayList<>();

              packages.add(new MainReactPackage());
              packages.add(new RNDeviceInfo());
              packages.add(new VideoCacheControlPackage());
              packages.add(new RNCWebViewPackage());
              packages.add(new RNTextSizePackage());
              packages.add(new NetInfoPackage());
              packages.add(new ReactVideoPackage());
              packages.add(new SvgPackage());
              packages.add(new VectorIconsPackage());
              packages.add(new AndroidWifiPackage());
              packages.add(new MqPublisherPackage());
              packages.add(new AnalyticsReactListenerPackage());
              packages.add(new RNFSPackage());
              packages.add(new RNBuildConfigPackage(BuildConfig.class));
              packages.add(new DeviceManagerPackage());
              packages.add(new CJPackage());
              packages.add(new RNAndroidLocationEnablerPackage());
              packages.add(new ReactNativeFirebaseAppPackage());
              packages.add(new ReactNativeFirebaseCrashlyticsPackage());
              packages.add(new RNPDFPackage());
              packages.add(new ReactNativeBlobUtilPackage());
              packages.add(new TrueTimeNTPPackage());
              packages.add(new PcbApiPackage());
          return packages;
          }

          @Override
          protected String getJSMainModuleName() {
              return "index";
          }

          @Override
          protected JSIModulePackage getJSIModulePackage() {
              // MMKV is installed through JSI instead of as a regular ReactPackage, which is why
              // it is missing from getPackages.
              return new MmkvModulePackage();
          }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
      return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before any React Native native library loads; false disables native exopackage
    // loading.
    SoLoader.init(this, /* native exopackage */ false);
  }
}
