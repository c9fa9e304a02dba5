package com.weltedor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Decides what the user sees when the app starts.
 *
 * If a startup problem was recorded, or React Native cannot be loaded, the
 * report is shown on screen with a retry button; otherwise MainActivity is
 * opened. On Android 11+ a native crash of the previous process is part of
 * the report too. */
class StartActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A report already pending is shown without trying to load. A failed load is read back through
    // the report it has just written. If that write failed too, error stays null and MainActivity
    // opens.
    val error =
        StartupReport.pending(this)
            ?: if ((application as MainApplication).loadReactNativeOnce()) null
            else StartupReport.pending(this)

    if (error == null) {
      openApp()
      return
    }

    // 24 dp in pixels. For example, a density of 2.0 gives 48 px.
    val pad = (resources.displayMetrics.density * 24).toInt()
    val text =
        TextView(this).apply {
          setTextColor(Color.WHITE)
          textSize = 13f
          setTextIsSelectable(true)
          this.text =
              "Weltedor stopped because of an error.\n\n" +
              "Please take a photo of this screen and send it.\n\n" + error
        }
    val retry =
        Button(this).apply {
          this.text = "Try again"
          setOnClickListener {
            // Cleared first so the old report does not come back. If loading fails, recreate
            // reruns onCreate, which picks up the new report.
            StartupReport.clear(this@StartActivity)
            if ((application as MainApplication).loadReactNativeOnce()) {
              openApp()
            } else {
              recreate()
            }
          }
        }
    val content =
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(pad, pad, pad, pad)
          setBackgroundColor(Color.parseColor("#0B0B0F"))
          addView(retry, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.START
              })
          addView(text)
        }
    setContentView(
        ScrollView(this).apply {
          setBackgroundColor(Color.parseColor("#0B0B0F"))
          addView(content)
        })
    // Focused so a remote's centre key presses it without any navigation first.
    retry.requestFocus()
  }

  private fun openApp() {
    startActivity(Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
    // Finished so that Back from MainActivity does not return to this screen.
    finish()
  }
}
