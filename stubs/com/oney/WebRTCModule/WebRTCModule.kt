// Stand-in for react-native-webrtc's WebRTCModule and its package (libwebrtc is native code and
// the camera is a device). getUserMedia opens the host's camera on a camera thread, starts a
// repeating request on a capture session and keeps that session where TorchModule reads it:
// getUserMediaImpl -> tracks -> videoCaptureController -> videoCapturer -> currentSession.
// One camera track at a time: a new getUserMedia stops the one before.
package com.oney.WebRTCModule

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.UUID

class WebRTCModulePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(WebRTCModule(reactContext))
}

class WebRTCModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val getUserMediaImpl = GetUserMediaImpl(reactContext)

  override fun getName() = "WebRTCModule"

  /** Resolves the id of the new local video track once the camera streams. */
  @ReactMethod
  fun getUserMedia(promise: Promise) = getUserMediaImpl.getUserMedia(promise)
}

class GetUserMediaImpl(private val context: Context) {
  private val tracks = HashMap<String, TrackPrivate>()
  private val cameraThreadHandler = Handler(HandlerThread("WebRTCCamera").apply { start() }.looper)

  /**
   * Takes only a promise and resolves a bare track id, unlike react-native-webrtc's getUserMedia,
   * which takes constraints and success and error callbacks.
   */
  fun getUserMedia(promise: Promise) {
    // Stops and forgets earlier tracks on every call, whereas react-native-webrtc keeps them until
    // JavaScript releases them.
    tracks.values.forEach { it.videoCaptureController.videoCapturer.stopCapture() }
    tracks.clear()
    try {
      val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
      val cameraId = cameraManager.cameraIdList.firstOrNull()
        ?: return promise.reject("NotFoundError", "No camera")
      cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) = startSession(cameraDevice, promise)

        override fun onDisconnected(cameraDevice: CameraDevice) = cameraDevice.close()

        override fun onError(cameraDevice: CameraDevice, error: Int) {
          cameraDevice.close()
          promise.reject("CameraError", "Camera error $error")
        }
      }, cameraThreadHandler)
    } catch (e: Exception) {
      promise.reject("CameraError", "${e.javaClass.simpleName}: ${e.message}", e)
    }
  }

  private fun startSession(cameraDevice: CameraDevice, promise: Promise) {
    val surface = Surface(SurfaceTexture(0))
    cameraDevice.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
      override fun onConfigured(captureSession: CameraCaptureSession) {
        val request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        request.addTarget(surface)
        captureSession.setRepeatingRequest(request.build(), null, cameraThreadHandler)
        val session = CameraSession(cameraThreadHandler, cameraDevice, surface, captureSession)
        val trackId = UUID.randomUUID().toString()
        tracks[trackId] = TrackPrivate(VideoCaptureController(CameraCapturer(session)))
        promise.resolve(trackId)
      }

      override fun onConfigureFailed(captureSession: CameraCaptureSession) {
        cameraDevice.close()
        surface.release()
        promise.reject("CameraError", "Capture session not configured")
      }
    }, cameraThreadHandler)
  }
}

class TrackPrivate(val videoCaptureController: VideoCaptureController)

class VideoCaptureController(val videoCapturer: CameraCapturer)

class CameraCapturer(private var currentSession: CameraSession?) {
  fun stopCapture() {
    currentSession?.run {
      captureSession.close()
      cameraDevice.close()
      surface.release()
    }
    currentSession = null
  }
}

class CameraSession(
  val cameraThreadHandler: Handler,
  val cameraDevice: CameraDevice,
  val surface: Surface,
  val captureSession: CameraCaptureSession,
)
