// Stand-in for React Native's ReactInstanceManager: one ReactApplicationContext holding the native
// modules that the packages create. No JavaScript engine runs.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext mReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mReactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
        mReactContext.addNativeModule(module);
      }
    }
  }

  /**
   * Never null here, unlike React Native, where it stays null until startup finishes.
   */
  public ReactApplicationContext getCurrentReactContext() {
    return mReactContext;
  }
}
