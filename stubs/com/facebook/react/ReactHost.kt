// Stand-in for React Native's host side (ReactApplication, ReactHost, packages, entry point and
// activity delegate). The real one runs the JS bundle on Android-native libraries that cannot load
// on a desktop JVM; this one keeps only what the app's native modules and its by-name lookup need.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

interface ReactApplication {
  val reactHost: ReactHost
}

/** Keeps the package list and hands out each module by its registered name, created once. */
class ReactHost(context: Context, private val packages: List<ReactPackage>) {
  /** The one context every module is created with. */
  val currentReactContext = ReactApplicationContext(context)
  private val modules = HashMap<String, NativeModule>()

  /** What the JS side's lookup by name gets: null for a name no package registers. */
  @Synchronized
  fun getNativeModule(name: String): NativeModule? =
      modules[name]
          ?: packages
              .filterIsInstance<BaseReactPackage>()
              .firstOrNull { name in it.getReactModuleInfoProvider().getReactModuleInfos() }
              ?.getModule(name, currentReactContext)
              ?.also { modules[name] = it }

  fun onHostResume(activity: Activity?) {
    currentReactContext.currentActivity = activity
  }
}

interface ReactPackage

abstract class BaseReactPackage : ReactPackage {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider
}

/** The autolinked packages: this repo links none. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** The real one loads React Native's native libraries; here there is nothing to load. */
  @JvmStatic fun loadReactNative(context: Context) {}
}

/** Shows a plain root view for the main component; no JS runs here. */
open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
  open fun onCreate() {
    activity.setContentView(FrameLayout(activity).apply { contentDescription = mainComponentName })
  }

  open fun onResume() {
    (activity.application as ReactApplication).reactHost.onHostResume(activity)
  }
}
