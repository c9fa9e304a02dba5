/*
 * Tests the update module against a local server on port 47613, the port in the module's update
 * address. The server answers the pointer JSON with an adjustable status and body, records its
 * query, and serves a 50,000-byte APK while counting downloads. check accepts only a newer pointer
 * that has a URL and a full checksum. download verifies SHA-256 and reuses a file it kept. install
 * first sends the user to the unknown-sources setting, then opens the installer through a content
 * URI.
 */
package com.weltedor.app

import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
  private val app = RuntimeEnvironment.getApplication()
  private val update = module("WeltedorUpdate") as UpdateModule
  private val apk = ByteArray(50_000) { (it % 251).toByte() }
  /**
   * The checksum is SHA-256 of the APK as lowercase hex, two digits per byte.
   */
  private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
  @Volatile private var pointer = """{"versionCode": 2, "url": "weltedor-2.apk", "sha256": "$sha256"}"""
  @Volatile private var status = 200
  private val downloads = AtomicInteger()
  @Volatile private var query: String? = null
  /**
   * The port is fixed because getConstants reports an updateUrl pointing at it.
   */
  private val updates = server(47613) { exchange ->
    when (exchange.requestURI.path) {
      "/weltedor-update.json" -> { query = exchange.requestURI.rawQuery; exchange.reply(status, pointer.toByteArray()) }
      "/weltedor-2.apk" -> downloads.incrementAndGet().also { exchange.reply(200, apk) }
      else -> exchange.reply(404)
    }
  }
  private val apkUrl = "http://127.0.0.1:47613/weltedor-2.apk"

  @After
  fun stop() = updates.stop(0)

  @Test
  fun checkAnnouncesANewerVersion() {
    // Numbers come back as Doubles, as the JS bridge sees them.
    assertEquals(mapOf("versionCode" to 1.0, "updateUrl" to "http://127.0.0.1:47613/weltedor-update.json"), update.getConstants())
    // The relative "weltedor-2.apk" is resolved against the pointer's own address.
    assertEquals(mapOf("versionCode" to 2.0, "url" to apkUrl, "sha256" to sha256), resolved(update::check))
  }

  @Test
  fun checkKeepsTheQueryOfAnUpdateAddressThatHasOne() {
    val address = "http://127.0.0.1:47613/weltedor-update.json?channel=beta"
    // This Resources returns the query-bearing address for every getString, so a module built on
    // the wrapped context reads it as its update address.
    val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
      override fun getString(id: Int) = address
    }
    val withQuery = UpdateModule(ReactApplicationContext(object : ContextWrapper(app) {
      override fun getResources() = resources
    }))
    assertEquals(mapOf("versionCode" to 2.0, "url" to apkUrl, "sha256" to sha256), resolved(withQuery::check))
    // The existing query is kept and a t parameter of digits is added after an ampersand.
    assertTrue(query!!, Regex("channel=beta&t=\\d+").matches(query!!))
  }

  @Test
  fun checkIgnoresAPointerThatIsNotNewerOrNotWhole() {
    for (bad in listOf(
        """{"versionCode": 1, "url": "weltedor-1.apk", "sha256": "$sha256"}""",
        """{"versionCode": 2, "sha256": "$sha256"}""",
        """{"versionCode": 2, "url": "weltedor-2.apk", "sha256": "12ab"}""")) {
      // A version not above 1, a missing url or a short checksum each resolve null rather than
      // rejecting.
      pointer = bad
      assertNull(bad, resolved(update::check))
    }
    status = 500
    // An HTTP 500 on the pointer rejects with code "update".
    assertEquals("update", TestPromise().also(update::check).rejection())
  }

  @Test
  fun downloadKeepsTheCheckedFileAndReusesIt() {
    // An uppercase checksum is accepted, and the file is kept as updates/Weltedor-2.apk under the
    // cache folder.
    val path = resolved { update.download(apkUrl, sha256.uppercase(), 2.0, it) } as String
    assertEquals(File(app.cacheDir, "updates/Weltedor-2.apk").path, path)
    assertArrayEquals(apk, File(path).readBytes())

    assertEquals(path, resolved { update.download(apkUrl, sha256, 2.0, it) })
    // The second call returns the kept path, and the server saw only one download.
    assertEquals(1, downloads.get())
  }

  @Test
  fun aDownloadWithAnotherChecksumIsRejectedAndNotKept() {
    val wrong = sha256.replaceRange(0, 4, "0000")
    assertEquals("update", TestPromise().also { update.download(apkUrl, wrong, 2.0, it) }.rejection())
    // A file that fails the checksum is not kept in the updates folder.
    assertEquals(0, File(app.cacheDir, "updates").list()!!.size)
  }

  @Test
  fun installAsksForThePermissionThenOpensTheInstaller() {
    val path = resolved { update.download(apkUrl, sha256, 2.0, it) } as String
    val packageManager = shadowOf(app.packageManager)

    packageManager.setCanRequestPackageInstalls(false)
    // Without install permission the call resolves "permission" and opens the unknown-app-sources
    // screen for this package.
    assertEquals("permission", resolved { update.install(path, it) })
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.weltedor.app", settings.dataString)

    packageManager.setCanRequestPackageInstalls(true)
    assertEquals("started", resolved { update.install(path, it) })
    val installer = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("content://com.weltedor.app.updates/updates/Weltedor-2.apk", installer.dataString)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // The installer reads the APK through the updates content authority, with a read grant and a
    // new-task flag because it is started from the application context.
    assertTrue(installer.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }
}
