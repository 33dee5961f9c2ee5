// Stand-in for React Native (com.facebook.react:react-android), whose JS engine and bridge are native
// Android libraries that cannot start on the JVM: no JS runs here. Only the members this project calls.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Makes the maps and arrays that JS hands to native code, backed by Java collections, so that a caller can play JS's part.
 */
public class Arguments {

  public static WritableMap createMap() {
    return new JavaMap(new HashMap<>());
  }

  /** A map of strings, numbers, booleans, nulls, lists and maps, as JS would hand it over. */
  public static WritableMap makeNativeMap(Map<String, Object> map) {
    return new JavaMap(map);
  }

  private static class JavaMap implements WritableMap {
    private final Map<String, Object> map;

    JavaMap(Map<String, Object> map) {
      this.map = map;
    }

    @Override
    public boolean hasKey(String name) {
      return map.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
      return map.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
      return (Boolean) map.get(name);
    }

    @Override
    public int getInt(String name) {
      return ((Number) map.get(name)).intValue();
    }

    @Override
    public String getString(String name) {
      return (String) map.get(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ReadableArray getArray(String name) {
      List<Object> list = (List<Object>) map.get(name);
      return list == null ? null : new ReadableArray() {
        @Override
        public int size() {
          return list.size();
        }

        @Override
        public ReadableMap getMap(int index) {
          Object item = list.get(index);
          return item == null ? null : new JavaMap((Map<String, Object>) item);
        }
      };
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
      Iterator<String> keys = map.keySet().iterator();
      return new ReadableMapKeySetIterator() {
        @Override
        public boolean hasNextKey() {
          return keys.hasNext();
        }

        @Override
        public String nextKey() {
          return keys.next();
        }
      };
    }
  }
}
