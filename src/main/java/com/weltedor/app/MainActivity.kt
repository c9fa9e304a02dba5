package com.weltedor.app

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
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
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Null for every key not in the map. CHANNEL_UP and CHANNEL_DOWN are not keys of the map, so a
    // remapped event is never remapped again.
    val mapped = CHANNEL_KEYS[event.keyCode]
    if (mapped != null) {
      // Everything of the original event is kept; only the keyCode is swapped.
      val remapped = KeyEvent(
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
    if (event.action == KeyEvent.ACTION_DOWN &&
        event.repeatCount == 0 &&
        event.keyCode !in KNOWN_KEYS) {
      Log.i("WeltedorKeys",
          "key ${event.keyCode} (${KeyEvent.keyCodeToString(event.keyCode)}) " +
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
        KeyEvent.KEYCODE_PAGE_UP to KeyEvent.KEYCODE_CHANNEL_UP,
        KeyEvent.KEYCODE_PAGE_DOWN to KeyEvent.KEYCODE_CHANNEL_DOWN,
        KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD to KeyEvent.KEYCODE_CHANNEL_UP,
        KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD to KeyEvent.KEYCODE_CHANNEL_DOWN,
    )

    /**
     * Only decides what gets logged and has no effect on dispatch. The digit range assumes
     * KEYCODE_0 to KEYCODE_9 are consecutive codes.
     */
    val KNOWN_KEYS: Set<Int> = setOf(
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_REWIND,
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        KeyEvent.KEYCODE_MEDIA_STOP,
        KeyEvent.KEYCODE_MEDIA_NEXT,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        KeyEvent.KEYCODE_INFO,
        KeyEvent.KEYCODE_MENU,
        KeyEvent.KEYCODE_CHANNEL_UP,
        KeyEvent.KEYCODE_CHANNEL_DOWN,
    ) + (KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9).toSet()
  }
}
