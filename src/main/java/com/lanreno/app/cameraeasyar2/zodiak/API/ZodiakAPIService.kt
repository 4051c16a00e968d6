package com.lanreno.app.cameraeasyar2.zodiak.API

import com.lanreno.app.loadStringVar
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

      // A new client is built on each call. The XML body is parsed with SimpleXML. The base
      // address is the feed's host, unless the preference zodiak_url is set at run time.
      val retrofit = Retrofit.Builder()
        .addConverterFactory(SimpleXmlConverterFactory.create())
        .baseUrl("zodiak_url".loadStringVar("https://ignio.com"))
        .build()

      return retrofit.create(ZodiakAPIService::class.java)
    }
  }
}
