/*
 * Robolectric tests for app start and the back button. The first test launches MainActivity and
 * checks several things: the activity takes the app theme, the React context holds the app's
 * modules and WebRTC's, the activity is the current one, and the content view is a root view
 * running the "main" component. The second test checks that a back press finishes the activity on
 * the default SDK level but does not finish it when SDK_INT reports Android R.
 */
package com.meltario.technician

import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.oney.WebRTCModule.WebRTCModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  @Test
  fun launchStartsTheReactHostWithTheAppModules() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, activity.themeResId)
    val app = activity.application as MainApplication
    val context = app.reactNativeHost.reactInstanceManager.currentReactContext

    assertTrue(context.getNativeModule("CameraCaptureModule") is CameraCaptureModule)
    assertTrue(context.getNativeModule("TorchModule") is TorchModule)
    assertTrue(context.getNativeModule("WebRTCModule") is WebRTCModule)
    assertEquals(activity, context.currentActivity)
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    assertEquals("main", (content.getChildAt(0) as ReactRootView).jsModuleName)
  }

  @Test
  fun backFinishesOnCurrentSdkAndMovesRootToBackOnR() {
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)

    // SDK_INT is a static field shared by every test in the JVM, so it is forced to R only around
    // the second activity and always set back to 35 in finally.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      old.onBackPressed()
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }
}
