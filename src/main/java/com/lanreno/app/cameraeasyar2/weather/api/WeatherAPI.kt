/*
 * Singleton whose init block prints a message once, the first time WeatherAPI is accessed.
 */
package com.lanreno.app.cameraeasyar2.weather.api

object WeatherAPI  {

    init {
        println("init complete")
    }

    fun get() {
    }
}
