/*
 * Tests the torch and zoom module against a live camera opened by the WebRTC module. startCamera
 * registers a shadow camera with chosen characteristics and calls getUserMedia. Every module call
 * then idles all loopers so that the camera thread finishes before anything is asserted.
 * RecordingSession catches the last repeating request the module set, and the tests read flash,
 * focus, exposure, zoom ratio and crop region from it. The cases are rejection with no camera
 * track, the torch on and off, the zoom range cap and clamp, cropping below Android R, and a new
 * session starting from defaults.
 */
package com.meltario.technician

import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Build
import android.os.Handler
import android.util.Range
import com.oney.WebRTCModule.WebRTCModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TorchModuleTest.RecordingSession::class])
class TorchModuleTest {
  /** Keeps the last repeating request, which Robolectric's own session shadow drops. */
  @Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
  class RecordingSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(
      request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?,
    ): Int {
      // Kept in the companion object, so it is shared by every session and a new session's request
      // replaces the one before.
      repeating = request
      return super.setRepeatingRequest(request, callback, handler)
    }

    companion object {
      var repeating: CaptureRequest? = null
    }
  }

  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val context = (activity.application as MainApplication).reactNativeHost
    .reactInstanceManager.currentReactContext
  private val torch = context.getNativeModule("TorchModule") as TorchModule
  /**
   * Throws a NullPointerException if no session has set a repeating request yet.
   */
  private val request get() = RecordingSession.repeating!!

  /** Calls a module method as JavaScript does, then lets the camera thread run. */
  private fun call(method: (TestPromise) -> Unit) = TestPromise().also {
    method(it)
    // Idling every looper, not just the main one, also runs the WebRTCCamera handler thread, where
    // the camera opens and the session is configured.
    ShadowLooper.getAllLoopers().forEach { looper -> shadowOf(looper).idle() }
  }

  private fun startCamera(vararg keys: Pair<CameraCharacteristics.Key<*>, Any>) {
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    @Suppress("UNCHECKED_CAST")
    keys.forEach { (key, value) -> shadowOf(chars).set(key as CameraCharacteristics.Key<Any>, value) }
    // This is the only camera, so it is the first id in cameraIdList and the one getUserMedia
    // opens.
    shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", chars)
    getUserMedia()
  }

  /**
   * Fails unless getUserMedia resolved a track id, so a test never goes on against a camera that
   * did not open.
   */
  private fun getUserMedia() =
    assertNotNull(call((context.getNativeModule("WebRTCModule") as WebRTCModule)::getUserMedia).value)

  @Test
  fun everyCallRejectsWithoutACameraTrack() {
    for (method in listOf<(TestPromise) -> Unit>(
      { torch.setLiveTorchEnabled(true, it) }, torch::getLiveZoomRange, { torch.setLiveZoom(2.0, it) },
    )) {
      // No getUserMedia has run, so each method must reject before touching any camera.
      assertEquals("NO_CAMERA_TRACK", call(method).code)
    }
  }

  @Test
  fun torchGoesThroughTheRepeatingRequest() {
    startCamera()
    assertEquals(true, call { torch.setLiveTorchEnabled(true, it) }.value)
    assertEquals(CaptureRequest.FLASH_MODE_TORCH, request[CaptureRequest.FLASH_MODE])
    // Turning on the torch also sets continuous-video focus and auto exposure on in the same
    // request.
    assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, request[CaptureRequest.CONTROL_AF_MODE])
    assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, request[CaptureRequest.CONTROL_AE_MODE])
    call { torch.setLiveTorchEnabled(false, it) }
    assertEquals(CaptureRequest.FLASH_MODE_OFF, request[CaptureRequest.FLASH_MODE])
  }

  @Test
  fun zoomRangeIsCappedAndZoomClampedWithTheTorchKept() {
    startCamera(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE to Range(0.6f, 10f))
    call { torch.setLiveTorchEnabled(true, it) }
    val range = call(torch::getLiveZoomRange).value as Map<*, *>
    // The 0.6f from the range widens to about 0.6000000238 as a Double, hence the tolerance.
    assertEquals(0.6, range["min"] as Double, 1e-6)
    // The camera reports up to 10, but the module caps the maximum at 8.0.
    assertEquals(8.0, range["max"])
    // A request for 20.0 is clamped to the 8.0 cap and answered with the value actually applied;
    // the torch set earlier stays on in the new request.
    assertEquals(8.0, call { torch.setLiveZoom(20.0, it) }.value)
    assertEquals(8f, request[CaptureRequest.CONTROL_ZOOM_RATIO])
    assertEquals(CaptureRequest.FLASH_MODE_TORCH, request[CaptureRequest.FLASH_MODE])
  }

  @Test
  fun zoomBelowRCropsTheCentreOfTheActiveArray() {
    startCamera(
      CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE to Rect(0, 0, 4000, 3000),
      CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM to 4f,
    )
    // At Q the module has to zoom by crop region rather than zoom ratio; the static SDK_INT is
    // restored in finally.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
    try {
      call { torch.setLiveZoom(2.0, it) }
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    // At 2x the crop is half of 4000x3000, that is 2000x1500, centred: left (4000-2000)/2 = 1000,
    // top (3000-1500)/2 = 750, right 1000+2000 = 3000, bottom 750+1500 = 2250.
    assertEquals(Rect(1000, 750, 3000, 2250), request[CaptureRequest.SCALER_CROP_REGION])
  }

  @Test
  fun aNewSessionStartsFromTorchOffAndZoomOne() {
    startCamera(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE to Range(1f, 10f))
    call { torch.setLiveTorchEnabled(true, it) }
    call { torch.setLiveZoom(2.0, it) }
    // A new getUserMedia stops the old session; the 3.0 zoom on the new one carries flash off, so
    // the earlier torch state was not kept.
    getUserMedia()
    call { torch.setLiveZoom(3.0, it) }
    assertEquals(CaptureRequest.FLASH_MODE_OFF, request[CaptureRequest.FLASH_MODE])
    getUserMedia()
    call { torch.setLiveTorchEnabled(true, it) }
    // After a third session, a torch change leaves the zoom ratio unset, so the 3.0 zoom did not
    // carry over either.
    assertNull(request[CaptureRequest.CONTROL_ZOOM_RATIO])
  }
}
