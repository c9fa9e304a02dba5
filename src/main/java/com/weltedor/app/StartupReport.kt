package com.weltedor.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/** Records startup problems so they can be shown instead of the app dying.
 *
 * Java/Kotlin exceptions are written to a file in the app's files directory.
 * A crash in native code gives Java no callback; on Android 11+ the system's
 * record of how the last process ended is read instead. */
object StartupReport {

  private const val FILE = "startup-crash.txt"

  fun record(context: Context, where: String, error: Throwable) {
    try {
      val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
      // writeText overwrites the file, so only the latest report is kept.
      File(context.filesDir, FILE).writeText(
          where + "\n\n" + trace.toString())
    } catch (_: Throwable) {
      // Reporting must never be what darkens the screen for good.
    }
  }

  private fun installedAt(context: Context): Long = try {
    context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
  } catch (_: Throwable) {
    // With 0, no report or exit counts as older than the build, so nothing is dropped.
    0L
  }

  fun pending(context: Context): String? {
    try {
      val file = File(context.filesDir, FILE)
      // A report from a build that has since been replaced describes an app
      // that no longer exists, so it is dropped.
      if (file.exists() && file.lastModified() < installedAt(context)) file.delete()
      if (file.exists()) {
        // Marks the last process exit as seen, so it isn't reported later.
        lastNativeCrash(context)
        return describe() + file.readText()
      }
    } catch (_: Throwable) {
    }
    // A native crash leaves no file behind; on Android 11+ the system keeps
    // a record of it, and the start after the crash is the first chance to
    // read it.
    return lastNativeCrash(context)
  }

  fun clear(context: Context) {
    try {
      File(context.filesDir, FILE).delete()
    } catch (_: Throwable) {
    }
  }

  private const val SEEN = "startup-exit-seen"

  private fun lastNativeCrash(context: Context): String? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    return try {
      val exit =
          (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
              .getHistoricalProcessExitReasons(context.packageName, 0, 1)
              .firstOrNull()
              ?: return null
      val prefs = context.getSharedPreferences("startup", Context.MODE_PRIVATE)
      // Defaults to 0, so on the first run any qualifying exit is reported. The same exit is never
      // reported twice.
      if (prefs.getLong(SEEN, 0) == exit.timestamp) return null
      // Stored before the age and reason checks, so every exit record is examined only once,
      // whether or not it is reported.
      prefs.edit().putLong(SEEN, exit.timestamp).apply()
      // An exit from before the current build is a leftover from an app
      // that no longer exists.
      if (exit.timestamp < installedAt(context)) return null
      if (exit.reason != ApplicationExitInfo.REASON_CRASH_NATIVE &&
          exit.reason != ApplicationExitInfo.REASON_CRASH &&
          exit.reason != ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) return null
      // The trace may be binary: keep printable text, squeeze runs of
      // spaces and cap the length. A trace that can't be read is left out.
      val trace =
          try {
            exit.traceInputStream?.use {
              // ISO-8859-1 maps every byte to one char, so binary data decodes without error. Only
              // 0x20–0x7E and newlines survive, and the result is capped at 6000 chars.
              String(it.readBytes(), Charsets.ISO_8859_1)
                  .replace(Regex("[^\\x20-\\x7E\\n]+"), " ")
                  .replace(Regex(" {2,}"), " ")
                  .take(6000)
            }
          } catch (_: Throwable) {
            null
          }
      describe() + "Last run ended: " +
          (exit.description ?: "reason ${exit.reason}") +
          " (status ${exit.status})\n\n" + (trace ?: "")
    } catch (_: Throwable) {
      null
    }
  }

  private fun describe(): String =
      "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · " +
          "${Build.MANUFACTURER} ${Build.MODEL} · " +
          "${Build.SUPPORTED_ABIS.joinToString()}\n\n"
}
