package com.weltedor.app

import android.app.ActivityManager
import android.content.Context
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Request

/**
 * Cache usage counter and cleanup, and guide feed downloads into a cache
 * subfolder.
 */
class CacheModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /** Feed downloads in flight, by id, so they can be cancelled. */
    private val downloads = ConcurrentHashMap<String, Call>()

    /**
     * Must equal NAME, the key DisplayModePackage registers this module under.
     */
    override fun getName(): String = NAME

    override fun getConstants(): Map<String, Any> {
        // A low-RAM device, an unknown memory manager, or under 2.5 GB total
        // RAM counts as low memory.
        val am = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val info = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
        // A totalMem of 0 is not counted as low. The cutoff is 2_500 × 1024 × 1024 = 2,621,440,000
        // bytes.
        val low = am == null || am.isLowRamDevice ||
            (info.totalMem in 1L until 2_500L * 1024 * 1024)
        return mapOf("lowMemory" to low)
    }

    @ReactMethod
    fun size(promise: Promise) {
        Thread({
            try {
                val total = folders().sumOf(::sizeOf)
                promise.resolve(total.toDouble())
            } catch (throwable: Throwable) {
                promise.reject("cache", throwable)
            }
        }, "WeltedorCacheSize").start()
    }

    @ReactMethod
    fun clear(promise: Promise) {
        Thread({
            try {
                val before = folders().sumOf(::sizeOf)
                clearImageMemory()
                // Only the contents are deleted, not the cache folders themselves. The epg-feeds
                // folder sits under cacheDir, so it goes too; feedFolder() recreates it on next
                // use.
                folders().forEach { folder ->
                    folder.listFiles()?.forEach { it.deleteRecursively() }
                }
                val after = folders().sumOf(::sizeOf)
                // Anything written to the cache meanwhile can make after larger than before, so
                // the freed size is floored at 0.
                promise.resolve((before - after).coerceAtLeast(0).toDouble())
            } catch (throwable: Throwable) {
                promise.reject("cache", throwable)
            }
        }, "WeltedorCacheClear").start()
    }

    /** Own subfolder of the cache for downloaded feeds. */
    private fun feedFolder(): File =
        File(reactApplicationContext.cacheDir, "epg-feeds").apply { mkdirs() }

    /**
     * Download a guide feed with OkHttp: the body lands in a cache file
     * instead of the JS heap.
     */
    @ReactMethod
    fun downloadFeed(id: String, url: String, timeoutMs: Double, promise: Promise) {
        Thread({
            // The nanoTime name gives each download its own file, so parallel downloads do not
            // share one.
            val file = File(feedFolder(), "feed-${System.nanoTime()}.bin")
            try {
                // A per-call client sharing the connection pool: its own timeout,
                // and a call we can cancel while it runs.
                val client = OkHttpClientProvider.getOkHttpClient().newBuilder()
                    .callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()
                val call = client.newCall(Request.Builder().url(url).build())
                // The call is registered before execute so cancelFeedDownload can reach it while
                // it blocks.
                downloads[id] = call
                call.execute().use { response ->
                    val result = WritableNativeMap()
                    result.putInt("status", response.code)
                    // A non-2xx status still resolves, with a null path and size 0. Only transport
                    // failures and cancels reject.
                    if (response.isSuccessful) {
                        val body = response.body ?: throw IllegalStateException("No body")
                        body.byteStream().use { input ->
                            file.outputStream().use { output -> input.copyTo(output, 256 * 1024) }
                        }
                        result.putString("path", file.path)
                        result.putDouble("size", file.length().toDouble())
                    } else {
                        result.putNull("path")
                        result.putDouble("size", 0.0)
                    }
                    promise.resolve(result)
                }
            } catch (throwable: Throwable) {
                // This removes a partial or empty file left by any failure.
                file.delete()
                // A cancelled call says so, so JS can tell a deliberate cancel
                // from a feed that will not load.
                val cancelled = downloads[id]?.isCanceled() == true
                promise.reject(
                    "download",
                    if (cancelled) "Download given up" else throwable.message ?: throwable.toString(),
                    throwable,
                )
            } finally {
                downloads.remove(id)
            }
        }, "WeltedorFeedDownload").start()
    }

    /** Abort the feed download in flight with this id, if any. */
    @ReactMethod
    fun cancelFeedDownload(id: String) {
        downloads[id]?.cancel()
    }

    /** Read `length` bytes at offset `from` of a cached file, base64-encoded. */
    @ReactMethod
    fun readFeedPiece(path: String, from: Double, length: Double, promise: Promise) {
        Thread({
            try {
                RandomAccessFile(path, "r").use { file ->
                    val base = from.toLong().coerceAtLeast(0)
                    // The count is capped at the bytes left after base. For a 100-byte file, from
                    // 90 and length 50 read 10 bytes. An offset past the end gives an empty
                    // string.
                    val count = length.toLong()
                        .coerceAtMost((file.length() - base).coerceAtLeast(0)).toInt()
                    val buffer = ByteArray(count)
                    file.seek(base)
                    var read = 0
                    while (read < count) {
                        val n = file.read(buffer, read, count - read)
                        // End of file stops the loop early, and only the bytes actually read are
                        // encoded.
                        if (n < 0) break
                        read += n
                    }
                    promise.resolve(Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP))
                }
            } catch (throwable: Throwable) {
                promise.reject("read", throwable)
            }
        }, "WeltedorFeedRead").start()
    }

    /** Forget a cached feed file; an empty path clears every feed download. */
    @ReactMethod
    fun removeFeedFile(path: String, promise: Promise) {
        Thread({
            try {
                if (path.isEmpty()) {
                    // Only direct children are deleted. A non-empty subfolder would not be removed
                    // by delete().
                    feedFolder().listFiles()?.forEach { it.delete() }
                } else {
                    File(path).delete()
                }
                promise.resolve(null)
            } catch (throwable: Throwable) {
                promise.reject("remove", throwable)
            }
        }, "WeltedorFeedRemove").start()
    }

    /**
     * externalCacheDir is null when external storage is unavailable, and listOfNotNull drops it.
     */
    private fun folders(): List<File> =
        listOfNotNull(reactApplicationContext.cacheDir, reactApplicationContext.externalCacheDir)

    /**
     * A folder that cannot be listed counts as 0 bytes.
     */
    private fun sizeOf(f: File): Long =
        if (f.isDirectory) f.listFiles()?.sumOf(::sizeOf) ?: 0L else f.length()

    /**
     * Drops Fresco's in-memory image caches. Reflection keeps this module
     * free of a compile-time dependency on Fresco.
     */
    private fun clearImageMemory() {
        try {
            val getPipeline = Class.forName("com.facebook.drawee.backends.pipeline.Fresco")
                .getMethod("getImagePipeline")
            val pipeline = getPipeline.invoke(null)
            pipeline.javaClass.getMethod("clearMemoryCaches").invoke(pipeline)
        } catch (_: Throwable) {
            // Best effort.
        }
    }

    companion object {
        const val NAME = "WeltedorCache"
    }
}
