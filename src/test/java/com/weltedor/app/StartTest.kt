/*
 * Checks that with no crash report pending, StartActivity starts MainActivity at once and finishes
 * itself.
 */
package com.weltedor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun withNothingPendingTheAppOpensAndTheStartScreenFinishes() {
    val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()

    assertEquals(MainActivity::class.java.name, shadowOf(start).nextStartedActivity.component?.className)
    assertTrue(start.isFinishing)
  }
}
