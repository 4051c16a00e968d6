/*
 * Holds a serializable record of four integers and one country string.
 */
package com.lanreno.app.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every field present.
 */
@Serializable
data class WeatherSys(
    var type: Int,
    var id: Int,
    var country: String,
    var sunrise: Int,
    var sunset: Int
)
