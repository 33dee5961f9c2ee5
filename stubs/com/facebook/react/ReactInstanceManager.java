// Stand-in for React Native (com.facebook.react:react-android), whose JS engine and bridge are native
// Android libraries that cannot start on the JVM: no JS runs here. Only the members this project calls.
package com.facebook.react;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the React context and the packages' native modules, then tells the listeners, on the main thread.
 */
public class ReactInstanceManager {

  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  private final Context context;
  private final List<ReactPackage> packages;
  private final List<ReactInstanceEventListener> listeners = new ArrayList<>();
  private volatile ReactContext currentReactContext;
  private boolean hasStartedCreatingInitialContext = false;

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public boolean hasStartedCreatingInitialContext() {
    return hasStartedCreatingInitialContext;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  public void createReactContextInBackground() {
    hasStartedCreatingInitialContext = true;
    new Handler(Looper.getMainLooper()).post(() -> {
      ReactApplicationContext reactContext = new ReactApplicationContext(context);
      List<NativeModule> modules = new ArrayList<>();
      for (ReactPackage reactPackage : packages) {
        modules.addAll(reactPackage.createNativeModules(reactContext));
      }
      reactContext.setNativeModules(modules);
      currentReactContext = reactContext;
      for (ReactInstanceEventListener listener : new ArrayList<>(listeners)) {
        listener.onReactContextInitialized(reactContext);
      }
    });
  }
}
