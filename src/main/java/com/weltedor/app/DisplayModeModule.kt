package com.weltedor.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Bridge: the JS side turns refresh rate matching on or off. Only the toggle
 * lives here: matching happens in [DisplayModes].
 */
class DisplayModeModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName(): String = NAME

  @ReactMethod
  fun setEnabled(on: Boolean) {
    // This is set first. match re-checks enabled on the UI thread, so a match posted earlier does
    // nothing once this is off.
    DisplayModes.enabled = on

    // Turning it off must not leave the old rate frozen: give the display its
    // own rate back.
    if (!on) {
      // With no current activity nothing is reset. reset also does nothing when no mode was
      // chosen.
      DisplayModes.reset(reactApplicationContext.currentActivity)
    }
  }

  companion object {
    const val NAME = "WeltedorDisplayModes"
  }
}
