package com.weltedor.app

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // React Native has to be loaded before ReactActivity sets itself up;
    // a failure is recorded in StartupReport rather than thrown.
    (application as MainApplication).loadReactNativeOnce()
    super.onCreate(savedInstanceState)
  }

  /**
   * Must match the name the JavaScript side registers with AppRegistry.
   */
  override fun getMainComponentName(): String = "Weltedor"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  // Remote buttons listed in CHANNEL_KEYS (page up/down, media skip
  // forward/backward) are passed on as CHANNEL_UP/CHANNEL_DOWN, so the
  // app only has to listen for the channel key codes.
  override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
    // Null for every key not in the map. CHANNEL_UP and CHANNEL_DOWN are not keys of the map, so a
    // remapped event is never remapped again.
    val mapped = CHANNEL_KEYS[event.keyCode]
    if (mapped != null) {
      // Everything of the original event is kept; only the keyCode is swapped.
      val remapped = android.view.KeyEvent(
          event.downTime,
          event.eventTime,
          event.action,
          mapped,
          event.repeatCount,
          event.metaState,
          event.deviceId,
          event.scanCode,
          event.flags,
          event.source
      )
      // The remapped event goes in place of the original, so the page and skip keys are never seen
      // under their own codes. The action is kept, so both the down and the up of one press are
      // remapped alike.
      return super.dispatchKeyEvent(remapped)
    }
    // Diagnostic: any first key-DOWN that isn't in KNOWN_KEYS is logged,
    // so the key codes a remote sends can be read in logcat.
    if (event.action == android.view.KeyEvent.ACTION_DOWN &&
        event.repeatCount == 0 &&
        event.keyCode !in KNOWN_KEYS) {
      android.util.Log.i("WeltedorKeys",
          "key ${event.keyCode} (${android.view.KeyEvent.keyCodeToString(event.keyCode)}) " +
          "from device ${event.deviceId}")
    }
    return super.dispatchKeyEvent(event)
  }

  private companion object {
    /**
     * Two source keys share each channel key. Mapped keys return before the logging check, so they
     * need not be listed in KNOWN_KEYS.
     */
    val CHANNEL_KEYS: Map<Int, Int> = mapOf(
        android.view.KeyEvent.KEYCODE_PAGE_UP to android.view.KeyEvent.KEYCODE_CHANNEL_UP,
        android.view.KeyEvent.KEYCODE_PAGE_DOWN to android.view.KeyEvent.KEYCODE_CHANNEL_DOWN,
        android.view.KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD to android.view.KeyEvent.KEYCODE_CHANNEL_UP,
        android.view.KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD to android.view.KeyEvent.KEYCODE_CHANNEL_DOWN,
    )

    /**
     * Only decides what gets logged and has no effect on dispatch. The digit range assumes
     * KEYCODE_0 to KEYCODE_9 are consecutive codes.
     */
    val KNOWN_KEYS: Set<Int> = setOf(
        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
        android.view.KeyEvent.KEYCODE_ENTER,
        android.view.KeyEvent.KEYCODE_SPACE,
        android.view.KeyEvent.KEYCODE_BACK,
        android.view.KeyEvent.KEYCODE_DPAD_UP,
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
        android.view.KeyEvent.KEYCODE_DPAD_DOWN,
        android.view.KeyEvent.KEYCODE_DPAD_LEFT,
        android.view.KeyEvent.KEYCODE_MEDIA_PLAY,
        android.view.KeyEvent.KEYCODE_MEDIA_PAUSE,
        android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        android.view.KeyEvent.KEYCODE_MEDIA_REWIND,
        android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        android.view.KeyEvent.KEYCODE_MEDIA_STOP,
        android.view.KeyEvent.KEYCODE_MEDIA_NEXT,
        android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        android.view.KeyEvent.KEYCODE_INFO,
        android.view.KeyEvent.KEYCODE_MENU,
        android.view.KeyEvent.KEYCODE_CHANNEL_UP,
        android.view.KeyEvent.KEYCODE_CHANNEL_DOWN,
    ) + (android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9).toSet()
  }
}
