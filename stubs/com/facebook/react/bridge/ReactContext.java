// Stand-in for React Native (com.facebook.react:react-android), whose JS engine and bridge are native
// Android libraries that cannot start on the JVM: no JS runs here. Only the members this project calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The React context: holds the native modules, and keeps each event emitted to JS where a caller can read it.
 */
public class ReactContext extends ContextWrapper {

  private List<NativeModule> nativeModules = new ArrayList<>();
  private final List<Map.Entry<String, Object>> emittedEvents = Collections.synchronizedList(new ArrayList<>());
  private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
      (eventName, data) -> emittedEvents.add(new AbstractMap.SimpleEntry<>(eventName, data));

  public ReactContext(Context base) {
    super(base);
  }

  public void setNativeModules(List<NativeModule> nativeModules) {
    this.nativeModules = nativeModules;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    for (NativeModule module : nativeModules) {
      if (nativeModuleInterface.isInstance(module)) {
        return nativeModuleInterface.cast(module);
      }
    }
    return null;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(eventEmitter);
  }

  /** The events emitted to JS, in order: event name and data. */
  public List<Map.Entry<String, Object>> getEmittedEvents() {
    return new ArrayList<>(emittedEvents);
  }

  /** No activity runs in this stand-in. */
  public Activity getCurrentActivity() {
    return null;
  }
}
