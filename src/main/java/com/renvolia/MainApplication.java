/*
 * Hosts the React Native side of the app. Its ReactNativeHost builds the React instance from one
 * package that creates a SensicModule and an AutoModule for each context. onCreate passes that
 * host's instance manager to ReactNativeFlipper after the application itself is created.
 */
package com.renvolia;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.dranenor.module.AutoModule;
import com.dranenor.module.SensicModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      // Both modules are created each time a context asks this package for its modules. Because
      // AutoModule stores itself in its static instance when constructed, the newest context's
      // module replaces the previous one.
      return Collections.singletonList(
          reactContext -> Arrays.asList(new SensicModule(reactContext), new AutoModule(reactContext)));
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The call follows super.onCreate(), so the application is created before the host's instance
    // manager is fetched.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
