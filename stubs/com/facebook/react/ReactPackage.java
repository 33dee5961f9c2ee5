// Stand-in for React Native (com.facebook.react:react-android), whose JS engine and bridge are native
// Android libraries that cannot start on the JVM: no JS runs here. Only the members this project calls.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {

  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
