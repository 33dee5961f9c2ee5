// Stand-in for React Native (com.facebook.react:react-android), whose JS engine and bridge are native
// Android libraries that cannot start on the JVM: no JS runs here. Only the members this project calls.
package com.facebook.react.bridge;

public interface ReadableMap {

  boolean hasKey(String name);

  boolean isNull(String name);

  boolean getBoolean(String name);

  int getInt(String name);

  String getString(String name);

  ReadableArray getArray(String name);

  ReadableMapKeySetIterator keySetIterator();
}
