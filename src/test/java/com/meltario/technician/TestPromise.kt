/*
 * Counts how often a module settled it and keeps the last resolved value or rejection code, so
 * tests can assert a single settle; the rejection message and any throwable are dropped.
 */
package com.meltario.technician

import com.facebook.react.bridge.Promise

/** Records how a module settled the promise, as the JavaScript side would see it. */
class TestPromise : Promise {
  var settled = 0
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    settled++
    this.value = value
  }

  override fun reject(code: String, message: String) {
    settled++
    this.code = code
  }

  override fun reject(code: String, message: String, throwable: Throwable) = reject(code, message)
}
