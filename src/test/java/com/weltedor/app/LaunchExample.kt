/*
 * Starts StartActivity under Robolectric and, if it started another activity, builds that one from
 * the recorded intent. It then prints the name of the activity left showing. Only one hop is
 * followed.
 */
package com.weltedor.app

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher's part under Robolectric: starts StartActivity, follows what it opens, prints the screen shown. */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
  @Test
  fun launch() {
    var shown: Activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    val next = shadowOf(shown).nextStartedActivity
    if (next != null) {
      @Suppress("UNCHECKED_CAST")
      val screen = Class.forName(next.component!!.className) as Class<Activity>
      shown = Robolectric.buildActivity(screen, next).setup().get()
    }
    println("Shown: ${shown.javaClass.simpleName}")
  }
}
