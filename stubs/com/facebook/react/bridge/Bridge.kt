// Stand-in for React Native's bridge types that the app's native modules use.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
  fun getName(): String
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** The resumed ReactActivity, set by the host. */
  @Volatile var currentActivity: Activity? = null
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
    NativeModule {
  /** Values the JS side reads as the module's constants. */
  open fun getConstants(): Map<String, Any>? = null
}

/** Marks a method the JS side may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** Handed in by the JS caller; settles its call once. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, throwable: Throwable?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** A map for the JS side; the real one keeps its values in native memory. */
class WritableNativeMap {
  private val values = HashMap<String, Any?>()

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun putNull(key: String) {
    values[key] = null
  }

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}
