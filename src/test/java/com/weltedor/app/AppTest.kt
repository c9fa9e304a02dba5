/*
 * Checks that the host built by MainApplication finds the four native modules by name, and that
 * MainActivity rewrites some key codes before they reach a focused view. delivered builds a real
 * activity and attaches a focusable view that records every key it gets. It then dispatches events
 * through the activity, so the assertions see exactly what the activity passes on. press builds
 * key-down events with fixed times, meta state, device, scan code and source, so the tests can
 * check that those fields survive a rewrite.
 */
package com.weltedor.app

import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun theFourModulesAreFoundByName() {
    assertTrue(module(DisplayModeModule.NAME) is DisplayModeModule)
    assertTrue(module("WeltedorCache") is CacheModule)
    assertTrue(module("WeltedorBooster") is BoosterModule)
    assertTrue(module("WeltedorUpdate") is UpdateModule)
    // A name with no registered module yields null rather than throwing.
    assertNull(module("WeltedorNothing"))
  }

  /** The key events that reach a focused view of MainActivity. */
  private fun delivered(vararg events: KeyEvent): List<KeyEvent> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val seen = mutableListOf<KeyEvent>()
    val view = View(activity).apply {
      isFocusableInTouchMode = true
      setOnKeyListener { _, _, event -> seen += event; true }
    }
    // The recording view must sit in the content tree and hold focus before dispatch, or the
    // activity has no focused view to route keys to.
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
    view.requestFocus()
    // Idling the main looper lets the focus request settle before any event is sent.
    shadowOf(Looper.getMainLooper()).idle()
    events.forEach { activity.dispatchKeyEvent(it) }
    return seen
  }

  /**
   * Down time 100, event time 200, repeat 0, device 7 and scan code 42 are distinctive values that
   * the rewrite has to carry over.
   */
  private fun press(code: Int) = KeyEvent(100, 200, KeyEvent.ACTION_DOWN, code, 0, KeyEvent.META_SHIFT_ON, 7, 42, 0, InputDevice.SOURCE_KEYBOARD)

  @Test
  fun pageAndSkipKeysArriveAsChannelKeys() {
    val down = press(KeyEvent.KEYCODE_PAGE_UP)
    val seen = delivered(down, KeyEvent.changeAction(down, KeyEvent.ACTION_UP),
        press(KeyEvent.KEYCODE_PAGE_DOWN), press(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD), press(KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD))

    // Page up and skip forward both become channel up, and page down and skip backward both become
    // channel down; the key-up of page up is rewritten too and keeps its action.
    assertEquals(listOf(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN,
        KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN), seen.map { it.keyCode })
    assertEquals(KeyEvent.ACTION_UP, seen[1].action)
    seen.forEach {
      assertEquals(listOf(100L, 200L, KeyEvent.META_SHIFT_ON, 7, 42, InputDevice.SOURCE_KEYBOARD),
          listOf(it.downTime, it.eventTime, it.metaState, it.deviceId, it.scanCode, it.source))
    }
  }

  @Test
  fun otherKeysPassUnchangedAndOnlyUnknownFirstPressesAreLogged() {
    val unknown = press(KeyEvent.KEYCODE_PROG_RED)
    // changeTimeRepeat with repeat count 1 turns the second press into an auto-repeat of the same
    // key, so only its first press may be logged.
    val seen = delivered(press(KeyEvent.KEYCODE_DPAD_CENTER), unknown, KeyEvent.changeTimeRepeat(unknown, 300, 1))

    assertEquals(listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_RED), seen.map { it.keyCode })
    val logged = ShadowLog.getLogsForTag("WeltedorKeys").map { it.msg }
    // The known centre key passes without a log line; the other key is logged once, with its
    // number, its name and the device id.
    assertEquals(listOf("key 183 (${KeyEvent.keyCodeToString(183)}) from device 7"), logged)
  }
}
