/*
 * Drives the capture module the way JavaScript would: each test launches MainActivity, fetches the
 * module from the React context by name and settles a TestPromise. answerCamera plays the camera
 * app. It writes bytes to the content URI that the module put in its ACTION_IMAGE_CAPTURE intent,
 * then delivers the result to the activity, which passes it through the React context to its
 * activity listeners. The tests cover the permission check, the base64 result, removal of the
 * temporary capture file, a busy second capture, a cancelled capture and a missing activity.
 */
package com.meltario.technician

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraCaptureModuleTest {
  /**
   * Declared above the properties so that it runs before the activity and module are built,
   * because Kotlin runs init blocks and property initializers in text order.
   */
  init {
    // FileProvider keeps each authority's roots in a static cache; every test has its own cache dir.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
  }

  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val module = (activity.application as MainApplication).reactNativeHost
    .reactInstanceManager.currentReactContext.getNativeModule("CameraCaptureModule") as CameraCaptureModule

  private fun grantCamera() = shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

  private fun capture() = TestPromise().also { module.capturePhoto(it) }

  /** Plays the camera app: writes the JPEG through EXTRA_OUTPUT, then returns its result. */
  private fun answerCamera(resultCode: Int, jpeg: ByteArray?): Intent {
    // Robolectric hands back the intent the module started for a result, so the URI and action
    // seen here are exactly what the camera app would get.
    val intent = shadowOf(activity).nextStartedActivityForResult.intent
    val uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    jpeg?.let { bytes -> activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
    // receiveResult calls the activity's onActivityResult with the request code the module used,
    // and from there it reaches the module's listener.
    shadowOf(activity).receiveResult(intent, resultCode, null)
    return intent
  }

  @Test
  fun hasPermissionFollowsTheCameraGrant() {
    val before = TestPromise().also { module.hasPermission(it) }
    grantCamera()
    val after = TestPromise().also { module.hasPermission(it) }
    assertEquals(false, before.value)
    assertEquals(true, after.value)
  }

  @Test
  fun capturedPhotoResolvesAsOneLineOfBase64() {
    grantCamera()
    val promise = capture()
    val jpeg = ByteArray(200) { it.toByte() }
    val intent = answerCamera(Activity.RESULT_OK, jpeg)

    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
    val uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    assertEquals("content", uri.scheme)
    assertEquals("com.meltario.technician.ImagePickerFileProvider", uri.authority)
    assertEquals(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    // A 200-byte input must come back as one unbroken base64 string, with no line breaks, as
    // java.util.Base64's basic encoder gives.
    assertEquals(Base64.getEncoder().encodeToString(jpeg), promise.value)
    // After reading the photo, no file starting with capture_ may remain in the cache directory.
    assertEquals(emptyList<String>(), activity.cacheDir.list()!!.filter { it.startsWith("capture_") })
  }

  @Test
  fun secondCaptureIsBusyAndACancelledOneResolvesNull() {
    grantCamera()
    val first = capture()
    // The second call rejects at once while the first is still waiting for the camera.
    assertEquals("BUSY", capture().code)
    answerCamera(Activity.RESULT_CANCELED, null)
    // A count of exactly 1 shows that the cancel settled the first promise once and that the BUSY
    // rejection did not touch it.
    assertEquals(1, first.settled)
    assertNull(first.value)
    assertNull(first.code)
  }

  @Test
  fun rejectsWithoutPermissionOrActivity() {
    assertEquals("NO_PERMISSION", capture().code)
    grantCamera()
    // Destroying the activity clears the React context's current activity through onHostDestroy;
    // pause and stop alone would leave it set.
    controller.pause().stop().destroy()
    assertEquals("NO_ACTIVITY", capture().code)
  }
}
