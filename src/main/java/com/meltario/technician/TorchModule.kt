/*
 * Turns the torch on or off and sets zoom on the camera feeding a live local WebRTC video track,
 * by replacing the repeating request of that camera's own capture session. Each bridge method
 * first calls resolveSession, which walks private fields from the WebRTC module down to the first
 * camera capturer and its session objects. It then updates torchOn or zoomRatio, and applyRequest
 * builds a full request from both values on the camera thread. The two values persist between
 * calls, so each request carries torch and zoom together. They reset whenever the session object
 * changes.
 */
package com.meltario.technician

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.view.Surface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.oney.WebRTCModule.WebRTCModule

/**
 * Torcia e zoom sulla sessione camera WebRTC live, raggiunta via reflection
 * sui campi interni di react-native-webrtc.
 */
class TorchModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Objects pulled from one camera session; session is kept untyped only so its identity can be
     * compared.
     */
    private class LiveSession(
        val session: Any,
        val cameraDevice: CameraDevice,
        val surface: Surface,
        val captureSession: CameraCaptureSession,
        val cameraThreadHandler: Handler,
    )

    /**
     * Every request is built from scratch, so both settings must be remembered; otherwise toggling
     * the torch would drop the zoom.
     */
    private var torchOn = false
    /**
     * Upper limit applied on top of the device's own maximum zoom.
     */
    private val maxZoomCap = 8f
    private var zoomRatio = 1f
    /**
     * Session that torchOn and zoomRatio belong to, compared by reference.
     */
    private var stateSession: Any? = null

    override fun getName() = "TorchModule"

    /**
     * getDeclaredField sees only one class's own fields, so the lookup climbs superclasses until
     * one declares the name. It returns the field's value, which may be null, and throws
     * NoSuchFieldException if no class in the chain has it.
     */
    private fun field(obj: Any, name: String): Any? {
        var cls: Class<*>? = obj.javaClass
        while (cls != null) {
            try {
                val f = cls.getDeclaredField(name)
                f.isAccessible = true
                return f.get(obj)
            } catch (e: NoSuchFieldException) {
                cls = cls.superclass
            }
        }
        throw NoSuchFieldException(name)
    }

    private fun resolveSession(): LiveSession? {
        val module = reactApplicationContext.getNativeModule(WebRTCModule::class.java)
            ?: throw IllegalStateException("WebRTCModule non trovato")
        val impl = field(module, "getUserMediaImpl")
            ?: throw IllegalStateException("getUserMediaImpl non trovato")
        val tracks = field(impl, "tracks") as? Map<*, *>
            ?: throw IllegalStateException("tracks non trovato o non è una Map")

        var capturer: Any? = null
        // Takes the first matching entry in the map's iteration order. Entries where either lookup
        // throws or yields null are skipped instead of failing.
        for (info in tracks.values) {
            if (info == null) continue
            val controller = try {
                field(info, "videoCaptureController")
            } catch (_: Exception) {
                null
            } ?: continue
            val c = try {
                field(controller, "videoCapturer")
            } catch (_: Exception) {
                null
            } ?: continue
            if (c.javaClass.name.contains("Camera")) {
                capturer = c
                break
            }
        }
        // No camera capturer makes callers reject NO_CAMERA_TRACK. A capturer with missing session
        // parts throws instead, which surfaces as the caller's TORCH_ERROR or ZOOM_ERROR.
        if (capturer == null) return null
        val session = field(capturer, "currentSession")
            ?: throw IllegalStateException("Nessuna sessione camera attiva (currentSession null)")
        val cameraDevice = (field(session, "cameraDevice") as? CameraDevice)
            ?: throw IllegalStateException("cameraDevice non trovato")
        val surface = (field(session, "surface") as? Surface)
            ?: throw IllegalStateException("surface non trovato")
        val captureSession = (field(session, "captureSession") as? CameraCaptureSession)
            ?: throw IllegalStateException("captureSession non trovato")
        val handler = (field(session, "cameraThreadHandler") as? Handler)
            ?: throw IllegalStateException("cameraThreadHandler non trovato")
        val live = LiveSession(session, cameraDevice, surface, captureSession, handler)
        // This reset is why callers must call resolveSession before writing torchOn or zoomRatio.
        if (stateSession !== live.session) {
            // Sessione CameraSession nuova: torch e zoom tornano ai valori iniziali.
            stateSession = live.session
            torchOn = false
            zoomRatio = 1f
        }
        return live
    }

    private fun characteristics(live: LiveSession): CameraCharacteristics {
        val cm = reactApplicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        return cm.getCameraCharacteristics(live.cameraDevice.id)
    }

    /**
     * On API 30+ the ratio range is used as is except for the cap: a range of 0.6 to 10 gives
     * (0.6, 8). Otherwise the minimum is 1 and the maximum is the max digital zoom, capped: 4
     * gives (1, 4), and a missing key gives (1, 1).
     */
    private fun zoomRange(chars: CameraCharacteristics): Pair<Float, Float> {
        var minZ = 1f
        var maxZ = 1f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val range = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
            if (range != null) {
                minZ = range.lower
                maxZ = minOf(range.upper, maxZoomCap)
                return Pair(minZ, maxZ)
            }
        }
        val md = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
        maxZ = minOf(md, maxZoomCap)
        return Pair(minZ, maxZ)
    }

    private fun applyRequest(live: LiveSession, promise: Promise, result: Any?) {
        // Fetched on the calling thread. A failure only disables the crop fallback below instead
        // of rejecting.
        val chars: CameraCharacteristics? = try {
            characteristics(live)
        } catch (_: Exception) {
            null
        }
        // Request building and submission run on the session's camera thread, and the promise is
        // settled there.
        live.cameraThreadHandler.post {
            try {
                val builder = live.cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_RECORD,
                )
                builder.addTarget(live.surface)
                builder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                )
                builder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON,
                )
                // The torch state is written on every request, including zoom-only changes.
                builder.set(
                    CaptureRequest.FLASH_MODE,
                    if (torchOn) CaptureRequest.FLASH_MODE_TORCH
                    else CaptureRequest.FLASH_MODE_OFF,
                )
                // At ratio 1 no zoom key is set, leaving the full field of view.
                if (zoomRatio != 1f) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        builder.set(
                            CaptureRequest.CONTROL_ZOOM_RATIO,
                            zoomRatio,
                        )
                    } else {
                        // API < 30: niente CONTROL_ZOOM_RATIO → zoom reale via
                        // SCALER_CROP_REGION (ritaglio centrale).
                        val array = chars?.get(
                            CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
                        )
                        if (array != null) {
                            // Example: a 4000x3000 active array at zoom 2 gives a 2000x1500 crop
                            // at left 1000, top 750, that is Rect(1000, 750, 3000, 2250).
                            val cropW = (array.width() / zoomRatio).toInt()
                            val cropH = (array.height() / zoomRatio).toInt()
                            val left = (array.width() - cropW) / 2
                            val top = (array.height() - cropH) / 2
                            builder.set(
                                CaptureRequest.SCALER_CROP_REGION,
                                Rect(left, top, left + cropW, top + cropH),
                            )
                        }
                    }
                }
                // Replaces whatever repeating request the session had, with no capture callback.
                live.captureSession.setRepeatingRequest(builder.build(), null, live.cameraThreadHandler)
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("CAMERA_APPLY_ERROR", "${e.javaClass.simpleName}: ${e.message}", e)
            }
        }
    }

    @ReactMethod
    fun setLiveTorchEnabled(enabled: Boolean, promise: Promise) {
        try {
            val live = resolveSession() ?: run {
                promise.reject("NO_CAMERA_TRACK", "Nessuna traccia camera locale attiva")
                return
            }
            torchOn = enabled
            // Resolves true once the request has been submitted.
            applyRequest(live, promise, true)
        } catch (e: Exception) {
            promise.reject("TORCH_ERROR", "${e.javaClass.simpleName}: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getLiveZoomRange(promise: Promise) {
        try {
            val live = resolveSession() ?: run {
                promise.reject("NO_CAMERA_TRACK", "Nessuna traccia camera locale attiva")
                return
            }
            val (minZ, maxZ) = zoomRange(characteristics(live))
            val out = Arguments.createMap()
            out.putDouble("min", minZ.toDouble())
            out.putDouble("max", maxZ.toDouble())
            promise.resolve(out)
        } catch (e: Exception) {
            promise.reject("ZOOM_ERROR", "${e.javaClass.simpleName}: ${e.message}", e)
        }
    }

    @ReactMethod
    fun setLiveZoom(ratio: Double, promise: Promise) {
        try {
            val live = resolveSession() ?: run {
                promise.reject("NO_CAMERA_TRACK", "Nessuna traccia camera locale attiva")
                return
            }
            val (minZ, maxZ) = zoomRange(characteristics(live))
            // Example: a ratio of 12 with range (1, 8) becomes 8. The clamped value is what gets
            // resolved, so JavaScript learns the zoom actually applied.
            zoomRatio = ratio.toFloat().coerceIn(minZ, maxZ)
            applyRequest(live, promise, zoomRatio.toDouble())
        } catch (e: Exception) {
            promise.reject("ZOOM_ERROR", "${e.javaClass.simpleName}: ${e.message}", e)
        }
    }
}
