package com.weltedor.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

/** Plays the JS caller's promise: a test waits for it to settle. */
class TestPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile private var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  /** A map arrives as the JS side sees it. */
  override fun resolve(value: Any?) {
    this.value = (value as? WritableNativeMap)?.toHashMap() ?: value
    settled.countDown()
  }

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
    settled.countDown()
  }

  /** The value it resolved with; a rejection fails the test. */
  fun await(): Any? {
    settle()
    code?.let { throw AssertionError("rejected $it: $message") }
    return value
  }

  /** The code it rejected with; a resolution fails the test. */
  fun rejection(): String {
    settle()
    return code ?: throw AssertionError("resolved with $value")
  }

  private fun settle() {
    if (!settled.await(30, TimeUnit.SECONDS)) throw AssertionError("never settled")
  }
}

/** Calls [call] with a fresh promise, as the JS side does, and waits for its value. */
fun resolved(call: (Promise) -> Unit): Any? = TestPromise().also(call).await()

/** The module the JS side finds under [name], through the host that MainApplication builds. */
fun module(name: String): Any? =
    (RuntimeEnvironment.getApplication() as MainApplication).reactHost.getNativeModule(name)

/** A server on 127.0.0.1 that answers every request with [handler]. */
fun server(port: Int = 0, handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
      createContext("/") { exchange -> exchange.use(handler) }
      executor = Executors.newCachedThreadPool()
      start()
    }

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

/** Sends [status] with [body] (none for HEAD) and the given headers. */
fun HttpExchange.reply(status: Int, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>) {
  headers.forEach { (name, value) -> responseHeaders.add(name, value) }
  val none = body.isEmpty() || requestMethod == "HEAD"
  sendResponseHeaders(status, if (none) -1 else body.size.toLong())
  if (!none) responseBody.write(body)
}

class Answer(val status: Int, val headers: Map<String?, List<String>>, val body: ByteArray) {
  fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.first()
}

/** One request as a player makes it, redirects not followed. */
fun fetch(url: String, range: String? = null, method: String = "GET"): Answer {
  val connection = URL(url).openConnection() as HttpURLConnection
  connection.instanceFollowRedirects = false
  connection.requestMethod = method
  range?.let { connection.setRequestProperty("Range", "bytes=$it") }
  val status = connection.responseCode
  val body = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes() }
  return Answer(status, connection.headerFields, body ?: ByteArray(0)).also { connection.disconnect() }
}
