// Stand-in for React Native's ReactActivityDelegate: starts the application's ReactNativeHost,
// shows a plain root view for the main component and makes the activity the current one.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  private ReactApplicationContext getReactContext() {
    return ((ReactApplication) mActivity.getApplication())
        .getReactNativeHost()
        .getReactInstanceManager()
        .getCurrentReactContext();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactContext(); // starts the application's host
    ReactRootView rootView = new ReactRootView(mActivity);
    rootView.startReactApplication(getMainComponentName());
    mActivity.setContentView(rootView);
  }

  public void onResume() {
    getReactContext().onHostResume(mActivity);
  }

  public void onDestroy() {
    getReactContext().onHostDestroy(mActivity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactContext().onActivityResult(mActivity, requestCode, resultCode, data);
  }

  /** No JavaScript handles the back press here, so it always goes to the default. */
  public void onBackPressed() {
    mActivity.invokeDefaultOnBackPressed();
  }
}
