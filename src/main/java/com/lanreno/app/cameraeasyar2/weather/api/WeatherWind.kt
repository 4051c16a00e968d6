package com.lanreno.app.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

/**
 * Both fields are Int, so a fractional speed in the payload fails decoding.
 */
@Serializable
data class WeatherWind(
    var speed: Int,
    var deg: Int /* wind direction degrees*/
)
