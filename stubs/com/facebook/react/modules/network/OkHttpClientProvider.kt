// Stand-in for React Native's OkHttpClientProvider: hands on one shared real OkHttpClient.
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

object OkHttpClientProvider {
  private val client by lazy { OkHttpClient() }

  @JvmStatic fun getOkHttpClient(): OkHttpClient = client
}
