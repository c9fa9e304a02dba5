/*
 * Tests the startup crash report. A crash after MainApplication.onCreate is recorded and handed on
 * to the previous handler. StartActivity then shows it with a Try again button instead of opening
 * MainActivity, and pressing the button clears it and opens the app. Further tests cover a report
 * older than the installed build being dropped, and a native-crash exit of the last process being
 * reported once while other exit reasons are not.
 */
package com.weltedor.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class StartupReportTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * Flattens the view tree depth first, each parent before its children.
   */
  private fun views(view: View): List<View> =
      listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  private fun opened(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity?.component?.className

  @Test
  fun aCrashIsHandedOnThenShownAtTheNextStartUntilTryAgain() {
    val handedOn = mutableListOf<Throwable>()
    val before = Thread.getDefaultUncaughtExceptionHandler()
    // The recorder is installed before onCreate, so the app's handler passes crashes on to it;
    // finally restores the real one for other tests.
    Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
    try {
      // onCreate runs again here so that the app's handler is installed over the recorder.
      app.onCreate()
      // join waits until the worker's uncaught exception has gone through both handlers.
      Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before)
    }
    assertEquals("boom", handedOn.single().message)

    val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    // A pending report keeps StartActivity from opening anything.
    assertNull(opened(start))
    val shown = views(start.window.decorView)
    // Button extends TextView, so the report is the first TextView that is not a Button.
    val text = shown.filterIsInstance<TextView>().first { it !is Button }.text.toString()
    assertTrue(text, text.contains("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"))
    assertTrue(text, text.contains("Crash on thread worker") && text.contains("IllegalStateException: boom"))
    val retry = shown.filterIsInstance<Button>().single()
    assertEquals("Try again", retry.text.toString())

    retry.performClick()
    assertEquals(MainActivity::class.java.name, opened(start))
    assertTrue(start.isFinishing)
    // Try again clears the report, opens MainActivity and finishes the start screen.
    assertNull(StartupReport.pending(app))
  }

  @Test
  fun aReportOlderThanTheInstalledBuildIsDropped() {
    StartupReport.record(app, "Crash on thread main", RuntimeException("old"))
    // The report's time, 1,000,000, predates the build's lastUpdateTime of 2,000,000, so at start
    // the file is deleted and MainActivity opens.
    val file = File(app.filesDir, "startup-crash.txt").apply { setLastModified(1_000_000) }
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 2_000_000

    val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    assertEquals(MainActivity::class.java.name, opened(start))
    assertFalse(file.exists())
  }

  private fun exit(reason: Int, timestamp: Long) {
    val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Adds an exit record for this process with status 11 and a trace that holds two control
    // characters.
    shadowOf(manager).addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(app.packageName)
            .setReason(reason)
            .setTimestamp(timestamp)
            .setStatus(11)
            .setDescription("signal 11")
            .setTraceInputStream("#00 pc 0042\u0000\u0001 libnative.so".byteInputStream())
            .build())
  }

  @Test
  fun aCrashExitOfTheLastProcessIsShownOnceAndOtherExitsNever() {
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 5_000)
    val report = StartupReport.pending(app)!!
    // The report quotes description and status, and gives the trace with its control characters
    // removed; asking again gives null, so it is shown once.
    assertTrue(report, report.contains("Last run ended: signal 11 (status 11)") && report.contains("#00 pc 0042 libnative.so"))
    assertNull(StartupReport.pending(app))

    exit(ApplicationExitInfo.REASON_EXIT_SELF, 6_000)
    // A later exit with reason EXIT_SELF produces no report.
    assertNull(StartupReport.pending(app))
  }
}
