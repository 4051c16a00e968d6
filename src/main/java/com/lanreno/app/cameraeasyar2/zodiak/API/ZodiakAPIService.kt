package com.lanreno.app.cameraeasyar2.zodiak.API

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import retrofit2.http.GET

interface ZodiakAPIService {
  /**
   * The path starts with a slash, so it resolves from the root of baseUrl.
   */
  @GET("/r/export/utf/xml/daily/com.xml")
  fun submit(): Call<ZodiakAPIResponse>

  companion object {
    fun create(): ZodiakAPIService {

      // A new client is built on each call. The XML body is parsed with SimpleXML.
      val retrofit = Retrofit.Builder()
        .addConverterFactory(SimpleXmlConverterFactory.create())
        .baseUrl("https://ignio.com")
        .build()

      return retrofit.create(ZodiakAPIService::class.java)
    }
  }
}
