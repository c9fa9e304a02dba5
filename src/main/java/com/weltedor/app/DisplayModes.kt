package com.weltedor.app

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import android.view.Display
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Automatic frame rate: on Android TV, switch the display to a mode at the
 * same resolution whose refresh rate is a whole multiple of the stream's
 * frame rate, through the window's preferredDisplayModeId.
 *
 * Off by default; [reset] hands the mode choice back to the system.
 */
object DisplayModes {
  private const val TAG = "WeltedorAFR"

  /** Highest multiple of the frame rate accepted as a refresh rate. */
  private const val MAX_MULTIPLE = 5

  /** Relative tolerance for accepting a refresh rate as a multiple. */
  private const val TOLERANCE = 0.005f

  /** Whether the user enabled it. Read from several threads, hence volatile. */
  @Volatile
  @JvmStatic
  var enabled = false

  /** The mode we switched to, or 0 while the system chooses. */
  @Volatile
  private var chosenModeId = 0

  /**
   * Match the display to `fps`. Does nothing when it is off, on a mode we
   * have not switched when the refresh rate is already a multiple, or
   * outside Android TV.
   */
  @JvmStatic
  fun match(activity: Activity?, fps: Float) {
    // Rates of 1 fps or less are ignored, which also keeps the divisions in isMultiple away from
    // zero.
    if (activity == null || !enabled || fps <= 1f) return

    // Only on TV devices.
    if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return

    activity.runOnUiThread {
      // The flag is checked again here because it may have been turned off after this was posted.
      if (!enabled) return@runOnUiThread

      try {
        val display = activity.windowManager.defaultDisplay ?: return@runOnUiThread

        // Already a multiple: switching would buy nothing and costs a mode change.
        if (chosenModeId == 0 && isMultiple(display.mode.refreshRate, fps)) return@runOnUiThread

        val mode = bestMode(display, fps) ?: return@runOnUiThread

        // The mode we are already on: nothing to switch.
        if (mode.modeId == chosenModeId) return@runOnUiThread

        chosenModeId = mode.modeId
        val params = activity.window.attributes
        params.preferredDisplayModeId = mode.modeId
        activity.window.attributes = params

        Log.i(
          TAG,
          "stream %.3f fps: display %dx%d @ %.3f Hz".format(
            fps,
            mode.physicalWidth,
            mode.physicalHeight,
            mode.refreshRate,
          ),
        )
      } catch (t: Throwable) {
        // Never break playback for something cosmetic.
        Log.w(TAG, "could not match the frame rate", t)
      }
    }
  }

  /** Give the display its own rate back. */
  @JvmStatic
  fun reset(activity: Activity?) {
    if (activity == null) return

    activity.runOnUiThread {
      // Nothing to undo when we never switched.
      if (chosenModeId == 0) return@runOnUiThread

      try {
        chosenModeId = 0
        val params = activity.window.attributes
        // 0 = no preference: the system chooses the mode again.
        params.preferredDisplayModeId = 0
        activity.window.attributes = params
      } catch (t: Throwable) {
        Log.w(TAG, "could not restore the refresh rate", t)
      }
    }
  }

  /**
   * Among the modes at the current resolution, the one whose refresh rate is
   * the smallest multiple of `fps`; the resolution is never changed.
   */
  private fun bestMode(display: Display, fps: Float): Display.Mode? {
    val current = display.mode

    val sameSize = display.supportedModes.filter {
      it.physicalWidth == current.physicalWidth &&
        it.physicalHeight == current.physicalHeight
    }

    return sameSize
      .filter { isMultiple(it.refreshRate, fps) }
      .minByOrNull { (it.refreshRate / fps).roundToInt() }
  }

  private fun isMultiple(refresh: Float, fps: Float): Boolean {
    val ratio = refresh / fps
    val rounded = ratio.roundToInt()

    // Accept multiples 1 to MAX_MULTIPLE whose relative error is within TOLERANCE.
    if (rounded !in 1..MAX_MULTIPLE) return false

    // For 59.94 Hz and 30 fps the ratio is 1.998, rounded to 2, and the error is 0.002 / 2 =
    // 0.001, which is accepted. For 60 Hz and 23.976 fps the ratio is 2.5025, rounded to 3, and
    // the error is about 0.166, which is rejected.
    return abs(ratio - rounded) / rounded <= TOLERANCE
  }
}
