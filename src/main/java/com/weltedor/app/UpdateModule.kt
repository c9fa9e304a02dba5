package com.weltedor.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Le module „maison" de mise à jour de Weltedor : lit le pointeur de mise à jour, télécharge
 * le paquet annoncé en contrôlant son empreinte, puis en lance l'installation.
 */
class UpdateModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = NAME

  /** Le `versionCode` entier de l'application en cours. */
  private fun versionCode(): Long {
    val info = reactApplicationContext.packageManager.getPackageInfo(reactApplicationContext.packageName, 0)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
    else @Suppress("DEPRECATION") info.versionCode.toLong()
  }

  /** L'adresse du pointeur de mise à jour, lue dans la ressource `weltedor_update_url` (vide si absente). */
  private fun updateUrl() = reactApplicationContext.resources
    .getIdentifier("weltedor_update_url", "string", reactApplicationContext.packageName)
    .let { if (it == 0) "" else reactApplicationContext.getString(it).trim() }

  override fun getConstants() = mapOf(
    "versionCode" to versionCode().toDouble(),
    "updateUrl" to updateUrl(),
  )

  private fun client() = OkHttpClientProvider.getOkHttpClient().newBuilder()
    .callTimeout(10, TimeUnit.MINUTES)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

  /**
   * Lit le pointeur de mise à jour. Résout à `null` s'il n'y a pas d'adresse ou pas de version
   * plus récente valablement annoncée ; sinon avec `versionCode`, `url` (résolue par rapport à
   * l'adresse du pointeur) et `sha256`.
   */
  @ReactMethod
  fun check(promise: Promise) {
    thread(name = "WeltedorUpdateCheck") {
      try {
        val url = updateUrl()
        if (url.isEmpty()) return@thread promise.resolve(null)
        // La mise en cache du pointeur brouillerait tout : on interroge l'URL à nu.
        val bare = url.toHttpUrl().newBuilder().addQueryParameter("t", "${System.currentTimeMillis()}").build()
        val request = Request.Builder().url(bare).build()
        val body = client().newCall(request).execute().use {
          if (!it.isSuccessful) error("The update address answered ${it.code}")
          it.body?.string().orEmpty()
        }
        // On ne transmet que ce qui nous sert : versionCode, url et sha256.
        val pointer = JSONObject(body)
        val latest = pointer.optLong("versionCode", 0)
        val downloadUrl = pointer.optString("url", "")
        val sha256 = pointer.optString("sha256", "").lowercase()
        if (latest > versionCode() && downloadUrl.isNotEmpty() && Regex("^[0-9a-f]{64}$").matches(sha256)) {
          val update = WritableNativeMap()
          update.putDouble("versionCode", latest.toDouble())
          update.putString("url", URI(url).resolve(downloadUrl).toString())
          update.putString("sha256", sha256)
          promise.resolve(update)
        } else {
          promise.resolve(null)
        }
      } catch (error: Throwable) {
        promise.reject("update", error.message ?: error.toString(), error)
      }
    }
  }

  private fun folder(): File = File(reactApplicationContext.cacheDir, "updates").apply { mkdirs() }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(256 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * Télécharge l'application de remplacement dans le cache de l'application, puis contrôle son
   * empreinte. Un fichier déjà là pour la même version et intact est réemployé sans repasser
   * par le réseau. Résout avec le chemin du fichier.
   */
  @ReactMethod
  fun download(url: String, sha256: String, versionCode: Double, promise: Promise) {
    thread(name = "WeltedorUpdateDownload") {
      val expected = sha256.lowercase()
      val target = File(folder(), "Weltedor-${versionCode.toLong()}.apk")
      try {
        // Déjà téléchargé pour cette version et intact : pas besoin de la redemander.
        if (target.exists() && sha256(target) == expected) return@thread promise.resolve(target.path)
        // On fait place nette avant d'écrire.
        folder().listFiles()?.forEach { it.delete() }

        val temporary = File(folder(), "${target.name}.part")
        val request = Request.Builder().url(url).build()
        client().newCall(request).execute().use { response ->
          if (!response.isSuccessful) error("The download answered ${response.code}")
          val body = response.body ?: error("No body")
          body.byteStream().use { input ->
            temporary.outputStream().use { output -> input.copyTo(output, 256 * 1024) }
          }
        }
        if (sha256(temporary) != expected) {
          temporary.delete()
          error("The downloaded app is not the one announced (checksum differs)")
        }
        check(temporary.renameTo(target)) { "Could not keep the download" }
        promise.resolve(target.path)
      } catch (error: Throwable) {
        promise.reject("update", error.message ?: error.toString(), error)
      }
    }
  }

  /**
   * Ouvre l'installation du paquet téléchargé. Sur Android 8 et +, il faut en plus
   * l'autorisation « installer des applications inconnues » : si elle manque, on envoie
   * l'utilisateur la donner et on résout avec `"permission"`.
   */
  @ReactMethod
  fun install(path: String, promise: Promise) {
    try {
      val context = reactApplicationContext
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
        val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
          context.startActivity(settings)
          return promise.resolve("permission")
        } catch (_: ActivityNotFoundException) {
          // Pas de page dédiée : on tente quand même l'installation, si
          // l'autorisation venait à manquer le système le dira, lui.
        }
      }
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", File(path))
      val install = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      context.startActivity(install)
      promise.resolve("started")
    } catch (error: Throwable) {
      promise.reject("update", error.message ?: error.toString(), error)
    }
  }

  companion object {
    const val NAME = "WeltedorUpdate"
  }
}
