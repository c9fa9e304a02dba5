/*
 * Tests the booster's live HLS relay against a local origin that serves a master playlist, a media
 * playlist and TS pieces. The media sequence starts at 100 and advances every two seconds. Each
 * piece is eight 188-byte packets carrying its sequence in byte 2, so reading stream.ts and
 * dropping null packets shows which pieces were relayed. failing makes the origin return 500 for
 * one piece, and delayMs slows every piece. stop ends the live session and the server after each
 * test.
 */
package com.weltedor.app

import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveBoosterTest {
  private val booster = module("WeltedorBooster") as BoosterModule
  private val began = System.currentTimeMillis()
  /** The media sequence of the first playlist served; the stream starts three pieces on. */
  @Volatile private var firstListed = -1L
  /** A piece, counted from [firstListed], that the origin never gives. */
  @Volatile private var failing: Int? = null
  @Volatile private var delayMs = 0L
  private val origin = server { exchange ->
    val path = exchange.requestURI.path
    when {
      path == "/master.m3u8" -> exchange.reply(200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000\nmedia.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=300000\nlow.m3u8\n".toByteArray())
      path == "/media.m3u8" -> {
        // Example: five seconds after began gives 100 + 5000/2000 = 102, and the playlist lists
        // pieces 102 to 107.
        val sequence = 100 + (System.currentTimeMillis() - began) / 2000
        // The first sequence served is recorded so expected pieces are computed relative to it,
        // whenever the test happens to run.
        if (firstListed < 0) firstListed = sequence
        val pieces = (sequence..sequence + 5).joinToString("") { "#EXTINF:2.0,\nseg/$it.ts\n" }
        exchange.reply(200, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$sequence\n$pieces".toByteArray())
      }
      path.startsWith("/seg/") -> {
        val sequence = path.removePrefix("/seg/").removeSuffix(".ts").toLong()
        Thread.sleep(delayMs)
        // With failing null the offset is -1, a piece below the first listed one that is never
        // requested.
        if (sequence == firstListed + (failing ?: -1)) exchange.reply(500) else exchange.reply(200, piece(sequence))
      }
      else -> exchange.reply(200, "<html></html>".toByteArray())
    }
  }

  /** Eight TS packets that name their piece. */
  private fun piece(sequence: Long) = ByteArray(8 * 188) { i ->
    when (i % 188) { 0 -> 0x47; 1 -> 0x01; 2 -> sequence.toInt(); else -> i / 188 + i % 7 }.toByte()
  }

  /**
   * A null packet has PID 0x1FFF, which spans bytes 1 and 2.
   */
  private fun isNull(packet: ByteArray) = packet[1] == 0x1F.toByte() && packet[2] == 0xFF.toByte()

  /** The packets of stream.ts, from a byte offset, until [pieces] pieces have come. */
  private fun read(address: String, pieces: Int, from: Long = 0): List<ByteArray> {
    val connection = URL(address).openConnection() as HttpURLConnection
    if (from > 0) connection.setRequestProperty("Range", "bytes=$from-")
    val input = DataInputStream(connection.inputStream)
    val packets = mutableListOf<ByteArray>()
    // Only non-null packets count toward pieces*8, but null packets stay in the list, so list
    // positions match byte offsets in the stream.
    while (packets.count { !isNull(it) } < pieces * 8) packets += ByteArray(188).also(input::readFully)
    connection.disconnect()
    return packets
  }

  private fun payload(packets: List<ByteArray>) = packets.filterNot(::isNull).flatMap { it.asList() }.toByteArray()

  private fun live(path: String) = resolved { booster.live(origin.url(path), 2.0, it) } as String?

  @After
  fun stop() {
    booster.stopLive()
    origin.stop(0)
  }

  @Test
  fun aLivePlaylistIsStreamedFromThreePiecesBeforeTheEdge() {
    val address = live("/master.m3u8")!!
    assertTrue(address, Regex("http://127\\.0\\.0\\.1:\\d+/live/\\d+/stream\\.ts").matches(address))

    // The stream begins three pieces after the first one listed, and the next four follow in
    // order.
    val first = firstListed + 3
    val expected = (first..first + 3).flatMap { piece(it).asList() }.toByteArray()
    assertArrayEquals(expected, payload(read(address, 4)))

    val index = String(fetch(address.replace("stream.ts", "index.m3u8")).body)
    val listed = index.lines().filter { it.endsWith(".ts") }
    assertTrue(index, listed.isNotEmpty())
    // Each .ts name in index.m3u8 is a sequence number, and fetching it returns that piece
    // unchanged.
    listed.forEach { assertArrayEquals(piece(it.removeSuffix(".ts").toLong()), fetch(address.replace("stream.ts", it)).body) }

    booster.stopLive()
    // After stopLive the session's addresses answer 404.
    assertEquals(404, fetch(address.replace("stream.ts", "index.m3u8")).status)
  }

  @Test
  fun aNewGenerationRetiresTheOldAddressesAndOnlyHlsIsTaken() {
    val old = live("/media.m3u8")!!.replace("stream.ts", "index.m3u8")
    val current = live("/media.m3u8")!!.replace("stream.ts", "index.m3u8")
    assertEquals(404, fetch(old).status)
    assertEquals(200, fetch(current).status)
    // Starting a second session retires the first one's addresses; a non-playlist page and an rtmp
    // address both resolve to null.
    assertNull(live("/page.html"))
    assertNull(resolved { booster.live("rtmp://127.0.0.1/live", 2.0, it) })
  }

  @Test
  fun aPieceThatKeepsFailingIsGivenUp() {
    failing = 4
    val address = live("/media.m3u8")!!
    // With failing = 4, piece +3 is relayed, +4 is given up and the stream goes on with +5.
    assertArrayEquals(piece(firstListed + 3) + piece(firstListed + 5), payload(read(address, 2)))
  }

  @Test
  fun aResumeInsideAPieceStartsAtItsByte() {
    // A 1800 ms delay per piece makes the booster send null packets while it waits, and the
    // assertion checks that some come before the second piece.
    delayMs = 1800
    val address = live("/media.m3u8")!!
    val packets = read(address, 2)
    val second = packets.indexOfFirst { !isNull(it) && it[2] == (firstListed + 4).toByte() }
    assertTrue(packets.subList(0, second).any(::isNull))

    // The offset (second + 2) * 188 lands on the third packet of the second piece, so the resumed
    // stream starts with that piece's last six packets.
    val resumed = read(address, 1, (second + 2) * 188L)
    assertArrayEquals(piece(firstListed + 4).copyOfRange(2 * 188, 8 * 188), payload(resumed).copyOf(6 * 188))
  }

  @Test
  fun playlistsAreParsedAsFarAsNeeded() {
    val master = LiveBooster.parse("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhi/index.m3u8\nlo.m3u8\n", "http://o/tv/master.m3u8")
    // The first variant is taken and resolved against the master playlist's folder.
    assertEquals("http://o/tv/hi/index.m3u8", master.variant)

    val media = LiveBooster.parse(
        "#EXTM3U\r\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:42\n#EXTINF:5.5,title\na.ts\n" +
            "#EXT-X-DISCONTINUITY\n#EXTINF:0,\n/b.ts\nhttp://cdn/c.ts\n#EXT-X-ENDLIST\n", "http://o/tv/live.m3u8")
    assertEquals(42L, media.mediaSequence)
    assertTrue(media.ended)
    // A CRLF line end is accepted, and a duration of 0 or none falls back to the target duration
    // 6.0. The discontinuity flag marks only the segment after the tag, a leading slash resolves
    // against the host, a full URL is kept, and ENDLIST sets ended.
    assertEquals(listOf(listOf("http://o/tv/a.ts", "5.5", "0"), listOf("http://o/b.ts", "6.0", "1"), listOf("http://cdn/c.ts", "6.0", "0")),
        media.segments.map { it.toList() })
  }
}
