/*
 * Tests the cache module against a local HTTP origin: folder size and clearing, feed downloads
 * into epg-feeds, reading a feed back in Base64 pieces, removal, failures and cancellation. The
 * origin serves a 100,000-byte feed at /guide.xml and 404 for unknown paths. At /slow.xml it sends
 * 1000 bytes, counts down asked, then blocks on slow, so a test can cancel in the middle of a
 * download. stop opens slow before stopping the server, which lets a blocked handler thread end.
 */
package com.weltedor.app

import android.app.ActivityManager
import android.content.Context
import android.util.Base64
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CacheTest {
  private val app = RuntimeEnvironment.getApplication()
  private val cache = module("WeltedorCache") as CacheModule
  /**
   * Byte i holds i*7 truncated to a byte, so a slice taken from the wrong offset shows up as
   * different bytes.
   */
  private val feed = ByteArray(100_000) { (it * 7).toByte() }
  private val slow = CountDownLatch(1)
  private val asked = CountDownLatch(1)
  private val origin = server { exchange ->
    when (exchange.requestURI.path) {
      "/guide.xml" -> exchange.reply(200, feed)
      "/slow.xml" -> {
        // A length of 0 means a chunked body of unknown length, so the client cannot finish
        // reading until the handler returns.
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.apply { write(feed, 0, 1000); flush() }
        asked.countDown()
        // The 20-second cap ends the handler even if no test opens the latch.
        slow.await(20, TimeUnit.SECONDS)
      }
      else -> exchange.reply(404, "gone".toByteArray())
    }
  }

  @After
  fun stop() {
    slow.countDown()
    origin.stop(0)
  }

  private fun download(id: String, path: String) =
      TestPromise().also { cache.downloadFeed(id, origin.url(path), 10_000.0, it) }

  @Test
  fun sizeCountsTheCacheFoldersAndClearEmptiesThem() {
    assertEquals(false, cache.getConstants()["lowMemory"])
    // The shadow flips the low-RAM flag, and the second getConstants call reports true, so the
    // value is read on each call.
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setIsLowRamDevice(true)
    assertEquals(true, cache.getConstants()["lowMemory"])

    // The cache folder may already hold files from app start, so sizes are compared against this
    // baseline: 3000 bytes in a nested folder plus 500 at the top give before + 3500.
    val before = resolved(cache::size) as Double
    File(app.cacheDir, "images").apply { mkdirs() }.resolve("a.bin").writeBytes(ByteArray(3000))
    File(app.cacheDir, "b.bin").writeBytes(ByteArray(500))
    assertEquals(before + 3500, resolved(cache::size))

    // clear resolves with the bytes it freed and leaves the cache folder itself in place.
    assertEquals(before + 3500, resolved(cache::clear))
    assertTrue(app.cacheDir.isDirectory)
    assertEquals(0.0, resolved(cache::size))
  }

  @Test
  fun aFeedIsDownloadedIntoItsFolderAndReadInPieces() {
    val result = download("guide", "/guide.xml").await() as Map<*, *>
    val path = result["path"] as String
    assertEquals(mapOf("status" to 200, "path" to path, "size" to 100_000.0), result)
    assertEquals(File(app.cacheDir, "epg-feeds"), File(path).parentFile)
    assertArrayEquals(feed, File(path).readBytes())

    // Asking for 50 bytes at 99,990 returns only the 10 that remain, and an offset past the end
    // resolves to an empty string.
    val piece = resolved { cache.readFeedPiece(path, 99_990.0, 50.0, it) } as String
    assertArrayEquals(feed.copyOfRange(99_990, 100_000), Base64.decode(piece, Base64.NO_WRAP))
    assertEquals("", resolved { cache.readFeedPiece(path, 200_000.0, 50.0, it) })

    val other = (download("other", "/guide.xml").await() as Map<*, *>)["path"] as String
    resolved { cache.removeFeedFile(path, it) }
    assertFalse(File(path).exists())
    assertTrue(File(other).exists())
    // Removing one path leaves the other feed in place, while an empty path empties the whole
    // epg-feeds folder.
    resolved { cache.removeFeedFile("", it) }
    assertEquals(0, File(app.cacheDir, "epg-feeds").list()!!.size)
  }

  @Test
  fun aMissingFeedResolvesEmptyAndAFailedOneRejects() {
    // A non-200 answer resolves with its status, a null path and size 0 instead of rejecting.
    assertEquals(mapOf("status" to 404, "path" to null, "size" to 0.0), download("missing", "/none.xml").await())

    // Binding port 0 and closing the socket yields a port with nothing listening, so the
    // connection is refused and the promise rejects with code "download".
    val closed = ServerSocket(0).use { it.localPort }
    val unreachable = TestPromise().also { cache.downloadFeed("away", "http://127.0.0.1:$closed/", 5_000.0, it) }
    assertEquals("download", unreachable.rejection())
  }

  @Test
  fun aCancelledDownloadRejectsAndLeavesNoFile() {
    val promise = download("slow", "/slow.xml")
    // Waiting until the origin has sent its first bytes makes the cancel land while the download
    // is running.
    assertTrue(asked.await(10, TimeUnit.SECONDS))
    cache.cancelFeedDownload("slow")

    assertEquals("download", promise.rejection())
    assertEquals("Download given up", promise.message)
    // The partial file is removed, so the feeds folder is left empty.
    assertNull(File(app.cacheDir, "epg-feeds").list()!!.firstOrNull())
  }
}
