/*
 * Tests DisplayModes.match and the display-mode module's toggle on a simulated TV. tv marks the
 * device as leanback and registers the current mode, three modes at 24, 48 and 50 Hz at the same
 * resolution, and one at twice the resolution at 25 Hz. modes maps "width@rate" to a mode id so
 * the tests can look up expected ids. The window's preferred mode id is the outcome checked, where
 * 0 means no preference.
 */
package com.weltedor.app

import android.content.pm.PackageManager
import android.view.Display
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class DisplayModesTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val toggle = module("WeltedorDisplayModes") as DisplayModeModule
  private lateinit var current: Display.Mode
  private val modes = HashMap<String, Int>()

  @Before
  fun tv() {
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    current = activity.windowManager.defaultDisplay.mode
    val (w, h) = current.physicalWidth to current.physicalHeight
    var id = current.modeId
    val rates = listOf(24f, 48f, 50f)
    // New ids count up from the current mode's id, so they never clash with it.
    val all = listOf(current) + rates.map { Display.Mode(++id, w, h, it) } + Display.Mode(++id, w * 2, h * 2, 25f)
    all.forEach { modes["${it.physicalWidth}@${it.refreshRate}"] = it.modeId }
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, *all.toTypedArray())
  }

  @After
  fun off() = toggle.setEnabled(false)

  private fun preferred() = activity.window.attributes.preferredDisplayModeId

  private fun mode(rate: Float) = modes.getValue("${current.physicalWidth}@$rate")

  @Test
  fun theDisplayFollowsTheStreamAndIsGivenBack() {
    toggle.setEnabled(true)
    DisplayModes.match(activity, 24f)
    assertEquals(mode(24f), preferred())

    toggle.setEnabled(false)
    // Disabling gives the display back by clearing the preference to 0.
    assertEquals(0, preferred())
  }

  @Test
  fun onlyTheSmallestWholeMultipleAtTheSameResolutionIsChosen() {
    toggle.setEnabled(true)
    // 30 and 7 leave the preference at 0 here, but 30 later yields the starting mode's id once
    // another mode has been chosen.
    DisplayModes.match(activity, 30f)
    assertEquals(0, preferred())
    DisplayModes.match(activity, 7f)
    assertEquals(0, preferred())
    DisplayModes.match(activity, 25f)
    // 25 picks the 50 Hz mode at the same resolution, not the 25 Hz mode at double resolution;
    // 23.976 is treated as 24.
    assertEquals(mode(50f), preferred())
    DisplayModes.match(activity, 23.976f)
    assertEquals(mode(24f), preferred())
    DisplayModes.match(activity, 30f)
    assertEquals(current.modeId, preferred())

    DisplayModes.reset(activity)
    assertEquals(0, preferred())
  }

  @Test
  fun nothingChangesWhenOffForTinyRatesOrOutsideATv() {
    // Matching does nothing while the toggle is off, for a rate of 1, or once the leanback feature
    // is gone.
    DisplayModes.match(activity, 24f)
    toggle.setEnabled(true)
    DisplayModes.match(activity, 1f)
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
    DisplayModes.match(activity, 24f)
    assertEquals(0, preferred())
  }
}
