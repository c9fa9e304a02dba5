package com.weltedor.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlin.concurrent.thread

/**
 * React Native bridge to [StreamBooster] and [LiveBooster].
 *
 * Failures never reach JS as errors: if anything goes wrong, the call
 * resolves to `null`.
 */
class BoosterModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  /**
   * Must equal the key DisplayModePackage maps to this module.
   */
  override fun getName(): String = NAME

  /**
   * Resolve `url` through the booster. Resolves to what the booster returns,
   * or `null` when it failed.
   */
  @ReactMethod
  fun wrap(url: String, promise: Promise) {
    // Never block the bridge thread.
    thread(name = "StreamBoosterWrap", start = true) {
      try {
        // The booster call may block, so it runs here. A null from the booster reaches JS
        // unchanged.
        promise.resolve(StreamBooster.get().wrap(url))
      } catch (t: Throwable) {
        // Resolve "no booster" on any failure.
        promise.resolve(null)
      }
    }
  }

  /** Stop the active daemon, if any. Fire and forget: never throws. */
  @ReactMethod
  fun release() {
    try {
      // Unlike wrap, this runs on the calling bridge thread.
      StreamBooster.get().release()
    } catch (t: Throwable) {
      // Ignored deliberately: it is cleanup.
    }
  }

  /**
   * Start a boosted live stream over `connections` connections (at least 1).
   * Resolves to what the booster's start returns, or `null` on failure.
   */
  @ReactMethod
  fun live(url: String, connections: Double, promise: Promise) {
    // Claim on the bridge thread, in call order, before starting in the background.
    val claim = try {
      LiveBooster.get().claim()
    } catch (t: Throwable) {
      // When claiming fails, no thread starts and JS gets null.
      promise.resolve(null)
      return
    }
    // Starting may block: never on the bridge thread.
    thread(name = "LiveBoosterStart", start = true) {
      try {
        // A count below 1, or NaN, becomes 1. Fractions are truncated, so 2.7 gives 2 connections.
        promise.resolve(LiveBooster.get().start(
          claim, url, LIVE_FIRST_PIECE_MS, if (connections >= 1.0) connections.toInt() else 1))
      } catch (t: Throwable) {
        promise.resolve(null)
      }
    }
  }

  /** Stop the live feed, if any. Fire and forget: never throws. */
  @ReactMethod
  fun stopLive() {
    try {
      LiveBooster.get().stop()
    } catch (t: Throwable) {
      // Ignored deliberately: it is cleanup.
    }
  }

  companion object {
    const val NAME = "WeltedorBooster"

    /** Time allowed for the first piece of a live stream. */
    private const val LIVE_FIRST_PIECE_MS = 8_000L
  }
}
