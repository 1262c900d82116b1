// Stand-in for React Native's Arguments: maps for JavaScript are plain maps.
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableMap();
  }
}
