/*
 * Takes a photo with the device's camera app and hands it to JavaScript as a Base64 JPEG string,
 * or null when nothing was captured. capturePhoto checks for an activity, an in-flight capture and
 * camera permission. It then creates a cache file, exposes it through a FileProvider URI, stores
 * the promise and file, and launches the capture intent. onActivityResult, registered in init,
 * matches the request code, clears both fields, encodes the file and always deletes it. The two
 * fields allow one capture at a time.
 */
package com.meltario.technician

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class CameraCaptureModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * Non-null means a capture is in flight. It is cleared at the start of onActivityResult so the
     * same promise is never settled twice.
     */
    private var pendingPromise: Promise? = null
    private var pendingFile: File? = null

    init {
        // Registered in the constructor so results delivered to the activity reach
        // onActivityResult.
        reactContext.addActivityEventListener(this)
    }

    override fun getName() = "CameraCaptureModule"

    @ReactMethod
    fun hasPermission(promise: Promise) {
        // Only reports the permission state as a boolean; it never asks for it and never rejects.
        promise.resolve(
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
        )
    }

    @ReactMethod
    fun capturePhoto(promise: Promise) {
        val activity: Activity = currentActivity ?: run {
            promise.reject("NO_ACTIVITY", "Nessuna activity disponibile")
            return
        }

        if (pendingPromise != null) {
            promise.reject("BUSY", "Una cattura è già in corso")
            return
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            promise.reject("NO_PERMISSION", "Permesso fotocamera non concesso")
            return
        }

        try {
            // Gets a unique name of the form capture_<random>.jpg inside the app's cache
            // directory.
            val file = File.createTempFile("capture_", ".jpg", activity.cacheDir)
            // Throws when no provider with this authority covers the cache file; the catch below
            // turns that into CAPTURE_ERROR.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.ImagePickerFileProvider",
                file
            )
            // Set before launching the intent so the result callback can find them.
            pendingPromise = promise
            pendingFile = file

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            // Reset so later calls are not rejected as BUSY.
            pendingPromise = null
            pendingFile = null
            promise.reject("CAPTURE_ERROR", "${e.javaClass.simpleName}: ${e.message}", e)
        }
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes also arrive here and are ignored.
        if (requestCode != REQUEST_CODE) return
        val promise = pendingPromise ?: return
        pendingPromise = null
        val file = pendingFile ?: run { promise.resolve(null); return }
        pendingFile = null

        // A cancelled or empty capture resolves null rather than rejecting, so callers must treat
        // null as "no photo".
        if (resultCode != Activity.RESULT_OK || !file.exists() || file.length() == 0L) {
            file.delete()
            promise.resolve(null)
            return
        }

        try {
            val bytes = file.readBytes()
            promise.resolve(Base64.encodeToString(bytes, Base64.NO_WRAP))
        } catch (e: Exception) {
            promise.reject("READ_ERROR", "${e.javaClass.simpleName}: ${e.message}", e)
        } finally {
            // Runs on success and on read failure, so no capture stays in the cache.
            file.delete()
        }
    }

    override fun onNewIntent(intent: Intent?) {}

    companion object {
        private const val REQUEST_CODE = 9321
    }
}
