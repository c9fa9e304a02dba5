/*
 * Tests the booster's wrapping of whole files. wrap returns a local address under /v/<16 hex>/
 * that relays the origin's bytes, with support for ranges, HEAD and errors, and release retires
 * it. The origin redirects /hop/ to /good/ and answers /good/ with counted 206 slices. Any other
 * path gets the whole file with Range ignored.
 */
package com.weltedor.app

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamBoosterTest {
  private val booster = module("WeltedorBooster") as BoosterModule
  /**
   * 3 MiB + 123 bytes from a seeded generator gives the same content each run, with a size not
   * aligned to a power of two.
   */
  private val film = Random(7).nextBytes(3 * 1024 * 1024 + 123)
  private val requests = AtomicInteger()
  private val origin = server { exchange ->
    val path = exchange.requestURI.path
    when {
      path.startsWith("/hop/") -> exchange.reply(302, headers = arrayOf("Location" to "/good/film.mp4"))
      path.startsWith("/good/") -> requests.incrementAndGet().also { ranged(exchange) }
      else -> exchange.reply(200, film)
    }
  }

  private fun ranged(exchange: HttpExchange) {
    val (from, to) = Regex("bytes=(\\d+)-(\\d+)").find(exchange.requestHeaders.getFirst("Range"))!!.destructured
    // The end is clamped to the last byte, so a range reaching past the file stops at film.size -
    // 1.
    val last = minOf(to.toInt(), film.size - 1)
    exchange.reply(206, film.copyOfRange(from.toInt(), last + 1), "Content-Range" to "bytes $from-$last/${film.size}")
  }

  @After
  fun stop() {
    booster.release()
    origin.stop(0)
  }

  private fun wrap(path: String) = resolved { booster.wrap(origin.url(path), it) } as String?

  @Test
  fun aFilmIsServedWholeInRangesAndByHead() {
    val address = wrap("/good/film.mp4")!!
    assertTrue(address, Regex("http://127\\.0\\.0\\.1:\\d+/v/[0-9a-f]{16}/film\\.mp4").matches(address))

    val whole = fetch(address)
    assertEquals(200, whole.status)
    assertArrayEquals(film, whole.body)
    val slice = fetch(address, "1000-300999")
    assertEquals(206, slice.status)
    assertEquals("bytes 1000-300999/${film.size}", slice.header("Content-Range"))
    assertArrayEquals(film.copyOfRange(1000, 301000), slice.body)
    val head = fetch(address, method = "HEAD")
    assertEquals("${film.size}", head.header("Content-Length"))
    assertEquals(0, head.body.size)
    // A range starting at film.size is past the last byte and gets 416.
    assertEquals(416, fetch(address, "${film.size}-").status)
    // An id the booster never issued answers 404.
    assertEquals(404, fetch(address.replace(Regex("/v/\\w+/"), "/v/0123456789abcdef/")).status)

    booster.release()
    assertEquals(404, fetch(address).status)
  }

  @Test
  fun redirectsAreFollowedAndARepeatedRangeComesFromTheStore() {
    val address = wrap("/hop/film.mp4")!!
    assertArrayEquals(film.copyOfRange(5, 105), fetch(address, "5-104").body)
    val asked = requests.get()
    assertArrayEquals(film.copyOfRange(10, 2010), fetch(address, "10-2009").body)
    // The first request made the booster fetch more than the 100 bytes asked for, so 10-2009 comes
    // from its store without another origin request.
    assertEquals(asked, requests.get())
  }

  @Test
  fun anOriginThatIgnoresRangesIsSentToTheSource() {
    val source = origin.url("/plain/film.mp4")
    val redirect = fetch(wrap("/plain/film.mp4")!!, "0-99")
    assertEquals(302, redirect.status)
    assertEquals(source, redirect.header("Location"))
    // An origin that ignores Range gets a 302 back to the source, and wrapping it again then
    // resolves null; an rtsp address resolves null as well.
    assertNull(wrap("/plain/film.mp4"))
    assertNull(resolved { booster.wrap("rtsp://127.0.0.1/film", it) })
  }
}
