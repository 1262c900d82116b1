// Stand-in for React Native's WritableMap, as a plain map.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> {
  public void putDouble(String key, double value) {
    put(key, value);
  }
}
