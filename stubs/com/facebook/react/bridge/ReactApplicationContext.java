// Stand-in for React Native (com.facebook.react:react-android), whose JS engine and bridge are native
// Android libraries that cannot start on the JVM: no JS runs here. Only the members this project calls.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
