package com.weltedor.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  // The autolinked packages plus the app's own DisplayModePackage.
  override val reactHost: ReactHost by lazy {
    // Lazy, so the package list and host are built on first access to reactHost, not in onCreate.
    val packages = PackageList(this).packages
    packages.add(DisplayModePackage())
    DefaultReactHost.getDefaultReactHost(
        context = applicationContext,
        packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Uncaught exceptions are recorded so the next start can show them,
    // then handed on to the handler that was installed before.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      StartupReport.record(this, "Crash on thread ${thread.name}", error)
      // The record is written before handing on, because the previous handler may end the process.
      // With no previous handler, nothing more runs here.
      previous?.uncaughtException(thread, error)
    }
  }

  private var loaded = false

  // Loads React Native and reports instead of throwing when something is
  // broken, so a broken build shows the error on screen instead of
  // crashing the process out from under the UI.
  fun loadReactNativeOnce(): Boolean {
    // loaded is set only after a successful load, so a failed load is tried again on the next
    // call.
    if (loaded) return true
    return try {
      ReactNativeApplicationEntryPoint.loadReactNative(this)
      loaded = true
      true
    } catch (e: Throwable) {
      StartupReport.record(this, "React Native would not load", e)
      false
    }
  }
}
