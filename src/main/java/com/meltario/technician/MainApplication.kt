/*
 * Builds the app's one ReactNativeHost and hands it the native module packages: the WebRTC package
 * and TechnicianPackage, which adds the camera-capture and torch modules. React Native asks this
 * host for its packages when it starts, and every call gets the same host instance.
 */
package com.meltario.technician

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.oney.WebRTCModule.WebRTCModulePackage

class MainApplication : Application(), ReactApplication {

  private val host: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> =
        listOf(WebRTCModulePackage(), TechnicianPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}

/** The app's own native modules. */
class TechnicianPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(CameraCaptureModule(reactContext), TorchModule(reactContext))
}
